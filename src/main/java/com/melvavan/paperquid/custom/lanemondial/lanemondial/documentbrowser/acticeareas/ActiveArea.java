/*
 * Describes a clickable region on a document page and draws it twice: once visibly on the page
 * canvas and once as a flat fill of colorId on a second canvas. Shape and point data arrive
 * through putTag and putPoint, with points stored as fractions of the page clip, and
 * drawMeOnCanvas scales them to pixels. Subclasses supply performClick and may turn on a default
 * background or icon, while an optional Decorator overrides fill, border width and border color.
 * checkPoint then matches a color value against colorId, so a color found on the second canvas can
 * be tied back to the area that painted it.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Path.FillType;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

import java.util.HashMap;
import java.util.Map;

public abstract class ActiveArea {
		
	/**
	 * Keys into the tags map; the TAG_SHAPE value is compared case-insensitively in drawMeOnCanvas
	 * against rect, oval and polygon.
	 */
	public static final String TAG_TYPE = "type";
	public static final String TAG_SHAPE = "shape";
	
	// Attributes.
	private Map<String,String> tags;
	/**
	 * Points are keyed by id, with x and y as fractions of the clip; rect and oval read ids 0 and
	 * 1, and polygon reads ids 0 up to getPointCount()-1 in that order.
	 */
	private SparseArray<PointF> points;	
	private int pageNumber;
	private float rotation;
	private Path areaPath;	
	private RectF realClip;
	/**
	 * Solid color painted for this area on the second canvas and tested by checkPoint; it stays 0
	 * until setColorId is called.
	 */
	private int colorId;
	// Decorator.
	private Decorator decorator;
	
	public ActiveArea(int pageNumber) {
		this.pageNumber = pageNumber;
		this.tags = new HashMap<String,String>();
		this.points = new SparseArray<PointF>();
		this.rotation = 0f;
		this.areaPath = null;		
		this.realClip = null;
		this.colorId = 0;
		this.decorator = null;
	}
	
	public void putTag(String key, String value) {
		tags.put(key, value);
	}
	
	public void putPoint(int id, float x, float y) {
		points.put(id, new PointF(x,y));
	}
	
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}
	
	public int getPageNumber() {
		return pageNumber;
	}
	
	public String getTag(String key) {
		return tags.get(key);
	}
	
	public PointF getPoint(int id) {
		return points.get(id);
	}
	
	public int getPointCount() {
		return points.size();
	}
	
	/**
	 * Builds two copies of the shape: path in page-canvas pixels offset by the clip's left and
	 * top, and activeAreaPath relative to the clip's top-left corner. For example, with clip left
	 * 100 and width 400, a point x of 0.25 gives 100 + 0.25 * 400 = 200 in path and 100 in
	 * activeAreaPath. Any other shape value leaves both paths empty, so nothing visible is drawn.
	 */
	public void drawMeOnCanvas(Context context, Canvas canvas, RectF realClip, Canvas activeAreaCanvas) {
		
		Path path = new Path();
		Path activeAreaPath = new Path();
		
		// Create the path.		
		String shape = getTag(ActiveArea.TAG_SHAPE);
		if( shape != null ) {			
			// Rect and oval both take point 0 and point 1 as opposite corners of the bounding box.
			if( shape.compareToIgnoreCase("rect") == 0 || shape.compareToIgnoreCase("oval") == 0 ) {
				float x1 = realClip.left + getPoint(0).x * realClip.width();
			    float y1 = realClip.top + getPoint(0).y * realClip.height();
			    float x2 = realClip.left + getPoint(1).x * realClip.width();
			    float y2 = realClip.top + getPoint(1).y * realClip.height();
				if( shape.compareToIgnoreCase("rect") == 0 ) {												    
				    RectF rect = new RectF(x1, y1, x2, y2);				    
				    path.addRect(rect,Direction.CW);
				    // Same box shifted by -left and -top so it lines up with the second canvas,
				    // whose origin is the clip's top-left corner.
				    activeAreaPath.addRect(new RectF(x1-realClip.left, y1-realClip.top, x2-realClip.left, y2-realClip.top),Direction.CW);
				} else if( shape.compareToIgnoreCase("oval") == 0 ) {				
					RectF rect = new RectF(x1, y1, x2, y2);				    
				    path.addOval(rect,Direction.CW);
				    activeAreaPath.addOval(new RectF(x1-realClip.left, y1-realClip.top, x2-realClip.left, y2-realClip.top),Direction.CW);
				}
			} else if( shape.compareToIgnoreCase("polygon") == 0 ) {
				// With even-odd filling, regions where a self-crossing polygon overlaps itself are
				// treated as outside and left unfilled.
				path.setFillType(FillType.EVEN_ODD);
				activeAreaPath.setFillType(FillType.EVEN_ODD);
				float x1 = realClip.left + getPoint(0).x * realClip.width();
			    float y1 = realClip.top + getPoint(0).y * realClip.height();
			    float x2,y2;
			    if( getPointCount() > 0 ) {
			    	path.moveTo(x1, y1);
			    	activeAreaPath.moveTo(x1 - realClip.left, y1 - realClip.top);			    				    	
			    	for(int i=1;i<getPointCount();i++) {
			    		x2 = realClip.left + getPoint(i).x * realClip.width();
			    		y2 = realClip.top + getPoint(i).y * realClip.height();
			    		path.lineTo(x2, y2);
			    		activeAreaPath.lineTo(x2 - realClip.left, y2 - realClip.top);
			    	}
			    	// Draws the edge from the last point back to the first so the outline closes.
			    	path.lineTo(x1, y1);
			    	activeAreaPath.lineTo(x1-realClip.left, y1-realClip.top);
			    	path.close();
			    }
			}
		}
								
		Paint paint = new Paint();
		
		// Choose the background.			
		if( hasBackground() || (decorator != null && decorator.hasBackground()) ) {
			// Background is not the default.				
			paint.setStyle(Style.FILL);				
			// A decorator fill color takes priority over the resource color whenever the decorator
			// has one.
			int bgcolor = decorator != null  && decorator.hasBackground() ? decorator.getBackgroundColor() : context.getResources().getColor(R.color.bg_active_area);
			paint.setColor(bgcolor);				
			canvas.drawPath(path,paint);				
		}
				
		// Choose the icon.			
		if( hasIcon() ) {
			// Icon is not the default.				
			paint.setColor(Color.BLACK);
			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), getIconId());
			RectF bounds = new RectF();
			path.computeBounds(bounds, false);
			// Centers the bitmap on the path bounds; with bounds from 100 to 300 and an icon 40
			// wide, the left edge is (100 + 300 - 40) / 2 = 180.
			canvas.drawBitmap(icon,(bounds.left + bounds.right - icon.getWidth()) / 2,(bounds.top + bounds.bottom - icon.getHeight()) / 2,paint);
		}
				
		// Choose the border.
		paint.setStyle(Style.STROKE);			
		// Without decorator values, the border is 2.5 pixels wide and uses the border_active_area
		// resource color.
		paint.setStrokeWidth(decorator != null && decorator.hasBorderSize() ? decorator.getBorderSize() : 2.5f);
		paint.setAntiAlias(true);			
		paint.setColor(decorator != null && decorator.hasBorderColor() ? decorator.getBorderColor() : context.getResources().getColor(R.color.border_active_area));						
		canvas.drawPath(path,paint);
		
		// Store the clip.
		this.realClip = realClip;
		this.areaPath = path;
		
		// Draw the same area with no border nor transparency in the other canvas.
		paint.setStrokeWidth(1f);
		// Anti-aliasing is off so edge pixels hold exactly colorId rather than blended shades that
		// would match no area in checkPoint.
		paint.setAntiAlias(false);
		paint.setStyle(Style.FILL);
		paint.setColor(colorId);
		activeAreaCanvas.drawPath(activeAreaPath, paint);
	}
	public abstract void performClick(Context context);
	
	/**
	 * Defaults mean no icon and no background; subclasses override these, and getIconId is only
	 * read when hasIcon returns true.
	 */
	protected int getIconId() {
		return -1;
	}
	
	protected boolean hasIcon() {
		return false;
	}
	
	protected boolean hasBackground() {
		return false;
	}
	
	/**
	 * Exact integer equality, so a color with any channel differing from colorId, alpha included,
	 * does not match.
	 */
	public boolean checkPoint(int color) {
		return this.colorId == color;
	}

	public float getRotation() {
		return rotation;
	}

	public void setColorId(int colorId) {
		this.colorId = colorId;
	}	

	public void setDecoration(Decorator decorator) {
		this.decorator = decorator;
	}
	
	/**
	 * Optional style overrides; each setter stores its value and raises a matching has-flag,
	 * except setFillTransparency, which has no flag.
	 */
	public static class Decorator {
		
		private int borderSize;
		private int borderColor;
		private String icon;
		private int fillColor;
		private float fillTransparency;
		
		private boolean hasBackground;
		private boolean hasBorderSize;
		private boolean hasBorderColor;
		private boolean hasIcon;
		
		public Decorator() {
			this.hasBackground = false;
			this.hasBorderSize = false;
			this.hasBorderColor = false;
			this.hasIcon = false;
		}
		
		public void setBorderSize(int size) {
			this.borderSize = size;
			this.hasBorderSize = true;
		}
		
		public void setBorderColor(int color) {
			this.borderColor = color;
			this.hasBorderColor = true;
		}
		
		public void setIcon(String icon) {
			this.icon = icon;
			this.hasIcon = true;
		}

		public void setFillColor(int fillColor) {		
			this.hasBackground = true;
			this.fillColor = fillColor;
		}

		public void setFillTransparency(float fillTransparency) {					
			this.fillTransparency = fillTransparency;
		}

		public boolean hasBackground() {
			return hasBackground;
		}
		
		public int getBackgroundColor() {
			// Alpha comes only from fillTransparency scaled to 0–255; for example 0.5 gives
			// (int)127.5 = 127, and if setFillTransparency was never called the alpha is 0.
			int alpha = (int)(fillTransparency * 255);
			int red = Color.red(fillColor);
			int green = Color.green(fillColor);
			int blue = Color.blue(fillColor);
			return Color.argb(alpha, red, green, blue);
		}
		
		public boolean hasBorderSize() {
			return hasBorderSize;
		}
		
		/**
		 * The stored border size is an int and is widened to float for Paint.setStrokeWidth.
		 */
		public float getBorderSize() {
			return this.borderSize;
		}
		
		public boolean hasBorderColor() {
			return hasBorderColor;
		}
		
		public int getBorderColor() {
			return this.borderColor;
		}
		
		public boolean hasIcon() {
			return hasIcon;
		}
		
		public String getIcon() {
			return this.icon;
		}		
	}
}
