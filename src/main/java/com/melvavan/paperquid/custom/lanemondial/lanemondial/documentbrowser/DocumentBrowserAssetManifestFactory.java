/*
 * Builds a DocumentBrowserAssetManifest from manifest XML with a pull parser. newManifest calls
 * readManifest, which creates the parser and returns null on parse or I/O errors, then closes the
 * stream. parseManifest walks the events keeping a stack of the open recognised elements:
 * manifest, pages and page. The top of that stack decides how the next start tag is read. Under
 * the root, children set the version and the file and base paths; under pages, page elements add
 * page records; under a page, children set that page's file names.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A Manifest Factory class to be used to extract the manifest.xml of a Document Browser PDF from a
 * XML file.
 */
public abstract class DocumentBrowserAssetManifestFactory {
    private static final String TAG = "melvavan-" + DocumentBrowserAssetManifestFactory.class.getSimpleName();

    private static final String MANIFEST_TAG_ROOT = "manifest";
    /**
     * Attribute names on the root element; an absent attribute gives null, so the matching field
     * stays null.
     */
    private static final String MANIFEST_TAG_ROOT_CUSTOMER = "customer";
    private static final String MANIFEST_TAG_ROOT_SHELF_NAME = "paperquid";
    private static final String MANIFEST_TAG_ROOT_ISSUE_ID = "issueId";

    /**
     * Root children whose text gives one value or base path.
     */
    private static final String MANIFEST_TAG_VERSION = "version";
    private static final String MANIFEST_TAG_COVER = "cover";
    private static final String MANIFEST_TAG_DOCUMENT = "document";
    private static final String MANIFEST_TAG_THUMBNAILS = "thumbnails";
    private static final String MANIFEST_TAG_LOW_RESOLUTION = "low_resolution";
    private static final String MANIFEST_TAG_HIGH_RESOLUTION = "high_resolution";
    private static final String MANIFEST_TAG_ACTIVE_AREAS = "active_areas";
    private static final String MANIFEST_TAG_SPLASH_VIDEO = "splash_video";

    private static final String MANIFEST_TAG_PAGES = "pages";
    private static final String MANIFEST_TAG_PAGE = "page";
    /**
     * Number and interval are attributes of each page element, and both must parse as integers.
     */
    private static final String MANIFEST_TAG_PAGE_NUMBER = "number";
    private static final String MANIFEST_TAG_PAGE_INTERVAL = "interval";
    /**
     * These repeat root-level names; the stack top decides whether they set a base path or a file
     * of the current page.
     */
    private static final String MANIFEST_TAG_PAGE_LOW_RESOLUTION = "low_resolution";
    private static final String MANIFEST_TAG_PAGE_HIGH_RESOLUTION = "high_resolution";
    private static final String MANIFEST_TAG_PAGE_THUMBNAILS = "thumbnail";

    /**
     * @param input Parser of the manifest XML file.
     * @return DocumentBrowserAssetManifest representation of that XML file.
     * @throws org.xmlpull.v1.XmlPullParserException If the XML is not well formed.
     * @throws java.io.IOException If the manifest could not be read from the file.
     */
    private static DocumentBrowserAssetManifest parseManifest(XmlPullParser input)
            throws XmlPullParserException, IOException {
        // Holds only recognised open elements, so unknown elements never change the level their
        // children are read at.
        Stack<String> parent = new Stack<>();
        boolean runParsing = true;
        DocumentBrowserAssetManifest documentBrowserAsset = new DocumentBrowserAssetManifest();
        DocumentBrowserAssetManifest.DocumentBrowserPage currentDocumentBrowserAssetPage = null;
        // Starts from the current event instead of calling next, so a fresh parser's
        // START_DOCUMENT is handled too.
        int eventType = input.getEventType();
        while (runParsing) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT: {
                    parent.clear();
                    currentDocumentBrowserAssetPage = null;
                    break;
                }
                case XmlPullParser.START_TAG: {
                    // While no root is open, start tags not named manifest are skipped, whatever
                    // their depth.
                    if (parent.size() == 0) {
                        if (input.getName().equalsIgnoreCase(
                                MANIFEST_TAG_ROOT)) {
                            parent.push(MANIFEST_TAG_ROOT);
                            documentBrowserAsset.setPublisher(input.getAttributeValue(null, MANIFEST_TAG_ROOT_CUSTOMER));
                            documentBrowserAsset.setShelf(input.getAttributeValue(null, MANIFEST_TAG_ROOT_SHELF_NAME));
                            documentBrowserAsset.setIssueId(input.getAttributeValue(null, MANIFEST_TAG_ROOT_ISSUE_ID));
                        }
                    } else {
                        if (parent.peek().equalsIgnoreCase(MANIFEST_TAG_ROOT)) {
                            if (input.getName().equalsIgnoreCase(MANIFEST_TAG_VERSION)) {
                                // nextText returns the element text and leaves the parser on its
                                // end tag, so the next call moves past that element.
                                documentBrowserAsset.setVersion(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_DOCUMENT)) {
                                documentBrowserAsset.setPdfPath(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_COVER)) {
                                documentBrowserAsset.setCoverPath(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_SPLASH_VIDEO)) {
                                documentBrowserAsset.setSplashVideoPath(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_ACTIVE_AREAS)) {
                                documentBrowserAsset.setActiveAreasPath(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_THUMBNAILS)) {
                                documentBrowserAsset.setThumbnailsBasePath(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_LOW_RESOLUTION)) {
                                documentBrowserAsset.setLowResolutionBasePath(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_HIGH_RESOLUTION)) {
                                documentBrowserAsset.setHighResolutionBasePath(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_PAGES)) {
                                // Pushed only for a pages element directly under the root; pages
                                // found elsewhere are ignored.
                                parent.push(MANIFEST_TAG_PAGES);
                                currentDocumentBrowserAssetPage = null;
                            }
                        } else if (parent.peek().equalsIgnoreCase(MANIFEST_TAG_PAGES)) {
                            if (input.getName().equalsIgnoreCase(MANIFEST_TAG_PAGE)) {
                                try {
                                    // A missing attribute (null) or non-numeric text makes
                                    // parseInt throw. For example number="3" interval="2" calls
                                    // addPage(3, 2), but interval="x" skips the whole page.
                                    int pageNumber = Integer.parseInt(input.getAttributeValue(null, MANIFEST_TAG_PAGE_NUMBER));
                                    int pageInterval = Integer.parseInt(input.getAttributeValue(null, MANIFEST_TAG_PAGE_INTERVAL));
                                    // Pushed only after both numbers parse, so a skipped page
                                    // leaves pages on top. Its children then fail the page test
                                    // and are ignored.
                                    parent.push(MANIFEST_TAG_PAGE);
                                    currentDocumentBrowserAssetPage = documentBrowserAsset.addPage(pageNumber, pageInterval);
                                } catch (NumberFormatException exception) {
                                    Log.e(TAG, "Skip malformed page.", exception);
                                    currentDocumentBrowserAssetPage = null;
                                }

                            }
                        } else if (parent.peek().equalsIgnoreCase(MANIFEST_TAG_PAGE)
                                && (currentDocumentBrowserAssetPage != null)) {
                            if (input.getName().equalsIgnoreCase(MANIFEST_TAG_PAGE_THUMBNAILS)) {
                                currentDocumentBrowserAssetPage.setThumbnail(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_PAGE_LOW_RESOLUTION)) {
                                currentDocumentBrowserAssetPage.setLowResolution(input.nextText());
                            } else if (input.getName().equalsIgnoreCase(MANIFEST_TAG_PAGE_HIGH_RESOLUTION)) {
                                currentDocumentBrowserAssetPage.setHighResolution(input.nextText());
                            }
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG: {
                    // Pops only when the closing element is the stack top, so the end tag of an
                    // element that was not pushed (unknown, or a skipped page) keeps the level.
                    // End tags of elements read with nextText never arrive here.
                    if (parent.size() != 0 && parent.peek().equalsIgnoreCase(input.getName())) {
                        // Only root, pages and page are ever pushed, so these branches cover every
                        // match.
                        if (parent.peek().equalsIgnoreCase(MANIFEST_TAG_ROOT)
                                || parent.peek().equalsIgnoreCase(MANIFEST_TAG_PAGES)) {
                            parent.pop();
                        } else if (parent.peek().equalsIgnoreCase(MANIFEST_TAG_PAGE)) {
                            parent.pop();
                            if (currentDocumentBrowserAssetPage != null) {
                                // Cleared so that no later tag writes into a page that is already
                                // closed.
                                currentDocumentBrowserAssetPage = null;
                            }
                        }
                    }
                    break;
                }
                case XmlPullParser.END_DOCUMENT:
                    // Ends the loop once the whole document has been read; any element still open
                    // is dropped with the stack.
                    runParsing = false;
                    parent.clear();
                    currentDocumentBrowserAssetPage = null;
                    break;
            }
            eventType = input.next();
        }
        // A document without a manifest root still yields a manifest, with null fields and no
        // pages.
        return documentBrowserAsset;
    }

    /**
     * @param input Input stream of the manifest XML file.
     * @return DocumentBrowserAssetManifest representation of that XML file.
     */
    private static DocumentBrowserAssetManifest readManifest(InputStream input) {
        // Stays null when the parser cannot be built or the XML or stream fails, so callers must
        // check for null.
        DocumentBrowserAssetManifest result = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlInput = factory.newPullParser();
            // A null encoding lets the parser detect it from the document itself.
            xmlInput.setInput(input, null);
            result = parseManifest(xmlInput);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e(TAG, "Cannot create the XML manifest parser.", e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Manifest file not found.", e);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the manifest file.", e);
        }
        return result;
    }

    /**
     * @param assetFile Input stream of the manifest XML file, closed after reading.
     * @return DocumentBrowserAssetManifest representation of that XML file.
     */
    public static DocumentBrowserAssetManifest newManifest(InputStream assetFile) {
        // Parsing runs first and the stream is closed afterwards whatever the outcome. Only a null
        // stream skips the close.
        DocumentBrowserAssetManifest result = readManifest(assetFile);
        if (assetFile != null) {
            try {
                assetFile.close();
            } catch (IOException exception) {
                Log.w(TAG, "Cannot close the manifest input stream.", exception);
            }
        }
        return result;
    }
}
