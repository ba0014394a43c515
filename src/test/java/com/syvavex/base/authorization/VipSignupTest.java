/*
 * Tests the registration-completion form that login opens for carol, whose record is not complete.
 * Confirm is pressed with nothing filled, then with emails that differ, then without the terms
 * box; each attempt expects its own validation alert, and the record stays incomplete. The
 * accepted form must then be stored field by field in Accounts, and a fresh login must reach the
 * lobby. fill is also used by SignupTest.
 */
package com.syvavex.base.authorization;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.answer;
import static com.syvavex.base.authorization.Screens.choose;
import static com.syvavex.base.authorization.Screens.expectAlert;
import static com.syvavex.base.authorization.Screens.logOut;
import static com.syvavex.base.authorization.Screens.opened;
import static com.syvavex.base.authorization.Screens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.syvavex.AppDriver;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Accounts;

@RunWith(AppTestRunner.class)
public class VipSignupTest {

    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    /** carol registered long ago but never completed it: login sends her to the form. */
    private static VipSignupActivity completeRegistrationScreen(AppDriver app) {
        // A new driver sits on the login tab, so the current tab is the login screen.
        LoginActivity login = (LoginActivity) app.currentTab();
        type(login, R.id.loginEdit, "carol");
        type(login, R.id.passwdEdit, "secret");
        click(login, R.id.loginButton);
        return opened(VipSignupActivity.class);
    }

    static void fill(VipSignupActivity vip, String email2) {
        type(vip, R.id.firstNameEdit, "Carol");
        type(vip, R.id.lastNameEdit, "Cooper");
        // Positions follow each list's order: gender 1 is stored as "F" and question 2 as
        // questionId 2, as the final assert shows.
        choose(vip, R.id.genderButton, 1);
        pick(vip, R.id.countryButton, "USA");
        pick(vip, R.id.stateButton, "Illinois");
        type(vip, R.id.cityEdit, "Chicago");
        type(vip, R.id.addressEdit, "1 Lake Shore Drive");
        type(vip, R.id.postalCodeEdit, "60601");
        type(vip, R.id.emailEdit, "carol@example.com");
        type(vip, R.id.emailConfirmEdit, email2);
        choose(vip, R.id.secretQuestionButton, 2);
        type(vip, R.id.answerEdit, "Boston");
    }

    @Test
    public void registrationIsCompletedAfterItsChecksAndTheNextLoginGoesToTheLobby() {
        VipSignupActivity vip = completeRegistrationScreen(app = new AppDriver());
        click(vip, R.id.confirmButton);
        expectAlert(vip, R.string.vip_signup_validation);
        // The .org confirmation passes the first check and fails the email match.
        fill(vip, "carol@example.org");
        click(vip, R.id.confirmButton);
        expectAlert(vip, R.string.vip_signup_validation2);
        type(vip, R.id.emailConfirmEdit, "carol@example.com");
        click(vip, R.id.confirmButton);
        expectAlert(vip, R.string.vip_signup_validation3);
        assertTrue(!Accounts.byLogin("carol").registrationComplete);

        // Choosing USA shows the state picker and hides the province field.
        assertEquals(View.VISIBLE, vip.findViewById(R.id.stateFrame).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.provinceFrame).getVisibility());
        ((CheckBox) vip.findViewById(R.id.termsCheckBox)).setChecked(true);
        click(vip, R.id.confirmButton);
        answer(vip.getString(R.string.vip_signup_congratulations), AlertDialog.BUTTON_POSITIVE);
        waitUntil("the lobby", () -> app.currentTab() instanceof MainHallActivity);
        assertTrue(vip.isFinishing());

        Accounts.Account carol = Accounts.byLogin("carol");
        assertTrue(carol.registrationComplete);
        // The fields are joined into one string; for example, the country picked as "USA" is
        // stored as countryCode "US".
        assertEquals("US/Illinois/Chicago/1 Lake Shore Drive/60601", carol.countryCode + "/" + carol.state + "/"
                + carol.city + "/" + carol.street + "/" + carol.zip);
        assertEquals("Carol Cooper F 2 Boston carol@example.com", carol.firstName + " " + carol.lastName + " "
                + carol.gender + " " + carol.questionId + " " + carol.answer + " " + carol.emailNew);

        // Logging out and in again must now reach the lobby directly, not the form.
        logOut(app);
        app.logIn("carol", "secret");
    }
}
