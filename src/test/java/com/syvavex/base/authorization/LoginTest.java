/*
 * Drives the login tab through AppDriver and checks two kinds of path. Some paths reach the main
 * hall: login, logout back to the form, and a reconnect after the socket drops. Others must stay
 * on the login form and show a message. Alert texts are read from the latest dialog that
 * Robolectric's shadow recorded. Each test opens a fresh AppDriver and ends with the connection
 * shut, so the next test begins on the login tab.
 */
package com.syvavex.base.authorization;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.type;
import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.Socket;

import com.syvavex.AppDriver;
import com.syvavex.host.AppTestRunner;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class LoginTest {

    @After
    public void disconnect() {
        AppDriver.disconnect();
    }

    /**
     * Gives null until some alert has been shown, so waitUntil can poll it for the server's reply.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void launcherShowsTheLoginForm() {
        AppDriver app = new AppDriver();
        LoginActivity login = (LoginActivity) app.currentTab();
        // If the launcher tab had no login field, findViewById would return null and the getId
        // call would throw.
        assertEquals(R.id.loginEdit, login.findViewById(R.id.loginEdit).getId());
        assertTrue(login.findViewById(R.id.passwdEdit).isShown());
        assertTrue(login.findViewById(R.id.rememberCheckbox).isShown());
        assertTrue(login.findViewById(R.id.loginButton).isShown());
    }

    @Test
    public void rightPasswordOpensTheMainHallAndLogoutReturnsToLogin() {
        AppDriver app = new AppDriver();
        ((CheckBox) app.currentTab().findViewById(R.id.rememberCheckbox)).setChecked(true);
        MainHallActivity hall = app.logIn("alice", "secret");
        waitUntil("the user's name", () -> text(hall, R.id.userNameLabel).startsWith("alice"));
        waitUntil("the connected state", () -> text(hall, R.id.tcpStatusLabel).equals(hall.getString(R.string.connected)));
        assertTrue(TCPClient.getSharedClient().getDataProvider().getTables().size() >= 3);

        // Back in the hall asks for confirmation; the positive button leaves, and the launcher
        // intent the app then starts is handed to the existing tab bar.
        hall.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.deliverToTabBar(AppDriver.waitForStarted(TabBarActivity.class));
        waitUntil("the login tab", () -> app.currentTab() instanceof LoginActivity);
        assertNull(TCPClient.getSharedClient().getDataProvider().getCurrentPlayer());

        // This login screen is built on its own, apart from the tab bar, and shows the name only
        // because remember was checked above.
        LoginActivity again = AppDriver.start(LoginActivity.class, new Intent());
        assertEquals("alice", text(again, R.id.loginEdit));
    }

    @Test
    public void lostConnectionReconnects() throws Exception {
        AppDriver app = new AppDriver();
        app.logIn("alice", "secret");
        TCPClient client = TCPClient.getSharedClient();
        // Reflection reaches the client's private socket; closing it from outside makes the client
        // meet a broken connection, as a network drop would.
        Field socketField = TCPClient.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        Socket lost = (Socket) socketField.get(client);
        lost.close();
        waitUntil("a new connection", () -> {
            try {
                Socket socket = (Socket) socketField.get(client);
                // Only a different socket that is connected passes, so the closed one can never
                // satisfy the wait.
                return socket != null && socket != lost && socket.isConnected();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // Being connected is not enough: the lobby state must be filled again with a current
        // player.
        waitUntil("the lobby again", () -> client.getDataProvider().getCurrentPlayer() != null);
        assertTrue(client.isConnected());
        assertTrue(app.currentTab() instanceof MainHallActivity);
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() {
        AppDriver app = new AppDriver();
        LoginActivity login = (LoginActivity) app.currentTab();
        type(login, R.id.loginEdit, "alice");
        type(login, R.id.passwdEdit, "wrong");
        click(login, R.id.loginButton);
        // The server's wording is not fixed here; the test only requires that some message is
        // shown, that the login tab stays, and that no connection is left open.
        waitUntil("the error", () -> dialogMessage() != null);
        assertTrue(dialogMessage().length() > 0);
        assertTrue(app.currentTab() instanceof LoginActivity);
        assertTrue(!TCPClient.getSharedClient().isConnected());
    }

    @Test
    public void emptyPasswordShowsItsMessage() {
        AppDriver app = new AppDriver();
        LoginActivity login = (LoginActivity) app.currentTab();
        type(login, R.id.loginEdit, "alice");
        click(login, R.id.loginButton);
        // The check runs right after the click's looper idle with no waiting, so the
        // empty-password message must come from the form itself.
        assertEquals(login.getString(R.string.login_empty_password), dialogMessage());
    }

    @Test
    public void outdatedClientShowsTheUpdateDialog() throws Exception {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The installed package's version name is lowered before the driver builds the launcher,
        // so the login runs with an old version and must end in the update dialog.
        info.versionName = "0.1";
        AppDriver app = new AppDriver();
        LoginActivity login = (LoginActivity) app.currentTab();
        type(login, R.id.loginEdit, "alice");
        type(login, R.id.passwdEdit, "secret");
        click(login, R.id.loginButton);
        waitUntil("the update dialog", () -> login.getString(R.string.login_old_version_message).equals(dialogMessage()));
    }
}
