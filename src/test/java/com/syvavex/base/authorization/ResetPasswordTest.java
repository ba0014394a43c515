/*
 * Exercises the forgotten-password screen, which is opened from the login tab. A known login with
 * its own e-mail gets a new password by mail, and that password then logs in. A missing field, an
 * e-mail that belongs to another user, and an unknown login each show their own alert. After those
 * three failures the stored password must be the same as before.
 */
package com.syvavex.base.authorization;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.type;
import static com.syvavex.base.authorization.Screens.answer;
import static com.syvavex.base.authorization.Screens.expectAlert;
import static com.syvavex.base.authorization.Screens.opened;
import static com.syvavex.base.authorization.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.syvavex.AppDriver;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Accounts;

@RunWith(AppTestRunner.class)
public class ResetPasswordTest {

    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    /**
     * Works only while the current tab is the login form, which is the case on a fresh driver.
     */
    private static ResetPasswordActivity resetScreen(AppDriver app) {
        click(app.currentTab(), R.id.forgotPasswordButton);
        return opened(ResetPasswordActivity.class);
    }

    @Test
    public void knownUserAndEmailGetANewPasswordThatLogsIn() {
        app = new AppDriver();
        ResetPasswordActivity reset = resetScreen(app);
        type(reset, R.id.loginEdit, "bob");
        type(reset, R.id.emailEdit, "bob@example.com");
        press(reset, R.string.recover_password_send_request);
        // The success alert ends with the address after a space, and answering it must finish the
        // screen.
        answer(reset.getString(R.string.recover_password_restored_message) + " bob@example.com", AlertDialog.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());

        String mail = Accounts.byLogin("bob").lastMail;
        assertTrue(mail.startsWith("To: bob@example.com"));
        // The new password is taken as the last space-separated word of the mail.
        app.logIn("bob", mail.substring(mail.lastIndexOf(' ') + 1));
    }

    @Test
    public void wrongEmailUnknownUserAndEmptyFieldsShowTheirMessages() {
        ResetPasswordActivity reset = resetScreen(app = new AppDriver());
        // Read before any request, so the final check can prove that none of the failed requests
        // changed it.
        String password = Accounts.byLogin("bob").password;
        type(reset, R.id.loginEdit, "bob");
        press(reset, R.string.recover_password_send_request);
        // The e-mail field is still empty here, so the fill-all-fields alert is expected.
        expectAlert(reset, R.string.recover_password_fill_all_fields);

        // The login from above stays, so an address belonging to another account gives the
        // wrong-user-or-email alert.
        type(reset, R.id.emailEdit, "alice@example.com");
        press(reset, R.string.recover_password_send_request);
        expectAlert(reset, R.string.recover_wrong_user_or_email);

        // An unknown login with the same address gives the not-restored alert instead.
        type(reset, R.id.loginEdit, "nobody");
        press(reset, R.string.recover_password_send_request);
        expectAlert(reset, R.string.recover_password_not_restored);
        assertEquals(password, Accounts.byLogin("bob").password);
    }
}
