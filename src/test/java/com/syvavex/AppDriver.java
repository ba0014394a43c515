package com.syvavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.LoginActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its host would: starts the launcher, runs the main looper while the app's background work
 * and the stand-in servers answer, and hands intents that the app starts to the activities they name.
 */
public class AppDriver {
    public final ActivityController<TabBarActivity> tabBar;

    public AppDriver() {
        tabBar = Robolectric.buildActivity(TabBarActivity.class).setup();
    }

    public TabBarActivity tabBar() {
        return tabBar.get();
    }

    /** The activity of the tab that is shown. */
    public Activity currentTab() {
        return tabBar.get().getCurrentActivity();
    }

    /** Runs the main looper (advancing its clock) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while of app time. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Intent nextStartedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the app to start an activity of the given class and returns its intent. */
    public static Intent waitForStarted(Class<? extends Activity> activity) {
        final Intent[] found = new Intent[1];
        waitUntil("start of " + activity.getSimpleName(), () -> {
            Intent intent;
            while ((intent = nextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Hands an intent for the launcher to the running one, as singleTop does. */
    public void deliverToTabBar(Intent intent) {
        tabBar.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the game server as the app's logout does and waits until the connection is shut, so that the next
     * test of the class starts from the LOGIN tab again (the app keeps its tabs in static fields). */
    public static void disconnect() {
        TCPClient.getSharedClient().disconnect();
        waitUntil("the connection to close", () -> !TCPClient.getSharedClient().isConnected());
    }

    /** Logs in on the LOGIN tab as a user does and waits for the main hall and its tables. */
    public MainHallActivity logIn(String user, String password) {
        LoginActivity login = (LoginActivity) currentTab();
        type(login, R.id.loginEdit, user);
        type(login, R.id.passwdEdit, password);
        click(login, R.id.loginButton);
        deliverToTabBar(waitForStarted(TabBarActivity.class));
        waitUntil("the main hall", () -> currentTab() instanceof MainHallActivity);
        waitUntil("the tables", () -> TCPClient.getSharedClient().getDataProvider().getTables().size() >= 3);
        return (MainHallActivity) currentTab();
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (!view.performClick())
            throw new AssertionError("Nothing handled the click on " + activity.getResources().getResourceEntryName(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
