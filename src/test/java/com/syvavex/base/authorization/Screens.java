package com.syvavex.base.authorization;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import com.sebbia.utils.CenteredListView;
import com.syvavex.AppDriver;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.manageaccount.ManageAccountActivity;
import com.syvavex.dominoes.R;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Accounts;

/**
 * Steps shared by the account tests: the app's buttons without ids, its alerts and its list pickers.
 */
public final class Screens {
    private Screens() {
    }

    /** Opens the activity the app has started, with the intent it built. */
    public static <T extends Activity> T opened(Class<T> activity) {
        return AppDriver.start(activity, AppDriver.waitForStarted(activity));
    }

    /** Clicks the button labelled with this string, as a user does. */
    public static void press(Activity activity, int label) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(label));
        if (button == null || !button.performClick())
            throw new AssertionError("No button " + activity.getString(label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Waits for the alert with this message and presses its button (BUTTON_POSITIVE, ...). */
    public static void answer(String message, int button) {
        AppDriver.waitUntil("the alert " + message, () -> message.equals(message()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void expectAlert(Activity activity, int message) {
        expectAlert(activity.getString(message));
    }

    public static void expectAlert(String message) {
        AppDriver.waitUntil("the alert " + message, () -> message.equals(message()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Opens a picker with its button, centres the item with this text and presses OK. */
    public static void pick(Activity activity, int pickerButton, String item) {
        AppDriver.click(activity, pickerButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CenteredListView picker = (CenteredListView) dialog.findViewById(R.id.yearPicker);
        ListAdapter items = picker.getAdapter();
        int position = 0;
        while (!item.equals(String.valueOf(items.getItem(position))))
            position++;
        picker.performItemClick(new View(activity), position, position);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a single-choice list with its button and taps the item at this position. */
    public static void choose(Activity activity, int button, int position) {
        AppDriver.click(activity, button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the editor has finished and hands its result to the screen that started it. */
    public static void returnResult(Activity editor, Activity caller, Intent started) {
        AppDriver.waitUntil("the end of " + editor.getClass().getSimpleName(), editor::isFinishing);
        shadowOf(caller).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends a test: the launcher keeps its tabs in statics, so a test that ends in the lobby logs out
     * as the user does, and the connection is closed.
     */
    public static void leave(AppDriver app) {
        if (app != null && app.currentTab() instanceof MainHallActivity)
            logOut(app);
        AppDriver.disconnect();
    }

    /**
     * Logs in (with the password the stand-in holds now) and opens Manage account from the lobby's
     * menu, once it shows the account. A driver already in the lobby logs out first.
     */
    public static ManageAccountActivity manageAccount(AppDriver app, String user) {
        if (app.currentTab() instanceof MainHallActivity)
            logOut(app);
        MainHallActivity hall = app.logIn(user, Accounts.byLogin(user).password);
        shadowOf(hall).clickMenuItem(MainHallActivity.MENU_ACCOUNT);
        ManageAccountActivity account = opened(ManageAccountActivity.class);
        AppDriver.waitUntil("the account", () -> AppDriver.text(account, R.id.nameLabel).length() > 1);
        return account;
    }

    /** Logs out from the lobby as the user does and waits for the login tab. */
    public static void logOut(AppDriver app) {
        app.currentTab().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.deliverToTabBar(AppDriver.waitForStarted(TabBarActivity.class));
        AppDriver.waitUntil("the login tab", () -> app.currentTab() instanceof LoginActivity);
    }
}
