/*
 * Turns raw touch input into zoom and pan of a page and reports the result to registered
 * listeners. Every event given to postTouchEvent goes to a ScaleGestureDetector and a
 * GestureDetector, whose callbacks here change a shared pivot point and scale factor. Fling,
 * spring-back and double-tap zoom run as AsyncTasks that step that state on background threads
 * while holding the controller's lock. Each step posts a message to a Handler, so handleMessage
 * notifies listeners on the thread that built the controller. Panning only happens while the scale
 * factor is above 1.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The scale factor is 1 when unzoomed and larger while zoomed. The pivot is in screen pixels:
 * onScroll lets pivotX leave 0..screenWidth, while onScroll and the fling clamp pivotY to
 * 0..screenHeight.
 */
public class IssuePagerController implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, Handler.Callback {

	/**
	 * Consulted by prepareForScale; when no Behavior is set, scaling is allowed.
	 */
	public interface Behavior {
		boolean canScale();
	}

	public interface ThumbnailsListener {
		/**
		 * left is true when the tapped point, mapped back through the zoom, lies in the left half
		 * of the screen.
		 */
		void showThumbnails(boolean left);
	}
	
	public interface ContextMenuListener {
		void showContextMenu();
	}

	/**
	 * performScroll flags are bit masks combined with OR. FLAG_ZOOM is set while zoomed, FLAG_LEFT
	 * or FLAG_RIGHT when pivotX is past that edge, and FLAG_OUTBOUNDS once it also passes the
	 * extra margin. Only onScroll sets the edge flags; STATE_DEFAULT is 0, none set.
	 */
	public interface TransformationListener {
		int STATE_DEFAULT = 0;
		int FLAG_ZOOM = 1;
		int FLAG_OUTBOUNDS = 2;
		int FLAG_LEFT = 4;
		int FLAG_RIGHT = 8;

		void performScale(float pivotX, float pivotY, float factor);
		void performScaleBegin(float factor);
		void performScaleCompleted(float pivotX, float pivotY, float factor);
		void performScroll(float pivotX, float pivotY, int flags);
	}
	
	private static final String TAG = "melvavan-" + IssuePagerController.class.getSimpleName();

	/**
	 * Negative, so it decelerates. Fling and spring-back use it in px/s², and ZoomTask multiplies
	 * it by 0.01 to act on scale units per second squared.
	 */
	private static final float ACCELERATION_PIXEL_SECOND_SQUARED = -1000;
	// How far the content can go out of the screen bounds, relative to the screen width
	private static final float OUT_OF_BOUND_MULTIPLIER = 0.50f;
	
	/**
	 * Goal of a double tap from the unzoomed state; a double tap while zoomed goes back to
	 * SCALE_FACTOR_NO_ZOOM.
	 */
	private static final float SCALE_FACTOR_DOUBLE_CLICK = 2f;
	private static final float SCALE_FACTOR_NO_ZOOM = 1f;

	/**
	 * msg.what values the animation tasks post; handleMessage turns them into notifyScroll or
	 * notifyZoom.
	 */
	private static final int MESSAGE_TYPE_SCROLL = 0;
	private static final int MESSAGE_TYPE_ZOOM = 1;

	private Behavior behavior;
	private Context context;
	private LinkedList<ThumbnailsListener> thumbnailsListeners;
	private LinkedList<ContextMenuListener> contextMenuListeners;
	private LinkedList<TransformationListener> zoomListeners;
	private GestureDetector tapGestureDetector;
	private ScaleGestureDetector scaleGestureDetector;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Margin in screen pixels that pivotX may pass beyond either edge before onScroll sets
	 * FLAG_OUTBOUNDS. onScroll divides it by the scale factor, e.g. 500 on a 1000-pixel screen
	 * becomes 250 at scale 2.
	 */
	private float screenBoundWidth;
	// The animation tasks change these from their background threads, under this controller's
	// lock, while the UI thread reads and changes them.
	private volatile float pivotX;
	private volatile float pivotY;
	/**
	 * Set by onScroll when a zoomed drag moves the pivot. Cleared on the ACTION_UP seen in
	 * postTouchEvent, when an animation task ends or is cancelled, and when prepareForScale turns
	 * a drag into a scale.
	 */
	private boolean mIsScrolling;
	private volatile float scaleFactor;
	/**
	 * While set, onScroll consumes drags without moving the pivot.
	 */
	private boolean mIsScaling;
	/**
	 * Fling speed in page pixels per second, the screen velocity divided by the scale factor.
	 * FlingTask decays it to 0 and flips its sign on a bounce.
	 */
	private float velocityX;
	private float velocityY;
	/**
	 * The latest task of each kind, kept so a new touch or gesture can cancel it.
	 */
	private FlingTask flingTask;
	private RemoveExtraBoundTask removeExtraBoundTask;
	private ZoomTask zoomTask;
	/**
	 * Created without a Looper argument, so handleMessage runs on the thread that constructed the
	 * controller, and that thread needs a Looper.
	 */
	private Handler handler;
	

	public IssuePagerController(Context context) {
		this.context = context;
		thumbnailsListeners = new LinkedList<ThumbnailsListener>();
		contextMenuListeners = new LinkedList<ContextMenuListener>();
		zoomListeners = new LinkedList<TransformationListener>();
		tapGestureDetector = new GestureDetector(context, this);
		tapGestureDetector.setOnDoubleTapListener(this);
		scaleGestureDetector = new ScaleGestureDetector(context, this);
		pivotX = 0;
		pivotY = 0;
		mIsScrolling = false;
		scaleFactor = SCALE_FACTOR_NO_ZOOM;
		mIsScaling = false;
		velocityX = 0;
		velocityY = 0;
		flingTask = null;
		removeExtraBoundTask = null;
		zoomTask = null;
		handler = new Handler(this);
		// Must run before any gesture, because onScroll, the fling, the spring-back and the tap
		// mapping all read screenWidth and screenHeight.
		readScreenDimensions();
	}
	
	public void setBehavior(Behavior behavior) {
		this.behavior = behavior;
	}

	private void readScreenDimensions() {
		// The display's width and height follow the current orientation, which is why
		// postRotationEvent reads them again.
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		screenBoundWidth = screenWidth * OUT_OF_BOUND_MULTIPLIER;
	}

	/**
	 * Returns true only when the GestureDetector consumed the event; the scale detector's result
	 * is ignored.
	 */
	public boolean postTouchEvent(MotionEvent me) {
		// Fed first, so onScaleBegin can set mIsScaling before the gesture detector calls onScroll
		// for the same event.
		scaleGestureDetector.onTouchEvent(me);
		// If not accepted try to do something else with gesture detector
		if (!tapGestureDetector.onTouchEvent(me)) {
			// A drag that ends without a consumed fling reaches here on the finger lift.
			// handleScrollFinished then springs an overshooting pivot back.
			if (me.getAction() == MotionEvent.ACTION_UP && mIsScrolling) {
				mIsScrolling = false;
				handleScrollFinished();
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Call after the display rotates so the bounds follow the new width and height; the pivot
	 * itself is not moved.
	 */
	public void postRotationEvent() {
		readScreenDimensions();
	}

	/**
	 * Duplicates, judged by equals through contains, are ignored, so each listener is called once
	 * per event.
	 */
	public void addThumbnailsListener(ThumbnailsListener listener) {
		if (!thumbnailsListeners.contains(listener))
			thumbnailsListeners.add(listener);
	}

	public void removeThumbnailsListener(ThumbnailsListener listener) {
		if (thumbnailsListeners.contains(listener))
			thumbnailsListeners.remove(listener);
	}

	public void removeAllThumbnailsListeners() {
		thumbnailsListeners.clear();
	}
	
	public void addContextMenuListener(ContextMenuListener listener) {
		if (!contextMenuListeners.contains(listener))
			contextMenuListeners.add(listener);
	}

	public void removeContextMenuListener(ContextMenuListener listener) {
		if (contextMenuListeners.contains(listener))
			contextMenuListeners.remove(listener);
	}

	public void removeAllContextMenuListeners() {
		contextMenuListeners.clear();
	}
	
	public void addZoomListener(TransformationListener listener) {
		if (!zoomListeners.contains(listener))
			zoomListeners.add(listener);
	}

	public void removeZoomListener(TransformationListener listener) {
		if (zoomListeners.contains(listener))
			zoomListeners.remove(listener);
	}

	public void removeAllZoomListeners() {
		zoomListeners.clear();
	}
	
	/**
	 * Iterates over a copy, so a listener may add or remove listeners inside its callback without
	 * disturbing this loop.
	 */
	private void notifyShowThumbnails(boolean onTheLeft) {
		Iterator<ThumbnailsListener> iter = new LinkedList<ThumbnailsListener> (thumbnailsListeners).iterator();
		while (iter.hasNext()) {
			iter.next().showThumbnails(onTheLeft);
		}
	}
	
	private void notifyOpenContextMenu() {
		Iterator<ContextMenuListener> iter = new LinkedList<ContextMenuListener> (contextMenuListeners).iterator();
		while (iter.hasNext()) {
			iter.next().showContextMenu();
		}
	}

	/**
	 * Passes only the current scale, not the pivot, and unlike the other notifiers is not
	 * synchronized.
	 */
	private void notifyZoomStarted() {
		Iterator<TransformationListener> iter = new LinkedList<TransformationListener> (zoomListeners).iterator();
		while (iter.hasNext()) {
			iter.next().performScaleBegin(scaleFactor);
		}
	}

	/**
	 * Synchronized so pivot and scale are read as one consistent set while a task may be writing
	 * them. Listeners are called with the lock held.
	 */
	private synchronized void notifyZoom() {
		Iterator<TransformationListener> iter = new LinkedList<TransformationListener> (zoomListeners).iterator();
		while (iter.hasNext()) {
			iter.next().performScale(pivotX, pivotY, scaleFactor);
		}
	}

	private synchronized void notifyZoomCompleted() {
		Iterator<TransformationListener> iter = new LinkedList<TransformationListener> (zoomListeners).iterator();
		while (iter.hasNext()) {
			iter.next().performScaleCompleted(pivotX, pivotY, scaleFactor);
		}
	}

	private synchronized void notifyScroll(int flag) {
		Iterator<TransformationListener> iter = new LinkedList<TransformationListener> (zoomListeners).iterator();
		while (iter.hasNext()) {
			iter.next().performScroll(pivotX, pivotY, flag);
		}
	}

	/**
	 * Multiplies in the detector's incremental factor, then moves the pivot by a weighted average
	 * whose weights, scaleFactor - factor and factor - 1, add up to scaleFactor - 1. Example:
	 * pivot 100, scale 2, factor 1.5, focus 300 gives scale 3, weights 1.5 and 0.5, normalizer
	 * 0.5, so pivot = (150 + 150) * 0.5 = 150. From scale 1 the first weight is 0 and the pivot
	 * jumps to the focus. With factor 1 the second weight is 0 and the pivot stays.
	 */
	private synchronized void updateScaleFactor(float factor, float x, float y) {
		scaleFactor *= factor;
		if (scaleFactor > SCALE_FACTOR_NO_ZOOM) {

			// Scaling is not a linear operation, need pivot length and pivot current to let the
			// zoom operation be properly executed
			float scalePivotLength = scaleFactor - factor;
			float scalePivotCurrent = (factor - 1f);
			float scalePivotNormalizeFactor = 1 / (scaleFactor - 1f);
			pivotX = (pivotX * scalePivotLength + x * scalePivotCurrent) * scalePivotNormalizeFactor;
			pivotY = (pivotY * scalePivotLength + y * scalePivotCurrent) * scalePivotNormalizeFactor;

		} else {
			// default state
			pivotX = x;
			pivotY = y;
			// Clamping to 1 here also keeps the division above from seeing scaleFactor - 1 at 0 or
			// below.
			scaleFactor = SCALE_FACTOR_NO_ZOOM;
		}
		notifyZoom();
	}
	
	/**
	 * Moves the pivot to the origin and the scale to 1 and reports it through performScale. With
	 * scale at 1, onScroll and onFling stop panning.
	 */
	public synchronized void resetZoom() {
		pivotX = 0;
		pivotY = 0;
		scaleFactor = SCALE_FACTOR_NO_ZOOM;
		notifyZoom();

	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean zoomStarted = false;
		if (zoomTask != null) zoomTask.cancel(true);

		
		if (prepareForScale()) {
			float newScaleGoal = SCALE_FACTOR_NO_ZOOM;
			if (scaleFactor <= SCALE_FACTOR_NO_ZOOM) {
				newScaleGoal = SCALE_FACTOR_DOUBLE_CLICK;
			}
			zoomTask = new ZoomTask(e.getX(), e.getY());
			zoomTask.execute(newScaleGoal);
			zoomStarted = true;
		}
		
		return zoomStarted;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		// Map the touch point back through the inverse of the current zoom
		float translatedX = e.getX();
		float translatedY = e.getY();

		float inverseScale = 1f / scaleFactor;
		float currentPivotX = pivotX;
		float currentPivotY = pivotY;

		float point[] = {
			translatedX, translatedY
		};
		Matrix matrix = new Matrix();
		matrix.preScale(inverseScale, inverseScale, currentPivotX, currentPivotY);
		matrix.mapPoints(point);
		translatedX = point[0];
		translatedY = point[1];

		notifyShowThumbnails(translatedX <= screenWidth * .5f);

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// If a fling is already hapenning cancel it!
		if (flingTask != null) {
			flingTask.cancel(true);
			flingTask = null;
		}

		if (removeExtraBoundTask != null) {
			removeExtraBoundTask.cancel(true);
			removeExtraBoundTask = null;
		}

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		if (scaleFactor <= SCALE_FACTOR_NO_ZOOM) {
			return false;
		}

		if (flingTask != null)
			flingTask.cancel(true);

		if (removeExtraBoundTask != null)
			removeExtraBoundTask.cancel(true);

		// A fling that starts with pivotX already beyond an edge springs back instead of moving
		// further.
		if (pivotX >= 0 && pivotX <= screenWidth) {
			this.velocityX = velocityX / scaleFactor;
			this.velocityY = velocityY / scaleFactor;
			flingTask = new FlingTask();
			flingTask.execute();
		} else {
			removeExtraBoundTask = new RemoveExtraBoundTask();
			removeExtraBoundTask.execute();
		}
		return true;
	}

	/**
	 * Starts a spring-back only when pivotX ended outside 0..screenWidth; otherwise the pan stays
	 * where it stopped.
	 */
	protected void handleScrollFinished() {

		if (removeExtraBoundTask != null) {
			removeExtraBoundTask.cancel(true);
		}

		if (pivotX < 0 || pivotX > screenWidth) {
			removeExtraBoundTask = new RemoveExtraBoundTask();
			removeExtraBoundTask.execute();
		}
	}

	@Override
	public void onLongPress(MotionEvent e) {
		notifyOpenContextMenu();
	}

	@Override
	public synchronized boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY) {

		if (mIsScaling || scaleFactor <= SCALE_FACTOR_NO_ZOOM) {
			return mIsScaling;
		} else {
			mIsScrolling = true;
		}

		int flags = TransformationListener.FLAG_ZOOM;
		float rScale = 1f / this.scaleFactor;

		// GestureDetector distances are previous minus current position, so dragging right gives a
		// negative distX and moves the pivot left, divided by the scale.
		this.pivotX += (distX * rScale);
		this.pivotY += (distY * rScale);

		float boundDistance = (this.screenBoundWidth * rScale);
		if (this.pivotX < 0) {
			flags |= TransformationListener.FLAG_LEFT;
			if (this.pivotX < (-boundDistance)) {
				flags |= TransformationListener.FLAG_OUTBOUNDS;
			}
		} else if (this.pivotX > (screenWidth)) {
			flags |= TransformationListener.FLAG_RIGHT;
			if (this.pivotX > (screenWidth + boundDistance)) {
				flags |= TransformationListener.FLAG_OUTBOUNDS;
			}
		}

		// Ensure the following operations by bounds
		if (this.pivotY < 0) {
			this.pivotY = 0;
		} else if (this.pivotY > this.screenHeight) {
			this.pivotY = this.screenHeight;
		}

		this.notifyScroll(flags);

		return (flags & TransformationListener.FLAG_OUTBOUNDS) == 0x0;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Currently nothing to do here
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Currently nothing to do here
		return false;
	}

	/**
	 * Refuses while a drag has left pivotX outside 0..screenWidth, and when the Behavior says no.
	 * When it succeeds during a drag, it switches the state from scrolling to scaling and cancels
	 * any fling, so onScroll stops panning. onDoubleTap and onScaleBegin both call it.
	 */
	protected boolean prepareForScale() {

		boolean prepared = true;
		if (mIsScrolling && !(this.pivotX >= 0 && this.pivotX <= screenWidth)) {
			prepared = false;
		}

		prepared &= behavior == null ? true : behavior.canScale();

		// If need to scroll then cancel scrolling
		if (prepared) {
			if (mIsScrolling) {
				mIsScaling = true;
				if (flingTask != null)
					flingTask.cancel(true);
				mIsScrolling = false;
			}

		}

		return prepared;

	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scale = detector.getScaleFactor();
		float x = detector.getFocusX();
		float y = detector.getFocusY();
		updateScaleFactor(scale, x, y);
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {

		boolean accept = false;
		if (prepareForScale()) {
			mIsScaling = true;
			// Notify anyone interested on the zoom event
			this.notifyZoomStarted();
			accept = true;
		}

		return accept;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mIsScaling = false;
		// Ensuring the last scale operation influence the scroll behavior
		this.notifyZoomCompleted();
	}

	/**
	 * Springs pivotX back to the nearer edge, 0 or screenWidth, in about DURATION seconds, leaving
	 * pivotY alone. Callers start it only when pivotX lies outside that range.
	 */
	private class RemoveExtraBoundTask extends AsyncTask<Void, Void, Void> {
		private boolean alive;
		private long lastUpdate;
		private static final float DURATION = 0.3f;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lastUpdate = SystemClock.uptimeMillis();
			alive = false;
		}

		@Override
		protected Void doInBackground(Void... v) {

			Log.v(TAG, "Start remove extra bound task.");

			// Use physics acceleration to restore screen position after scroll
			alive = true;

			// Example: pivotX -200 gives distance0 -200, acceleration -1000 and velocity0 = 300 +
			// 666.7 = 966.7. That makes velocity0 * 0.3 + acceleration * 0.09 = 200, the overshoot
			// to cover. On the right, pivotX 1100 with width 1000 gives distance0 100,
			// acceleration +1000 and velocity0 -633.3.
			float distance0 = pivotX <= 0 ? pivotX : pivotX - screenWidth;
			float acceleration = (distance0 <= 0) ? ACCELERATION_PIXEL_SECOND_SQUARED : -ACCELERATION_PIXEL_SECOND_SQUARED;
			float velocity0 = -(acceleration * DURATION) - (distance0 / DURATION);

			long elapsedTime = 0;
			float deltaTime = 0;
			float distance = distance0;
			float velocity = velocity0;

			while (alive && Math.abs(distance) > 0) {

				// Proper update calculus
				long currentTime = SystemClock.uptimeMillis();
				elapsedTime = currentTime - lastUpdate;
				deltaTime = 0.001f * elapsedTime;
				float deltaDistance = velocity * deltaTime + acceleration * deltaTime * deltaTime;
				float deltaVelocity = acceleration * deltaTime;
				velocity += deltaVelocity;
				synchronized (IssuePagerController.this) {
					// A cancelled spring-back (a new touch) leaves the pivot to the user.
					if (isCancelled()) {
						break;
					}
					pivotX += deltaDistance;
					distance += deltaDistance;

					// A sign change means this step passed the edge. Subtracting the leftover puts
					// pivotX exactly on it, e.g. -200 moved by +203 to 3, then back to 0, and the
					// loop ends.
					if (distance * distance0 < 0) {
						pivotX -= distance;
						distance = 0;
					}
				}

				// handleMessage reads the pivot when it runs, so it reports the newest value, not
				// necessarily this step's.
				lastUpdate = currentTime;
				Message msg = new Message();
				msg.what = MESSAGE_TYPE_SCROLL;
				handler.sendMessage(msg);
			}

			Log.v(TAG, "Finish remove extra bound task.");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mIsScrolling = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			alive = false;
			mIsScrolling = false;
		}
	}

	/**
	 * Moves the pivot against velocityX and velocityY, slowing each by 1000 px/s² until both reach
	 * 0. At a screen edge it clamps the pivot and reverses that axis's velocity. It times steps
	 * with System.currentTimeMillis, unlike the other tasks.
	 */
	private class FlingTask extends AsyncTask<Void, Void, Void> {
		private boolean alive;
		private long lastUpdate;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lastUpdate = System.currentTimeMillis();
			alive = false;
		}

		@Override
		protected Void doInBackground(Void... v) {

			Log.v(TAG, "Start fling task.");

			// Use physics acceleration to calculate the possible movement
			alive = true;
			while (alive && (Math.abs(velocityX) > 0 || Math.abs(velocityY) > 0)) {

				// Proper update calculus
				long currentTime = System.currentTimeMillis();
				// deltaVelocity and deltaDistance are never positive. With dt 0.016 s,
				// deltaVelocity is -16 and deltaDistance is -0.128, the deceleration's share of
				// the step.
				float deltaTime = (currentTime - lastUpdate) / 1000f;
				float deltaVelocity = ACCELERATION_PIXEL_SECOND_SQUARED * deltaTime;
				float deltaDistance = 0.5f * deltaVelocity * deltaTime;

				synchronized (IssuePagerController.this) {
					// A cancelled fling (a new touch or scale) stops before it moves the pivot again.
					if (isCancelled()) {
						break;
					}
					// The pivot moves opposite to the fling velocity. The deceleration acts against
					// each axis's own velocity and brings it toward 0; 500 px/s stops after about
					// 0.5 s, and an axis without velocity stays still.
					pivotX -= (velocityX * deltaTime + Math.signum(velocityX) * deltaDistance);
					pivotY -= (velocityY * deltaTime + Math.signum(velocityY) * deltaDistance);

					if (velocityX >= 0) {
						velocityX = (velocityX > -deltaVelocity) ? velocityX + deltaVelocity : 0;
					} else {
						velocityX = (velocityX < deltaVelocity) ? velocityX - deltaVelocity : 0;
					}

					if (velocityY >= 0) {
						velocityY = (velocityY > -deltaVelocity) ? velocityY + deltaVelocity : 0;
					} else {
						velocityY = (velocityY < deltaVelocity) ? velocityY - deltaVelocity : 0;
					}

					// The bounce keeps the pivot on screen, so the fling never produces edge or
					// out-of-bounds flags.
					if (pivotX < 0) {
						pivotX = 0;
						velocityX = -velocityX;
					}
					if (pivotX > screenWidth) {
						pivotX = screenWidth;
						velocityX = -velocityX;
					}

					if (pivotY < 0) {
						pivotY = 0;
						velocityY = -velocityY;
					}
					if (pivotY > screenHeight) {
						pivotY = screenHeight;
						velocityY = -velocityY;
					}
				}

				lastUpdate = currentTime;

				Message msg = new Message();
				msg.what = MESSAGE_TYPE_SCROLL;
				handler.sendMessage(msg);
			}

			Log.v(TAG, "Finish fling task.");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Flag scrolling as done!
			mIsScrolling = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Flag scrolling as done!
			alive = false;
			mIsScrolling = false;
		}
	}

	/**
	 * Animates scaleFactor from its current value to the goal given to execute, with goals below 1
	 * raised to 1. Started only by onDoubleTap, one at a time.
	 */
	private class ZoomTask extends AsyncTask<Float, Void, Void> {
		private boolean alive;
		private long lastUpdate;
		private static final float DURATION = 0.3f;
		
		private float scalePositionX;
		private float scalePositionY;

		public ZoomTask(float x, float y) {
			scalePositionX = x;
			scalePositionY = y;		
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			alive = false;
			lastUpdate = SystemClock.uptimeMillis();

			mIsScaling = true;
			notifyZoomStarted();
			
			// With factor 1, updateScaleFactor leaves a zoomed scale and pivot unchanged. From
			// scale 1 it moves the pivot onto the tap point, so a zoom-in grows around the tap.
			updateScaleFactor(1.0f, scalePositionX, scalePositionY);
		}

		@Override
		protected Void doInBackground(Float... targetScales) {

			Log.v(TAG, "Start zoom task.");

			// Use physics acceleration to animate the scale towards the target
			alive = true;
			
			float destScale = (targetScales[0].floatValue() >= SCALE_FACTOR_NO_ZOOM) ? targetScales[0].floatValue() : SCALE_FACTOR_NO_ZOOM;

			// The same spring as RemoveExtraBoundTask, applied to the scale with acceleration 10.
			// From scale 1 to 2, distance0 is -1, acceleration -10 and velocity0 = 3 + 3.33 =
			// 6.33, and 6.33 * 0.3 - 10 * 0.09 = 1.0.
			float distance0 = scaleFactor - destScale;
			float acceleration = (distance0 <= 0) ? ACCELERATION_PIXEL_SECOND_SQUARED * 0.01f : -ACCELERATION_PIXEL_SECOND_SQUARED * 0.01f;
			float velocity0 = -(acceleration * DURATION) - (distance0 / DURATION);

			long elapsedTime = 0;
			float deltaTime = 0;
			float distance = distance0;

			// If the scale already equals the goal, the loop is skipped and onPostExecute
			// completes the zoom at once.
			while (alive && Math.abs(distance) > 0) {

				// Proper update calculus
				long currentTime = SystemClock.uptimeMillis();
				elapsedTime = currentTime - lastUpdate;
				deltaTime = 0.001f * elapsedTime;
				float deltaDistance = velocity0 * deltaTime + acceleration * deltaTime * deltaTime;
				float deltaVelocity = acceleration * deltaTime;
				velocity0 += deltaVelocity;
				synchronized (IssuePagerController.this) {
					// A cancelled zoom (a new double tap) leaves the scale to the new one.
					if (isCancelled()) {
						break;
					}
					scaleFactor += deltaDistance;
					distance += deltaDistance;

					if (distance * distance0 < 0) {
						// Lands on the goal itself: subtracting the overshoot may leave 1.0000001, and
						// the pager then stays in zoom mode with swiping blocked.
						scaleFactor = destScale;
						distance = 0;
					}
				}

				lastUpdate = currentTime;
				Message msg = new Message();
				msg.what = MESSAGE_TYPE_ZOOM;
				handler.sendMessage(msg);
				
			}

			Log.v(TAG, "Finish zoom task.");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Pairs the performScaleBegin sent from onPreExecute with a performScaleCompleted at
			// the final scale.
			super.onPostExecute(result);
			mIsScaling = false;
			notifyZoomCompleted();
			Log.v(TAG, "Post fling task.");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			alive = false;
			// Cancelling reports completion only when no new zoom replaced this one: a double tap
			// during an animation has already sent started again, and the new zoom completes it.
			if (zoomTask == this) {
				mIsScaling = false;
				notifyZoomCompleted();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean consumed = false;
		switch (msg.what) {
		case MESSAGE_TYPE_SCROLL: {
			int flags = scaleFactor > SCALE_FACTOR_NO_ZOOM ? TransformationListener.FLAG_ZOOM : TransformationListener.STATE_DEFAULT;
			notifyScroll(flags);
			consumed = true;
			break;
		}
		case MESSAGE_TYPE_ZOOM: {
			notifyZoom();
			consumed = true;
			break;
		}
		default: {
			// Not consumed message
		}
		}

		return consumed;
	}

}
