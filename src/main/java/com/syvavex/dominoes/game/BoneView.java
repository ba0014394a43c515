package com.syvavex.dominoes.game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.FloatMath;

import com.syvavex.dominoes.game.model.Bone;
import com.syvavex.dominoes.game.model.GameState;
import com.sebbia.utils.Log;

public class BoneView {
	
	/**
	 * Before scaling, HEIGHT is twice WIDTH; the opponent sizes are separate, smaller values.
	 */
	public static final int WIDTH = DisplayParameters.scale(26);
	public static final int HEIGHT = DisplayParameters.scale(52);
	public static final int OPPONENT_HEIGHT = DisplayParameters.scale(30);
	public static final int OPPONENT_WIDTH = DisplayParameters.scale(15);

	private Position position;
	private Bone bone;
	private Animation animation;
	
	/**
	 * Leaves position null; set one before any animated setPosition, because the animation starts
	 * from it.
	 */
	BoneView(Bone bone) {
		this.bone = bone;
	}
	
	BoneView(Bone bone, float x, float y, float angle) {
		this.bone = bone;
		this.position = new Position(x, y, angle);
	}
	
	BoneView(Bone bone, Position position) {
		this.bone = bone;
		this.position = position;
	}

	/**
	 * Sets the position of the {@link BoneView} without animation
	 * @param p
	 */
	public void setPosition(Position p) {
		setPosition(p, false);
	}
	
	/**
	 * Sets the position of the {@link BoneView} animated
	 * @param p
	 * @param animated
	 */
	public void setPosition(Position p, boolean animated) {
		// The animation starts from the stored target, not from where a running animation is
		// drawn. A non-animated call leaves a running animation in place.
		if (animated) {
			Log.d("Animating bone: " + bone.toString() + " from position: " + position.toString() + " to position: " + p.toString());
			animation = new Animation(this.position, p);
		}
		this.position = p;
	}
	
	/**
	 * Sets the position of the {@link BoneView} animated
	 * @param p
	 * @param animated
	 * @param duration in millis
	 * @param delayBeforeStart in millis
	 */
	public void setPosition(Position p, boolean animated, long duration, long delayBeforeStart) {
		if (animated) {
			Log.d("Animating bone: " + bone.toString() + " from position: " + position.toString() + " to position: " + p.toString());
			animation = new Animation(this.position, p, duration, delayBeforeStart);
		}
		this.position = p;
	}
	
	/**
	 * Tells whether the view is being animated.
	 * 
	 * @return {@code true} if the view is being animated; {@code false} otherwise.
	 */
	public boolean isAnimating() {
		return animation != null;
	}
	
	/**
	 * Returns the current position of the {@literal BoneView}.
	 */
	public Position getDrawPosition() {
		// A finished animation is dropped only after its clamped final frame is returned, so
		// isAnimating() stays true until a draw after the end time.
		Position dp;
		if (animation != null) {
			dp = animation.getCurrentPosition();
			if (animation.isFinished()) {
				animation = null;
			}
		} else {
			dp =  position;
		}
		return dp;
	}
	
	public Position getPosition() {
		return position;
	}
	
	
	public Position calculatePosition(VectorF v, int refPip) {
		return calculatePosition(v, refPip, isDouble(), bone.getTopPips());
	}
	
	/**
	 * v must lie within 0.1 of an axis, or normalize() throws. The center sits half a bone length
	 * along v from v.a: with v.a = (100, 200), direction (1, 0) and HEIGHT 52, c = (126, 200).
	 * Doubles lie crosswise, so they use WIDTH.
	 */
	public static Position calculatePosition(VectorF v, int refPip, boolean isDouble, int topPips) {
		VectorF vc = new VectorF(v.a, v.b);
		vc.moveToCenter().normalize();
		float width = (isDouble) ? WIDTH : HEIGHT;
		PointF c = new PointF(v.a.x + vc.b.x * width / 2, v.a.y + vc.b.y * width / 2);
		float angle;
		float EPSILON = 0.1f;
		// Direction to angle: +x 90, +y 180, -x 270, -y 0.
		if (vc.b.x > EPSILON) { angle = 90.0f;
		} else if (vc.b.y > EPSILON) { angle = 180.0f;
		} else if (vc.b.x < -EPSILON) { angle = 270.0f;
		} else if (vc.b.y < -EPSILON) { angle = 0.0f;
		} else { angle = 0.0f; }
		
		// Doubles turn a further 90 degrees; the sum can reach 360, which Animation normalizes.
		if (isDouble) {
			return new Position(c.x, c.y, 90 + angle);
		} else {
			// A non-double is flipped 180 degrees when refPip is not its top pips value.
			if (refPip == topPips) {
				return new Position(c.x, c.y, angle);
			} else {
				return new Position(c.x, c.y, 180 + angle);
			}
		}
	}
	
	public void setBone(Bone bone) {
		this.bone = bone;
	}
	
	public Bone getBone() {
		return bone;
	}
		
	public boolean isDouble() {
		return bone.isDouble();
	}

	//// Connection vectors
	
	/**
	 * Bone's vector for connecting a new bone. Vector points from the {@literal pip} border to the center of the bone.
	 * 
	 * @param pip - a pip this vector corresponds to.
	 * 
	 * @return a VectorF.
	 */
	public VectorF getConnectionVector(int pip) {
		// Only non-doubles, and pip must equal one end. For the bottom pip the vector starts at
		// the top edge midpoint and points outward, one bone length long; for the top pip it
		// starts at the bottom edge.
		if (bone.isDouble()) {
			throw new UnsupportedOperationException();
		}
		if (pip != bone.getTopPips() && pip != bone.getBottomPips()) {
			throw new IllegalArgumentException(Integer.toString(pip) + " " + bone.toString());
		}
		PointF topConnectionPoint = new PointF((position.getTopLeftCorner().x + position.getTopRightCorner().x) / 2,
										    (position.getTopLeftCorner().y + position.getTopRightCorner().y) / 2);
		PointF bottomConnectionPoint = new PointF((position.getBottomLeftCorner().x + position.getBottomRightCorner().x) / 2, 
											  	   (position.getBottomLeftCorner().y + position.getBottomRightCorner().y) / 2);
		
		return (pip != bone.getTopPips()) ? 
				new VectorF(topConnectionPoint, bottomConnectionPoint).reverseDirection() : 
					new VectorF(bottomConnectionPoint, topConnectionPoint).reverseDirection(); 
	}
	
	/**
	 * Returns vector for connecting a new bone from {@link GameState.Dir dir} to additional connection point for {@literal pip}.
	 * Vector points from the center of one bone to the center of an additional bone. Additional connection points for {@literal pip} need to be calculated.
	 * 
	 * @param pip - a pip this vector corresponds to.
	 * @param dir - a direction ({@literal LEFT, TOP, RIGHT, BOTTOM}) a new bone should be connected from
	 * 
	 * @return a VectorF.
	 */
	public VectorF getAdditionalConnectionVector(int pip, GameState.Dir dir) {
		if (bone.isDouble()) {
			throw new IllegalArgumentException(bone.toString() + " " + pip + " " + dir.toString());
		}
        if (dir == null) {
        	throw new NullPointerException();
        }

		// Points a quarter of the length in from one end, on each long side: with bottom y 0 and
		// top y 52, the weights give y 39 when pip is not the top pips, else 13.
		PointF connectionPoint1, connectionPoint2;
		
		if (pip != bone.getTopPips()) {
			connectionPoint1 = new PointF(((position.getBottomLeftCorner().x * 1.0f + 3 * position.getTopLeftCorner().x)/4), 
										   (position.getBottomLeftCorner().y * 1.0f + 3 * position.getTopLeftCorner().y) / 4);
			connectionPoint2 = new PointF(((position.getBottomRightCorner().x * 1.0f + 3 * position.getTopRightCorner().x) / 4),
										   (position.getBottomRightCorner().y * 1.0f + 3 * position.getTopRightCorner().y) / 4);
		} else {
			connectionPoint1 = new PointF(((3 * position.getBottomLeftCorner().x * 1.0f + position.getTopLeftCorner().x) / 4),
										   (3 * position.getBottomLeftCorner().y * 1.0f + position.getTopLeftCorner().y) / 4);
			connectionPoint2 = new PointF(((3 * position.getBottomRightCorner().x * 1.0f + position.getTopRightCorner().x) / 4),
										   (3 * position.getBottomRightCorner().y * 1.0f + position.getTopRightCorner().y) / 4);
		}
		
		return getVector(connectionPoint1, connectionPoint2, dir);
	}
	
	/**
	 * Returns double bones connection vector for the direction. From the center of one bone to the center of an additional bone. 
	 * 
	 * @param dir - the direction of the drawn bone and its future vector.
	 * @return a VectorF.
	 */
	public VectorF getDoubleConnectionVector(GameState.Dir dir) {
		if (!bone.isDouble()) {
			throw new IllegalArgumentException();
		}
        if (dir == null) {
        	throw new NullPointerException();
        }
        
    	// Midpoints of the two long sides.
    	PointF connectionPoint1 = new PointF((position.getBottomLeftCorner().x + position.getTopLeftCorner().x) / 2,
    										  (position.getBottomLeftCorner().y + position.getTopLeftCorner().y) / 2);
    	PointF connectionPoint2 = new PointF((position.getBottomRightCorner().x + position.getTopRightCorner().x) / 2,
    										  (position.getBottomRightCorner().y + position.getTopRightCorner().y) / 2);
    	

    	return getVector(connectionPoint1, connectionPoint2, dir);
	}
	
	/**
	 * Returns vector for connecting a new additional dobule from {@link GameState.Dir dir}.
	 * Vector points from the center of one bone to the center of an additional bone.
	 * 
	 * @param dir - a direction ({@literal LEFT, TOP, RIGHT, BOTTOM}) a new bone should be connected from
	 * 
	 * @return a VectorF.
	 */
	public VectorF getDoubleAdditionalConnectionVector(GameState.Dir dir) {
		if (!bone.isDouble()) {
			throw new IllegalArgumentException(bone.toString());
		}
		if (dir == null) {
			throw new NullPointerException();
		}
		// Midpoints of the two short edges.
		PointF connectionPoint1 = new PointF((position.getBottomLeftCorner().x + position.getBottomRightCorner().x) / 2,
										      (position.getBottomLeftCorner().y + position.getBottomRightCorner().y) / 2); // bottom middle point
		PointF connectionPoint2 = new PointF((position.getTopLeftCorner().x + position.getTopRightCorner().x) / 2,
											  (position.getTopLeftCorner().y + position.getTopRightCorner().y) / 2); // top middle point

		return getVector(connectionPoint1, connectionPoint2, dir);
	}
	
	/**
	 * Starts at whichever point lies toward dir and points further that way, as long as the
	 * distance between the points. TOP uses the larger y, matching getBoundingRect. On a tie, LEFT
	 * and TOP start at connectionPoint2, RIGHT and BOTTOM at connectionPoint1.
	 */
	private VectorF getVector(PointF connectionPoint1, PointF connectionPoint2, GameState.Dir dir) {
		VectorF v;
		switch (dir) {
		case LEFT:
			v = connectionPoint1.x < connectionPoint2.x ? 
					new VectorF(connectionPoint1, connectionPoint2).reverseDirection() : 
						new VectorF(connectionPoint2, connectionPoint1).reverseDirection(); 
			break;
		case TOP:
			v = connectionPoint1.y > connectionPoint2.y ? 
					new VectorF(connectionPoint1, connectionPoint2).reverseDirection() : 
						new VectorF(connectionPoint2, connectionPoint1).reverseDirection();
			break;
		case RIGHT:
			v = connectionPoint1.x < connectionPoint2.x ? 
					new VectorF(connectionPoint2, connectionPoint1).reverseDirection() : 
						new VectorF(connectionPoint1, connectionPoint2).reverseDirection();   
			break;
		case BOTTOM:
			v = connectionPoint1.y > connectionPoint2.y ? 
					new VectorF(connectionPoint2, connectionPoint1).reverseDirection() : 
						new VectorF(connectionPoint1, connectionPoint2).reverseDirection();
			break;
		default:
			throw new IllegalArgumentException();
		}
		
		return v;
	}
	
	/**
	 * Points are copied on construction, so the in-place methods never alter the corner PointFs
	 * passed in.
	 */
	public static class VectorF {
		public final PointF a, b;
		
		public VectorF(PointF a, PointF b) {
			this.a = new PointF(a.x, a.y);
			this.b = new PointF(b.x, b.y);
		}
		
		/**
		 * Mirrors b through a in place: a = (0, 0), b = (3, 4) gives b = (-3, -4).
		 */
		public VectorF reverseDirection() {
			b.x = a.x * 2 - b.x;
			b.y = a.y * 2 - b.y;
			return this;
		}
		
		public VectorF moveToCenter() {
			b.x = b.x - a.x;
			b.y = b.y - a.y;
			a.x = 0.0f;
			a.y = 0.0f;
			return this;
		}
		
		/**
		 * Snaps a vector within 0.1 of an axis to unit length on it; a diagonal one throws.
		 * Zeroing b's other component assumes a is at the origin, hence moveToCenter() first. A
		 * zero-length vector becomes (0, -1).
		 */
		public VectorF normalize() {
			final float EPSILON = 0.1f;
			if (Math.abs(a.x - b.x) < EPSILON) {
				b.x = 0;
				if (b.y > a.y) {
					b.y = a.y + 1;
				} else {
					b.y = a.y - 1;
				}
			} else if (Math.abs(a.y - b.y) < EPSILON) {
				b.y = 0;
				if (b.x > a.x) {
					b.x = a.x + 1;
				} else {
					b.x = a.x - 1;
				}
			} else {
				throw new UnsupportedOperationException();
			}
			return this;
		}
		
		@Override
		public String toString() {
			return "VectorF [a=" + a.x + ", " + a.y + ", b=" + b.x + ", " + b.y + "]";
		}
		
	}
	
	/**
	 * 
	 * <code>Position</code> class holds and calculates corners coordinates for the angle specified (non axis-parallel).
	 * 
	 */
	public static class Position {
		/**
		 * Every setter recomputes the corners; code writing these fields directly must call
		 * calculateCorners() itself.
		 */
		private float x, y, w, h, angle;
		private PointF bl, br, tl, tr;
		
		/**
		 * Always full size, WIDTH by HEIGHT; other sizes need the five-argument constructor.
		 */
		public Position(float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.w = WIDTH;
			this.h = HEIGHT;
			this.angle = angle;
			calculateCorners();
		}
		
		public Position(float x, float y, float w, float h, float angle) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.angle = angle;
			calculateCorners();
		}
		
		public float getX() {
			return x;
		}
		
		public float getY() {
			return y;
		}
		
		public float getW() {
			return w;
		}
		
		public float getH() {
			return h;
		}
		
		public float getAngle() {
			return angle;
		}
		
		public void move(float dX, float dY) {
			x += dX;
			y += dY;
			calculateCorners();
		}
		
		public void setPosition(float x, float y, float angle) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			calculateCorners();
		}
		
		public void setPosition(float x, float y, float angle, float w, float h) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.w = w;
			this.h = h;
			calculateCorners();
		}
		
		/**
		 * Brings angle into [0, 360): -90 becomes 270, 450 becomes 90. Corners are not recomputed,
		 * since the rotation is the same modulo 360.
		 */
		public void normalizeAngle() {
			while (angle < 0) angle += 360;
			while (angle >= 360) angle -= 360;
		}
		
		/**
		 * Rotates the w by h corners about (x, y) by angle degrees. With angle 90, w 26, h 52 and
		 * center (0, 0), bl goes from (-13, 26) to (-26, -13).
		 */
		private void calculateCorners() {
			float sin = FloatMath.sin((float)Math.toRadians(getAngle()));
			float cos = FloatMath.cos((float)Math.toRadians(getAngle()));
			
			float centerX = x, centerY = y;
			float x1 = x - w / 2, y1 = y + h / 2, 
					x2 = x - w / 2, y2 = y - h / 2, 
					x3 = x + w / 2, y3 = y - h / 2,
					x4 = x + w / 2, y4 = y + h / 2;
			
			x1 -= centerX;
			y1 -= centerY;
			bl = new PointF(x1 * cos - y1 * sin + centerX, x1 * sin + y1 * cos + centerY);
			x2 -= centerX;
			y2 -= centerY;
			tl = new PointF(x2 * cos - y2 * sin + centerX, x2 * sin + y2 * cos + centerY);
			x3 -= centerX;
			y3 -= centerY;
			tr = new PointF(x3 * cos - y3 * sin + centerX, x3 * sin + y3 * cos + centerY);
			x4 -= centerX;
			y4 -= centerY;
			br = new PointF(x4 * cos - y4 * sin + centerX, x4 * sin + y4 * cos + centerY);
		}
		
		/**
		 * These getters return the stored PointF, not a copy.
		 */
		public PointF getBottomLeftCorner() {
			return bl;
		}
		
		public PointF getBottomRightCorner() {
			return br;
		}
		
		public PointF getTopLeftCorner() {
			return tl;
		}
		
		public PointF getTopRightCorner() {
			return tr;
		}
		
		private float min(float... values) {
			if (values.length == 0) throw new IllegalArgumentException();
			float minVal = Float.MAX_VALUE;
			for (int i = 0; i < values.length; i++) {
				if (values[i] < minVal) {
					minVal = values[i];
				}
			}
			return minVal;
		}
		
		private float max(float... values) {
			if (values.length == 0) throw new IllegalArgumentException();
			// -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float.
			float maxVal = -Float.MAX_VALUE;
			for (int i = 0; i < values.length; i++) {
				if (values[i] > maxVal) {
					maxVal = values[i];
				}
			}
			return maxVal;
		}
		
		/**
		 * Tests the axis-aligned box around the rotated corners with strict bounds, so edge points
		 * are outside; at non-right angles the box is larger than the bone.
		 */
		public boolean containsPoint(float x, float y) {
			return (x > min(bl.x, br.x, tl.x, tr.x) && x < max(bl.x, br.x, tl.x, tr.x) &&
					y < max(bl.y, br.y, tl.y, tr.y) && y > min(bl.y, br.y, tl.y, tr.y));
		}
		
		public RectF getBoundingRect() {
			RectF box = new RectF();
			box.left = min(bl.x, br.x, tl.x, tr.x);
			box.right = max(bl.x, br.x, tl.x, tr.x);
			// top holds the larger y, so RectF.height() is zero or negative here.
			box.top = max(bl.y, br.y, tl.y, tr.y);
			box.bottom = min(bl.y, br.y, tl.y, tr.y);
			return box;
		}
		
		@Override
		public String toString() {
			return "Position [x=" + getX() + ", y=" + getY() + ", w=" + getW() + ", h=" + getH() + ", angle=" + getAngle() + 
					", bl=" + bl.x + ", " + bl.y + ", br=" + br.x + ", " + br.y + ", tl=" + tl.x + ", " + tl.y + ", tr=" + tr.x + ", " + tr.y + "]";
		}
		
	}
	
	/**
	 * The class holds coordinates for the animation start and finish. It also calculates the current position according to the time.
	 * 
	 */
	private static class Animation {
		private final Position startPosition, endPosition, currentPosition;
		private float angleChange;
		
		public static final long STANDART_DURATION = 300;
		
		private final long startTime, endTime;
		
		public Animation(Position startPosition, Position endPosition) {
			this(startPosition, endPosition, STANDART_DURATION, 0);
		}
		
		/**
		 * 
		 * @param duration The animation duration in millis.
		 */
		public Animation(Position startPosition, Position endPosition, long duration, long delayBeforeStart) {
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			// Milliseconds become nanoseconds (times 1,000,000) to compare with System.nanoTime().
			startTime = System.nanoTime() + delayBeforeStart * 1000000;
			endTime = startTime + duration * 1000000;
			currentPosition = new Position(startPosition.getX(), startPosition.getY(), startPosition.getAngle());
			currentPosition.normalizeAngle();
			// Normalizes the end Position in place; it is the same object BoneView keeps as its
			// position.
			endPosition.normalizeAngle();
			angleChange = endPosition.getAngle() - currentPosition.getAngle();
			// Takes the shorter way round: from 350 to 10 the raw change -340 becomes +20.
			if (angleChange > 180) {
				angleChange -= 360;
			}
			if (angleChange < -180) {
				angleChange += 360;
			}
		}
		
		public Position getCurrentPosition() {
			// Clamping holds the start position during the delay and the end position after
			// endTime.
			float alpha = (float)(System.nanoTime() - startTime) / (endTime - startTime);
			if (alpha < 0.0f) alpha = 0.0f;
			if (alpha > 1.0f) alpha = 1.0f;
			currentPosition.x = endPosition.x * alpha + startPosition.x * (1 - alpha);
			currentPosition.y = endPosition.y * alpha + startPosition.y * (1 - alpha);
			currentPosition.w = endPosition.w * alpha + startPosition.w * (1 - alpha);
			currentPosition.h = endPosition.h * alpha + startPosition.h * (1 - alpha);
			currentPosition.angle = startPosition.angle + angleChange * alpha;
			currentPosition.calculateCorners();
			return currentPosition;
		}
		
		/**
		 * False during the start delay, so isAnimating() is true then too.
		 */
		public boolean isFinished() {
			return System.nanoTime() > endTime;
		}
		
	}
}
