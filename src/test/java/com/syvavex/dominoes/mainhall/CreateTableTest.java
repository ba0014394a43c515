/*
 * Creates and edits table options through the app's options screen. It checks the outcome in three
 * places: the user's seat, the main hall's row cells, and the packets that a second client, bob,
 * receives. setOptions runs the options activity by hand from the Intent the caller started and
 * hands its result back to the caller. The second test opens the options of a joined table and
 * checks what is shown, then changes them and waits for the table to report the new points and
 * sign.
 */
package com.syvavex.dominoes.mainhall;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.syvavex.AppDriver;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.MainHallTest;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.dominoes.R;
import com.syvavex.dominoes.game.GameActivity;
import com.syvavex.host.AppTestRunner;
import com.syvavex.host.RawClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;

@RunWith(AppTestRunner.class)
public class CreateTableTest {
    /**
     * Opened only by the first test, and closed before the app's own connection during cleanup.
     */
    private RawClient bob;

    @After
    public void disconnect() {
        if (bob != null) {
            bob.close();
        }
        AppDriver.disconnect();
    }

    private static DataProvider data() {
        return TCPClient.getSharedClient().getDataProvider();
    }

    /** Picks an item of the single-choice dialog that the button opens. */
    private static void choose(Activity activity, int button, int item) {
        click(activity, button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Fills the options screen the activity started, and hands its result back as the system would. */
    private static void setOptions(Activity caller, boolean tickRotatedStart, int gameType, int points) {
        // The caller has only asked for the activity, so the test takes the started Intent and
        // creates the activity from it.
        Intent started = AppDriver.waitForStarted(CreateTableActivity.class);
        CreateTableActivity create = AppDriver.start(CreateTableActivity.class, started);
        choose(create, R.id.gameTypeButton, gameType);
        choose(create, R.id.pointsButton, points);
        if (tickRotatedStart) {
            create.findViewById(R.id.rotatedStartCheckbox).performClick();
        }
        click(create, R.id.createButton);
        // Create must finish the screen; its result code and Intent are then passed to the caller
        // so the caller's result handling runs.
        assertTrue(create.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
    }

    private static void showMainHall(AppDriver app) {
        // The main hall is tab 1 of the tab bar.
        app.tabBar().getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        waitUntil("the main hall", () -> app.currentTab() instanceof MainHallActivity);
    }

    @Test
    public void aDrawTableTo100SeatsTheUserAndASecondUserSeesJoinsAndWatches() throws Exception {
        AppDriver app = new AppDriver();
        MainHallActivity hall = app.logIn("alice", "secret");
        bob = new RawClient("bob");
        // Bob first watches the table at index 2. The wait on that table's player slot confirms
        // the app has seen his join before the new table is created.
        bob.joinTable(2, RawClient.JOIN_WATCH);
        waitUntil("bob watching table 3", () -> data().getTable(2).getPlayer(2) != null);

        shadowOf(hall).clickMenuItem(MainHallActivity.MENU_TABLE);
        // Ticks rotated start and picks type item 1 and points item 1, which the main hall row
        // then reads as "Draw 100".
        setOptions(hall, true, 1, 1);
        waitUntil("the game tab", () -> "game".equals(app.tabBar().getTabHost().getCurrentTabTag()));
        BaseTable table = data().getMyTable();
        // The creator sits as White.
        assertEquals(data().getCurrentPlayer(), table.getWhitePlayer());
        showMainHall(app);
        assertEquals("Draw 100", MainHallTest.cell(hall, table.getTid(), R.id.row_match));
        assertEquals(data().getCurrentPlayer().getMoneyUsername(), MainHallTest.cell(hall, table.getTid(), R.id.white_name));

        // Bob's copy of the new table's options packet: after 16 skipped bytes come the points
        // (100) and a 1, then, after two more bytes, an int of option bits.
        DataInputStream options = bob.awaitTable(0x04, table.getTid());
        options.skipBytes(16);
        assertEquals(100, options.readShort());
        assertEquals(1, options.readShort());
        options.skipBytes(2);
        assertEquals(2, options.readInt() & 2); // LOSDEAL: rotated start
        // Bob leaves the watched table before joining the new one to play.
        bob.joinTable(2, RawClient.JOIN_LEAVE);
        bob.joinTable(table.getTid(), RawClient.JOIN_PLAY);
        assertEquals(0, bob.awaitTable(0x05, table.getTid()).readByte()); // the user's seat
        // The next seat packet for this table places bob at seat 1 with his pid.
        DataInputStream seat = bob.awaitTable(0x05, table.getTid());
        assertEquals(1, seat.readByte());
        assertEquals(bob.pid, seat.readShort());
        waitUntil("bob in the row", () -> "bob".equals(MainHallTest.cell(hall, table.getTid(), R.id.black_name)));
    }

    @Test
    public void theGameMenuShowsTheOwnTablesOptionsAndChangesThem() throws Exception {
        AppDriver app = new AppDriver();
        MainHallActivity hall = app.logIn("alice", "secret");
        // Joins table index 1 directly through DataProvider, without the join dialog.
        data().joinTable(hall, 1, TCPClient.JoinMode.PLAY, false);
        waitUntil("the game", () -> app.currentTab() instanceof GameActivity);
        GameActivity game = (GameActivity) app.currentTab();

        shadowOf(game).clickMenuItem(GameActivity.MENU_OPTIONS);
        Intent started = AppDriver.waitForStarted(CreateTableActivity.class);
        CreateTableActivity shown = AppDriver.start(CreateTableActivity.class, started);
        // The screen shows the table's current options: Draw, 150 points, rotated start off,
        // forced double on.
        assertEquals("Draw", text(shown, R.id.gameTypeButton));
        assertEquals("150 points", text(shown, R.id.pointsButton));
        assertFalse(((CheckBox) shown.findViewById(R.id.rotatedStartCheckbox)).isChecked());
        assertTrue(((CheckBox) shown.findViewById(R.id.forcedDoubleCheckbox)).isChecked());
        // finish() closes this copy of the screen before the menu opens it again.
        shown.finish();

        shadowOf(game).clickMenuItem(GameActivity.MENU_OPTIONS);
        // Type item 2 and points item 4 give Block 200; the new options reach the table and the
        // row only later, hence the waits.
        setOptions(game, true, 2, 4);
        waitUntil("the new options", () -> data().getTable(1).getOpt().maxPoints == 200);
        assertTrue(data().getTable(1).getOpt().getSign(TableOptions.Sign.LOSDEAL));
        showMainHall(app);
        waitUntil("the new row", () -> "Block 200".equals(MainHallTest.cell(hall, 1, R.id.row_match)));
    }
}
