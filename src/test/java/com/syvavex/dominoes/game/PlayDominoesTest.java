/*
 * Drives the whole app through its views against the server's bot. startGame logs in, joins the
 * first table, presses START and checks the deal, and each test then works on the GameState that
 * state() reads from the shared client. The long test loops: it waits for the user's turn, then
 * picks one of four actions from the state's phase and drag flags. It counts hands, draws, refused
 * bones and five-scores to prove each path ran. drag feeds the board's gesture listener directly
 * instead of sending touch events, and the app connection is dropped after each test.
 */
package com.syvavex.dominoes.game;

import static com.syvavex.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvavex.AppDriver;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.R;
import com.syvavex.dominoes.game.model.Bone;
import com.syvavex.dominoes.game.model.GameState;
import com.syvavex.dominoes.game.model.GameState.Dir;
import com.syvavex.dominoes.game.model.GameState.Phase;
import com.syvavex.host.AppTestRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Playing a Five-Up game to 100 against the stand-in's bot at Table 1, as a user does it. */
@RunWith(AppTestRunner.class)
public class PlayDominoesTest {
    /**
     * Set by startGame, so every helper that reads these fields needs startGame to have run first.
     */
    private AppDriver app;
    private GameActivity game;
    private GameBoard board;

    @After
    public void disconnect() {
        AppDriver.disconnect();
    }

    /**
     * Reads the game state of the table the client currently sits at, cast to the dominoes
     * GameState, so it is usable only after a join.
     */
    private static GameState state() {
        return (GameState) TCPClient.getSharedClient().getDataProvider().getMyTable().getGameState();
    }

    /** Logs in, joins Table 1 from the main hall's join dialog, presses START and waits for the deal. */
    private void startGame() {
        app = new AppDriver();
        MainHallActivity hall = app.logIn("alice", "secret");
        DataProvider dp = TCPClient.getSharedClient().getDataProvider();
        hall.showTableJoinDialog(dp.getTables().get(0));
        // The join dialog's custom view wraps a list of choices; clicking its first entry joins
        // the table, and the app then switches to the game tab.
        ViewGroup choices = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        choices.getChildAt(0).performClick();
        waitUntil("the game tab", () -> app.currentTab() instanceof GameActivity);
        game = (GameActivity) app.currentTab();
        board = (GameBoard) game.findViewById(R.id.gameBoard);
        // The board counts as ready once the screen view has become GONE.
        waitUntil("the board", () -> game.findViewById(R.id.screen).getVisibility() == View.GONE);
        waitUntil("the START button", () -> statusButton().isShown());
        assertEquals(game.getString(R.string.BTN_START), statusButton().getText().toString());
        statusButton().performClick();
        // The bone count alone is not enough, because the hand must also stop being unknown: the
        // checks below look up real bones on the board.
        waitUntil("the deal", () -> state().getMyHand().getBonesCount() == 7 && !state().getMyHand().isUnknown());
        for (Bone bone : state().getMyHand())
            assertNotNull("seen on the board: " + bone, board.getHandBonePoint(bone));
        // 28 bones less 7 in each hand leave 14 in the boneyard.
        assertEquals(14, state().getBoneyard().getBonesCount());
    }

    private Button statusButton() {
        return (Button) game.findViewById(R.id.statusLine).findViewById(R.id.button);
    }

    /** Drags on the board as a finger does; the other game tests use it too. */
    static void drag(GameBoard board, PointF from, PointF to) {
        PinchZoomListener.OnGesturesListener gestures = board.getGesturesListener();
        gestures.onDragStarted(from.x, from.y);
        gestures.onDragMoved(to.x - from.x, to.y - from.y);
        gestures.onDragStoped(to.x, to.y, 0, 0);
        AppDriver.run(100);
    }

    private static int myScore() {
        return state().getScore(state().getMyColor());
    }

    private static int opponentsScore() {
        // reverse() of the user's color is the bot's color.
        return state().getScore(state().getMyColor().reverse());
    }

    @Test
    public void playsAFiveUpGameToTheTablesPoints() {
        startGame();
        GameState s = state();
        int refused = 0, draws = 0, fives = 0, hands = 0;
        boolean ended = false;
        // The scores as they stand at each status change (END zeroes them after its "game ended").
        int[] top = new int[2];
        // Keeps each side's highest score seen (top[0] for the user, top[1] for the bot) in an
        // array, because the lambda cannot assign locals. The 100-point check below reads these
        // values instead of the final scores.
        s.addOnStatusMessageChangedListener(message -> {
            top[0] = Math.max(top[0], myScore());
            top[1] = Math.max(top[1], opponentsScore());
        });
        // 240000 ms is the four minutes named in the loop's failure message.
        long end = System.currentTimeMillis() + 240000;
        // Reaching the end is not enough: the loop also needs at least one draw, so it starts
        // another game when a whole game had none.
        while (!ended || draws == 0) {
            assertTrue("the game is still running after 4 minutes", System.currentTimeMillis() < end);
            // && binds tighter than ||, so a shown status button only counts when the hand is over
            // (INIT) or the game is.
            waitUntil("the user's turn", () -> s.canDragFromHand() || s.canDragFromBoneyard() || statusButton().isShown()
                    && (s.getPhase() == Phase.INIT || !s.isGameInProgress()));
            // A positive increase for the bot means its last move scored the board sum; for
            // example, ends adding to 15 give an increase of 15. This is checked only mid-hand,
            // not at INIT or after the end.
            int botsFive = s.getScoreIncrease(s.getMyColor().reverse());
            if (s.isGameInProgress() && s.getPhase() != Phase.INIT && botsFive > 0) {
                assertEquals(s.getBoardSum(), botsFive);
                fives++;
            }
            if (!s.isGameInProgress()) {
                if (!ended) {
                    // The game ends at the table's 100 points with the result, and NEW GAME is offered.
                    assertTrue("100 points", Math.max(top[0], top[1]) >= 100);
                    String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
                    // The winner is the side whose recorded top reached 100, and the user is
                    // checked first.
                    String winner = top[0] >= 100 ? game.getString(R.string.you) : "DominoBot";
                    assertTrue(result, result.startsWith(winner + game.getString(R.string.MB_WON).toLowerCase()));
                    assertEquals(game.getString(R.string.BTN_NEWGAME), statusButton().getText().toString());
                    ended = true;
                }
                if (draws == 0) {
                    // Rarely a whole game passes without the user having to draw: play another.
                    statusButton().performClick();
                    // NEW GAME turns the button back into START, and a second press begins the
                    // game.
                    assertEquals(game.getString(R.string.BTN_START), statusButton().getText().toString());
                    statusButton().performClick();
                    waitUntil("the new game", () -> s.isGameInProgress());
                }
            } else if (s.getPhase() == Phase.INIT) {
                // A hand that pushed a side to 100 ends the game rather than offering CONTINUE, so
                // it is not counted as a hand and the loop waits for the end.
                if (myScore() >= 100 || opponentsScore() >= 100) {
                    waitUntil("the end of the game", () -> !s.isGameInProgress());
                    continue;
                }
                // The hand is over: both hands are shown, the scores are counted and shown.
                hands++;
                assertFalse(s.getOpponentsHand().isUnknown());
                // The bottom clock's score label shows the score followed by the short score word.
                assertEquals(myScore() + " " + game.getString(R.string.score_short),
                        ((TextView) game.findViewById(R.id.bottomClock).findViewById(R.id.score)).getText().toString());
                assertEquals(game.getString(R.string.BTN_CONTINUE), statusButton().getText().toString());
                statusButton().performClick();
                // Either the next hand starts or, at 100 points, the game ends.
                waitUntil("the next hand", () -> s.getPhase() != Phase.INIT || !s.isGameInProgress());
            } else if (s.canDragFromBoneyard()) {
                int before = s.getMyHand().getBonesCount(), boneyard = s.getBoneyard().getBonesCount();
                // Drawing is a drag that starts and ends on the boneyard; the bone is added only
                // when the server's answer comes in, hence the wait.
                drag(board, board.getBoneyardPoint(), board.getBoneyardPoint());
                waitUntil("the drawn bone", () -> s.getMyHand().getBonesCount() == before + 1);
                assertEquals(boneyard - 1, s.getBoneyard().getBonesCount());
                draws++;
            } else {
                // Both scans keep the last match: fit is the last hand bone that fits any end, and
                // to is the last end it fits; misfit is the last bone that fits none.
                Bone misfit = null, fit = null;
                Dir to = null;
                for (Bone bone : s.getMyHand()) {
                    boolean fits = false;
                    for (Dir dir : Dir.values()) {
                        if (s.canPutBone(dir, bone)) {
                            fits = true;
                            fit = bone;
                            to = dir;
                        }
                    }
                    if (!fits)
                        misfit = bone;
                }
                int count = s.getMyHand().getBonesCount();
                if (misfit != null) {
                    // A bone that fits no open end (or, first of all, is not the highest) goes back.
                    drag(board, board.getHandBonePoint(misfit), board.getOpenEndPoint(Dir.LEFT));
                    // A refused drop leaves the hand whole and the turn with the user.
                    assertEquals(count, s.getMyHand().getBonesCount());
                    assertTrue(s.canDragFromHand());
                    refused++;
                }
                int scoreBefore = myScore();
                drag(board, board.getHandBonePoint(fit), board.getOpenEndPoint(to));
                assertEquals(count - 1, s.getMyHand().getBonesCount());
                // The sum is read after the move. For example, ends of 10 and 5 give 15 added to
                // the user's score, while ends adding to 13 add nothing.
                int sum = s.getBoardSum();
                // Five-Up: a board sum that is a multiple of five scores for the mover.
                assertEquals(scoreBefore + (sum % 5 == 0 ? sum : 0), myScore());
                fives += sum % 5 == 0 ? 1 : 0;
            }
        }
        // Each counter proves that one path of the loop ran at least once; draws is already forced
        // by the loop condition.
        assertTrue("a finished hand", hands > 0);
        assertTrue("a refused bone", refused > 0);
        assertTrue("points for a multiple of five", fives > 0);
    }

    @Test
    public void resigningEndsTheGameWithTheResult() {
        startGame();
        // Resigning asks first, and the positive button confirms.
        AppDriver.click(game, R.id.resignButton);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.PLAY_ASK_RESIGN), shadowOf(ask).getMessage().toString());
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the end of the game", () -> !state().isGameInProgress());
        // The result comes in a new dialog, so the wait compares against the confirmation dialog.
        waitUntil("the result", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(result, result.startsWith("DominoBot" + game.getString(R.string.MB_WON).toLowerCase()));
        assertTrue(result, result.contains(game.getString(R.string.MB_RESIGN)));
        assertEquals(game.getString(R.string.BTN_NEWGAME), statusButton().getText().toString());
        // END zeroes both scores, so their sum is 0.
        assertEquals(0, state().getScore(Color.WHITE) + state().getScore(Color.BLACK));
    }
}
