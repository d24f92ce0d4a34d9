package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas.ActiveArea;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is a view who hold the Issue page image and all its active areas information.
 */
public class PageView extends View {

	private static final boolean DEBUG = false;
	private static final String TAG = "melvavan-" + PageView.class.getSimpleName();

	/**
	 * The page image bitmap
	 */
	private Bitmap pageBitmap;

	/**
	 * A mutex to avoid concurrent access to the page bitmap
	 */
	private Object pageBitmapMutex = new Object();

	/**
	 * The real bounds of the page image on the view canvas.
	 */
	private RectF realBounds;

	/**
	 * The area of the canvas not cropped (i.e. the View size)
	 */
	private Rect clippingArea;

	/**
	 * This is the area from the real image that will be drawn
	 */
	private Rect pageImageArea;

	/**
	 * Paint object used to draw the page image
	 */
	private Paint bitmapPaint;

	/**
	 * Paint object meant to draw the active area bounds while debugging
	 */
	private Paint debugPaint;

	/**
	 * This is an list of all the active areas detected on the page
	 */
	private ArrayList<ActiveArea> activeAreas;

	/**
	 * This is the bitmap where all the active areas colors are printed as a marker to retrieve the selected Active
	 * Area
	 */
	private Bitmap activeAreaBitmap;

	/**
	 * Canvas used to draw all the active areas colors
	 */
	private Canvas activeAreaCanvas;

	/**
	 * Those are used by the color codifying system to have a different color code for every Page Area.
	 */
	private int redId, greenId, blueId;

	/**
	 * This should hold which is the position, on the layout, of the actual View.
	 */
	private int position;

	/**
	 * This will hold a reference to the selected Active Area.
	 */
	private ActiveArea selectedActiveArea;

	/**
	 * Constructs.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public PageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPageView();
	}

	/**
	 * Constructs.
	 * 
	 * @param context
	 * @param attrs
	 */
	public PageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageView();
	}

	/**
	 * Constructs.
	 * 
	 * @param context
	 */
	public PageView(Context context) {
		super(context);
		initPageView();
	}

	/**
	 * Initializes all the {@link PageView} for the first time, it's invoked by every constructor.
	 */
	private void initPageView() {
		activeAreas = new ArrayList<ActiveArea>();
		// A position of -1 makes findHorizontalBounds center the page until setPosition is called.
		position = -1;
		this.pageBitmap = null;
		this.bitmapPaint = new Paint();
		this.debugPaint = new Paint();
		this.selectedActiveArea = null;
		this.activeAreaBitmap = null;
		redId = 0;
		greenId = 0;
		blueId = 0;

		clippingArea = new Rect(0, 0, 0, 0);
		pageImageArea = new Rect(0, 0, 0, 0);

		activeAreaCanvas = new Canvas();
		this.realBounds = null;
	}

	/**
	 * It will show the received active areas on the PageView.
	 * 
	 * @param activeAreas
	 *            All the active areas to be shown over this Page.
	 */
	public void showActiveAreas(final ArrayList<ActiveArea> activeAreas) {
		// Dropping the marker bitmap makes the next findRealBounds create a new one. The new areas
		// get their color ids on the next onDraw.
		if (activeAreaBitmap != null) {
			activeAreaBitmap.recycle();
			activeAreaBitmap = null;
		}
		this.activeAreas = activeAreas;
		invalidate();
	}

	/**
	 * This method is called when the system wants to figure out the size of this View in the layout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		clippingArea.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		realBounds = findRealBounds();
	}

	/**
	 * When a new invalidation occurs on this view or when the {@link PageView#invalidate()} method is called, the
	 * canvas received as parameter will be used to write on to draw the page image.
	 * 
	 * @param canvas
	 *            The canvas where to draw the image.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (pageBitmapMutex) {
			if (pageBitmap != null && realBounds != null) {
				// Bounds are recomputed on every draw so that a position set after measuring takes
				// effect. This also clears or reallocates the marker bitmap before the areas paint
				// their colors into it.
				realBounds = findRealBounds();
				canvas.drawBitmap(pageBitmap, pageImageArea, realBounds, bitmapPaint);

				if (activeAreas != null) {
					Iterator<ActiveArea> activeAreasIterator = activeAreas.iterator();
					while (activeAreasIterator.hasNext()) {
						final ActiveArea activeArea = activeAreasIterator.next();
						// The ids are never reset between draws, so each redraw gives every area a
						// new color. Touches are matched against the marker pixels painted by the
						// latest pass.
						activeArea.setColorId(getNextColorId());
						activeArea.drawMeOnCanvas(getContext(), canvas, realBounds, activeAreaCanvas);
					}
				}
			}
		}
	}

	/**
	 * Keeps activeAreaCanvas drawing into a transparent bitmap the size of realBounds. The
	 * existing bitmap is reused when its width and height already match. Sizes are truncated to
	 * int, so 499.6 wide gives 499 pixels.
	 */
	private void prepareActiveAreasBitmap() {
		if (realBounds != null) {
			if (activeAreaBitmap != null) {
				if (activeAreaBitmap.getWidth() != (int) (realBounds.right - realBounds.left)
						|| activeAreaBitmap.getHeight() != (int) (realBounds.bottom - realBounds.top)) {
					activeAreaBitmap.recycle();
					activeAreaBitmap = null;

					activeAreaBitmap = Bitmap.createBitmap((int) (realBounds.right - realBounds.left),
							(int) (realBounds.bottom - realBounds.top), Bitmap.Config.ARGB_8888);
				} else {
					activeAreaBitmap.eraseColor(Color.TRANSPARENT);
				}
			} else {
				activeAreaBitmap = Bitmap.createBitmap((int) (realBounds.right - realBounds.left),
						(int) (realBounds.bottom - realBounds.top), Bitmap.Config.ARGB_8888);
			}
			activeAreaCanvas.setBitmap(activeAreaBitmap);
		}
	}

	/**
	 * Counts blue first, then carries into green and then red, like a 24-bit counter. The first
	 * call gives (0,0,1); after (0,0,255) comes (0,1,0), and after (0,255,255) comes (1,0,0).
	 * Alpha is always 255, so every id is opaque and differs from the transparent background of
	 * the marker bitmap. Once red passes 255, all three reset and (0,0,0) is returned.
	 */
	private int getNextColorId() {
		blueId += 1;
		if (blueId > 255) {
			blueId = 0;
			greenId += 1;
		}
		if (greenId > 255) {
			greenId = 0;
			redId += 1;
		}
		if (redId > 255) {
			redId = 0;
			blueId = 0;
			greenId = 0;
		}

		return Color.argb(255, redId, greenId, blueId);
	}

	/**
	 * This method takes care of find the actual bounds of the image on the canvas, in according to the device
	 * orientation and the PageView size.
	 * 
	 * @return A RectF object with the actual Bounds.
	 */
	private RectF findRealBounds() {
		RectF newBounds = null;
		if (clippingArea != null && pageImageArea != null && clippingArea.width() != 0 && clippingArea.height() != 0
				&& pageImageArea.width() != 0 && pageImageArea.height() != 0) {
			// These are the scale factors that fit the image to the view width and to the view
			// height, and the smaller one decides the layout. For example, a 1000x800 view and a
			// 500x800 image give 2.0 and 1.0, so the page fills the height and is 500 wide.
			float widthRatio = (float) clippingArea.width() / (float) pageImageArea.width();
			float heightRatio = (float) clippingArea.height() / (float) pageImageArea.height();

			if (widthRatio < heightRatio) {
				newBounds = findVerticalBounds(clippingArea, pageImageArea);
			} else {
				newBounds = findHorizontalBounds(clippingArea, pageImageArea);
			}

			prepareActiveAreasBitmap();
		}
		return newBounds;
	}

	/**
	 * Take care of find the horizontal bounds for the page image.
	 * 
	 * @param clippingArea
	 *            Area to draw and clip the image.
	 * @param pageImageArea
	 *            Real image bounds.
	 * @return A RectF object with the actual bounds for the image.
	 */
	private RectF findHorizontalBounds(Rect clippingArea, Rect pageImageArea) {
		// This is the width scaled to the full view height. The multiplication and division are
		// done in int, so the result is truncated before it becomes a float.
		float clippingWidth = clippingArea.height() * pageImageArea.width() / pageImageArea.height();
		float clippingLeft = 0;

		// Position 0 aligns the page to the right, position 1 to the left, anything else centers it
		switch (position) {
		case 0:
			clippingLeft = clippingArea.width() - clippingWidth;
			break;
		case 1:
			clippingLeft = 0;
			break;
		default:
			clippingLeft = (clippingArea.width() - clippingWidth) / 2;
			break;
		}

		final RectF bounds = new RectF(clippingLeft, // Left
				clippingArea.top, // Top

				clippingLeft + clippingWidth, // Right
				clippingArea.bottom // Bottom
		);

		return bounds;
	}

	/**
	 * Take care of find the vertical bounds for the page image.
	 * 
	 * @param clippingArea
	 *            Area to draw and clip the image.
	 * @param pageImageArea
	 *            Real image bounds.
	 * @return A RectF object with the actual bounds for the image.
	 */
	private RectF findVerticalBounds(Rect clippingArea, Rect pageImageArea) {
		// The page fills the view width and is centered vertically, with the height computed in
		// int arithmetic. For example, a 600x1000 view and a 600x800 image give height 800 and top
		// 100.
		final float clippingHeight = clippingArea.width() * pageImageArea.height() / pageImageArea.width();
		final float clippingTop = (clippingArea.height() - clippingHeight) / 2;

		final RectF bounds = new RectF(clippingArea.left, clippingTop, //
				clippingArea.right, clippingTop + clippingHeight);

		return bounds;
	}

	/**
	 * Called when a touch event is dispatched to a view. This allows listeners to get a chance to respond before the
	 * target view.
	 * 
	 * @param event
	 *            The motion event.
	 * @return True if the listener has consumed the event, false otherwise.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// No page image has been laid out yet
		if (realBounds == null) {
			return false;
		}

		boolean isManaged = false;
		float x = 0;
		float y = 0;
		int colorId = 0;
		// A touch left of or above the page counts as 0 on that axis. A touch right of or below
		// the marker bitmap is not sampled and leaves colorId at 0.
		if (event.getX() > realBounds.left) {
			x = event.getX() - realBounds.left;
		}
		if (event.getY() > realBounds.top) {
			y = event.getY() - realBounds.top;
		}

		if (activeAreaBitmap != null && x < activeAreaBitmap.getWidth()
				&& y < activeAreaBitmap.getHeight()) {
			colorId = activeAreaBitmap.getPixel((int) x, (int) y);
		}

		switch (event.getAction()) {
		// When no area matches, this returns false, and the framework then sends no further events
		// of the gesture. So ACTION_UP is only handled after a DOWN that hit an area.
		case MotionEvent.ACTION_DOWN:
			selectedActiveArea = null;
			if (activeAreas != null && activeAreas.size() > 0) {
				final Iterator<ActiveArea> activeAreasIterator = activeAreas.iterator();
				ActiveArea activeArea;
				while (activeAreasIterator.hasNext()) {
					activeArea = activeAreasIterator.next();
					if (activeArea.checkPoint(colorId)) {
						selectedActiveArea = activeArea;
						isManaged = true;
						break;
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			// / I'm following the same workflow than the Button sequence
			// / I will first check if exists a previously selected Active Area,
			// / if exists it should be the same than the one selected at the ON_DOWN
			// / method.
			//
			// / NOTE: This check won't be totally accurate because I will use the
			// / point coordinates at this moment, and actually they could be another
			// / color from the beginning, because the finger could move from one
			// / active area to another while the user is touching the screen.
			if (selectedActiveArea != null && selectedActiveArea.checkPoint(colorId)) {
				selectedActiveArea.performClick(getContext());
				isManaged = true;
			}

			// / In any case erase the last selected active area
			selectedActiveArea = null;
			break;

		case MotionEvent.ACTION_CANCEL:
			// / When the ACTION_CANCEL is emitted I don't take any ActiveArea selected.
			selectedActiveArea = null;
			break;
		}

		return isManaged;
	}

	/**
	 * Sets the position of this view.
	 * 
	 * @param position
	 *            An integer value.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public void setImageBitmap(Bitmap bitmap) {
		// Passing the current bitmap again does nothing. A null bitmap is not accepted, since its
		// width is read below.
		if (pageBitmap != bitmap) {
			synchronized (pageBitmapMutex) {
				// The old bitmap is recycled only after the field points to the new one. This
				// happens under the mutex that onDraw holds, so onDraw cannot be drawing it while
				// it is recycled.
				Bitmap toBeRecycled = pageBitmap;
				pageBitmap = bitmap;
				pageImageArea.set(0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());
				realBounds = findRealBounds();
				unsafeRecycle(toBeRecycled);
			}

			invalidate();
		}
	}

	/**
	 * After this call, onDraw draws nothing until setImageBitmap supplies a new bitmap.
	 */
	public void recycle() {
		synchronized (pageBitmapMutex) {
			unsafeRecycle(pageBitmap);
			pageBitmap = null;

			if (activeAreaBitmap != null) {
				activeAreaBitmap.recycle();
				activeAreaBitmap = null;
			}
		}
		invalidate();
	}

	private void unsafeRecycle(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
