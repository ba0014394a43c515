/*
 * Drives the sign-up screen through AppDriver and the Screens helpers. Each test opens the screen
 * from the login tab, waits for the captcha, fills the fields and submits, then checks the
 * screen's notes and alerts against the account records in Accounts. The successful sign-up goes
 * on into the registration-completion form, filled with VipSignupTest.fill, and checks that
 * completing it replaces the HTTP session. The refused cases check that no account named "another"
 * appears.
 */
package com.syvavex.base.authorization;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.answer;
import static com.syvavex.base.authorization.Screens.expectAlert;
import static com.syvavex.base.authorization.Screens.opened;
import static com.syvavex.base.authorization.Screens.pick;
import static com.syvavex.base.authorization.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.syvavex.AppDriver;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Accounts;
import standin.HttpStandIn;

@RunWith(AppTestRunner.class)
public class SignupTest {

    /**
     * Stays null until a test creates its driver; in that case Screens.leave only disconnects.
     */
    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    /** The sign-up screen from the login screen's button, once its captcha is shown. */
    private static SignupActivity signupScreen(AppDriver app) {
        click(app.currentTab(), R.id.signupButton);
        SignupActivity signup = opened(SignupActivity.class);
        // Later steps type HttpStandIn.latestCaptchaText(), so the captcha image must be loaded
        // before the test goes on.
        waitUntil("the captcha", () -> ((ImageView) signup.findViewById(R.id.captcha)).getDrawable() != null);
        return signup;
    }

    @Test
    public void newUserSignsUpWithTheCaptchaAndEntersTheLobby() {
        app = new AppDriver();
        SignupActivity signup = signupScreen(app);
        type(signup, R.id.username, "newbie");
        // The availability check runs while typing; the note must carry the exact login, formatted
        // into signup_note1_available, before the password is entered.
        waitUntil("the name check", () -> text(signup, R.id.checkLoginNote).equals(signup.getString(R.string.signup_note1_available, "newbie")));
        type(signup, R.id.passwd, "pass123");
        type(signup, R.id.confirm_passwd, "pass123");
        // pick centres "1990" in the year list and presses OK; the year button's label then shows
        // the chosen year.
        pick(signup, R.id.year, "1990");
        assertEquals("1990", text(signup, R.id.year));
        type(signup, R.id.captchaText, HttpStandIn.latestCaptchaText());
        press(signup, R.string.submit);
        // Waits for the success alert by its exact text and closes it with the positive button.
        answer(signup.getString(R.string.signup_success_message), AlertDialog.BUTTON_POSITIVE);

        waitUntil("the lobby", () -> app.currentTab() instanceof MainHallActivity);
        MainHallActivity hall = (MainHallActivity) app.currentTab();
        waitUntil("the new name", () -> text(hall, R.id.userNameLabel).startsWith("newbie"));
        assertTrue(signup.isFinishing());
        // The year reaches the account record as the string "1990".
        assertEquals("1990", Accounts.byLogin("newbie").yob);
        // The registration is not complete yet: the name leads to completing it, which logs in
        // again with the password given at sign-up.
        click(hall, R.id.userNameLabel);
        VipSignupActivity vip = opened(VipSignupActivity.class);
        // The confirmation email matches the first one, so only the terms box is left before
        // confirming.
        VipSignupTest.fill(vip, "carol@example.com");
        ((CheckBox) vip.findViewById(R.id.termsCheckBox)).setChecked(true);
        // Captured before confirming, so the next asserts can show that the repeated login
        // produced a new session equal to the one recorded for newbie.
        String session = HTTPClient.getInstance().getSession();
        click(vip, R.id.confirmButton);
        answer(vip.getString(R.string.vip_signup_congratulations), AlertDialog.BUTTON_POSITIVE);
        waitUntil("the new login", vip::isFinishing);
        assertTrue(Accounts.byLogin("newbie").registrationComplete);
        assertNotEquals(session, HTTPClient.getInstance().getSession());
        assertEquals(Accounts.byLogin("newbie").session, HTTPClient.getInstance().getSession());
        // With the registration complete, the same tap now opens Manage account instead of the
        // form.
        click(hall, R.id.userNameLabel);
        AppDriver.waitForStarted(ManageAccountActivity.class);
    }

    @Test
    public void takenNameIsReportedWhileTyping() {
        SignupActivity signup = signupScreen(app = new AppDriver());
        type(signup, R.id.username, "alice");
        // alice already exists, so the note must use signup_note1_unavailable with her login.
        waitUntil("the name check", () -> text(signup, R.id.checkLoginNote).equals(signup.getString(R.string.signup_note1_unavailable, "alice")));
    }

    @Test
    public void emptyFieldsAndDifferentPasswordsAreRefusedBeforeSending() {
        SignupActivity signup = signupScreen(app = new AppDriver());
        // Submitting untouched fields raises the fill-all alert and marks both the username note
        // and the year note.
        press(signup, R.string.submit);
        expectAlert(signup, R.string.signup_fill_all);
        assertEquals(signup.getString(R.string.signup_reg_username_error), text(signup, R.id.checkLoginNote));
        assertEquals(View.VISIBLE, signup.findViewById(R.id.yobNote).getVisibility());

        type(signup, R.id.username, "another");
        type(signup, R.id.passwd, "pass123");
        // Only the confirmation differs, so the same alert returns, but the password note now
        // shows the mismatch and the year note is hidden.
        type(signup, R.id.confirm_passwd, "pass124");
        pick(signup, R.id.year, "1980");
        type(signup, R.id.captchaText, HttpStandIn.latestCaptchaText());
        press(signup, R.string.submit);
        expectAlert(signup, R.string.signup_fill_all);
        assertEquals(signup.getString(R.string.signup_reg_passwd_confirm_error), text(signup, R.id.passNote));
        assertEquals(View.GONE, signup.findViewById(R.id.yobNote).getVisibility());
        assertNull(Accounts.byLogin("another"));
    }

    @Test
    public void wrongCaptchaIsRefusedByTheServer() {
        SignupActivity signup = signupScreen(app = new AppDriver());
        type(signup, R.id.username, "another");
        type(signup, R.id.passwd, "pass123");
        type(signup, R.id.confirm_passwd, "pass123");
        pick(signup, R.id.year, "1980");
        // Every other field is valid, so only the server's captcha check can refuse this; its
        // message is compared as a literal, not as a resource.
        type(signup, R.id.captchaText, "WRONG");
        press(signup, R.string.submit);
        expectAlert("The code does not match the picture");
        assertNull(Accounts.byLogin("another"));
    }
}
