/*
 * Takes a user whose e-mail is not yet confirmed from login through the confirmation screen. The
 * lobby asks for the code after login. The screen rejects an empty form, a wrong code and a wrong
 * password in turn, and then accepts the mailed code with the right password. The test then checks
 * that the account and the HTTP client both count the e-mail as confirmed and that the app is back
 * in the lobby.
 */
package com.syvavex.base.authorization;

import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.answer;
import static com.syvavex.base.authorization.Screens.expectAlert;
import static com.syvavex.base.authorization.Screens.opened;
import static com.syvavex.base.authorization.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.syvavex.AppDriver;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.Accounts;

@RunWith(AppTestRunner.class)
public class ConfirmSignupTest {

    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    /** dave's e-mail is not confirmed: the lobby asks for the code after login. */
    @Test
    public void theMailedCodeConfirmsTheEmailAndLogsInAgainAfterWrongTries() {
        app = new AppDriver();
        MainHallActivity hall = app.logIn("dave", "secret");
        // Answering the prompt positively opens the confirmation screen with the login filled in
        // and locked.
        answer(hall.getString(R.string.confirm_requared_message), AlertDialog.BUTTON_POSITIVE);
        ConfirmSignupActivity confirm = opened(ConfirmSignupActivity.class);
        assertEquals("dave", text(confirm, R.id.usernameEdit));
        assertFalse(confirm.findViewById(R.id.usernameEdit).isEnabled());

        // With the code and password fields still empty, submitting must show the validation
        // message.
        press(confirm, R.string.submit);
        expectAlert(confirm, R.string.vip_signup_validation);
        type(confirm, R.id.codeEdit, "000000");
        type(confirm, R.id.passEdit, "secret");
        press(confirm, R.string.submit);
        expectAlert("Wrong confirmation code");
        // The right code but a wrong password must leave the account unconfirmed, which is checked
        // on the account record right after.
        type(confirm, R.id.codeEdit, Accounts.confirmCode("dave"));
        type(confirm, R.id.passEdit, "wrong");
        press(confirm, R.string.submit);
        expectAlert("Wrong password");
        assertFalse(Accounts.byLogin("dave").emailVerified);

        type(confirm, R.id.passEdit, "secret");
        press(confirm, R.string.submit);
        answer(confirm.getString(R.string.confirm_signup_complete), AlertDialog.BUTTON_POSITIVE);
        // The screen finishes as the app logs in again; waiting for that keeps the checks below
        // from running too early.
        waitUntil("the new login", confirm::isFinishing);
        assertTrue(Accounts.byLogin("dave").emailVerified);
        assertTrue(HTTPClient.getInstance().isEmailConfirmed());
        assertTrue(app.currentTab() instanceof MainHallActivity);
        // The new login counts as done only once the lobby connection has a current player again.
        waitUntil("the connection", () -> TCPClient.getSharedClient().getDataProvider().getCurrentPlayer() != null);
    }
}
