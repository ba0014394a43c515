/*
 * Checks GameState's rules directly on the model. game() builds a two-seat table with a rule type
 * and option bits and loads a position string. Each test then drives the state as the server and
 * the board would, and asserts open ends, scores, drag permissions and phases. Bob's hidden hand
 * is written as "##" per bone. Changes from the server go in through onMoveRecieved,
 * onDealRecieved and onActionRecieved, while the user's own moves go through putBoneToTable and
 * dragBoneFromBoneyard.
 */
package com.syvavex.dominoes.game.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.game.model.BaseGameState.Action;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.dominoes.game.model.GameState.Dir;
import com.syvavex.dominoes.game.model.GameState.Phase;
import com.syvavex.dominoes.model.Table;
import com.syvavex.host.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;

/**
 * The rules GameState plays by, fed as the server feeds it: a position (SP_GAME_PROGRESS), the
 * opponent's moves and draws (SP_MOVE), SKIP and the revealed hands (SP_DEAL); my moves as the board
 * makes them. I am South (seat 0, WHITE), bob is North.
 */
@RunWith(AppTestRunner.class)
public class GameRulesTest {
    /**
     * The rule type is passed to the table as its min points. SPIN is the option bit that lets a
     * double act as a spinner, as the spinner test shows.
     */
    private static final int FIVE_UP = 0, DRAW = 1, BLOCK = 2, SPIN = 0x4;
    private final Player me = new Player(1, "alice", 1500, 0, false, false, 0);
    private final Player bob = new Player(2, "bob", 1500, 0, false, false, 0);

    /** "phase:Sscore:Sbones:Nscore:Nbones:left:right:top:bottom:turn:round:SscoreInc:NscoreInc". */
    private GameState game(int type, int signs, String position) throws Exception {
        // Marks the user as pid 1, alice's id, and joins her, both through non-public DataProvider
        // methods.
        DataProvider dp = TCPClient.getSharedClient().getDataProvider();
        call(dp, DataProvider.class, "setIAm", new Class<?>[] { int.class, int.class }, 1, 0);
        call(dp, DataProvider.class, "joinPlayer", new Class<?>[] { Player.class }, me);
        // Table 5 plays the given type to 100 points with the given option bits; seat 0 is alice
        // (South) and seat 1 is bob.
        Table table = new Table(5, new TableOptions.Builder().setMinPoints(type).setMaxPoints(100)
                .setSigns(signs).create());
        call(table, BaseTable.class, "setPlayer", new Class<?>[] { int.class, Player.class }, 0, me);
        call(table, BaseTable.class, "setPlayer", new Class<?>[] { int.class, Player.class }, 1, bob);
        GameState state = new GameState(table);
        // The position is loaded behind a leading "0:" field that the layout above does not list.
        state.loadGame((byte) 0, (byte) 0, new int[2], "0:" + position);
        return state;
    }

    /**
     * getDeclaredMethod finds only methods declared on that exact class, so the owning class
     * (BaseTable for setPlayer) is named apart from the target object.
     */
    private static void call(Object target, Class<?> owner, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = owner.getDeclaredMethod(name, types);
        method.setAccessible(true);
        method.invoke(target, args);
    }

    private static Bone bone(String s) {
        return new Bone(s);
    }

    @Test
    public void aBoneGoesOnlyOnAnOpenEndWithItsPips() throws Exception {
        // Board 35 gives ends of 3 on the left and 5 on the right. A bone fits only with a
        // matching pip, in either orientation: 51 fits the right's 5, 13 fits only the left's 3,
        // and 66 fits nowhere.
        GameState s = game(FIVE_UP, SPIN, "1:0:131566 :0:###### :35: : : :South:1:0:0");
        assertTrue(s.canPutBone(Dir.LEFT, bone("13")));
        assertFalse(s.canPutBone(Dir.LEFT, bone("15")));
        assertTrue(s.canPutBone(Dir.RIGHT, bone("51")));
        assertFalse(s.canPutBone(Dir.RIGHT, bone("13")));
        for (Dir dir : Dir.values())
            assertFalse(s.canPutBone(dir, bone("66")));
        // After 31 goes on the left, the left end is 1 and the user may not drag until bob's NR56
        // (North, right, 56) makes the right end 6, so 66 now fits.
        s.putBoneToTable(bone("31"), Dir.LEFT);
        assertEquals(1, s.getBranchEnd(Dir.LEFT));
        assertEquals("1566", s.getMyHand().toString());
        assertFalse(s.canDragFromHand());
        s.onMoveRecieved(bob, "NR56");
        assertEquals(6, s.getBranchEnd(Dir.RIGHT));
        assertEquals(2, s.getOpponentsHand().getBonesCount());
        assertTrue(s.canDragFromHand());
        assertTrue(s.canPutBone(Dir.RIGHT, bone("66")));
    }

    @Test
    public void aDoubleSpinnerOpensTopAndBottomOnceBothSidesArePlayed() throws Exception {
        // With 55 as the first bone, its top arm stays closed (-1) until both sides carry a bone.
        // Here that is 50 on the left and bob's 52 on the right; then top and bottom both show 5.
        GameState s = game(FIVE_UP, SPIN, "1:0:505311 :0:###### :55: : : :South:1:0:0");
        s.putBoneToTable(bone("50"), Dir.LEFT);
        assertEquals(-1, s.getBranchEnd(Dir.TOP));
        assertFalse(s.canPutBone(Dir.TOP, bone("53")));
        s.onMoveRecieved(bob, "NR52");
        assertEquals(5, s.getBranchEnd(Dir.TOP));
        assertTrue(s.canPutBone(Dir.TOP, bone("53")));
        assertTrue(s.canPutBone(Dir.BOTTOM, bone("53")));

        // Without the spinner option the double stays closed.
        s = game(FIVE_UP, 0, "1:0:505311 :0:###### :55: : : :South:1:0:0");
        s.putBoneToTable(bone("50"), Dir.LEFT);
        s.onMoveRecieved(bob, "NR52");
        assertEquals(-1, s.getBranchEnd(Dir.TOP));
        assertFalse(s.canPutBone(Dir.BOTTOM, bone("53")));

        // A first bone that is no double: the first double played on an end becomes the spinner.
        s = game(FIVE_UP, SPIN, "1:0:331244 :0:###### :35: : : :South:1:0:0");
        // 33 matches the left end 3 and becomes the left branch's first bone; once bob plays 31
        // past it, its top and bottom open at 3.
        s.putBoneToTable(bone("33"), Dir.LEFT);
        assertEquals(bone("33"), s.getBranch(Dir.LEFT).getFirstBone());
        assertEquals(5, s.getBranchEnd(Dir.RIGHT));
        s.onMoveRecieved(bob, "NL31");
        assertEquals(3, s.getBranchEnd(Dir.TOP));
        assertEquals(3, s.getBranchEnd(Dir.BOTTOM));
    }

    @Test
    public void fiveUpScoresABoardSumThatIsAMultipleOfFive() throws Exception {
        // On the empty board, 55 alone gives ends summing to 10, which White scores. Bob's 50 on
        // the right keeps the sum at 10 for Black. Then 53 on the left drops the sum to 3, which
        // scores nothing and resets White's increase to 0.
        GameState s = game(FIVE_UP, SPIN, "1:0:555312 :0:###### : : : : :South:1:0:0");
        s.putBoneToTable(bone("55"), Dir.LEFT);
        assertEquals(10, s.getBoardSum());
        assertEquals(10, s.getScore(Color.WHITE));
        assertEquals(10, s.getScoreIncrease(Color.WHITE));
        s.onMoveRecieved(bob, "NR50");
        assertEquals(10, s.getScore(Color.BLACK));
        s.putBoneToTable(bone("53"), Dir.LEFT);
        assertEquals(3, s.getBoardSum());
        assertEquals(10, s.getScore(Color.WHITE));
        assertEquals(0, s.getScoreIncrease(Color.WHITE));

        // Draw scores no points on the board.
        s = game(DRAW, SPIN, "1:0:555312 :0:###### : : : : :South:1:0:0");
        s.putBoneToTable(bone("55"), Dir.LEFT);
        assertEquals(0, s.getScore(Color.WHITE));
    }

    /** South's and North's scores after a hand with these bones left ("" for an emptied hand) ends. */
    private int[] handEnd(int type, String south, String north) throws Exception {
        GameState s = game(type, SPIN, "2:0:" + south + " :0:" + "##".repeat(north.length() / 2)
                + " :25: : : :South:1:0:0");
        s.onDealRecieved(1, ":" + south + ":" + north);
        assertEquals(Phase.INIT, s.getPhase());
        return new int[] { s.getScore(Color.WHITE), s.getScore(Color.BLACK) };
    }

    @Test
    public void fiveUpHandEndRoundsTheLosersPipsToFive() throws Exception {
        // Five-Up rounds the loser's pips to the nearest five: 5+2+4+3=14 gives 15, 5+2+4+1=12
        // gives 10, and South's 6+6+0+4=16 against North's 6 gives North 15.
        assertArrayEquals(new int[] { 15, 0 }, handEnd(FIVE_UP, "", "5243"));
        assertArrayEquals(new int[] { 10, 0 }, handEnd(FIVE_UP, "12", "5241"));
        assertArrayEquals(new int[] { 0, 15 }, handEnd(FIVE_UP, "6604", "1122"));
    }

    @Test
    public void drawHandEndCountsTheLosersPips() throws Exception {
        // Draw scores the same pip counts without rounding: 14, and 12 even though the winner,
        // South, still holds 3.
        assertArrayEquals(new int[] { 14, 0 }, handEnd(DRAW, "", "5243"));
        assertArrayEquals(new int[] { 12, 0 }, handEnd(DRAW, "12", "5241"));
    }

    @Test
    public void blockedHandGoesToTheLowerPipsWithTheLosersWholeCount() throws Exception {
        // North's 10 beats South's 12, so North takes all 12; 10 against 10 scores nobody.
        assertArrayEquals(new int[] { 0, 12 }, handEnd(BLOCK, "66", "1234"));
        assertArrayEquals(new int[] { 0, 0 }, handEnd(BLOCK, "55", "4600"));
    }

    @Test
    public void aBlockedPlayerDrawsNothingInBlockAndPassesOnTheServersSkip() throws Exception {
        // Board 56 with North to move: bob's 54 on the left leaves ends 4 and 6, which neither 12
        // nor 13 matches. Block has no drawing, so the phase is STOP until the server's SKIP
        // passes the turn to Black. Bob's 41 then opens a 1 for the user.
        GameState s = game(BLOCK, SPIN, "2:0:1213 :0:###### :56: : : :North:1:0:0");
        s.onMoveRecieved(bob, "NL54");
        assertEquals(Phase.STOP, s.getPhase());
        assertFalse(s.canDragFromHand() || s.canDragFromBoneyard());
        s.onActionRecieved(me, Action.SKIP, new byte[0]);
        assertEquals(Color.BLACK, s.getCurrentTurn());
        s.onMoveRecieved(bob, "NL41");
        assertTrue(s.canDragFromHand());
    }

    @Test
    public void withNoBoneThatFitsThePlayerDrawsFromTheBoneyardUntilOneDoes() throws Exception {
        // In the same position under Five-Up, 22 is 28 bones less two on the board and two in each
        // hand. dragBoneFromBoneyard blocks another draw until the server's PS move delivers the
        // bone. 22 fits neither 4 nor 6, so drawing goes on, and 46 finally fits.
        GameState s = game(FIVE_UP, SPIN, "2:0:1213 :0:###### :56: : : :North:1:0:0");
        s.onMoveRecieved(bob, "NL54");
        assertEquals(22, s.getBoneyard().getBonesCount());
        assertTrue(s.canDragFromBoneyard());
        assertFalse(s.canDragFromHand());
        s.dragBoneFromBoneyard();
        assertFalse(s.canDragFromBoneyard());
        s.onMoveRecieved(me, "PS22");
        assertEquals("121322", s.getMyHand().toString());
        assertEquals(21, s.getBoneyard().getBonesCount());
        assertTrue(s.canDragFromBoneyard());
        s.dragBoneFromBoneyard();
        s.onMoveRecieved(me, "PS46");
        assertTrue(s.canDragFromHand());
        assertTrue(s.canPutBone(Dir.LEFT, bone("46")));
    }
}
