/*
 * Drives the main hall through the app as user alice, while extra RawClient connections act as
 * other players who join or create tables. The table list is read straight from its adapter. rowAt
 * and cellAt go by list position. row and cell go by table id, and they wait until that table is
 * listed. joinDialog taps a row and reads back the items of the dialog it opens, and
 * tapDialogButton taps one of those items by its text. Every RawClient made through other() is
 * closed after each test, before the app's own connection.
 */
package com.syvavex.base.mainhall;

import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.host.AppTestRunner;
import com.syvavex.host.RawClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class MainHallTest {
    /**
     * JUnit 4 makes a new instance for each test, so this list only ever holds the clients of the
     * current test.
     */
    private final List<RawClient> others = new ArrayList<RawClient>();

    @After
    public void disconnect() {
        for (RawClient other : others) {
            other.close();
        }
        AppDriver.disconnect();
    }

    /**
     * Registering the client here is what lets disconnect close it, so tests must make other
     * players through this method.
     */
    private RawClient other(String login) throws Exception {
        RawClient client = new RawClient(login);
        others.add(client);
        return client;
    }

    /**
     * Reads the model the app itself keeps, so the waits below see a change only once the app has
     * received it.
     */
    private static DataProvider data() {
        return TCPClient.getSharedClient().getDataProvider();
    }

    /** The lobby row at this position, as the list's adapter binds it. */
    private static View rowAt(Activity hall, int position) {
        // Passing null as the recycled view makes the adapter build a fresh row, so the text is
        // whatever it binds now, even before any layout pass.
        ListView list = (ListView) hall.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String cellAt(Activity hall, int position, int id) {
        return ((TextView) rowAt(hall, position).findViewById(id)).getText().toString();
    }

    /** The lobby row of this table; waits until the list shows it. */
    public static View row(Activity hall, int tid) {
        ListView list = (ListView) hall.findViewById(R.id.listView);
        // A one-element array, so the lambda can record the position it finds; -1 means the table
        // is not listed yet.
        int[] at = {-1};
        // The message adds one because the list numbers tables from one: tid 1 shows as "2" in the
        // first test.
        waitUntil("the row of table " + (tid + 1), () -> {
            // The whole list is scanned on each poll, and the last matching position is kept.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((BaseTable) list.getAdapter().getItem(i)).getTid() == tid) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        return rowAt(hall, at[0]);
    }

    public static String cell(Activity hall, int tid, int id) {
        return ((TextView) row(hall, tid).findViewById(id)).getText().toString();
    }

    /** Taps the lobby row of this table and returns the texts of the join dialog's items. */
    private static List<String> joinDialog(Activity hall, int tid) {
        row(hall, tid).performClick();
        // Clicking a row shows an alert dialog; its custom view holds one child per message or
        // choice.
        ViewGroup items = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            // Button extends TextView, so the cast holds for both kinds. The prefix lets the
            // expected lists tell a tappable choice from a plain message.
            texts.add((item instanceof Button ? "button " : "") + ((TextView) item).getText());
        }
        return texts;
    }

    /**
     * Clicks every item whose text matches exactly, and does nothing if none does.
     */
    private static void tapDialogButton(String text) {
        ViewGroup items = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(text)) {
                items.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void tableListShowsTheTablesAndSortsByAHeaderTap() throws Exception {
        MainHallActivity hall = new AppDriver().logIn("alice", "secret");
        RawClient bob = other("bob");
        bob.joinTable(1, RawClient.JOIN_PLAY);
        // Bob takes the white seat of tid 1, which the list shows as table "2"; the empty black
        // seat shows as an empty string.
        waitUntil("bob in the list", () -> cell(hall, 1, R.id.white_name).equals("bob"));
        assertEquals("2", cell(hall, 1, R.id.table_id));
        assertEquals("1500", cell(hall, 1, R.id.white_rate));
        assertEquals("", cell(hall, 1, R.id.black_name));
        assertEquals("Five-Up 100", cellAt(hall, 0, R.id.row_match));
        assertEquals("Draw 150", cellAt(hall, 1, R.id.row_match));
        assertEquals("Block 50", cellAt(hall, 2, R.id.row_match));

        // The first tap on the match header puts table 3 on top and table 1 last, and the second
        // tap turns that order round.
        hall.findViewById(R.id.row_match_header).performClick();
        assertEquals("3", cellAt(hall, 0, R.id.table_id));
        assertEquals("1", cellAt(hall, 2, R.id.table_id));
        hall.findViewById(R.id.row_match_header).performClick();
        assertEquals("1", cellAt(hall, 0, R.id.table_id));
        assertEquals("3", cellAt(hall, 2, R.id.table_id));
    }

    @Test
    public void refusalsShowInTheJoinDialog() throws Exception {
        MainHallActivity hall = new AppDriver().logIn("alice", "secret");
        other("bob").joinTable(0, RawClient.JOIN_PLAY); // the bot takes the other seat
        other("dave").createTable(true, true, 0);
        waitUntil("dave's table", () -> data().getTable(3) != null);
        other("carol").createTable(false, false, 70); // 35 tickets; alice has 34
        // Tid 0 is full, and carol's table exists as tid 4.
        waitUntil("a full table and carol's", () -> data().getTable(0).isAllPlaying() && data().getTable(4) != null);

        // A full table gives the refusal plus a Watch button, and the invite-only table with
        // watching off gives two messages and no button. Carol's table is too dear to play, and
        // watching it needs a ticket alice lacks.
        assertEquals(List.of(hall.getString(R.string.join_table_too_full), "button " + hall.getString(R.string.main_hall_table_action_watch)),
                joinDialog(hall, 0));
        assertEquals(List.of(hall.getString(R.string.join_table_invite_only), hall.getString(R.string.join_table_no_watch_allowed)),
                joinDialog(hall, 3));
        assertEquals(List.of(hall.getString(R.string.join_table_too_poor), hall.getString(R.string.join_table_no_watch_ticket)),
                joinDialog(hall, 4));
    }

    @Test
    public void playTappedAfterTheTableFilledShowsTheRefusal() throws Exception {
        MainHallActivity hall = new AppDriver().logIn("alice", "secret");
        RawClient bob = other("bob");
        // The dialog is opened while tid 0 still has a free seat, and bob fills it before Play is
        // tapped. The refusal then arrives as a new alert, and alice is seated nowhere.
        joinDialog(hall, 0);
        bob.joinTable(0, RawClient.JOIN_PLAY);
        waitUntil("a full table", () -> data().getTable(0).isAllPlaying());
        tapDialogButton(hall.getString(R.string.main_hall_table_action_play));
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && hall.getString(R.string.join_table_too_full).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(null, data().getMyTable());
    }

    @Test
    public void watchingATableSeatsTheUserAsAWatcher() throws Exception {
        AppDriver app = new AppDriver();
        MainHallActivity hall = app.logIn("alice", "secret");
        RawClient bob = other("bob");
        bob.joinTable(2, RawClient.JOIN_PLAY);
        waitUntil("bob at table 3", () -> data().getTable(2).getWhitePlayer() != null);
        joinDialog(hall, 2);
        tapDialogButton(hall.getString(R.string.main_hall_table_action_watch));
        waitUntil("the game tab", () -> data().getMyTable() == data().getTable(2));
        // The test counts any seat numbered 2 or more as a watcher's seat, not a player's.
        assertTrue(data().getCurrentPlayer().getSeat(data().getTable(2)) >= 2);
        assertEquals("game", app.tabBar().getTabHost().getCurrentTabTag());
    }

    @Test
    public void preferencesKeepTheirValues() throws Exception {
        MainHallActivity hall = new AppDriver().logIn("alice", "secret");
        // Robolectric only records the intent that the menu item starts, so the test starts the
        // activity from that intent itself.
        shadowOf(hall).clickMenuItem(MainHallActivity.MENU_PREFERENCES);
        Intent intent = AppDriver.waitForStarted(PreferencesActivity.class);
        PreferencesActivity prefs = AppDriver.start(PreferencesActivity.class, intent);
        ListView list = prefs.getListView();
        for (String key : new String[] {"soundOnYourMovePref", "disallowChatMessagesPref"}) {
            // The preference's order is used as its row position in the list.
            int position = prefs.getPreferenceScreen().findPreference(key).getOrder();
            // Clicking a checkbox row toggles it, and the new value goes to the default shared
            // preferences.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        }
        prefs.finish();

        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(stored.getBoolean("soundOnYourMovePref", false));
        assertTrue(stored.getBoolean("disallowChatMessagesPref", false));
        // A key that was never toggled is absent, so the false default comes back.
        assertEquals(false, stored.getBoolean("soundOnOpponentMovePref", false));
        // Starting again from the same intent shows that the screen reads the stored values back.
        PreferencesActivity again = AppDriver.start(PreferencesActivity.class, intent);
        assertTrue(((CheckBoxPreference) again.getPreferenceScreen().findPreference("soundOnYourMovePref")).isChecked());
        assertEquals(false, ((CheckBoxPreference) again.getPreferenceScreen().findPreference("soundOnInvationPref")).isChecked());
    }
}
