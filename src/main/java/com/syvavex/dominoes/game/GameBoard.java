package com.syvavex.dominoes.game;

import static com.sebbia.utils.DIPConvertor.dptopx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.dominoes.Dominoes;
import com.syvavex.dominoes.R;
import com.syvavex.dominoes.game.BoneView.Position;
import com.syvavex.dominoes.game.BoneView.VectorF;
import com.syvavex.dominoes.game.model.Bone;
import com.syvavex.dominoes.game.model.GameState;
import com.syvavex.dominoes.game.model.GameState.Dir;
import com.syvavex.dominoes.game.model.OnPositionChangeListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The table: my hand at the bottom, the opponent's hand at the top, the compass and the boneyard
 * on the left and the line of play in the middle, drawn with OpenGL. A bone is played by dragging
 * it from the hand towards an open end; a bone is drawn by tapping the boneyard or dragging a bone
 * out of it.
 * 
 * All positions are in GL coordinates: pixels of this view with y growing upwards, so the areas'
 * RectF top is their lower edge. The board's own state lives on the UI thread; the renderer reads
 * it under {@link #lock}.
 */
public class GameBoard extends GLSurfaceView implements OnPositionChangeListener,
		OnGameStateChangedListener {

	public interface OnInitializedListener {
		void onOpenglFinishedInitialization();
	}

	/**
	 * How long a laid-out board waits for its GL surface before it reports itself ready anyway.
	 */
	private static final long GL_WAIT = 500;
	private static final long MESSAGE_TIME = 2000;

	private static final int MY_HAND = 0;
	private static final int OPPONENTS_HAND = 1;
	private static final int BONEYARD = 2;
	/** Areas 3 to 6 are the arms, in the order of {@link Dir}. */
	private static final int FIRST_ARM = 3;
	private static final int AREAS = FIRST_ARM + 4;

	private static final int ATLAS_SIZE = 512;
	private static final int CELL_WIDTH = 64;
	private static final int CELL_HEIGHT = 128;
	private static final int ATLAS_COLUMNS = ATLAS_SIZE / CELL_WIDTH;
	private static final int BACK_CELL = 28;

	private final int margin = dptopx(4);
	private final int textWidth = dptopx(64);
	private final int textHeight = dptopx(32);
	private final int statusHeight = dptopx(36);
	private final int touchSlop;

	private final Object lock = new Object();
	private final PinchZoomListener pinchZoomListener;

	private GameState state;
	private OnInitializedListener onInitializedListener;
	private boolean initialized;
	private boolean glReady;
	private boolean glWaitOver;

	@SuppressWarnings("unchecked")
	private List<BoneView>[] views = new List[AREAS];
	/** Where the next bone of each open arm would lie; all null on an empty table. */
	private PointF[] openEnds = new PointF[4];

	private int width, height;
	private RectF tableArea = new RectF();
	private RectF boneyardArea = new RectF();
	private float handLeft, handRight;
	private float zoom = 1;
	private float panX, panY;

	private BoneView dragged;
	private boolean draggingFromBoneyard;
	private boolean panning;
	private float dragDistance;

	private int[] compassPips = { CompassView.UNKNOWN, CompassView.UNKNOWN,
			CompassView.UNKNOWN, CompassView.UNKNOWN };
	private String boneyardLabel = "";
	private String sumLabel = "";
	private String myScoreLabel = "";
	private String opponentsScoreLabel = "";
	private String message = "";
	private long messageUntil;

	public GameBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < AREAS; i++) {
			views[i] = new ArrayList<BoneView>();
		}
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setRenderer(new Renderer());
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		pinchZoomListener = new PinchZoomListener(context);
		pinchZoomListener.setListener(gesturesListener);
		setOnTouchListener(pinchZoomListener);
	}

	public void setState(GameState state) {
		this.state = state;
		synchronized (lock) {
			dragged = null;
		}
		sync(false);
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * The listener hears once, on the UI thread, that the board is ready; null clears it.
	 */
	public void setOnInitializedListener(OnInitializedListener listener) {
		onInitializedListener = listener;
	}

	/**
	 * Places the status line (a child of the FrameLayout holding this board) in the strip just
	 * above my hand.
	 */
	public ViewGroup.LayoutParams getStatusLineLayout() {
		if (height == 0) {
			return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, statusHeight,
				Gravity.LEFT | Gravity.TOP);
		params.leftMargin = getLeft();
		params.topMargin = getTop() + height - (int) myHandStripHeight() - statusHeight;
		return params;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized (lock) {
			width = w;
			height = h;
			float middleBottom = myHandStripHeight() + statusHeight;
			float middleTop = height - opponentsHandStripHeight();
			float boneyardWidth = 2 * BoneView.OPPONENT_HEIGHT + 3 * margin;
			boneyardArea.set(0, middleBottom, boneyardWidth, middleTop);
			tableArea.set(boneyardWidth, middleBottom, width, middleTop);
			handLeft = margin;
			handRight = width - margin;
		}
		sync(false);
		if (!initialized && w > 0 && h > 0) {
			removeCallbacks(glWait);
			postDelayed(glWait, GL_WAIT);
			checkInitialized();
		}
	}

	private final Runnable glWait = new Runnable() {
		@Override
		public void run() {
			glWaitOver = true;
			checkInitialized();
		}
	};

	private void checkInitialized() {
		if (!initialized && width > 0 && (glReady || glWaitOver)) {
			initialized = true;
			if (onInitializedListener != null)
				onInitializedListener.onOpenglFinishedInitialization();
		}
	}

	private float myHandStripHeight() {
		return BoneView.HEIGHT + 2 * margin;
	}

	private float opponentsHandStripHeight() {
		return BoneView.OPPONENT_HEIGHT + 2 * margin;
	}

	// ---- Position changes

	@Override
	public void onSignificantPositionChange() {
		sync(true);
	}

	@Override
	public void onBoneRevealed(Bone bone) {
		sync(true);
	}

	@Override
	public void onBoneTakenFromBoneyard(Bone bone, boolean toMyHand) {
		sync(true);
	}

	@Override
	public void onBonePlacedOnTable(Bone bone, boolean fromMyHand, Dir dir) {
		sync(true);
	}

	@Override
	public void onDealRecieved() {
		sync(true);
	}

	// ---- Game state changes

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onGameFinished() {
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onRoundFinished() {
	}

	@Override
	public void onScoreChanged() {
		sync(true);
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}

	@Override
	public void onPhaseChanged() {
		// A bone held while the move is lost (the turn passed, the round ended) goes back.
		boolean drop;
		synchronized (lock) {
			drop = dragged != null && (draggingFromBoneyard ? !state.canDragFromBoneyard()
					: !state.canDragFromHand());
			if (drop)
				dragged = null;
		}
		if (drop)
			sync(true);
	}

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onReject() {
	}

	// ---- Matching the views to the state

	private Iterable<Bone> bonesOf(int area) {
		switch (area) {
		case MY_HAND:
			return state.getMyHand();
		case OPPONENTS_HAND:
			return state.getOpponentsHand();
		case BONEYARD:
			return state.getBoneyard();
		default:
			return state.getBranch(Dir.values()[area - FIRST_ARM]);
		}
	}

	/**
	 * Gives every bone of the state a view. A view stays in its area when its bone is still
	 * there; otherwise it moves to where its bone went (an unknown one takes the bone it turned
	 * out to be), so the move can be animated from where it was.
	 */
	private void sync(boolean animated) {
		if (state == null || width == 0)
			return;
		synchronized (lock) {
			List<BoneView> pool = new ArrayList<BoneView>();
			List<List<Bone>> targets = new ArrayList<List<Bone>>();
			BoneView[][] matched = new BoneView[AREAS][];
			for (int area = 0; area < AREAS; area++) {
				List<Bone> bones = new ArrayList<Bone>();
				for (Bone bone : bonesOf(area))
					bones.add(bone);
				targets.add(bones);
				List<BoneView> old = new ArrayList<BoneView>(views[area]);
				matched[area] = new BoneView[bones.size()];
				for (int i = 0; i < bones.size(); i++) {
					for (Iterator<BoneView> it = old.iterator(); it.hasNext();) {
						BoneView view = it.next();
						if (view.getBone().equals(bones.get(i))) {
							matched[area][i] = view;
							it.remove();
							break;
						}
					}
				}
				pool.addAll(old);
			}
			for (int area = 0; area < AREAS; area++) {
				List<BoneView> list = new ArrayList<BoneView>();
				for (int i = 0; i < matched[area].length; i++) {
					BoneView view = matched[area][i];
					if (view == null)
						view = takeFromPool(pool, targets.get(area).get(i));
					list.add(view);
				}
				views[area] = list;
			}
			if (dragged != null
					&& !views[draggingFromBoneyard ? BONEYARD : MY_HAND].contains(dragged))
				dragged = null;
			layoutHands(animated);
			layoutTable(animated);
			refreshLabels();
		}
		requestRender();
	}

	private BoneView takeFromPool(List<BoneView> pool, Bone bone) {
		BoneView found = null;
		for (BoneView view : pool) {
			if (view.getBone().equals(bone)) {
				found = view;
				break;
			}
		}
		if (found == null) {
			for (BoneView view : pool) {
				if (view.getBone().isUnknown()) {
					found = view;
					break;
				}
			}
		}
		if (found == null && !pool.isEmpty())
			found = pool.get(0);
		if (found == null)
			return new BoneView(bone);
		pool.remove(found);
		found.setBone(bone);
		return found;
	}

	private void place(BoneView view, Position p, boolean animated) {
		if (view == dragged)
			return;
		Position old = view.getPosition();
		if (old == null || !animated) {
			view.setPosition(p);
		} else if (old.getX() != p.getX() || old.getY() != p.getY() || old.getW() != p.getW()
				|| old.getH() != p.getH() || old.getAngle() != p.getAngle()) {
			view.setPosition(p, true);
		}
	}

	// ---- Layout

	private void layoutHands(boolean animated) {
		layoutRow(views[MY_HAND], margin + BoneView.HEIGHT / 2f, BoneView.WIDTH,
				BoneView.HEIGHT, animated);
		layoutRow(views[OPPONENTS_HAND], height - margin - BoneView.OPPONENT_HEIGHT / 2f,
				BoneView.OPPONENT_WIDTH, BoneView.OPPONENT_HEIGHT, animated);

		// The boneyard: small bones lying across, two to a row, between the compass at the top
		// of its strip and its label at the bottom.
		List<BoneView> boneyard = views[BONEYARD];
		int rows = (boneyard.size() + 1) / 2;
		float rowStep = BoneView.OPPONENT_WIDTH + dptopx(2);
		float top = boneyardArea.bottom - 2 * margin - CompassView.COMPASS_HEIGHT;
		float room = top - boneyardArea.top - textHeight - margin;
		if (rows > 1 && rowStep * rows > room)
			rowStep = Math.max(1, (room - BoneView.OPPONENT_WIDTH) / (rows - 1));
		for (int i = 0; i < boneyard.size(); i++) {
			float x = boneyardArea.left + margin + BoneView.OPPONENT_HEIGHT / 2f + (i % 2)
					* (BoneView.OPPONENT_HEIGHT + margin);
			float y = top - BoneView.OPPONENT_WIDTH / 2f - (i / 2) * rowStep;
			place(boneyard.get(i), new Position(x, y, BoneView.OPPONENT_WIDTH,
					BoneView.OPPONENT_HEIGHT, 90), animated);
		}
	}

	/**
	 * Stands the bones upright in a row centred between handLeft and handRight, closer together
	 * when they would not fit.
	 */
	private void layoutRow(List<BoneView> row, float y, float w, float h, boolean animated) {
		int n = row.size();
		float step = w + margin;
		float room = handRight - handLeft;
		if (n > 1 && (n - 1) * step + w > room)
			step = (room - w) / (n - 1);
		float x = (handLeft + handRight) / 2 - ((n - 1) * step) / 2;
		for (int i = 0; i < n; i++) {
			place(row.get(i), new Position(x + i * step, y, w, h, 0), animated);
		}
	}

	/**
	 * Lays out the line of play around the spinner in table units (unscaled pixels), then fits it
	 * into the table area. The left arm runs left, turns up at the edge and then runs right; the
	 * right arm runs right, down and left; the top and bottom arms run straight. Where a double
	 * spinner may get top and bottom arms, the left and right arms turn only once, to keep clear
	 * of them.
	 */
	private void layoutTable(boolean animated) {
		for (int i = 0; i < 4; i++)
			openEnds[i] = null;
		List<BoneView> left = views[FIRST_ARM + Dir.LEFT.ordinal()];
		if (left.isEmpty())
			return;

		float limitX = Math.max(tableArea.width() / 2 - margin, 4 * BoneView.HEIGHT);
		float limitY = Math.max(tableArea.height() / 2 - margin, 3 * BoneView.HEIGHT);

		Bone spinner = left.get(0).getBone();
		boolean sideArms = state.getTable().hasSpinner() && spinner.isDouble();
		BoneView spinnerView;
		if (spinner.isDouble()) {
			spinnerView = new BoneView(spinner, 0, 0, 0);
		} else {
			VectorF v = new VectorF(new PointF(-BoneView.HEIGHT / 2f, 0), new PointF(
					BoneView.HEIGHT / 2f, 0));
			spinnerView = new BoneView(spinner, BoneView.calculatePosition(v,
					state.getSpinnerPips(Dir.LEFT), false, spinner.getTopPips()));
		}

		List<List<Position>> world = new ArrayList<List<Position>>();
		PointF[] ends = new PointF[4];
		for (Dir dir : Dir.values()) {
			List<BoneView> arm = views[FIRST_ARM + dir.ordinal()];
			List<Position> positions = new ArrayList<Position>();
			world.add(positions);
			int first = 0;
			if (dir == Dir.LEFT) {
				positions.add(spinnerView.getPosition());
				first = 1;
			}
			int open = state.getSpinnerPips(dir);
			VectorF v;
			if (spinner.isDouble()) {
				v = (dir == Dir.LEFT || dir == Dir.RIGHT) ? spinnerView
						.getDoubleConnectionVector(dir) : spinnerView
						.getDoubleAdditionalConnectionVector(dir);
			} else {
				v = (dir == Dir.LEFT || dir == Dir.RIGHT) ? spinnerView
						.getConnectionVector(open) : spinnerView.getAdditionalConnectionVector(
						open, dir);
			}
			BoneView previous = null;
			Dir travel = dir;
			int turns = 0;
			for (int i = first; i < arm.size(); i++) {
				Bone bone = arm.get(i).getBone();
				float length = bone.isDouble() ? BoneView.WIDTH : BoneView.HEIGHT;
				Dir turn = turnOf(dir, turns, sideArms);
				if (turn != null && previous != null && isBeyond(v, length, travel, limitX, limitY)) {
					v = previous.isDouble() ? previous.getDoubleAdditionalConnectionVector(turn)
							: previous.getAdditionalConnectionVector(open, turn);
					travel = turn;
					turns++;
				}
				Position p = BoneView.calculatePosition(v, open, bone.isDouble(),
						bone.getTopPips());
				previous = new BoneView(bone, p);
				open = bone.getOtherPips(open);
				v = bone.isDouble() ? previous.getDoubleConnectionVector(travel) : previous
						.getConnectionVector(open);
				positions.add(p);
			}
			VectorF u = new VectorF(v.a, v.b).moveToCenter().normalize();
			ends[dir.ordinal()] = new PointF(v.a.x + u.b.x * BoneView.HEIGHT / 2, v.a.y
					+ u.b.y * BoneView.HEIGHT / 2);
		}

		boolean[] isOpen = new boolean[4];
		isOpen[Dir.LEFT.ordinal()] = true;
		isOpen[Dir.RIGHT.ordinal()] = state.canPutBonesToRightBranch();
		isOpen[Dir.TOP.ordinal()] = state.canPutBonesToTopAndBottomBranches();
		isOpen[Dir.BOTTOM.ordinal()] = state.canPutBonesToTopAndBottomBranches();

		// Fit the bones, and room for the next bone at each open end, into the table area; then
		// apply the player's zoom and pan.
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (List<Position> positions : world) {
			for (Position p : positions) {
				RectF box = p.getBoundingRect();
				minX = Math.min(minX, box.left);
				maxX = Math.max(maxX, box.right);
				minY = Math.min(minY, box.bottom);
				maxY = Math.max(maxY, box.top);
			}
		}
		for (Dir dir : Dir.values()) {
			if (isOpen[dir.ordinal()]) {
				PointF end = ends[dir.ordinal()];
				minX = Math.min(minX, end.x - BoneView.HEIGHT / 2);
				maxX = Math.max(maxX, end.x + BoneView.HEIGHT / 2);
				minY = Math.min(minY, end.y - BoneView.HEIGHT / 2);
				maxY = Math.max(maxY, end.y + BoneView.HEIGHT / 2);
			}
		}
		float fit = Math.min(1, Math.min((tableArea.width() - 2 * margin) / (maxX - minX),
				(tableArea.height() - 2 * margin) / (maxY - minY)));
		float scale = fit * zoom;
		float cx = tableArea.centerX() - (minX + maxX) / 2 * scale + panX;
		float cy = tableArea.centerY() - (minY + maxY) / 2 * scale + panY;

		for (Dir dir : Dir.values()) {
			List<BoneView> arm = views[FIRST_ARM + dir.ordinal()];
			List<Position> positions = world.get(dir.ordinal());
			for (int i = 0; i < arm.size(); i++) {
				Position p = positions.get(i);
				place(arm.get(i), new Position(cx + p.getX() * scale, cy + p.getY() * scale,
						p.getW() * scale, p.getH() * scale, p.getAngle()), animated);
			}
			if (isOpen[dir.ordinal()]) {
				PointF end = ends[dir.ordinal()];
				openEnds[dir.ordinal()] = new PointF(cx + end.x * scale, cy + end.y * scale);
			}
		}
	}

	/**
	 * The way an arm turns for the (turns + 1)-th time, or null when it runs on straight.
	 */
	private static Dir turnOf(Dir arm, int turns, boolean sideArms) {
		if (arm == Dir.LEFT)
			return turns == 0 ? Dir.TOP : turns == 1 && !sideArms ? Dir.RIGHT : null;
		if (arm == Dir.RIGHT)
			return turns == 0 ? Dir.BOTTOM : turns == 1 && !sideArms ? Dir.LEFT : null;
		return null;
	}

	private static boolean isBeyond(VectorF v, float length, Dir travel, float limitX,
			float limitY) {
		switch (travel) {
		case LEFT:
			return v.a.x - length < -limitX;
		case RIGHT:
			return v.a.x + length > limitX;
		case TOP:
			return v.a.y + length > limitY;
		default:
			return v.a.y - length < -limitY;
		}
	}

	private void refreshLabels() {
		for (Dir dir : Dir.values()) {
			compassPips[dir.ordinal()] = state.getBranchEnd(dir);
		}
		boneyardLabel = getContext().getString(R.string.boneyard) + ": "
				+ state.getBoneyard().getBonesCount();
		if (state.getTable().getGameType() == Dominoes.GameType.FIVE_UP
				&& !state.getBranch(Dir.LEFT).isEmpty()) {
			sumLabel = getContext().getString(R.string.total) + state.getBoardSum();
		} else {
			sumLabel = "";
		}
		myScoreLabel = scoreIncreaseLabel(state.getMyColor());
		opponentsScoreLabel = scoreIncreaseLabel(state.getMyColor().reverse());
	}

	private String scoreIncreaseLabel(Color color) {
		int increase = state.getScoreIncrease(color);
		return increase > 0 ? "+" + increase : "";
	}

	private void showMessage(int resId) {
		synchronized (lock) {
			message = getContext().getString(resId);
			messageUntil = SystemClock.uptimeMillis() + MESSAGE_TIME;
		}
		requestRender();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				requestRender();
			}
		}, MESSAGE_TIME + 50);
	}

	// ---- Input

	/**
	 * Which arm a bone dropped at (x, y), anywhere off the hand, goes to: the only one that takes
	 * it, or of several the one whose open end is nearest; null when no arm takes it.
	 */
	Dir chooseArm(Bone bone, float x, float y) {
		Dir best = null;
		float bestDistance = Float.MAX_VALUE;
		for (Dir dir : Dir.values()) {
			if (!state.canPutBone(dir, bone))
				continue;
			PointF end = openEnds[dir.ordinal()];
			float distance = end == null ? 0 : PointF.length(end.x - x, end.y - y);
			if (distance < bestDistance) {
				best = dir;
				bestDistance = distance;
			}
		}
		return best;
	}

	private final PinchZoomListener.OnGesturesListener gesturesListener = new PinchZoomListener.OnGesturesListener() {

		@Override
		public void onDragStarted(float x, float y) {
			float gx = x, gy = height - y;
			synchronized (lock) {
				dragged = null;
				panning = false;
				dragDistance = 0;
				if (state == null)
					return;
				if (state.canDragFromHand()) {
					// Of overlapping bones, the one whose middle is nearest.
					float nearest = Float.MAX_VALUE;
					for (BoneView view : views[MY_HAND]) {
						Position p = view.getPosition();
						float distance = PointF.length(p.getX() - gx, p.getY() - gy);
						if (p.containsPoint(gx, gy) && distance < nearest) {
							dragged = view;
							draggingFromBoneyard = false;
							nearest = distance;
						}
					}
				}
				if (dragged == null && state.canDragFromBoneyard()
						&& boneyardArea.contains(gx, gy) && !views[BONEYARD].isEmpty()) {
					dragged = views[BONEYARD].get(views[BONEYARD].size() - 1);
					draggingFromBoneyard = true;
				}
				if (dragged == null && zoom > 1 && tableArea.contains(gx, gy))
					panning = true;
			}
			requestRender();
		}

		@Override
		public void onDragMoved(float dx, float dy) {
			boolean pan;
			synchronized (lock) {
				dragDistance += Math.abs(dx) + Math.abs(dy);
				if (dragged != null)
					dragged.getPosition().move(dx, -dy);
				pan = panning;
				if (pan) {
					panX += dx;
					panY -= dy;
				}
			}
			if (pan)
				sync(false);
			else
				requestRender();
		}

		@Override
		public void onDragStoped(float x, float y, float speedX, float speedY) {
			float gx = x, gy = height - y;
			BoneView view;
			boolean fromBoneyard;
			float distance;
			synchronized (lock) {
				view = dragged;
				fromBoneyard = draggingFromBoneyard;
				distance = dragDistance;
				dragged = null;
				panning = false;
			}
			if (view == null || state == null)
				return;
			if (fromBoneyard) {
				if (state.canDragFromBoneyard()
						&& (distance < touchSlop || !boneyardArea.contains(gx, gy)))
					state.dragBoneFromBoneyard();
			} else if (state.canDragFromHand() && gy > myHandStripHeight()) {
				Dir dir = chooseArm(view.getBone(), gx, gy);
				if (dir != null)
					state.putBoneToTable(view.getBone(), dir);
				else
					showMessage(R.string.can_t_move);
			}
			sync(true);
		}

		@Override
		public void onDragCancelled() {
			synchronized (lock) {
				dragged = null;
				panning = false;
			}
			sync(true);
		}

		@Override
		public void onZoomIn(float x, float y) {
			zoomBy(1.5f, x, height - y);
		}

		@Override
		public void onZoomOut(float x, float y) {
			zoomBy(1 / 1.5f, x, height - y);
		}
	};

	/**
	 * Zooms the table between 1 and 4 times its fitted size, keeping the point (x, y) in place.
	 */
	private void zoomBy(float factor, float x, float y) {
		synchronized (lock) {
			float newZoom = Math.max(1, Math.min(4, zoom * factor));
			float k = newZoom / zoom;
			zoom = newZoom;
			if (zoom == 1) {
				panX = 0;
				panY = 0;
			} else {
				float fx = x - tableArea.centerX(), fy = y - tableArea.centerY();
				panX = fx - (fx - panX) * k;
				panY = fy - (fy - panY) * k;
			}
		}
		sync(false);
	}

	PinchZoomListener.OnGesturesListener getGesturesListener() {
		return gesturesListener;
	}

	/**
	 * Where a bone of my hand is, in this view's coordinates (y down); null if it is not there.
	 */
	PointF getHandBonePoint(Bone bone) {
		synchronized (lock) {
			for (BoneView view : views[MY_HAND]) {
				if (view.getBone().equals(bone))
					return toViewPoint(view.getPosition().getX(), view.getPosition().getY());
			}
		}
		return null;
	}

	/**
	 * Where a bone dropped onto the arm should land, in this view's coordinates; the middle of
	 * the table when it is empty, null when the arm is closed.
	 */
	PointF getOpenEndPoint(Dir dir) {
		synchronized (lock) {
			if (views[FIRST_ARM + Dir.LEFT.ordinal()].isEmpty())
				return toViewPoint(tableArea.centerX(), tableArea.centerY());
			PointF end = openEnds[dir.ordinal()];
			return end == null ? null : toViewPoint(end.x, end.y);
		}
	}

	PointF getBoneyardPoint() {
		return toViewPoint(boneyardArea.centerX(), boneyardArea.centerY());
	}

	private PointF toViewPoint(float x, float y) {
		return new PointF(x, height - y);
	}

	// ---- Drawing

	/**
	 * The atlas cell of a bone: the 28 faces in order 00, 01 .. 06, 11 .. 66, then the back.
	 */
	private static int cellOf(Bone bone) {
		if (bone.isUnknown())
			return BACK_CELL;
		int a = bone.getTopPips();
		int b = bone.getBottomPips();
		return a * 7 - a * (a - 1) / 2 + (b - a);
	}

	/**
	 * Draws each bone standing, its top pips in the upper half, into one texture.
	 */
	private static Bitmap createAtlas() {
		Bitmap bitmap = Bitmap.createBitmap(ATLAS_SIZE, ATLAS_SIZE, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
		face.setColor(0xFFFAF6E8);
		Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setColor(0xFF7A2E1A);
		Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
		ink.setColor(0xFF202020);
		ink.setStrokeWidth(3);
		for (int a = 0; a <= 6; a++) {
			for (int b = a; b <= 6; b++) {
				int cell = a * 7 - a * (a - 1) / 2 + (b - a);
				float left = (cell % ATLAS_COLUMNS) * CELL_WIDTH;
				float top = (cell / ATLAS_COLUMNS) * CELL_HEIGHT;
				canvas.drawRoundRect(new RectF(left + 2, top + 2, left + CELL_WIDTH - 2, top
						+ CELL_HEIGHT - 2), 8, 8, face);
				canvas.drawLine(left + 8, top + CELL_HEIGHT / 2, left + CELL_WIDTH - 8, top
						+ CELL_HEIGHT / 2, ink);
				drawPips(canvas, a, left, top, ink);
				drawPips(canvas, b, left, top + CELL_HEIGHT / 2, ink);
			}
		}
		float left = (BACK_CELL % ATLAS_COLUMNS) * CELL_WIDTH;
		float top = (BACK_CELL / ATLAS_COLUMNS) * CELL_HEIGHT;
		canvas.drawRoundRect(new RectF(left + 2, top + 2, left + CELL_WIDTH - 2, top
				+ CELL_HEIGHT - 2), 8, 8, back);
		return bitmap;
	}

	private static final int[][] PIPS = { {}, { 4 }, { 0, 8 }, { 0, 4, 8 }, { 0, 2, 6, 8 },
			{ 0, 2, 4, 6, 8 }, { 0, 2, 3, 5, 6, 8 } };

	/**
	 * Draws a number's pips on a 3 by 3 grid in the square half of a cell.
	 */
	private static void drawPips(Canvas canvas, int n, float left, float top, Paint ink) {
		for (int spot : PIPS[n]) {
			float x = left + 16 + (spot % 3) * 16;
			float y = top + 16 + (spot / 3) * 16;
			canvas.drawCircle(x, y, 6, ink);
		}
	}

	private class Renderer implements GLSurfaceView.Renderer {
		private int atlasId;
		private FloatBuffer vertices = allocate(64);
		private FloatBuffer texture = allocate(64);
		private CompassView compass;
		private GLTextView boneyardText, sumText, myScoreText, opponentsScoreText, messageText;

		private FloatBuffer allocate(int bones) {
			return ByteBuffer.allocateDirect(bones * 12 * 4).order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glDisable(GL10.GL_DEPTH_TEST);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_BLEND);
			// Bitmaps are uploaded with premultiplied alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			int[] tex = new int[1];
			gl.glGenTextures(1, tex, 0);
			atlasId = tex[0];
			Bitmap atlas = createAtlas();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, atlasId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, atlas, 0);
			atlas.recycle();

			// A new context has none of the old textures, so the views that own some start anew.
			compass = new CompassView(getContext());
			boneyardText = new GLTextView();
			sumText = new GLTextView();
			myScoreText = new GLTextView();
			opponentsScoreText = new GLTextView();
			messageText = new GLTextView();
			messageText.setBackgroundColor(0xC0000000);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			gl.glViewport(0, 0, w, h);
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			gl.glOrthof(0, w, 0, h, -1, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			post(new Runnable() {
				@Override
				public void run() {
					glReady = true;
					checkInitialized();
				}
			});
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			gl.glClearColor(0.09f, 0.36f, 0.2f, 1);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

			int count = 0;
			boolean animating = false;
			boolean showMessage;
			synchronized (lock) {
				int total = 0;
				for (List<BoneView> area : views)
					total += area.size();
				if (vertices.capacity() < total * 12) {
					vertices = allocate(total);
					texture = allocate(total);
				}
				vertices.clear();
				texture.clear();
				for (int area = AREAS - 1; area >= 0; area--) {
					for (BoneView view : views[area]) {
						if (view != dragged) {
							putBone(view);
							count++;
							animating |= view.isAnimating();
						}
					}
				}
				if (dragged != null) {
					putBone(dragged);
					count++;
				}

				compass.setPips(compassPips[Dir.LEFT.ordinal()], compassPips[Dir.TOP.ordinal()],
						compassPips[Dir.RIGHT.ordinal()], compassPips[Dir.BOTTOM.ordinal()]);
				compass.setFrame(frame(boneyardArea.centerX() - CompassView.COMPASS_WIDTH / 2,
						boneyardArea.bottom - margin - CompassView.COMPASS_HEIGHT,
						CompassView.COMPASS_WIDTH, CompassView.COMPASS_HEIGHT));
				setText(boneyardText, boneyardLabel, frame(boneyardArea.left + margin,
						boneyardArea.top, boneyardArea.width() - 2 * margin, textHeight));
				setText(sumText, sumLabel, frame(tableArea.right - margin - textWidth,
						tableArea.bottom - textHeight, textWidth, textHeight));
				setText(myScoreText, myScoreLabel, frame(tableArea.left + margin,
						tableArea.top, textWidth, textHeight));
				setText(opponentsScoreText, opponentsScoreLabel, frame(tableArea.left + margin,
						tableArea.bottom - textHeight, textWidth, textHeight));
				showMessage = SystemClock.uptimeMillis() < messageUntil;
				float messageWidth = Math.min(dptopx(200), tableArea.width());
				setText(messageText, message, frame(tableArea.centerX() - messageWidth / 2,
						tableArea.centerY() - textHeight / 2, messageWidth, textHeight));
			}
			vertices.rewind();
			texture.rewind();
			gl.glBindTexture(GL10.GL_TEXTURE_2D, atlasId);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texture);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count * 6);

			compass.render(gl);
			boneyardText.render(gl);
			sumText.render(gl);
			myScoreText.render(gl);
			opponentsScoreText.render(gl);
			messageText.setVisible(showMessage);
			messageText.render(gl);

			if (animating)
				requestRender();
		}

		/**
		 * Two triangles for the bone; its top pips go to the bl-br edge, where
		 * {@link BoneView#calculatePosition} puts the half matching the bone it joins.
		 */
		private void putBone(BoneView view) {
			Position p = view.getDrawPosition();
			int cell = cellOf(view.getBone());
			float s0 = (float) ((cell % ATLAS_COLUMNS) * CELL_WIDTH) / ATLAS_SIZE;
			float t0 = (float) ((cell / ATLAS_COLUMNS) * CELL_HEIGHT) / ATLAS_SIZE;
			float s1 = s0 + (float) CELL_WIDTH / ATLAS_SIZE;
			float t1 = t0 + (float) CELL_HEIGHT / ATLAS_SIZE;
			PointF bl = p.getBottomLeftCorner(), br = p.getBottomRightCorner();
			PointF tl = p.getTopLeftCorner(), tr = p.getTopRightCorner();
			vertices.put(new float[] { bl.x, bl.y, br.x, br.y, tl.x, tl.y, br.x, br.y, tl.x,
					tl.y, tr.x, tr.y });
			texture.put(new float[] { s0, t0, s1, t0, s0, t1, s1, t0, s0, t1, s1, t1 });
		}

		private void setText(GLTextView view, String text, RectF frame) {
			if (!text.equals(view.getText()))
				view.setText(text);
			view.setFrame(frame);
		}

		/**
		 * A frame in the y-up form the GL views take: top is the larger y.
		 */
		private RectF frame(float left, float bottom, float w, float h) {
			return new RectF(left, bottom + h, left + w, bottom);
		}
	}
}
