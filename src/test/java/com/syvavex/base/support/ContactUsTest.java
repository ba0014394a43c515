package com.syvavex.base.support;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static com.syvavex.base.authorization.Screens.answer;
import static com.syvavex.base.authorization.Screens.expectAlert;
import static com.syvavex.base.authorization.Screens.opened;
import static com.syvavex.base.authorization.Screens.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.syvavex.AppDriver;
import com.syvavex.base.authorization.ResetPasswordActivity;
import com.syvavex.base.authorization.Screens;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.dominoes.R;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.HttpStandIn;

@RunWith(AppTestRunner.class)
public class ContactUsTest {
    private AppDriver app;

    @After
    public void leave() {
        Screens.leave(app);
    }

    /** The form, once it has its key and topics from the server. */
    private static ContactUsActivity form() {
        ContactUsActivity contact = opened(ContactUsActivity.class);
        // This relies on the latest dialog being the form's loading dialog. If another dialog
        // opened after it, the wait would watch that one instead, and pick could run before the
        // topics arrive.
        waitUntil("the topics", () -> !ShadowDialog.getLatestDialog().isShowing());
        return contact;
    }

    private static void send(ContactUsActivity contact) {
        click(contact, R.id.submitButton);
    }

    private static Map<String, String> lastMessage() {
        List<Map<String, String>> messages = HttpStandIn.contactMessages();
        // This expects at least one recorded message, because an empty list makes get(-1) throw.
        // Read it only after a send that reached the server.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void emptyFieldsShowTheirMessagesAndAFullMessageIsSent() {
        // Entering through the reset-password screen means no account is logged in, which is why
        // the login row is expected to be hidden.
        click((app = new AppDriver()).currentTab(), R.id.forgotPasswordButton);
        click(opened(ResetPasswordActivity.class), R.id.contactusView);
        ContactUsActivity contact = form();
        assertEquals(View.GONE, contact.findViewById(R.id.loginContainer).getVisibility());
        // Sending with fields empty raises one alert at a time, in the order name, e-mail, topic,
        // comment. Each alert is checked before the next field is filled.
        send(contact);
        expectAlert(contact, R.string.contact_us_please_fill_in_your_name);
        type(contact, R.id.nameEdit, "Erin Evans");
        send(contact);
        expectAlert(contact, R.string.contact_us_please_fill_in_your_e_mail);
        // This e-mail has no at-sign, yet it gets past the form's own checks. The refusal comes
        // later, from the server.
        type(contact, R.id.emailEdit, "erin.example.com");
        send(contact);
        expectAlert(contact, R.string.contact_us_please_select_a_topic);
        pick(contact, R.id.topicEdit, "Account and login");
        send(contact);
        expectAlert(contact, R.string.contact_us_please_fill_in_your_comment);
        int sent = HttpStandIn.contactMessages().size();

        type(contact, R.id.commentEdit, "I forgot my user name.");
        send(contact);
        // The server's refusal keeps the form and what was typed.
        answer("Please give a valid e-mail address.", AlertDialog.BUTTON_POSITIVE);
        assertFalse(contact.isFinishing());
        assertEquals("I forgot my user name.", text(contact, R.id.commentEdit));
        type(contact, R.id.emailEdit, "erin@example.com");
        send(contact);
        answer(contact.getString(R.string.contact_us_submitted), AlertDialog.BUTTON_POSITIVE);
        // Only after the success alert is confirmed is the activity finishing, unlike after the
        // refusal above.
        assertTrue(contact.isFinishing());
        assertEquals(sent + 1, HttpStandIn.contactMessages().size());
        // The topic travels as a number: the entry picked here is sent as category 1. With no
        // account, get("login") yields null, which the concatenation prints as "null".
        assertEquals("Erin Evans/erin@example.com/1/I forgot my user name./null", lastMessage().get("name") + "/"
                + lastMessage().get("email") + "/" + lastMessage().get("category") + "/" + lastMessage().get("Your_Comments")
                + "/" + lastMessage().get("login"));
    }

    @Test
    public void helpPageLinkOpensTheFormFilledFromTheAccount() {
        // Logging in first is what makes the form come prefilled from the account.
        MainHallActivity hall = (app = new AppDriver()).logIn("alice", "secret");
        shadowOf(hall).clickMenuItem(MainHallActivity.MENU_HELP);
        WebViewActivity help = opened(WebViewActivity.class);
        WebView page = (WebView) help.findViewById(R.id.webview);
        // A true return means the app claims the contact link itself instead of letting the
        // WebView load it, and the form that opens is the one read next.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/help/contact_us.html"));
        ContactUsActivity contact = form();
        assertEquals("Alice Archer", text(contact, R.id.nameEdit));
        assertEquals("alice@example.com", text(contact, R.id.emailEdit));
        assertEquals("alice", text(contact, R.id.loginEdit));
        // When the login comes from the account, its field is disabled so it cannot be edited.
        assertFalse(contact.findViewById(R.id.loginEdit).isEnabled());
        pick(contact, R.id.topicEdit, "Problem in a game");
        type(contact, R.id.commentEdit, "The clock stopped.");
        send(contact);
        answer(contact.getString(R.string.contact_us_submitted), AlertDialog.BUTTON_POSITIVE);
        // The topic picked here is sent as category 3, and this time the login goes with the
        // message.
        assertEquals("alice/3/The clock stopped.", lastMessage().get("login") + "/" + lastMessage().get("category") + "/"
                + lastMessage().get("Your_Comments"));
    }
}
