/*
 * Tests each editor that Manage account opens: name, login, secret question, address, e-mail,
 * password, tickets and face. edit clicks a button, keeps the started intent and starts the editor
 * from it. submit presses Submit and returns the editor's result to Manage account with that same
 * intent. Most tests then call manageAccount again and check that the change is shown and stored
 * in the account records. Both calls of manageAccount in a test share one driver.
 */
package com.syvavex.base.manageaccount;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.answer;
import static com.syvavex.base.authorization.Screens.choose;
import static com.syvavex.base.authorization.Screens.expectAlert;
import static com.syvavex.base.authorization.Screens.logOut;
import static com.syvavex.base.authorization.Screens.pick;
import static com.syvavex.base.authorization.Screens.press;
import static com.syvavex.base.authorization.Screens.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.syvavex.AppDriver;
import com.syvavex.base.authorization.ConfirmSignupActivity;
import com.syvavex.base.authorization.Screens;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import standin.Accounts;

@RunWith(AppTestRunner.class)
public class ManageAccountTest {
    private AppDriver app;
    /**
     * This is the intent of the editor that edit started last. submit hands it back, and the face
     * tests read its extras.
     */
    private Intent started;

    @After
    public void leave() {
        Screens.leave(app);
    }

    private ManageAccountActivity manageAccount(String user) {
        // The driver is made lazily, so one driver serves every call in a test.
        if (app == null)
            app = new AppDriver();
        return Screens.manageAccount(app, user);
    }

    /** Opens the editor that this button of Manage account starts. */
    private <T extends Activity> T edit(ManageAccountActivity account, int button, Class<T> editor) {
        click(account, button);
        // Robolectric only records the intent, so the editor is started from it here.
        started = AppDriver.waitForStarted(editor);
        return AppDriver.start(editor, started);
    }

    /** Submits the editor and hands its result back to Manage account. */
    private void submit(Activity editor, ManageAccountActivity account) {
        press(editor, R.string.submit);
        // This must follow the edit that started this editor, because another edit in between
        // replaces started.
        returnResult(editor, account, started);
    }

    @Test
    public void newNameShowsAndSurvivesANewLogin() {
        ManageAccountActivity account = manageAccount("alice");
        ChangeNameActivity name = edit(account, R.id.nameButton, ChangeNameActivity.class);
        assertEquals("Alice", text(name, R.id.firstNameEdit));
        type(name, R.id.firstNameEdit, "Alicia");
        submit(name, account);
        waitUntil("the new name", () -> text(account, R.id.nameLabel).equals("Alicia Archer"));
        assertEquals("Alicia Archer", text(manageAccount("alice"), R.id.nameLabel));
    }

    @Test
    public void newLoginShowsAndLogsIn() {
        ManageAccountActivity account = manageAccount("dave");
        ChangeLoginActivity login = edit(account, R.id.loginButton, ChangeLoginActivity.class);
        type(login, R.id.loginEdit, "alice");
        press(login, R.string.submit);
        // A taken login brings a server message and leaves the editor open, so the field can be
        // typed again.
        expectAlert("Name alice is already taken");
        type(login, R.id.loginEdit, "davey");
        submit(login, account);
        waitUntil("the new login", () -> text(account, R.id.loginLabel).equals("davey"));
        assertEquals("davey", text(manageAccount("davey"), R.id.loginLabel));
    }

    @Test
    public void newSecretQuestionShowsAndSurvivesANewLogin() {
        ManageAccountActivity account = manageAccount("alice");
        String[] questions = account.getResources().getStringArray(R.array.secret_questions);
        assertEquals(questions[0], text(account, R.id.questionLabel));
        ChangeQuestionActivity question = edit(account, R.id.questionButton, ChangeQuestionActivity.class);
        choose(question, R.id.questionButton, 3);
        type(question, R.id.answerEdit, "Green");
        submit(question, account);
        waitUntil("the new question", () -> text(account, R.id.questionLabel).equals(questions[3]));
        // Choosing position 3 in the list stores question id 5.
        assertEquals(5, Accounts.byLogin("alice").questionId);
        assertEquals(questions[3], text(manageAccount("alice"), R.id.questionLabel));
    }

    @Test
    public void secretQuestionRowCopesWithAnUnknownQuestionAndAFailedLoad() {
        // An id with no question behind it makes the row show the first question.
        Accounts.byLogin("bob").questionId = 99;
        ManageAccountActivity account = manageAccount("bob");
        String[] questions = account.getResources().getStringArray(R.array.secret_questions);
        assertEquals(questions[0], text(account, R.id.questionLabel));
        // A known id is set again before the failed-load part.
        Accounts.byLogin("bob").questionId = 1;

        // The session has ended: the account does not load, and the row still opens.
        Accounts.byLogin("bob").session = "ended";
        // The account menu item of the current tab opens a fresh Manage account screen.
        shadowOf(app.currentTab()).clickMenuItem(MainHallActivity.MENU_ACCOUNT);
        ManageAccountActivity failed = Screens.opened(ManageAccountActivity.class);
        expectAlert("Your session has ended. Please log in again.");
        ChangeQuestionActivity question = edit(failed, R.id.questionButton, ChangeQuestionActivity.class);
        // Even with nothing loaded, the editor opens on the first question.
        assertEquals(questions[0], text(question, R.id.questionButton));
    }

    @Test
    public void newAddressShowsAndIsOfferedAgainAfterANewLogin() {
        ManageAccountActivity account = manageAccount("alice");
        ChangeAddressActivity address = edit(account, R.id.addressButton, ChangeAddressActivity.class);
        assertEquals("USA", text(address, R.id.countryButton));
        assertEquals("Illinois", text(address, R.id.stateButton));
        assertEquals("62701", text(address, R.id.postalCodeEdit));
        // A USA address shows the state picker, and choosing Canada swaps it for a province text
        // field.
        assertEquals(View.VISIBLE, address.findViewById(R.id.stateFrame).getVisibility());
        pick(address, R.id.countryButton, "Canada");
        assertEquals(View.VISIBLE, address.findViewById(R.id.provinceFrame).getVisibility());
        type(address, R.id.provinceEdit, "Ontario");
        type(address, R.id.cityEdit, "Ottawa");
        type(address, R.id.addressEdit, "1 Wellington Street");
        type(address, R.id.postalCodeEdit, "K1A 0A9");
        submit(address, account);
        // The label shows only the street and the city.
        waitUntil("the new address", () -> text(account, R.id.addressLabel).equals("1 Wellington Street, Ottawa"));

        ChangeAddressActivity again = edit(manageAccount("alice"), R.id.addressButton, ChangeAddressActivity.class);
        assertEquals("Canada Ontario K1A 0A9", text(again, R.id.countryButton) + " " + text(again, R.id.provinceEdit)
                + " " + text(again, R.id.postalCodeEdit));
    }

    /** Changes the e-mail, then confirms it with the mailed code, which logs in again. */
    private void changeAndConfirmEmail(ManageAccountActivity account, String user, String address) {
        ChangeEmailActivity email = edit(account, R.id.emailButton, ChangeEmailActivity.class);
        type(email, R.id.emailEdit, address);
        submit(email, account);
        // Until it is confirmed, the new address shows in the verify row.
        waitUntil("the address to confirm", () -> text(account, R.id.verifyLabel).equals(address));

        ConfirmSignupActivity confirm = edit(account, R.id.verifyButton, ConfirmSignupActivity.class);
        // The code is read from the account records for this user.
        type(confirm, R.id.codeEdit, Accounts.confirmCode(user));
        type(confirm, R.id.passEdit, Accounts.byLogin(user).password);
        // The session is kept, to show that confirming replaces it.
        String session = HTTPClient.getInstance().getSession();
        press(confirm, R.string.submit);
        answer(confirm.getString(R.string.confirm_signup_complete), AlertDialog.BUTTON_POSITIVE);
        waitUntil("the new login", confirm::isFinishing);
        // Confirming logs in again, so the client holds the new session the server recorded.
        assertNotEquals(session, HTTPClient.getInstance().getSession());
        assertEquals(Accounts.byLogin(user).session, HTTPClient.getInstance().getSession());
    }

    @Test
    public void newEmailWaitsForItsCodeAndIsShownOnceConfirmed() {
        ManageAccountActivity account = manageAccount("bob");
        // With no address waiting for confirmation, the verify button is hidden.
        assertEquals(View.GONE, account.findViewById(R.id.verifyButton).getVisibility());
        changeAndConfirmEmail(account, "bob", "robert@example.com");
        ManageAccountActivity again = manageAccount("bob");
        assertEquals("robert@example.com", text(again, R.id.emailLabel));
        // Once the address is confirmed, it moves to the e-mail row and the verify row hides.
        assertEquals(View.GONE, again.findViewById(R.id.verifyLabel).getVisibility());
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldPasswordAndServesTheNextLogins() {
        ManageAccountActivity account = manageAccount("alice");
        ChangePasswordActivity password = edit(account, R.id.passwdButton, ChangePasswordActivity.class);
        type(password, R.id.newPasswordEdit, "better1");
        type(password, R.id.confirmNewPasswordEdit, "better2");
        type(password, R.id.oldPasswordEdit, "secret");
        press(password, R.string.submit);
        // New passwords that do not match give one error, and a wrong old password gives another;
        // the editor stays open after both.
        expectAlert(password, R.string.change_password_error2);
        type(password, R.id.confirmNewPasswordEdit, "better1");
        type(password, R.id.oldPasswordEdit, "wrong");
        press(password, R.string.submit);
        expectAlert(password, R.string.change_password5);
        type(password, R.id.oldPasswordEdit, "secret");
        press(password, R.string.submit);
        // The success dialog must be answered before the editor finishes.
        answer(password.getString(R.string.change_password4), AlertDialog.BUTTON_POSITIVE);
        assertTrue(password.isFinishing());
        assertEquals("better1", Accounts.byLogin("alice").password);
        // Confirming an e-mail logs in again in this session, with the new password.
        changeAndConfirmEmail(account, "alice", "alice@example.org");
        logOut(app);
        // Logging in with the new password succeeds.
        app.logIn("alice", "better1");
    }

    @Test
    public void buyTicketsOpensTheShopForThisSession() {
        ManageAccountActivity account = manageAccount("alice");
        click(account, R.id.buyTicketsButton);
        // After the confirmation dialog, a view intent opens the shop, with alice's login and
        // current session in its query.
        answer(account.getString(R.string.manage_account_buy_tikets), AlertDialog.BUTTON_POSITIVE);
        Intent shop = AppDriver.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://secure2.arcade.example/exec/add.plx?a_usr=alice&a_sid=" + Accounts.byLogin("alice").session,
                shop.getDataString());
    }

    @Test
    public void builtInFaceIsChosenAndOfferedAgainAfterANewLogin() {
        ManageAccountActivity account = manageAccount("alice");
        ChangeIconActivity icon = edit(account, R.id.iconButton, ChangeIconActivity.class);
        // The intent carries the current face, 5 for alice, and that image is the one marked.
        assertEquals(5, started.getIntExtra("avatar_id", 0));
        assertNotNull(icon.findViewById(R.id.imageView5).getBackground());
        click(icon, R.id.imageView7);
        submit(icon, account);
        waitUntil("the new face", () -> Accounts.byLogin("alice").avatarId == 7);

        edit(manageAccount("alice"), R.id.iconButton, ChangeIconActivity.class);
        // The new face is passed to the editor when it opens again.
        assertEquals(7, started.getIntExtra("avatar_id", 0));
    }

    /** The gallery, started with this intent, hands back a picture (a PNG) under this address. */
    private static void pickPicture(ChangeIconActivity icon, Intent pick, String address) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64-by-64 bitmap is encoded as PNG, so the editor gets real image data to read.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse(address);
        // The content resolver serves these bytes for the address, and receiveResult delivers it
        // as if the gallery had returned it.
        shadowOf(icon.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(icon).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void pictureFromTheGalleryIsUploaded() {
        ManageAccountActivity account = manageAccount("bob");
        ChangeIconActivity icon = edit(account, R.id.iconButton, ChangeIconActivity.class);
        press(icon, R.string.change_icon_choose);
        Intent pick = shadowOf(icon).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        pickPicture(icon, pick, "content://media/external/images/media/1");
        assertNotNull(icon.findViewById(R.id.customIcon).getBackground());
        submit(icon, account);
        // An uploaded picture is stored as face 0, with the custom picture set.
        assertEquals(0, Accounts.byLogin("bob").avatarId);
        assertNotNull(Accounts.byLogin("bob").customAvatar);
    }

    @Test
    public void ownPictureNeedsAPictureAndAFailedUploadSaysSo() {
        ManageAccountActivity account = manageAccount("alice");
        int face = Accounts.byLogin("alice").avatarId;
        ChangeIconActivity icon = edit(account, R.id.iconButton, ChangeIconActivity.class);
        // The custom slot was chosen with no picture, so Submit starts the picker instead of
        // finishing.
        click(icon, R.id.customIcon);
        press(icon, R.string.submit);
        Intent pick = shadowOf(icon).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertFalse(icon.isFinishing());

        pickPicture(icon, pick, "content://media/external/images/media/2");
        // With the session ended the upload fails: a try-again alert shows, the editor stays open
        // and the face is unchanged.
        Accounts.byLogin("alice").session = "ended";
        press(icon, R.string.submit);
        expectAlert(icon, R.string.try_again);
        assertFalse(icon.isFinishing());
        assertEquals(face, Accounts.byLogin("alice").avatarId);
    }
}
