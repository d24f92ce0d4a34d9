/*
 * Reads an XML active-area descriptor from a stream and builds ActiveArea objects grouped by page.
 * readActiveAreas sets up a pull parser and hands it to parseActiveAreas, which walks parser
 * events with a stack of open section tags (root, area, polygon, gallery) and sends each child tag
 * to a helper that fills in the most recently created area. The root tag's version is checked
 * first, and after that it is passed to the helpers only for their error messages. Any helper can
 * throw MalformedActiveAreaException, which, like parser and IO errors, ends the whole read with a
 * logged error and a null result.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions.MalformedActiveAreaException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ActiveAreasFactory {
	
	/**
	 * Log tag shared by every error logged while reading the descriptor.
	 */
	private static final String TAG = "melvavan-" + ActiveAreasFactory.class.getSimpleName();
	
	// Required AA root tag.
	private static final String TAG_ROOT = "activeAreas";
	// Required header for the AA structure.
	private static final String TAG_ROOT_VERSION = "version";
	// Required area attributes.	
	private static final String TAG_AREA = "area";
	
	/**
	 * Attributes of an area element; page, type and shape are all required by parseActiveArea, and
	 * the decoration names are read from a separate child element.
	 */
	private static final String TAG_AREA_PAGE = "page";
	private static final String TAG_AREA_TYPE = "type";
	private static final String TAG_AREA_SHAPE = "shape";
	private static final String TAG_AREA_DECORATION = "decoration";
	private static final String TAG_AREA_DECORATION_BORDER_SIZE = "border-width";
	private static final String TAG_AREA_DECORATION_BORDER_COLOR = "border-color";
	private static final String TAG_AREA_DECORATION_FILL_COLOR = "fill-color";
	private static final String TAG_AREA_DECORATION_FILL_COLOR_ALPHA = "fill-alpha";
	private static final String TAG_AREA_DECORATION_ICON_NAME = "icon";
	// Link attributes.
	private static final String TAG_TYPE_LINK = "link";
	private static final String TAG_TYPE_LINK_DESTINATION = "dst";
	// Video attributes.
	private static final String TAG_TYPE_VIDEO = "video";
	private static final String TAG_TYPE_VIDEO_SRC = "src";
	private static final String TAG_TYPE_VIDEO_CACHING = "caching";
	private static final String TAG_TYPE_VIDEO_AUTOPLAY = "autoplay";
	private static final String TAG_TYPE_VIDEO_FULLSCREEN = "fullscreen";
	// Gallery attributes.
	private static final String TAG_TYPE_GALLERY = "gallery";
	private static final String TAG_TYPE_GALLERY_CACHING = "caching";	
	private static final String TAG_TYPE_GALLERY_IMAGE = "image";
	private static final String TAG_TYPE_GALLERY_SRC = "src";	
	// Shape attributes.
	private static final String TAG_SHAPE_RECT = "rect";
	/**
	 * Rect corners are stored as points 0 and 1; the rot attribute is parsed as well, so it must
	 * be present.
	 */
	private static final String TAG_SHAPE_RECT_X1 = "x1";
	private static final String TAG_SHAPE_RECT_Y1 = "y1";
	private static final String TAG_SHAPE_RECT_X2 = "x2";
	private static final String TAG_SHAPE_RECT_Y2 = "y2";
	private static final String TAG_SHAPE_RECT_ROT = "rot";
	private static final String TAG_SHAPE_POLYGON = "polygon";
	private static final String TAG_SHAPE_POINT = "point";
	/**
	 * Polygon point attributes; id becomes the point key, so drawing order follows the ids rather
	 * than the document order.
	 */
	private static final String TAG_SHAPE_POINT_ID = "id";
	private static final String TAG_SHAPE_POINT_X = "x";
	private static final String TAG_SHAPE_POINT_Y = "y";
	
	/**
	 * Returns null if any parser, IO or malformed-descriptor error is caught; otherwise it maps
	 * each page number to its areas in document order. A descriptor with no areas yields an empty
	 * map, not null, and pages without areas have no entry.
	 */
	public static SparseArray<ArrayList<ActiveArea>> readActiveAreas(InputStream is) {
		
		ArrayList<ActiveArea> activeAreas = null;
		
 		try {
	 		XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
	       	XmlPullParser myParser = xmlFactoryObject.newPullParser();
	        // A null encoding leaves the parser to work out the character set from the stream
	        // itself.
	        myParser.setInput(is, null); 
	        activeAreas = parseActiveAreas(myParser);
 		} catch (XmlPullParserException e) {    			
 			Log.e(TAG,"Cannot create the XML active areas descriptor parser.",e);    			
		} catch (FileNotFoundException e) {
			Log.e(TAG,"Active areas descriptor file not found.",e);
		} catch (IOException e) {
			Log.e(TAG,"Cannot read the active areas descriptor file.",e);
		} catch (MalformedActiveAreaException e) {
			Log.e(TAG,"Malformed active areas descriptor.",e);
		}
 		
 		// Organize to a SpareArray.
 		SparseArray<ArrayList<ActiveArea>> sparseActiveAreas = null;
 		if( activeAreas != null ) {
 			
 			sparseActiveAreas = new SparseArray<ArrayList<ActiveArea>>();
 			
 			Iterator<ActiveArea> iter = activeAreas.iterator();
 			while( iter.hasNext() ) {
 				ActiveArea activeArea = iter.next();
 				final int page = activeArea.getPageNumber(); 				
 				// The list for a page is created when the first area for that page is seen.
 				if( sparseActiveAreas.get(page) == null ) {
 					// Add the array list (it is a new active area).
 					sparseActiveAreas.put(page, new ArrayList<ActiveArea>());
 				}
 				// Add the active area to the list (of the page).
 				sparseActiveAreas.get(page).add(activeArea);
 			}
 		}
 		
 		return sparseActiveAreas;
	}
	
	private static ArrayList<ActiveArea> parseActiveAreas(XmlPullParser myParser) throws XmlPullParserException, IOException, NumberFormatException, MalformedActiveAreaException {
		
		// Only the four tracked section names are ever pushed, so children of any other element
		// are matched against the nearest tracked ancestor.
		Stack<String> parent = new Stack<String>();
		ArrayList<ActiveArea> activeAreas = null;
		ActiveArea activeArea = null;
		String strVersion = null;
		
		boolean parse = true;
		activeAreas = new ArrayList<ActiveArea>();
		
		// Starts from the parser's current event, which is START_DOCUMENT before the first next()
		// call.
		int event = myParser.getEventType();        		 		
		while( parse ) {
 			
         switch (event){         
         	case XmlPullParser.START_DOCUMENT:
         		
         		parent.clear();
         		activeAreas.clear();
         		
         		break;        
         	case XmlPullParser.END_DOCUMENT:
         		
         		parse = false;
         		parent.clear();
         		
         		break;
         	case XmlPullParser.START_TAG:
         		
         		// While the stack is empty, each start tag is tested for the root name; all other
         		// tags outside the root are skipped.
         		if( parent.size() == 0 ) {
         			if( myParser.getName().equalsIgnoreCase(TAG_ROOT) ) {         				
         				parent.push(TAG_ROOT);
         				// Try to check the document header.
         				strVersion = parseActiveAreasHeader(myParser);         				
         			}
         		} else {         			
         			if( parent.peek().equalsIgnoreCase(TAG_ROOT) ) {
         				// We are in a AA section.
         				if( myParser.getName().equalsIgnoreCase(TAG_AREA) ) {         					         				         				
         					parent.push(TAG_AREA);         					         					         					
         					// activeArea stays the target of the following child tags until the
         					// next area element replaces it.
         					activeArea = parseActiveArea(strVersion,myParser);
         					if( activeArea != null ) {
         						activeAreas.add(activeArea);
         					}
         				}
         			} else if( parent.peek().equalsIgnoreCase(TAG_AREA) ) {
         				// We are in a area section, now lets parse the shape.
         				if( myParser.getName().equalsIgnoreCase(TAG_SHAPE_RECT) ) {
         					// The rect element supplies the corner points for both rect and oval
         					// shapes; it is not pushed because none of its children are read.
         					parseRectangle(strVersion,activeArea,myParser);         					         					
         				} else if( myParser.getName().equalsIgnoreCase(TAG_SHAPE_POLYGON) ) {
         					parent.push(TAG_SHAPE_POLYGON);
         				} else if( myParser.getName().equalsIgnoreCase(TAG_TYPE_LINK) ) {
         					parseLinkActiveArea(strVersion,activeArea,myParser);
         				} else if( myParser.getName().equalsIgnoreCase(TAG_TYPE_VIDEO) ) {
         					parseVideoActiveArea(strVersion, activeArea, myParser);
         				} else if( myParser.getName().equalsIgnoreCase(TAG_TYPE_GALLERY) ) {
         					// Pushed so that image children are routed to parseGalleryImage; the
         					// gallery element's own caching attribute is read right away.
         					parent.push(TAG_TYPE_GALLERY);
         					parseGalleryActiveArea(strVersion,activeArea,myParser);
         				} else if( myParser.getName().equalsIgnoreCase(TAG_AREA_DECORATION) ) { 
         					parseDecoration(strVersion, activeArea, myParser);
         				}
         			} else if ( parent.peek().equalsIgnoreCase(TAG_SHAPE_POLYGON) ) {
         				if( myParser.getName().equalsIgnoreCase(TAG_SHAPE_POINT) ) {
         					parsePolygonPoint(strVersion,activeArea,myParser);
         				}
         			} else if ( parent.peek().equalsIgnoreCase(TAG_TYPE_GALLERY) ) {
         				if( myParser.getName().equalsIgnoreCase(TAG_TYPE_GALLERY_IMAGE) ) {
         					parseGalleryImage(strVersion,activeArea,myParser);
         				}
         			}
         		}
         		
         		break;
         
         	case XmlPullParser.END_TAG:
         		
         		// A section is popped only when the closing tag matches the top of the stack; any
         		// other end tag is ignored.
         		if( parent.size() != 0 ) {         		
	         		if( parent.peek().equalsIgnoreCase(TAG_ROOT)  && myParser.getName().equalsIgnoreCase(TAG_ROOT) ) {
	         			// Remove the AA root.
	         			parent.pop();
	         		} else if( parent.peek().equalsIgnoreCase(TAG_AREA) && myParser.getName().equalsIgnoreCase(TAG_AREA) ) {
	         			// Remove the AREA tag from the callstack.
	         			parent.pop();
	         		} else if( parent.peek().equalsIgnoreCase(TAG_SHAPE_POLYGON) && myParser.getName().equalsIgnoreCase(TAG_SHAPE_POLYGON) ) {
	         			// Remove the POLYGON tag from the callstack.
	         			parent.pop();
	         		} else if ( parent.peek().equalsIgnoreCase(TAG_TYPE_GALLERY) && myParser.getName().equalsIgnoreCase(TAG_TYPE_GALLERY) ) {
	         			// Remove the GALLERY tag from the callstack.
	         			parent.pop();
	         		}
         		}
         		
         		break;
         }        
         
         // Next event.
         event = myParser.next();
 		}        
                 
        return activeAreas;
	}
	
	private static void parseGalleryImage(String version, ActiveArea currentActiveArea, XmlPullParser myParser) throws MalformedActiveAreaException {				
		
		// Check the active area type.
		if( !(currentActiveArea instanceof GalleryActiveArea) ) {
			throw new MalformedActiveAreaException(version, "The gallery tag should be use into Link Active Area only.");
		}
		
		String attrSrc = null;
		// Get mandatory attributes.
    	attrSrc = myParser.getAttributeValue(null, TAG_TYPE_GALLERY_SRC);
    	// src is mandatory, and each image source is appended to the gallery in document order.
    	if( attrSrc == null ) {
			throw new MalformedActiveAreaException(version,"Missing mandatory source attribute.");
		}
    	
    	((GalleryActiveArea)currentActiveArea).addSource(attrSrc);
	}
	
	private static void parsePolygonPoint(String version, ActiveArea currentActiveArea, XmlPullParser myParser) throws MalformedActiveAreaException {
		String attrId = null;		
		String attrX = null;
		String attrY = null;
		
		try {
			// Get mandatory attributes.
	    	attrId = myParser.getAttributeValue(null, TAG_SHAPE_POINT_ID);
	    	
	    	attrX = myParser.getAttributeValue(null, TAG_SHAPE_POINT_X);
	    	
	    	attrY = myParser.getAttributeValue(null, TAG_SHAPE_POINT_Y);	    
	    	
	    	// Store in the current active area.
	    	int id = Integer.parseInt(attrId);	    		    		    	
	    	float x = Float.parseFloat(attrX);	    	
	    	float y = Float.parseFloat(attrY);	    	
	    	currentActiveArea.putPoint(id, x, y);
		} catch( Exception e ) {
			throw new MalformedActiveAreaException(version,"Malformed polygon definition.",e);
		}
	}
	
	private static void parseGalleryActiveArea(String version, ActiveArea currentActiveArea, XmlPullParser myParser) throws MalformedActiveAreaException {
		// Now lets read the gallery active area attributes.
		
		// Check the active area type.
		if( !(currentActiveArea instanceof GalleryActiveArea) ) {
			throw new MalformedActiveAreaException(version, "The gallery tag should be use into Link Active Area only.");
		}
		
		// All gallery attributes are optional.
		String attrCaching = null;
		
		attrCaching = myParser.getAttributeValue(null, TAG_TYPE_GALLERY_CACHING);
    	
		((GalleryActiveArea)currentActiveArea).setCaching(attrCaching != null && attrCaching.compareToIgnoreCase("yes") == 0);
	}
	
	private static void parseVideoActiveArea(String version, ActiveArea currentActiveArea,XmlPullParser myParser) throws MalformedActiveAreaException {
		// Now lets read the video active area attributes.
		
		// Check the active area type.
		if( !(currentActiveArea instanceof VideoActiveArea) ) {
			throw new MalformedActiveAreaException(version, "The video tag should be use into Link Active Area only.");
		}
		
		String attrSrc = null;
		String attrAutoPlay = null;
		String attrFullScreen = null;
		String attrCaching = null;
		
		// Get mandatory attributes.
    	attrSrc = myParser.getAttributeValue(null, TAG_TYPE_VIDEO_SRC);
    	// src is the only required video attribute; caching, autoplay and fullscreen each default
    	// to false unless set to yes.
    	if( attrSrc == null ) {
			throw new MalformedActiveAreaException(version,"Missing mandatory source attribute.");
		}
		
		// Get optional attributes.
    	attrCaching = myParser.getAttributeValue(null, TAG_TYPE_VIDEO_CACHING);
		attrAutoPlay = myParser.getAttributeValue(null, TAG_TYPE_VIDEO_AUTOPLAY);
		attrFullScreen = myParser.getAttributeValue(null, TAG_TYPE_VIDEO_FULLSCREEN);		
		
		// Now set my properties into the current AA.
		((VideoActiveArea)currentActiveArea).setSource(attrSrc);
		((VideoActiveArea)currentActiveArea).setCaching(attrCaching != null && attrCaching.compareToIgnoreCase("yes") == 0);
		((VideoActiveArea)currentActiveArea).setAutoplay(attrAutoPlay != null && attrAutoPlay.compareToIgnoreCase("yes") == 0);
		((VideoActiveArea)currentActiveArea).setFullScreen(attrFullScreen != null && attrFullScreen.compareToIgnoreCase("yes") == 0);		
	}
	
	private static void parseLinkActiveArea(String version, ActiveArea currentActiveArea,XmlPullParser myParser) throws MalformedActiveAreaException {
		// Now lets read the link active area attributes.
		
		String attrDst = null;
		
		// Check the active area type.
		if( !(currentActiveArea instanceof LinkActiveArea) ) {
			throw new MalformedActiveAreaException(version, "The link tag should be use into Link Active Area only.");
		}
		
		// Get mandatory attributes.
    	attrDst = myParser.getAttributeValue(null, TAG_TYPE_LINK_DESTINATION);
    	if( attrDst == null ) {
			throw new MalformedActiveAreaException(version,"Missing mandatory destination attribute.");
		}		
				
		// Now set my properties into the current AA.		
		((LinkActiveArea)currentActiveArea).setDestination(attrDst);
	}
	
	private static void parseRectangle(String version, ActiveArea currentActiveArea, XmlPullParser myParser) throws MalformedActiveAreaException {
		// Now get all coords from the tag.
		// x1,y1 is the upper left corner, x2,y2 is the bottom-right corner.		
		String attrX1 = null;
		String attrY1 = null;
		String attrX2 = null;
		String attrY2 = null;
		String attrRot = null;
		
		try {			
			// Get mandatory attributes.			
			attrX1 = myParser.getAttributeValue(null, TAG_SHAPE_RECT_X1);		
			
			attrY1 = myParser.getAttributeValue(null, TAG_SHAPE_RECT_Y1);		
			
			attrX2 = myParser.getAttributeValue(null, TAG_SHAPE_RECT_X2);
			
			attrY2 = myParser.getAttributeValue(null, TAG_SHAPE_RECT_Y2);		    	
	    	
			// Get the rotation attribute.
			attrRot = myParser.getAttributeValue(null, TAG_SHAPE_RECT_ROT);			
			
			// Now set my properties into the current AA.		
			float x1 = Float.parseFloat(attrX1);
	    	float y1 = Float.parseFloat(attrY1);
	    	float x2 = Float.parseFloat(attrX2);
	    	float y2 = Float.parseFloat(attrY2);
	    	float rot = Float.parseFloat(attrRot);
	    	
	    	currentActiveArea.putPoint(0, x1, y1);
	    	currentActiveArea.putPoint(1, x2, y2);
	    	
	    	currentActiveArea.setRotation(rot);
		} catch(Exception e ) {
 			throw new MalformedActiveAreaException(version,"Malformed rectangle definition.",e);
		}
	}
	
	private static ActiveArea parseActiveArea(String version, XmlPullParser myParser) throws MalformedActiveAreaException {		
		
		ActiveArea activeArea = null;
		String pageNumber = null;
		String areaType = null;
		String areaShape = null;
		
		// Get the page number attribute.
		pageNumber = myParser.getAttributeValue(null, TAG_AREA_PAGE);
		
		// Get the event type (link, video, gallery) attribute.
		areaType = myParser.getAttributeValue(null, TAG_AREA_TYPE);
		
		// Get the shape (rect, oval, polygon) type attribute.
		areaShape = myParser.getAttributeValue(null, TAG_AREA_SHAPE);
		
		// Check required attributes.		
		if( pageNumber != null ) {
			if( areaType != null ) {
				if( areaShape != null ) {
					// Create the active area.
					int page = 0;
					try {
						// The page must be a plain integer string such as "3"; anything else is
						// reported as a malformed page.
						page = Integer.parseInt(pageNumber);						
					} catch( NumberFormatException nfe ) {
						throw new MalformedActiveAreaException(version,"Malformed active area page attribute.",nfe);
					}
					
					activeArea = newActiveArea(version,page,areaType,areaShape);
				} else {
					throw new MalformedActiveAreaException(version, "Missing active area shape attribute.");
				}				
			} else {
				throw new MalformedActiveAreaException(version, "Missing active area type attribute.");
			}
		} else {
			throw new MalformedActiveAreaException(version, "Missing active area page attribute.");
		}
		
		return activeArea;
	}
	
	private static String parseActiveAreasHeader(XmlPullParser myParser) throws MalformedActiveAreaException {
		 		
		 // Get just the version attribute.
		 String version = myParser.getAttributeValue(null, TAG_ROOT_VERSION);
		 // Only version 1.0 is accepted, compared case-insensitively.
		 if( version != null ) {
			final String V1 = "1.0";
		 	if( version.compareToIgnoreCase(V1) != 0 ) {
		 		throw new MalformedActiveAreaException(version, "The Active Areas Version isn't supported.");
		 	}
		 } else {
			// With no version attribute there is no version to report, so the literal "unknow"
			// goes into the error.
			throw new MalformedActiveAreaException("unknow", "The Active Areas Version is missing.");
		 }
		 
		 return version;
	}
	
	private static void parseDecoration(String version, ActiveArea currentActiveArea, XmlPullParser myParser) throws MalformedActiveAreaException {
		 
		 	String strBorderSize = null;
		 	String strBorderColor = null;
		 	String strIcon = null;
		 	String strFillColor = null;
		 	String strFillTransparency = null;
		 	
		 	try {		 	
				strBorderSize = myParser.getAttributeValue(null, TAG_AREA_DECORATION_BORDER_SIZE);
				strBorderColor = myParser.getAttributeValue(null, TAG_AREA_DECORATION_BORDER_COLOR);
			 	strIcon = myParser.getAttributeValue(null, TAG_AREA_DECORATION_ICON_NAME);
			 	strFillColor = myParser.getAttributeValue(null, TAG_AREA_DECORATION_FILL_COLOR);	
			 	strFillTransparency = myParser.getAttributeValue(null, TAG_AREA_DECORATION_FILL_COLOR_ALPHA);
			 	
			 	// Records whether any decoration attribute was set, so an element with none leaves
			 	// the area without a decorator.
			 	boolean hasDecoration = false;
			 	ActiveArea.Decorator decorator = new ActiveArea.Decorator();
			 	
			 	// TextUtils.isEmpty treats both a missing and an empty attribute as not set.
			 	if( !TextUtils.isEmpty(strBorderSize) ) {
			 		int borderSize = Integer.parseInt(strBorderSize);
			 		decorator.setBorderSize(borderSize);
			 		hasDecoration = true;
			 	}
			 	if( !TextUtils.isEmpty(strBorderColor) ) {
			 		// Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
			 		// IllegalArgumentException on other text, which the catch wraps as malformed.
			 		int borderColor = Color.parseColor(strBorderColor);
			 		decorator.setBorderColor(borderColor);
			 		hasDecoration = true;
			 	}
			 	
			 	if( !TextUtils.isEmpty(strIcon) ) {
			 		decorator.setIcon(strIcon);
			 		hasDecoration = true;
			 	}
			 	
			 	if( !TextUtils.isEmpty(strFillColor) ) {
			 		int fillColor = Color.parseColor(strFillColor);
			 		decorator.setFillColor(fillColor);
			 		hasDecoration = true;
			 	}
			 	
			 	if( !TextUtils.isEmpty(strFillTransparency) ) {
			 		// fill-alpha is a float such as 0.5; Decorator.getBackgroundColor scales it to
			 		// an alpha of 0–255.
			 		float fillAlpha = Float.parseFloat(strFillTransparency);
			 		decorator.setFillTransparency(fillAlpha);
			 		hasDecoration = true;
			 	}
			 	
			 	// A later decoration element in the same area replaces any decorator attached
			 	// earlier.
			 	if( hasDecoration ) {
			 		currentActiveArea.setDecoration(decorator);
			 	}
		 	} catch( Exception e ) {
		 		throw new MalformedActiveAreaException(version, "Malformed decoration definition.",e);		 		
		 	}
	 	}
	
	private static ActiveArea newActiveArea(String version, int page, String type, String shape) throws MalformedActiveAreaException {
		
		ActiveArea activeArea = null;
				
		// Event type requested.
		if( type.compareToIgnoreCase(TAG_TYPE_LINK) == 0 ) {
			activeArea = new LinkActiveArea(page);
		} else if( type.compareToIgnoreCase(TAG_TYPE_VIDEO) == 0 ) {
			activeArea = new VideoActiveArea(page);
		} else if( type.compareToIgnoreCase(TAG_TYPE_GALLERY) == 0 ) {
			activeArea = new GalleryActiveArea(page);
		} else {
			throw new MalformedActiveAreaException(version, "The Active Areas type isn't supported.");
		}
		
		// Shape type requested.
		// The shape definition is in the next tag so there isn't anything to do right now.
		
		activeArea.putTag(ActiveArea.TAG_TYPE, type);
		activeArea.putTag(ActiveArea.TAG_SHAPE, shape);
		return activeArea;
	}
	
}
