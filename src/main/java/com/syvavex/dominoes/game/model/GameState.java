/*
 * Keeps the client-side state of a two-player dominoes table: the south and north hands, the
 * boneyard, and four branches grown from the first bone played (the spinner), plus phase, turn,
 * round and scores. Server input arrives through loadGame (a colon-separated snapshot),
 * onDealRecieved, onMoveRecieved, onActionRecieved and onCommandRecieved. Each of these updates
 * hands and branches and then picks the next phase; setPhase refreshes the status message and
 * notifies listeners. Local placements from putBoneToTable are sent over the shared TCP client and
 * then applied through the same three-argument onMoveRecieved that applies remote moves. Boneyard
 * contents are hidden, so its size is recomputed as 28 minus every bone counted in the hands and
 * branches.
 */
package com.syvavex.dominoes.game.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.dominoes.Dominoes;
import com.syvavex.dominoes.DominoesApplication;
import com.syvavex.dominoes.R;
import com.syvavex.dominoes.model.Table;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class GameState extends BaseGameState {

	/**
	 * Size of a double-six set, even on nine-bone tables. bonesInBoneyard subtracts the hands and
	 * branches from it.
	 */
	public static final int TOTAL_BONES = 28;

	/**
	 * Starts at INIT. During play it changes through setPhase; loadGame also assigns it directly
	 * from the snapshot.
	 */
	private Phase phase = Phase.INIT;
	/**
	 * The side that won the last hand, or null after a drawn hand. Read by the status message and
	 * the round report.
	 */
	private TableSide lastWinner;
	/**
	 * Count of finished hands in the current game. It is reset to 0 by setGameInProgress(true),
	 * increased by setRoundInProgress(false), and overwritten by loadGame.
	 */
	private int round;
	/**
	 * Points added by the last scoring event: index 0 is south, 1 is north. Cleared before each
	 * placement is scored and at the start of roundScore.
	 */
	private int[] scoreIncrease = new int[2];
	
	private Dominoes.GameType gameType = Dominoes.GameType.FIVE_UP;
	/**
	 * True when the spinner's first digit is larger than its second. In that case getSpinnerPips
	 * swaps which half faces the left branch.
	 */
	private boolean spinnerIsReversed = false;

	/**
	 * Hands may hold unknown placeholder bones for tiles this client cannot see.
	 */
	private Hand southBones = new Hand();
	private Hand northBones = new Hand();
	private Hand boneyardBones = new Hand();
	private Branch leftBranch = new Branch();
	private Branch topBranch = new Branch();
	private Branch rightBranch = new Branch();
	private Branch bottomBranch = new Branch();

	private ArrayList<OnPositionChangeListener> positionListeners = new ArrayList<OnPositionChangeListener>();
	/**
	 * Posted with a delay while in INIT. It checks the phase when it runs, so it sends CONTINUE
	 * only if the hand is still waiting to continue.
	 */
	private Runnable sendContinue = new Runnable() {
		@Override
		public void run() {
			if (phase == Phase.INIT) {
				TCPClient client = TCPClient.getSharedClient();
				client.sendPlay(TCPClient.PlayCommand.CONTINUE,
						GameState.this.me.getPid(), GameState.this.table.getTid());
			}
		}
	};

	/**
	 * Marks the left branch as the main one and copies the game type and target score from the
	 * table options.
	 */
	public GameState(BaseTable table) {
		super(table);
		leftBranch.setIsLeftBranch(true);
		gameType = getTable().getGameType();
		maxScore = getTable().getMaxScore();
	}

	@Override
	public Table getTable() {
		return (Table) table;
	}

	@Override
	protected void onTableOptionsChanged() {
		gameType = getTable().getGameType();
		maxScore = getTable().getMaxScore();
	}

	public String getString(int resId) {
		return BaseApplication.getInstance().getString(resId);
	}

	/**
	 * Maps a color to a side, then reads scoreIncrease. Without mySide, south is the side whose
	 * color matches. Otherwise the player's own color maps to mySide and the other color to its
	 * reverse. Example: mySide NORTH and the player's color give NORTH, so index 1 is read.
	 */
	public int getScoreIncrease(Color color) {
		TableSide side;
		if (mySide == null) {
			if (colorForSide(TableSide.SOUTH) == color)
				side = TableSide.SOUTH;
			else
				side = TableSide.NORTH;
		} else {
			if (color == getMyColor()) {
				side = mySide;
			} else {
				side = mySide.reverse();
			}
		}
		return scoreIncrease[side == TableSide.SOUTH ? 0 : 1];
	}

	@Override
	protected Color colorForSide(TableSide side) {
		return side == TableSide.SOUTH ? Color.WHITE : Color.BLACK;
	}

	/**
	 * The player in seat 0 is south. Anyone else, a null player or an empty seat 0 counts as
	 * north.
	 */
	private TableSide getPlayerSide(Player player) {
		return table.getPlayer(0) == null || player == null ? TableSide.NORTH : (player
				.getPid() == table.getPlayer(0).getPid() ? TableSide.SOUTH : TableSide.NORTH);
	}

	/**
	 * Dereferences both seats, so the player in the chosen seat must be present.
	 */
	private String getPlayerName(TableSide side) {
		return side == TableSide.SOUTH ? table.getPlayer(0).getName() : table.getPlayer(
				1).getName();
	}

	/**
	 * Local directions and the single-letter codes used in server move strings. For example, a
	 * bone placed on TOP is sent with 'U'.
	 */
	public static enum Dir {
		LEFT('L'), TOP('U'), RIGHT('R'), BOTTOM('D');

		/**
		 * returns how this direction is notated on the server L - left U - up R
		 * - right D - down
		 */
		private char serverNotation;

		private Dir(char serverNotation) {
			this.serverNotation = serverNotation;
		}

	}

	/**
	 * Направление в локальной нотации: слева, сверху, снизу, справа с точки
	 * зрения игрока
	 * 
	 * @param orientation
	 *            локальное направление
	 * @return ветку
	 */
	public Branch getBranch(Dir orientation) {
		// A null direction fails fast instead of reaching the switch.
		if (orientation == null)
			throw new NullPointerException();
		Branch r;
		switch (orientation) {
		case LEFT:
			r = leftBranch;
			break;
		case TOP:
			r = topBranch;
			break;
		case RIGHT:
			r = rightBranch;
			break;
		case BOTTOM:
			r = bottomBranch;
			break;
		default:
			throw new RuntimeException();
		}
		return r;
	}

	/**
	 * @param forBranch
	 *            - у какой ветки нужно узнать
	 * @return единственное истинное значение первого числа спиннера этой ветки,
	 *         можно даже узнать у пустой
	 */
	public int getSpinnerPips(Dir forBranch) {
		// Returns -1 while nothing is on the table. The spinner is the left branch's first bone.
		// LEFT reads one half of it and every other direction reads the other half. Unreversed,
		// LEFT gets getTopPips and the rest get getBottomPips; reversed, the two are swapped.
		if (leftBranch.isEmpty())
			return -1;
		Bone spinner = leftBranch.getBone(0);
		if (spinnerIsReversed) {
			return forBranch == Dir.LEFT ? spinner.getBottomPips() : spinner
					.getTopPips();
		} else {
			return forBranch == Dir.LEFT ? spinner.getTopPips() : spinner
					.getBottomPips();
		}
	}

	public Hand getBoneyard() {
		return boneyardBones;
	}

	/**
	 * Spectators are shown the south hand as their own.
	 */
	public Hand getMyHand() {
		return imPlaying() ? (mySide == TableSide.SOUTH ? southBones : northBones)
				: southBones;
	}

	/**
	 * Compares by reference, so the result is the hand getMyHand did not return.
	 */
	public Hand getOpponentsHand() {
		Hand h = getMyHand();
		return h == southBones ? northBones : southBones;
	}

	/**
	 * Placing needs both the base class's canMove and the MOVE_DROP phase.
	 */
	public boolean canDragFromHand() {
		return canMove() && phase == Phase.MOVE_DROP;
	}

	/**
	 * Drawing is allowed only in the MOVE_TAKE phase.
	 */
	public boolean canDragFromBoneyard() {
		return canMove() && phase == Phase.MOVE_TAKE;
	}

	@Override
	protected void refreshStatusMessage() {
		// Builds the status text from the phase. Phases without a case leave the text empty.
		String mes = "";
		switch (phase) {
		case MOVE_TAKE:
			mes = getContext().getString(R.string.draw_bone_from_boneyard);
			break;
		case MOVE_DROP:
			// On the first bone of the first hand at a forced-double table, the prompt depends on
			// whether the highest bone in the player's hand is a double.
			if (isPlacingFirstBone() && getTable().isForcedDouble()
					&& round == 0) {
				Bone b = getMyHand().getMaxBone();
				if (b.isDouble()) {
					mes = getString(R.string.place_the_highest_double);
				} else {
					mes = getString(R.string.place_the_highest_bone);
				}
			} else if (imPlaying())
				mes = getContext().getString(R.string.place_bone_on_table);
			else {
				mes = getContext().getString(R.string.waiting_for_move);
			}
			break;
		case STOP:
			if (imPlaying()) {
				mes = getContext().getString(
						R.string.wait_for_opponent_s_move);
			} else {
				// Spectators see whose turn it is by seat name.
				mes = getPlayerName(currentTurn) + getContext().getString(R.string._s_turn_to_move);
			}
			break;
		case INIT:
			if (imPlaying()) {
				if (lastWinner != null && lastWinner == mySide)
					mes = getContext().getString(R.string.you_won_the_hand);
				else {
					mes = getContext().getString(R.string.opponent_won_the_hand);
				}
				// Appends the CONTINUE marker to the won or lost message before the delayed send
				// is scheduled.
				mes += " CONTINUE";
				// Sends CONTINUE automatically after timePerMove seconds; sendContinue does
				// nothing once the phase has left INIT, and START cancels the pending post. A
				// refresh in INIT replaces the pending post rather than adding a second.
				mainLoopHandler.removeCallbacks(sendContinue);
				// The delay is timePerMove seconds converted to milliseconds.
				mainLoopHandler.postDelayed(sendContinue, getTable()
						.getOpt().timePerMove * 1000);
			} else {
				// Spectators see a winner message only when the last hand had a winner.
				if (lastWinner != null) {
					mes = getPlayerName(lastWinner)
							+ getContext().getString(
									R.string.won_the_hand);
				}
			}
			break;
		}
		Log.d("New status message = " + mes);
		setStatusMessage(mes);
	}

	/**
	 * Derives the hidden boneyard size. Example: after a seven-bone deal with empty branches, 28 -
	 * 7 - 7 = 14 remain. A nine-bone deal leaves 10.
	 */
	private int bonesInBoneyard() {
		int bonesLeft = TOTAL_BONES;
		bonesLeft -= leftBranch.getBonesCount();
		bonesLeft -= rightBranch.getBonesCount();
		bonesLeft -= topBranch.getBonesCount();
		bonesLeft -= bottomBranch.getBonesCount();
		bonesLeft -= southBones.getBonesCount();
		bonesLeft -= northBones.getBonesCount();
		return bonesLeft;
	}

	/**
	 * The first placement of a hand is the one made while the left branch is empty.
	 */
	private boolean isPlacingFirstBone() {
		return phase == Phase.MOVE_DROP && leftBranch.getBonesCount() == 0;
	}

	/**
	 * Target score copied from the table options in the constructor and in onTableOptionsChanged.
	 */
	private int maxScore;

	/**
	 * Only checked for participants outside INIT. An emptied hand moves to STOP without scoring
	 * here; scoring waits for the server's reveal. Reaching maxScore picks the winner and returns
	 * to INIT. Example: maxScore 150 and south at 150 make SOUTH the winner.
	 */
	private boolean checkRoundFinished() {
		boolean r = false;
		if (phase != Phase.INIT && imPlaying()) {
			if (southBones.getBonesCount() == 0 || northBones.getBonesCount() == 0) {
				setPhase(Phase.STOP); 
				r = true;
			} else if (score[0] >= maxScore || score[1] >= maxScore) {
				lastWinner = (score[0] >= maxScore ? TableSide.SOUTH : TableSide.NORTH);
				setPhase(Phase.INIT);
				r = true;
			}
		}
		return r;
	}

	/**
	 * The right branch opens as soon as the spinner is down.
	 */
	public boolean canPutBonesToRightBranch() {
		return leftBranch.getBonesCount() > 0;
	}

	/**
	 * Top and bottom open only when the table has spinners, the spinner is a double, the left
	 * branch holds at least one bone beyond it and the right branch is non-empty.
	 */
	public boolean canPutBonesToTopAndBottomBranches() {
		return leftBranch.getBonesCount() > 1
				&& rightBranch.getBonesCount() > 0 && getTable().hasSpinner()
				&& leftBranch.getBone(0).isDouble();
	}

	/**
	 * On an empty table any bone is accepted, except in the first hand of a forced-double table,
	 * where it must equal the hand's highest bone. Closed branches reject the bone. Otherwise the
	 * branch decides, using the spinner half that faces it.
	 */
	public boolean canPutBone(Dir branch, Bone bone) {
		boolean can = false;
		if (branch == Dir.LEFT && leftBranch.isEmpty()) {
			can = true;
			if (round == 0 && getTable().isForcedDouble()) {
				Bone b = getMyHand().getMaxBone();
				can = bone.equals(b);
			}
		} else if (branch == Dir.RIGHT && !canPutBonesToRightBranch()) {
			can = false;
		} else if ((branch == Dir.TOP || branch == Dir.BOTTOM)
				&& !canPutBonesToTopAndBottomBranches()) {
			can = false;
		} else {
			can = getBranch(branch).canPutBone(bone, getSpinnerPips(branch));
		}
		return can;
	}

	/**
	 * An empty table counts as a playable position. Top and bottom are checked against the same
	 * spinner half as the right branch, as getSpinnerPips gives for any direction but LEFT.
	 */
	private boolean hasMoves(
			TableSide player) {
		if (leftBranch.isEmpty())
			return true;
		Hand hand = player == TableSide.SOUTH ? southBones : northBones;
		int left = getSpinnerPips(Dir.LEFT);
		int right = getSpinnerPips(Dir.RIGHT);
		boolean rightBranchAvailable = canPutBonesToRightBranch();
		boolean openSidesAvailable = canPutBonesToTopAndBottomBranches();
		for (Bone bone : hand) {
			if (leftBranch.canPutBone(bone, left)) {
				return true;
			} else if (rightBranchAvailable
					&& rightBranch.canPutBone(bone, right)) {
				return true;
			} else if (openSidesAvailable
					&& (topBranch.canPutBone(bone, right) || bottomBranch
							.canPutBone(bone, right))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads a random position through loadGame. The left chain begins with "66" and adds 27 more
	 * bones; the other chains have 27 bones starting from 6. Each new bone repeats the previous
	 * bone's second value. Its second value is random in 0–6 but differs from the previous bone's
	 * first value.
	 */
	public void testPosition() {
		StringBuilder sb = new StringBuilder();
		sb.append("66");
		int i = 6;
		int j = 6;
		int k;
		int newI, newJ;
		int bonesLeft = 27;
		for (k = 0; k < bonesLeft; k++) {
			newI = j;
			do {
				newJ = (int) Math.floor(Math.random() * 7);
			} while (newJ == i);
			sb.append(newI);
			sb.append(newJ);
			i = newI;
			j = newJ;
		}
		String leftBones = sb.toString();
		sb = new StringBuilder();
		i = 6;
		j = 6;
		for (k = 0; k < bonesLeft; k++) {
			newI = j;
			do {
				newJ = (int) Math.floor(Math.random() * 7);
			} while (newJ == i);
			sb.append(newI);
			sb.append(newJ);
			i = newI;
			j = newJ;
		}
		String rightBones = sb.toString();
		String topBones = "";
		String bottomBones = "";
		// Top and bottom chains are generated only for tables with spinners; otherwise they stay
		// empty.
		if (getTable().hasSpinner()) {
			sb = new StringBuilder();
			i = 6;
			j = 6;
			for (k = 0; k < bonesLeft; k++) {
				newI = j;
				do {
					newJ = (int) Math.floor(Math.random() * 7);
				} while (newJ == i);
				sb.append(newI);
				sb.append(newJ);
				i = newI;
				j = newJ;
			}
			topBones = sb.toString();
			sb = new StringBuilder();
			i = 6;
			j = 6;
			for (k = 0; k < bonesLeft; k++) {
				newI = j;
				do {
					newJ = (int) Math.floor(Math.random() * 7);
				} while (newJ == i);
				sb.append(newI);
				sb.append(newJ);
				i = newI;
				j = newJ;
			}
			bottomBones = sb.toString();
		}
		// The snapshot fields follow loadGame's order: side 1 (north), phase 1 (MOVE_DROP), south
		// score and bones, north score and bones, then the four chains, turn, round and the two
		// score increases.
		loadGame((byte) Phase.MOVE_DROP.value, (byte) 1, new int[] { 600, 600 },
				"1:1:25:#### :20:004550 :" + leftBones + " :" + rightBones + " :"
						+ topBones + " :" + bottomBones + " :North:2:0:0");
	}

	/**
	 * Reads the snapshot fields by position, in the order shown by the switch. Tokens after the
	 * fourteenth are ignored. Any parse error is rethrown together with the whole string.
	 */
	@Override
	public void loadGame(byte status, byte turn, int[] times, String moves) {
		Log.i("Load game: status: " + status + ", turn: " + turn + ", moves: "
				+ moves);
		StringTokenizer tok = new StringTokenizer(moves, ":");
		int i = 0;
		// Kept local because setGameInProgress(true) below may reset this.round to 0. The parsed
		// value is assigned only after that call.
		int round = 0;
		try {
			parse: while (tok.hasMoreTokens()) {
				switch (i++) {
				case 0:
					// my color
					switch (Integer.parseInt(tok.nextToken())) {
					case 0:
						mySide = TableSide.SOUTH;
						break;
					case 1:
						mySide = TableSide.NORTH;
						break;
					}
					if (mySide != null)
						myOp = mySide.reverse();
					break;
				case 1:
					// An unknown code gives a null phase, because fromInt returns null when
					// nothing matches.
					phase = Phase.fromInt(Integer.parseInt(tok.nextToken()));
					break;
				case 2:
					// South's score
					score[0] = Integer.parseInt(tok.nextToken());
					break;
				case 3:
					// South's bones
					southBones.clear();
					southBones.addBones(Bone.parseBones(tok.nextToken()));
					break;
				case 4:
					// North's score
					score[1] = Integer.parseInt(tok.nextToken());
					break;
				case 5:
					// North's bones
					northBones.clear();
					northBones.addBones(Bone.parseBones(tok.nextToken()));
					break;
				
				case 6:
					// Главная ветка (влево пойдет)
					String branch = tok.nextToken();
					leftBranch = new Branch(Bone.parseBones(branch));
					leftBranch.setIsLeftBranch(true);
					// A blank main branch has no spinner, so it is not reversed. Otherwise the
					// spinner's two digits decide: for example, "53" is reversed.
					if (branch.trim().length() == 0) {
						spinnerIsReversed = false;
					} else {
						int x1 = Character.getNumericValue(branch.charAt(0));
						int x2 = Character.getNumericValue(branch.charAt(1));
						spinnerIsReversed = x1 > x2;
					}
					break;
				case 7:
					// Боковая ветка (вправо пойдет)
					rightBranch = new Branch(
							Bone.parseBones(tok.nextToken()));
					break;
				case 8:
					// Боковая ветка (вверх пойдет)
					topBranch = new Branch(Bone.parseBones(tok.nextToken()));
					break;
				case 9:
					// Боковая ветка (вниз пойдет)
					bottomBranch = new Branch(Bone.parseBones(tok.nextToken()));
					break;
				case 10:
					currentTurn = TableSide.fromString(tok.nextToken());
					break;
				case 11:
					// Trimmed because the field may carry surrounding spaces.
					round = Integer.parseInt(tok.nextToken().trim());
					break;
				case 12:
					scoreIncrease[0] = Integer.parseInt(tok.nextToken());
					break;
				case 13:
					scoreIncrease[1] = Integer.parseInt(tok.nextToken());
					break;
				default:
					break parse;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot parse" + moves, e);
		}

		// Rebuilt after every hand and branch is parsed, since its size is derived from them.
		boneyardBones.clear();
		boneyardBones.fillWithUnknownBones(bonesInBoneyard());

		canMove = true;

		setGameInProgress(true);
		setRoundInProgress(true);
		this.round = round;

		// A non-empty hand with hidden bones means the hand is still being played, so turn and
		// phase are restored. When both hands are known or empty, the hand is over: it is scored
		// and reported, and play returns to INIT.
		if (!southBones.isEmpty() && southBones.isUnknown()
				|| !northBones.isEmpty() && northBones.isUnknown()) {
			setCurrentTurn(currentTurn);
			setPhase(phase);
		} else {
			setGameInProgress(true);
			// Switching from in-progress to not in-progress here also adds one to round, through
			// the override.
			setRoundInProgress(false);
			roundScore();
			reportRoundScore();

			setPhase(Phase.INIT);
		}

		// Listeners rebuild their view from scratch after a full load.
		for (OnPositionChangeListener l : positionListeners)
			l.onSignificantPositionChange();
		for (OnGameStateChangedListener l : listeners)
			l.onScoreChanged();
		Log.v(this.toString());
	}

	@Override
	public void onMoveRecieved(Player byPlayer, String rawMove) {
		super.onMoveRecieved(byPlayer, rawMove);

		Log.i("Move recieved: " + byPlayer.getName() + " rawMove: " + rawMove);

		if (byPlayer.getPid() == me.getPid()) {
			if (rawMove.startsWith("P") && !rawMove.endsWith("##")) {
				StringBuilder sb = new StringBuilder();
				sb.append('P');
				sb.append(mySide == TableSide.SOUTH ? 'S' : 'N');
				// The bone text starts at index 2; only the two prefix letters are rebuilt.
				sb.append(rawMove.substring(2));
				String serverRawMove = sb.toString();
				TCPClient.getSharedClient().sendMove(serverRawMove,
						table.getTid(),
						clock.getElapsedTime(colorForSide(mySide)));
				// Re-enabled because dragBoneFromBoneyard cleared it while waiting for this echo.
				canMove = true;
				onMoveRecieved(me, rawMove, false);
				for (OnPositionChangeListener l : positionListeners) {
					l.onBoneRevealed(new Bone(rawMove.substring(2)));
				}
				return;
			} else {
				SoundEngine
						.getInstance()
						.playSound(
								SoundEngine.Sound.MOVE,
								byPlayer.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE
										: SoundEngine.Category.OPP_MOVE);
			}
		} else {
			SoundEngine
					.getInstance()
					.playSound(
							SoundEngine.Sound.MOVE,
							byPlayer.getPid() == me.getPid() ? SoundEngine.Category.YOUR_MOVE
									: SoundEngine.Category.OPP_MOVE);
			onMoveRecieved(byPlayer, rawMove, true);
		}
	}

	/**
	 * The move string is the side letter, the direction code and the bone text. It is sent with
	 * the player's elapsed clock time and then applied locally without listener reports.
	 */
	public void putBoneToTable(Bone bone, Dir toBranch) {
		StringBuilder sb = new StringBuilder();
		sb.append(mySide == TableSide.SOUTH ? 'S' : 'N');
		sb.append(toBranch.serverNotation);
		sb.append(bone.toString());
		String serverRawMove = sb.toString();
		TCPClient.getSharedClient().sendMove(serverRawMove, table.getTid(),
				clock.getElapsedTime(colorForSide(mySide)));
		onMoveRecieved(me, serverRawMove, false);
	}

	/**
	 * Sends a draw request with "##" in place of a bone. canMove stays false until the server
	 * echoes the drawn bone.
	 */
	public void dragBoneFromBoneyard() {
		canMove = false;
		StringBuilder sb = new StringBuilder();
		sb.append('P');
		sb.append(mySide == TableSide.SOUTH ? 'S' : 'N');
		sb.append("##");
		String serverRawMove = sb.toString();
		TCPClient.getSharedClient().sendMove(serverRawMove, table.getTid(),
				clock.getElapsedTime(colorForSide(mySide)));
	}

	/**
	 * Applies one move. It throws if the mover is not on the current turn, so moves must arrive in
	 * turn order. The first letter names the source (S, N or P for the boneyard) and the second
	 * names the target. The bone text follows them.
	 */
	public void onMoveRecieved(Player byPlayer, String rawMove,
			boolean reportToListeners) {
		TableSide side = getPlayerSide(byPlayer);
		if (side != currentTurn) {
			throw new IllegalStateException("It should be "
					+ currentTurn.toString() + " ("
					+ getPlayerName(currentTurn) + ") but instead its "
					+ side.toString() + " (" + getPlayerName(side)
					+ "); move = " + rawMove);
		}

		char from = rawMove.charAt(0);
		char to = rawMove.charAt(1);
		Bone bone = new Bone(rawMove.substring(2));

		// The first bone on an empty table fixes spinnerIsReversed from its two digits.
		if (to == 'L' && leftBranch.getBonesCount() == 0) {
			int x1 = Character.getNumericValue(rawMove.charAt(2));
			int x2 = Character.getNumericValue(rawMove.charAt(3));
			spinnerIsReversed = x1 > x2;
		}

		Hand fromHand;
		switch (from) {
		case 'S':
			fromHand = southBones;
			break;
		case 'N':
			fromHand = northBones;
			break;
		case 'P':
			fromHand = boneyardBones;
			break;
		default:
			throw new RuntimeException(Character.toString(from));
		}

		if (fromHand == boneyardBones) {
			// из базарчика в руку
			Hand handTo;
			switch (to) {
			case 'S':
				handTo = southBones;
				break;
			case 'N':
				handTo = northBones;
				break;
			default:
				throw new RuntimeException(Character.toString(to));
			}
			// Removes one hidden placeholder from the boneyard and adds the real bone to the
			// target hand.
			boneyardBones.takeAnyBone();
			handTo.putBone(bone);
			if (reportToListeners) {
				for (OnPositionChangeListener l : positionListeners)
					l.onBoneTakenFromBoneyard(bone, handTo == getMyHand());
			}
		} else {
			// из руки на стол
			Dir direction;
			Branch branchTo;
			switch (to) {
			case 'L':
				direction = Dir.LEFT;
				branchTo = leftBranch;
				break;
			case 'R':
				direction = Dir.RIGHT;
				branchTo = rightBranch;
				break;
			case 'D':
				direction = Dir.BOTTOM;
				branchTo = bottomBranch;
				break;
			case 'U':
				direction = Dir.TOP;
				branchTo = topBranch;
				break;
			default:
				throw new RuntimeException(Character.toString(to));
			}
			// The bone leaves the hand before it joins the branch, so the hand lookup sees it.
			fromHand.takeBone(bone);
			branchTo.putBone(bone);
			if (reportToListeners) {
				for (OnPositionChangeListener l : positionListeners)
					l.onBonePlacedOnTable(bone, fromHand == getMyHand(),
							direction);
			}
		}
		// Runs before scoring so that the board sum uses the rearranged branches.
		rearrangeBones();

		// Only placements score. A draw leaves the previous increase shown.
		if (fromHand != boneyardBones) {
			scoreIncrease[0] = 0;
			scoreIncrease[1] = 0;
			addScore();
		}

		switch (phase) {
		// After a draw the same player keeps the turn. If there is still no move,
		// onNoMovesAvailable draws again or stops.
		case MOVE_TAKE:
			if (!checkRoundFinished()) {
				if (!hasMoves(mySide))
					onNoMovesAvailable();
				else
					setPhase(Phase.MOVE_DROP);
			}
			break;
		case STOP:
			// An opponent's draw seen while waiting keeps STOP and the turn. A placement falls
			// through and passes the turn like MOVE_DROP.
			if (phase == Phase.STOP && (to == 'S' || to == 'N'))
				break;
		case MOVE_DROP:
			if (!checkRoundFinished()) {
				// The turn passes only while the hand goes on. Afterwards this client gets
				// MOVE_DROP, a draw or STOP, and anyone else's turn gets STOP.
				setCurrentTurn(currentTurn.reverse());
				if (imPlaying() && mySide == currentTurn) {
					if (hasMoves(mySide))
						setPhase(Phase.MOVE_DROP);
					else
						onNoMovesAvailable();
				} else {
					setPhase(Phase.STOP);
				}
			}
			break;
		}

		Log.v(toString());
	}

	/**
	 * Оранизация костей
	 */
	private void rearrangeBones() {
		// Only for spinner tables whose first bone is not a double. When a double reaches the end
		// of either branch, the branches are rebuilt so that double becomes the left branch's
		// first bone. Example, left end: left [A,B,D] and right [C] become left [D] and right
		// [B,A,C]. Example, right end: left [A,B] and right [C,D] become left [D,C,A,B] and an
		// empty right.
		if (getTable().hasSpinner()) {
			Bone leftBone = leftBranch.getFirstBone();
			Bone rotateAround = null;
			// An empty table or a double spinner needs no rearranging.
			if (leftBone == null || leftBone.isDouble()) {
				return;
			} else {
				if (leftBranch.getLastBone().isDouble()) {
					rotateAround = leftBranch.getLastBone();
				} else if (rightBranch.getLastBone() != null
						&& rightBranch.getLastBone().isDouble()) {
					rotateAround = rightBranch.getLastBone();
				}
				if (rotateAround != null) {
					Branch newLeftBranch = new Branch();
					newLeftBranch.setIsLeftBranch(true);
					Branch newRightBranch = new Branch();

					// The left end is checked first, so if both ends are doubles the left one
					// becomes the spinner.
					if (leftBranch.getLastBone().isDouble()) {
						newLeftBranch.putBone(rotateAround);
						for (int i = leftBranch.getBonesCount() - 2; i >= 0; i--) {
							newRightBranch.putBone(leftBranch.getBone(i));
						}
						for (Bone bone : rightBranch) {
							newRightBranch.putBone(bone);
						}
					} else {
						for (int i = rightBranch.getBonesCount() - 1; i >= 0; i--) {
							newLeftBranch.putBone(rightBranch.getBone(i));
						}
						for (Bone bone : leftBranch) {
							newLeftBranch.putBone(bone);
						}
					}
					leftBranch = newLeftBranch;
					rightBranch = newRightBranch;

					for (OnPositionChangeListener l : positionListeners)
						l.onSignificantPositionChange();
				}
			}
		}
	}

	@Override
	public void onActionRecieved(Player player, Action action, byte[] data) {
		super.onActionRecieved(player, action, data);
		Log.d("Action recieved: " + action);
		switch (action) {
		case START: {
			waitingForOpponentToStart = false;
			mainLoopHandler.removeCallbacks(sendContinue);
			southBones.clear();
			northBones.clear();
			boneyardBones.clear();
			leftBranch.clear();
			topBranch.clear();
			rightBranch.clear();
			bottomBranch.clear();
			int startingBones = getTable().isNineBone() ? 9 : 7;
			southBones.fillWithUnknownBones(startingBones);
			northBones.fillWithUnknownBones(startingBones);
			boneyardBones.fillWithUnknownBones(bonesInBoneyard());
			canMove = true;
			mySide = imPlaying() ? getPlayerSide(me) : TableSide.SOUTH;
			spinnerIsReversed = false;
			for (OnPositionChangeListener l : positionListeners)
				l.onSignificantPositionChange();
			scoreIncrease[0] = 0;
			scoreIncrease[1] = 0;
			for (OnGameStateChangedListener l : listeners)
				l.onScoreChanged();
			break;
		}
		case START_PRESSED: {
			// Pressing START here is needed only when the other player pressed it while this
			// client was waiting.
			if (player.getPid() != me.getPid() && waitingForOpponentToStart) {
				waitingForOpponentToStart = false;
				TCPClient client = TCPClient.getSharedClient();
				client.sendPlay(TCPClient.PlayCommand.START, me.getPid(),
						table.getTid());
			}
			break;
		}
		// A skip passes the turn and picks the phase the same way a placement does.
		case SKIP:
			setCurrentTurn(currentTurn.reverse());
			if (imPlaying() && mySide == currentTurn) {
				if (hasMoves(mySide))
					setPhase(Phase.MOVE_DROP);
				else
					onNoMovesAvailable();
			} else {
				setPhase(Phase.STOP);
			}
			break;
		}
	}

	@Override
	protected void onRestartAccepted() {
		setStatusMessage(DominoesApplication.getInstance().getString(
				R.string.PLAY_NO_START));
	}

	/**
	 * Acts only for a participant outside INIT, and throws if it is not this client's turn. BLOCK
	 * games stop. DRAW and FIVE_UP draw from the boneyard while it has bones and stop once it is
	 * empty.
	 */
	private void onNoMovesAvailable() {
		if (phase != Phase.INIT && !imWatching()) {
			if (currentTurn == mySide) {
				switch (gameType) {
				case BLOCK:
					setPhase(Phase.STOP);
					break;
				case DRAW:
				case FIVE_UP:
					if (boneyardBones.getBonesCount() == 0) {
						setPhase(Phase.STOP);
					} else {
						setPhase(Phase.MOVE_TAKE);
					}
					break;
				}
			} else {
				throw new IllegalStateException(currentTurn + " " + mySide);
			}
		}
	}

	/**
	 * Adds Branch.pipsSum over all four branches. The left branch is told whether the right branch
	 * is empty; the others each get false. Every branch except the left uses the right-facing
	 * spinner half.
	 */
	public int getBoardSum() {
		int s = 0;
		s += leftBranch.pipsSum(rightBranch.isEmpty(), getSpinnerPips(Dir.LEFT));
		s += rightBranch.pipsSum(false, getSpinnerPips(Dir.RIGHT));
		s += topBranch.pipsSum(false, getSpinnerPips(Dir.RIGHT));
		s += bottomBranch.pipsSum(false, getSpinnerPips(Dir.RIGHT));
		return s;
	}

	/**
	 * Returns an open end of specified branch
	 * 
	 * @param dir
	 * @return -1 if the branch is empty and no bone can be put on it, else
	 *         returns pips number
	 */
	public int getBranchEnd(Dir dir) {
		// Returns -1 for an empty left branch, for an empty right branch before the spinner is
		// down, and for empty top or bottom branches that are still closed. An empty open branch
		// shows the spinner half that faces it.
		Branch branch = getBranch(dir);
		final int bonesOnBranch = branch.getBonesCount();
		if (bonesOnBranch == 0) {
			if (dir == Dir.LEFT)
				return -1;
			else if (dir == Dir.RIGHT)
				return getBranch(Dir.LEFT).getBonesCount() == 0 ? -1
						: getSpinnerPips(dir);
			else if (dir == Dir.TOP || dir == Dir.BOTTOM) {
				return canPutBonesToTopAndBottomBranches() ? getSpinnerPips(dir)
						: -1;
			}
		}
		return branch.getOpenPips(bonesOnBranch - 1, getSpinnerPips(dir));
	}

	/**
	 * In FIVE_UP, rounds to the nearest multiple of five, with a remainder of 3 or more rounding
	 * up. For example, 12 gives 10 and 13 gives 15. Other game types keep n.
	 */
	private int to5(int n) {
		return getTable().getGameType() == Dominoes.GameType.FIVE_UP ? ((n + 2) / 5) * 5
				: n;
	}

	/**
	 * The winner scores the loser's remaining pips, rounded by to5.
	 */
	private void onNorthWon() {
		int inc = to5(southBones.getPipsSum());
		score[1] += inc;
		scoreIncrease[1] = inc;
		lastWinner = TableSide.NORTH;
	}

	private void onSouthWon() {
		int inc = to5(northBones.getPipsSum());
		score[0] += inc;
		scoreIncrease[0] = inc;
		lastWinner = TableSide.SOUTH;
	}

	/**
	 * A drawn hand leaves lastWinner null and both increases at zero.
	 */
	private void onDraw() {
	}

	/**
	 * A side with an empty hand wins. Otherwise the smaller pip total wins and equal totals draw.
	 * Example in FIVE_UP: south 8 and north 12 give south to5(12) = 10.
	 */
	private void roundScore() {
		lastWinner = null;
		scoreIncrease[0] = 0;
		scoreIncrease[1] = 0;
		if (southBones.isEmpty()) {
			onSouthWon();
		} else if (northBones.isEmpty()) {
			onNorthWon();
		} else {
			int pipsNorth = northBones.getPipsSum();
			int pipsSouth = southBones.getPipsSum();
			if (pipsNorth > pipsSouth) {
				onSouthWon();
			} else if (pipsNorth < pipsSouth) {
				onNorthWon();
			} else {
				onDraw();
			}
		}
		for (OnGameStateChangedListener l : listeners)
			l.onScoreChanged();
	}

	/**
	 * Shows a message only when the hand had a winner. The winner's name is shown from the
	 * viewer's point of view: a seat name for spectators, otherwise "you" or "opponent".
	 */
	private void reportRoundScore() {
		if (lastWinner != null) {
			String name;
			if (imWatching()) {
				name = getPlayerName(lastWinner);
			} else if (lastWinner == mySide) {
				name = getContext().getString(R.string.you);
			} else {
				name = getContext().getString(R.string.opponent);
			}
			String mes = String.format(getContext().getString(R.string._s_got_d_points_for_the_remaining_bones),
							name, lastWinner == TableSide.SOUTH ? scoreIncrease[0] : scoreIncrease[1]);
			TCPClient.getSharedClient()
					.getDataProvider()
					.showMessage(mes, table.getTid(),
							android.graphics.Color.BLACK);
		}
	}

	/**
	 * FIVE_UP only: the player who just placed scores the board sum when it is a positive multiple
	 * of five. For example, 15 scores 15 and 12 scores nothing. Runs before the turn switches, so
	 * currentTurn is the player who placed. Listeners are notified in every case.
	 */
	private void addScore() {
		if (getTable().getGameType() == Dominoes.GameType.FIVE_UP) {
			final int total = getBoardSum();
			if (total > 0 && total % 5 == 0) {
				score[currentTurn == TableSide.SOUTH ? 0 : 1] += total;
				scoreIncrease[currentTurn == TableSide.SOUTH ? 0 : 1] = total;
				SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO,
						currentTurn == mySide ? SoundEngine.Category.YOUR_MOVE
								: SoundEngine.Category.OPP_MOVE);
			}
		}
		for (OnGameStateChangedListener l : listeners)
			l.onScoreChanged();
	}

	/**
	 * Fields are split on ':'. Field 1 replaces the south hand and field 2 the north hand; other
	 * fields are ignored. With summarize set, the hand is scored and reported, play returns to
	 * INIT and the round counter advances.
	 */
	private void openBones(String data, boolean summarize) {
		String[] strings = data.split(":");
		for (int i = 0; i < strings.length; i++) {
			String part = strings[i];
			try {
				switch (i) {
				case 1:
					// South's bones
					southBones.clear();
					southBones.addBones(Bone.parseBones(part));
					break;
				case 2:
					// North's bones
					northBones.clear();
					northBones.addBones(Bone.parseBones(part));
					break;
				}
			} catch (Exception e) {
				throw new RuntimeException(data, e);
			}
		}
		boneyardBones.clear();
		boneyardBones.fillWithUnknownBones(bonesInBoneyard());
		if (summarize) {
			roundScore();
			reportRoundScore();
			setPhase(Phase.INIT);
			setRoundInProgress(false);
			if (imPlaying())
				refreshStatusMessage();
		}
		for (OnPositionChangeListener l : positionListeners)
			l.onDealRecieved();
	}

	/**
	 * SKIP passes the turn as in onActionRecieved. OPEN reveals the hands without scoring. Returns
	 * false for every command.
	 */
	@Override
	protected boolean onCommandRecieved(Command cmd, TableSide sender,
			Object args) {
		switch (cmd) {
		case SKIP:
			setCurrentTurn(currentTurn.reverse());
			if (imPlaying() && isMyTurn()) {
				if (hasMoves(mySide))
					setPhase(Phase.MOVE_DROP);
				else
					onNoMovesAvailable();
			} else {
				setPhase(Phase.STOP);
			}
			break;
		case OPEN:
			String s = (String) args;
			openBones(s, false);
			break;
		}
		return false;
	}

	@Override
	public void onDealRecieved(int type, String deal) {
		Log.d("Deal recieved: " + deal + " deal type: " + type);
		if (type == 2) {
			setCurrentTurn(TableSide.SOUTH);
			if (imPlaying()) {
				Hand myHand = getMyHand();
				myHand.clear();
				myHand.addBones(Bone.parseBones(deal));
				if (imPlaying() && currentTurn == mySide)
					setPhase(Phase.MOVE_DROP);
				else
					setPhase(Phase.STOP);
			} else {
				setPhase(Phase.STOP);
			}
			for (OnPositionChangeListener l : positionListeners)
				l.onDealRecieved();
		} else {
			openBones(deal, true);
		}
	}

	@Override
	public void onScoresRecieved(int type, int[] score) {
		Log.d("Scores recieved " + score.toString());
	}

	/**
	 * Phase codes as used in snapshots. Code 3 has no phase, so fromInt returns null for it.
	 */
	public static enum Phase {
		MOVE_TAKE(0), MOVE_DROP(1), STOP(2), INIT(4);

		public final int value;

		private Phase(int value) {
			this.value = value;
		}

		public static final Phase fromInt(int val) {
			for (int i = 0; i < values().length; i++) {
				Phase phase = values()[i];
				if (phase.value == val)
					return phase;
			}
			return null;
		}
	}

	public Phase getPhase() {
		return phase;
	}

	/**
	 * Every phase change refreshes the status text, re-enables canMove and notifies listeners, in
	 * that order.
	 */
	protected void setPhase(Phase phase) {
		Log.d("Phase changed: " + phase);
		this.phase = phase;
		refreshStatusMessage();
		canMove = true;
		for (OnGameStateChangedListener l : listeners)
			l.onPhaseChanged();
	}

	@Override
	protected void setRoundInProgress(boolean roundInProgress) {
		// A true-to-false change marks the end of a hand and advances round.
		if (this.roundInProgress && !roundInProgress) {
			round++;
		}
		super.setRoundInProgress(roundInProgress);
	}

	@Override
	protected void setGameInProgress(boolean gameInProgress) {
		// Only a false-to-true change starts a new game count at round 0.
		if (!this.gameInProgress && gameInProgress) {
			round = 0;
		}
		super.setGameInProgress(gameInProgress);
	}

	public boolean isSpinnedReversed() {
		return spinnerIsReversed;
	}

	public void addOnPositionChangeListener(OnPositionChangeListener listener) {
		positionListeners.add(listener);
	}

	public void removeOnPositionChangeListener(OnPositionChangeListener listener) {
		positionListeners.remove(listener);
	}

	@Override
	public String toString() {
		String gameS = "Game in progress: " + gameInProgress;
		String roundInGame = " Round in progress: " + roundInProgress;
		String the_round = " Round: " + round;
		String phaseS = " Current phase: " + phase + "\n";
		String mySideS = "My side: " + mySide + "\n";
		String currentTurnS = "Current turn: " + currentTurn + "\n";
		String southBonesS = "South bones: " + southBones.toString() + "\n";
		String northBonesS = "North bones: " + northBones.toString() + "\n";
		String boneyardBonesS = "Boneyard: " + boneyardBones.toString() + "\n";
		String leftBranchS = "Left branch: " + leftBranch.toString() + "\n";
		String rightBranchS = "Right branch: " + rightBranch.toString() + "\n";
		String topBranchS = "Top branch: " + topBranch.toString() + "\n";
		String bottomBranchS = "Bottom branch: " + bottomBranch.toString()
				+ "\n";
		String score_S = "Score: " + score[0] + ":" + score[1] + "\n";
		String scoreIncS = "Last recieved score: " + scoreIncrease[0] + ":"
				+ scoreIncrease[1] + "\n";
		return "Game state:\n" + gameS + roundInGame + the_round + phaseS + mySideS
				+ currentTurnS + southBonesS + northBonesS + boneyardBonesS
				+ leftBranchS + rightBranchS + topBranchS + bottomBranchS
				+ score_S + scoreIncS;
	}

}
