/*
 * Turns raw touch events on a view into drag and zoom callbacks on an OnGesturesListener. Each
 * event goes first to a ScaleGestureDetector and then into a VelocityTracker. After that, a
 * single-finger pan state machine reports the drag start, movement deltas, and the end with fling
 * velocity or a cancel. A pinch that begins within one second of the first touch ends the pan
 * early, and further moves are then not reported as drag. setListener must be called before
 * touches arrive, because every callback path calls the listener directly.
 */
package com.syvavex.dominoes.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class PinchZoomListener implements View.OnTouchListener {

	private enum Mode {
		UNDEFINED, PAN
	}

	private Mode mode = Mode.UNDEFINED;
	private float mX, mY;
	// velocity tracker
	private VelocityTracker mVelocityTracker;
	// maximum fling velocity
	private final int mScaledMaximumFlingVelocity;

	private ScaleGestureDetector scaleDetector;

	public PinchZoomListener(Context context) {
		this.mScaledMaximumFlingVelocity = ViewConfiguration.get(context)
				.getScaledMaximumFlingVelocity();

		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {

					private boolean zoomedIn;
					private boolean zoomedOut;

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {
						// Each pinch may fire zoom-in and zoom-out at most once, until the
						// direction reverses.
						zoomedIn = false;
						zoomedOut = false;

						// ugly hack :-)
						if (System.currentTimeMillis() - startTime < 1000) {
							if (mode == Mode.PAN) {
								mVelocityTracker.computeCurrentVelocity(1000,
										mScaledMaximumFlingVelocity);
								listener.onDragStoped(detector.getFocusX(),
										detector.getFocusY(),
										mVelocityTracker.getXVelocity() * 0.5f,
										mVelocityTracker.getYVelocity() * 0.5f);
							}

							// The tracker is recycled here; onTouch obtains a new one right after
							// the detector returns.
							mVelocityTracker.recycle();
							mVelocityTracker = null;

							mode = Mode.UNDEFINED;
							return true;
						}

						return false;
					}

					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Returning false keeps the detector measuring from the span where the
						// pinch began, so the factor is cumulative. For example, spreading the
						// fingers from 100 px to 160 px gives 1.6, which fires one zoom-in;
						// squeezing them to 60 px gives 0.6, which fires one zoom-out.
						if (!zoomedIn && detector.getScaleFactor() > 1.5f) {
							zoomedIn = true;
							zoomedOut = false;
							listener.onZoomIn(detector.getFocusX(),
									detector.getFocusY());
						}
						if (!zoomedOut && detector.getScaleFactor() < 0.66f) {
							zoomedOut = true;
							zoomedIn = false;
							listener.onZoomOut(detector.getFocusX(),
									detector.getFocusY());
						}
						return false;
					}
				});
	}

	private long startTime;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		final float x = event.getX();
		final float y = event.getY();

		// The detector runs before the null check so that a tracker recycled inside onScaleBegin
		// is replaced before addMovement.
		scaleDetector.onTouchEvent(event);

		// kollen ob velocity tracker benutzt wird
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			startTime = System.currentTimeMillis();
			mX = x;
			mY = y;
			mode = Mode.PAN;
			listener.onDragStarted(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (mode == Mode.PAN) {
				// get the speed per seconds in the unit pixel per second
				// euch attribut 0.5 takes the half speed
				// FLING weiterleiten mit geschwindikgeit
				mVelocityTracker.computeCurrentVelocity(1000,
						mScaledMaximumFlingVelocity);
				listener.onDragStoped(x, y,
						mVelocityTracker.getXVelocity() * 0.5f,
						mVelocityTracker.getYVelocity() * 0.5f);
			}

			mVelocityTracker.recycle();
			mVelocityTracker = null;

			mode = Mode.UNDEFINED;

			// falls through to store the last position
		case MotionEvent.ACTION_MOVE: {
			// After ACTION_UP the mode is already UNDEFINED, so this path only stores the final
			// position and sends no drag delta.
			final float dx = x - mX;
			final float dy = y - mY;

			if (mode == Mode.PAN)
				listener.onDragMoved(dx, dy);

			mX = x;
			mY = y;
		}
			break;
		case MotionEvent.ACTION_POINTER_UP: {
			// The drag goes on from the finger that stays down, which may now have index 0.
			final int staying = event.getActionIndex() == 0 ? 1 : 0;
			mX = event.getX(staying);
			mY = event.getY(staying);
		}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mode == Mode.PAN)
				listener.onDragCancelled();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mode = Mode.UNDEFINED;
			break;
		}
		// Returning true for every event keeps the following events of the gesture coming to this
		// listener.
		return true;
	}

	public interface OnGesturesListener {
		void onDragStarted(float x, float y);

		void onDragMoved(float dx, float dy);

		void onDragStoped(float x, float y, float speedX, float speedY);

		void onDragCancelled();

		void onZoomIn(float x, float y);

		void onZoomOut(float x, float y);
	}

	private OnGesturesListener listener;

	public OnGesturesListener getListener() {
		return listener;
	}

	public void setListener(OnGesturesListener listener) {
		this.listener = listener;
	}
}
