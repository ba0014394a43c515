/*
 * Plays real games against the server, with the app's user driven through AppDriver. The opponent
 * is either the bot at table 0 or a RawClient that speaks the protocol directly as a second
 * player. Tests join through the main hall's dialog, wait for the game tab and board, then act
 * through the status button, menu items and dialogs. Instead of sleeping, they wait on the table
 * and GameState held by the shared client's DataProvider. Reflection reaches private members:
 * TCPClient's socket to cut the connection, DataProvider.gotCommand to fake the bot's absence, and
 * the sound pool to count plays. @After closes the raw client, if one was opened, before
 * disconnecting the app.
 */
package com.syvavex.dominoes.game;

import static com.syvavex.AppDriver.click;
import static com.syvavex.AppDriver.text;
import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.dominoes.R;
import com.syvavex.dominoes.game.model.Bone;
import com.syvavex.dominoes.game.model.GameState;
import com.syvavex.dominoes.game.model.GameState.Dir;
import com.syvavex.host.AppTestRunner;
import com.syvavex.host.RawClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.List;

import standin.Accounts;

/** Abort and new-game offers, the reconnection dialog, watching, the game menu and move sounds. */
@RunWith(AppTestRunner.class)
public class GameMenuAndOffersTest {
    /** What bob sends (PlayCommand) and gets (Action). */
    private static final int START = 9, ABORT = 15, REFUSE = 12, RESTART = 18, OFFER_ABORT = 8, BREAK = 13, REFUSED = 12;
    /** What bob gets (GameCommand) while the user is away and when she is back. */
    private static final int POSTPONE = 7, R_STOP = 9;
    private AppDriver app;
    /**
     * The first join sets this and later joins reuse it, so watching again in the same test does
     * not log in a second time.
     */
    private MainHallActivity hall;
    private GameActivity game;
    private GameBoard board;
    private RawClient bob;

    @After
    public void disconnect() {
        if (bob != null)
            bob.close();
        AppDriver.disconnect();
    }

    private static DataProvider data() {
        return TCPClient.getSharedClient().getDataProvider();
    }

    private static GameState state() {
        // This is valid only while the user has a table: after leaving, getMyTable is expected to
        // be null.
        return (GameState) data().getMyTable().getGameState();
    }

    /** Sits down (choice 0) or watches (1) through the main hall's join dialog; logs in first. */
    private void join(int tid, int choice) {
        if (hall == null)
            hall = (app = new AppDriver()).logIn("alice", "secret");
        // The join dialog's custom view holds a group whose children are the choices in order, and
        // choice indexes that child directly.
        hall.showTableJoinDialog(data().getTable(tid));
        ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0))
                .getChildAt(choice).performClick();
        // Both the tab switch and the table in the data must be present, so the wait checks them
        // together.
        waitUntil("the game tab", () -> app.currentTab() instanceof GameActivity && data().getMyTable() != null);
        game = (GameActivity) app.currentTab();
        board = (GameBoard) game.findViewById(R.id.gameBoard);
        // The board is taken as ready once the screen overlay is gone.
        waitUntil("the board", () -> game.findViewById(R.id.screen).getVisibility() == View.GONE);
    }

    private TextView statusButton() {
        return (TextView) game.findViewById(R.id.statusLine).findViewById(R.id.button);
    }

    private void pressStart() {
        // The status button also carries other labels, such as New game, so both its visibility
        // and its START text are checked before clicking.
        waitUntil("START", () -> statusButton().isShown() && statusButton().getText().equals(game.getString(R.string.BTN_START)));
        statusButton().performClick();
    }

    /** At the bot's table, the user starts a game; it is her move. */
    private void playTheBot() {
        join(0, 0);
        pressStart();
        // Being able to drag from the hand shows the deal has arrived and that the user moves
        // first.
        waitUntil("the deal", () -> state().canDragFromHand());
    }

    /** The user's move on the board: draws until a bone fits, then drags it onto its open end. */
    private void move() {
        waitUntil("the user's turn", () -> state().canDragFromHand() || state().canDragFromBoneyard());
        // While the state allows drawing, the boneyard is dragged onto itself to draw, with a wait
        // after each draw for the new state. Then the first hand bone that fits any open end is
        // played, trying directions in Dir order. If none fits, nothing is dragged.
        while (state().canDragFromBoneyard()) {
            PlayDominoesTest.drag(board, board.getBoneyardPoint(), board.getBoneyardPoint());
            waitUntil("the drawn bone", () -> state().canDragFromHand() || state().canDragFromBoneyard());
        }
        for (Bone bone : state().getMyHand())
            for (Dir dir : Dir.values())
                if (state().canPutBone(dir, bone)) {
                    PlayDominoesTest.drag(board, board.getHandBonePoint(bone), board.getOpenEndPoint(dir));
                    return;
                }
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog; its listener runs from the main looper. */
    private static void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // String.valueOf turns a missing message into "null" instead of throwing inside a
        // waitUntil condition.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    private String status() {
        return text(game, R.id.mainLine);
    }

    private TextView bottomClock(int field) {
        return (TextView) game.findViewById(R.id.bottomClock).findViewById(field);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void bobGets(int action) throws Exception {
        // This reads the raw client's messages of one kind until one carries the wanted action,
        // skipping four bytes and comparing the next short. Messages with other actions are
        // consumed along the way, so a later wait cannot see them.
        DataInputStream in;
        do {
            (in = bob.await(0x07)).skipBytes(4);
        } while (in.readShort() != action);
    }

    @Test
    public void anAbortTheBotAcceptsEndsTheGameWithoutAResultAndNewGameStartsAnother() {
        playTheBot();
        // The abort offer is confirmed first. Once the bot accepts, the waiting indicator hides
        // and the game ends with no further moves.
        click(game, R.id.abortButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(game.getString(R.string.PLAY_WAIT_CONFIRM), status());
        View waiting = game.findViewById(R.id.connectionProblemsIndicator);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        waitUntil("the end of the game", () -> !state().isGameInProgress());
        assertEquals(View.GONE, waiting.getVisibility());
        assertFalse("no more moves", state().canDragFromHand());
        assertEquals(game.getString(R.string.BTN_NEWGAME), statusButton().getText().toString());
        // After the game the button offers New game. Pressing it brings back START, and a second
        // press deals a fresh game.
        statusButton().performClick();
        pressStart();
        waitUntil("the new game", () -> state().canDragFromHand());
    }

    @Test
    public void theOpponentsOffersAskTheUserAndRefusalsReachTheOneWhoAsked() throws Exception {
        // Table 1 has no bot, so the raw client joins as the opponent, and both sides press start
        // before the game runs.
        join(1, 0);
        bob = new RawClient("bob");
        bob.joinTable(1, RawClient.JOIN_PLAY);
        pressStart();
        bob.play(START, 1);
        waitUntil("the game", () -> state().isGameInProgress());
        click(game, R.id.abortButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Waiting until the raw client has seen the offer makes its refusal an answer to that
        // offer.
        bobGets(OFFER_ABORT);
        bob.play(REFUSE, 1);
        waitUntil("the refusal", () -> game.getString(R.string.PLAY_REFUSED).equals(status()));
        // A refused offer clears the waiting indicator but leaves the game running.
        assertEquals(View.GONE, game.findViewById(R.id.connectionProblemsIndicator).getVisibility());
        assertTrue(state().isGameInProgress());

        bob.play(ABORT, 1);
        waitUntil("bob's abort offer", () -> game.getString(R.string.PLAY_ASK_ABORT_1s, "bob").equals(message()));
        // Accepting the opponent's abort offer sends the break action, which the raw client then
        // awaits.
        answer(AlertDialog.BUTTON_POSITIVE);
        bobGets(BREAK);
        waitUntil("the end of the game", () -> !state().isGameInProgress());
        bob.play(RESTART, 1);
        waitUntil("bob's new game offer", () -> game.getString(R.string.PLAY_OFFER_RESTART_1s, "bob").equals(message()));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Accepting a new game only resets the button to START; it does not deal.
        assertEquals(game.getString(R.string.BTN_START), statusButton().getText().toString());
        // Turning a new game down at a table one does not own means leaving it.
        AlertDialog accepted = dialog();
        bob.play(RESTART, 1);
        // Waiting for a dialog other than the accepted one makes sure the negative answer goes to
        // the second offer, not the stale dialog.
        waitUntil("the second offer", () -> dialog() != accepted);
        answer(AlertDialog.BUTTON_NEGATIVE);
        bobGets(REFUSED);
        waitUntil("the main hall", () -> app.currentTab() instanceof MainHallActivity && data().getMyTable() == null);
    }

    @Test
    public void theReconnectionDialogShowsWhileTheOpponentIsAwayAndGoesWithItsMove() throws Exception {
        playTheBot();
        View dialog = game.findViewById(R.id.reconnectionDialog), wait = dialog.findViewById(R.id.waitContainer);
        // The bot never loses its connection: the SP_COMMANDs of a held seat go to DataProvider as TCPClient hands them on.
        Method command = DataProvider.class.getDeclaredMethod("gotCommand", int.class, int.class, int.class, int.class);
        command.setAccessible(true);
        int bot = data().getMyTable().getPlayer(1).getPid();
        command.invoke(data(), 7, bot, 0, 0); // POSTPONE: the bot lost its connection
        assertTrue(wait.isShown());
        // While the seat is held, the dialog shows a five-minute countdown.
        assertEquals("05:00", text(game, R.id.timeView));
        command.invoke(data(), 8, bot, 0, 0); // R_ENABLE: the hold is over, the user may choose
        assertFalse(wait.isShown());
        assertTrue(dialog.findViewById(R.id.chooseContainer).findViewById(R.id.takeWin).isShown());
        move();
        // After the user's move, the dialog is expected to be hidden by the time the bot has
        // replied.
        waitUntil("the bot's move", () -> dialog.getVisibility() == View.GONE);
    }

    @Test
    public void aUserWhoLosesTheConnectionMidGameGetsHerSeatHandAndTurnBack() throws Exception {
        join(1, 0);
        bob = new RawClient("bob");
        bob.joinTable(1, RawClient.JOIN_PLAY);
        pressStart();
        bob.play(START, 1);
        waitUntil("her deal", () -> state().canDragFromHand());
        String seen = position(), seenStatus = status();
        // before is kept so the fresh login's Player can be told apart later. The app's socket is
        // then closed through reflection, which cuts the connection without the app choosing to.
        Player before = data().getCurrentPlayer();
        ((Socket) field(TCPClient.class, "socket").get(TCPClient.getSharedClient())).close();
        DataInputStream postpone = bob.await(0x1C);
        assertEquals(POSTPONE, postpone.readByte());
        assertEquals(before.getPid(), postpone.readShort());
        // The app logs in again by itself; the server seats her again and tells bob.
        assertEquals(R_STOP, bob.await(0x1C).readByte());
        // A new current Player shows the app has logged in again. The status and position must
        // then match what was seen before the drop.
        waitUntil("her game again", () -> data().getCurrentPlayer() != before && seenStatus.equals(status()));
        assertEquals(seen, position());
        move();
        // The opponent must receive a message after the move, which shows the move reached the
        // server over the new connection.
        bob.await(0x08);
    }

    @Test
    public void theEmailGameMenuItemMailsTheGameToARegisteredUser() {
        playTheBot();
        RoboMenu menu = new RoboMenu(game);
        game.onCreateOptionsMenu(menu);
        game.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(GameActivity.MENU_EMAIL).isEnabled());
        // Clearing lastMail first means the check below can only see the mail sent by this menu
        // item.
        Accounts.byLogin("alice").lastMail = null;
        shadowOf(game).clickMenuItem(GameActivity.MENU_EMAIL);
        // The chat gains both a sending notice and a line naming the address.
        waitUntil("the answer", () -> chat().contains("alice@example.com"));
        assertTrue(chat().contains(game.getString(R.string.MB_SENDINGMAIL)));
        assertTrue(Accounts.byLogin("alice").lastMail.startsWith("To: alice@example.com\nThe game at table 1: South alice 0"));
    }

    /** The table's chat lines, one a line. */
    private static String chat() {
        String chat = "";
        // Each chat line ends with a newline, so an empty chat gives an empty string.
        for (ChatLine line : data().getMyTable().getMessages())
            chat += line.text + "\n";
        return chat;
    }

    /** Each branch's open end and bones, the hands and the boneyard. */
    private static String position() {
        // The string lists the hand, the opponent's hand and the boneyard count, then each
        // direction's end and branch as their toString gives them. Comparing two results only
        // works if those strings are stable.
        String position = state().getMyHand() + "/" + state().getOpponentsHand() + "/" + state().getBoneyard().getBonesCount();
        for (Dir dir : Dir.values())
            position += " " + state().getBranchEnd(dir) + state().getBranch(dir);
        return position;
    }

    /** The forced double's order of bones: doubles, then pips, then the higher half. */
    private static int rank(String bone) {
        // Each character is read as one pip count, so only single digits work. Example: 66 gives
        // 1000 + 120 + 6 = 1126, while 56 and 65 both give 110 + 6 = 116. A double always outranks
        // a non-double, and a tie keeps the earlier bone.
        int a = bone.charAt(0) - '0', b = bone.charAt(1) - '0';
        return (a == b ? 1000 : 0) + (a + b) * 10 + Math.max(a, b);
    }

    @Test
    public void aWatcherSeesTheGameFromTheSouthAndItsPositionWhenWatchingAgain() throws Exception {
        bob = new RawClient("bob");
        bob.joinTable(0, RawClient.JOIN_PLAY);
        // The raw client takes the seat at the bot's table first, and the user then joins as a
        // watcher (choice 1).
        join(0, 1);
        waitUntil("the bot opposite bob", () -> data().getTable(0).isAllPlaying());
        assertTrue(state().imWatching());
        bob.play(START, 0);
        // Four bytes are skipped, then the hand is read as two-character bones. The highest-ranked
        // bone is the one the opponent leads with.
        DataInputStream deal = bob.await(0x1D);
        deal.skipBytes(4);
        String hand = deal.readUTF(), best = hand.substring(0, 2);
        for (int i = 2; i < hand.length(); i += 2)
            best = rank(hand.substring(i, i + 2)) > rank(best) ? hand.substring(i, i + 2) : best;
        waitUntil("the start", () -> state().getPhase() == GameState.Phase.STOP);
        String bobsTurn = "bob" + game.getString(R.string._s_turn_to_move);
        assertEquals(bobsTurn, status());
        // South's hand is at the bottom of the board, and so is South's clock.
        assertEquals("bob", bottomClock(R.id.name).getText().toString());
        bob.move(0, "SL" + best);
        // Both counts must hold together, so the wait lasts until the bot's reply has arrived as
        // well as the lead.
        waitUntil("bob's bone and the bot's", () -> state().getBranch(Dir.LEFT).getBonesCount()
                + state().getBranch(Dir.RIGHT).getBonesCount() == 2 && state().getMyHand().getBonesCount() == 6);
        // Bob's bone is on the board, as its first bone unless the bot's answer is a double, which a
        // spinner table makes bone 0.
        boolean onBoard = false;
        // The led bone is matched in either orientation, since the board may hold it reversed.
        for (Dir dir : Dir.values())
            for (int i = 0; i < state().getBranch(dir).getBonesCount(); i++)
                onBoard |= state().getBranch(dir).getBone(i).equals(new Bone(best))
                        || state().getBranch(dir).getBone(i).equals(new Bone(new StringBuilder(best).reverse().toString()));
        assertTrue(position(), onBoard);
        String seen = position();

        shadowOf(game).clickMenuItem(GameActivity.MENU_CLOSE);
        answer(AlertDialog.BUTTON_NEGATIVE); // OK: leave
        join(0, 1);
        waitUntil("the position", () -> state().isGameInProgress());
        // After closing and watching again, the position and turn must be the same, with South's
        // clock still marked as running.
        assertEquals(seen, position());
        assertEquals(bobsTurn, status());
        assertTrue("bob's clock runs", bottomClock(R.id.time).getCompoundDrawables()[0] != null);
    }

    @Test
    public void theGameMenuShowsHelpAndClosingTheTableDuringAGameLeavesIt() {
        playTheBot();
        shadowOf(game).clickMenuItem(GameActivity.MENU_HELP);
        // The help screen is flagged by a boolean extra keyed with the page's path.
        assertTrue(AppDriver.waitForStarted(WebViewActivity.class).getBooleanExtra("help/help.html", false));
        shadowOf(game).clickMenuItem(GameActivity.MENU_CLOSE);
        // During a game the close prompt appends a warning, and its negative button is the
        // forfeit.
        assertEquals(game.getString(R.string.TABLE_ASK_CLOSE) + game.getString(R.string.LOGIN_RC_FORCE), message());
        assertEquals(game.getString(R.string.MB_CLOSE_FORFEIT), dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitUntil("the main hall", () -> app.currentTab() instanceof MainHallActivity);
        assertNull(data().getMyTable());
        // The bot's seat empties only after the forfeit ends the game, so this waits rather than
        // asserting straight away.
        waitUntil("the game over and the bot gone", () -> data().getTable(0).getPlayer(1) == null);
    }

    @Test
    public void movesSoundOnlyAsThePreferencesSay() throws Exception {
        playTheBot();
        // Robolectric loads no sound files, so every sound has id 0: the pool's plays are counted.
        SoundPool pool = (SoundPool) field(SoundEngine.class, "pool").get(SoundEngine.getInstance());
        // The shadow's private list of plays is cleared so that sounds from the deal are not
        // counted.
        List<?> played = (List<?>) field(ShadowSoundPool.class, "playedSounds").get(shadowOf(pool));
        played.clear();
        move();
        waitUntil("the bot's move", () -> state().canDragFromHand() || state().canDragFromBoneyard());
        // The extra run gives any delayed sound a chance to be recorded before the count is
        // checked.
        AppDriver.run(300);
        assertEquals("both moves silent, the preferences being off", 0, played.size());
        shadowOf(game).clickMenuItem(GameActivity.MENU_PREFERENCES);
        // Only the opponent-move sound is switched on, so the test waits for the bot's next move
        // to play a sound.
        PreferenceActivity prefs = AppDriver.start(PreferencesActivity.class, AppDriver.waitForStarted(PreferencesActivity.class));
        ((CheckBoxPreference) prefs.findPreference("soundOnOpponentMovePref")).setChecked(true);
        prefs.finish();
        move();
        waitUntil("the bot's move and its sound", () -> played.size() > 0);
    }
}
