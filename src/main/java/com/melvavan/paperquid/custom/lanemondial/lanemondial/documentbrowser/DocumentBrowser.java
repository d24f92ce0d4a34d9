package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser;

/**
 * Constants of the DocumentBrowser API.
 */
public class DocumentBrowser {

	public static final int API_VERSION = 1;

	// MIME Types for cursor
    public static final String SHELF_MIME_TYPE = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf";
    /**
     * The cursor.item types describe a single row and the cursor.dir types a set of rows; each
     * pair shares one subtype.
     */
    public static final String SHELFS_MIME_TYPE= "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.shelf";
    public static final String ISSUE_MIME_TYPE= "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue";
    public static final String ISSUES_MIME_TYPE= "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue";
    /**
     * Page subtypes extend the issue subtype with ".page", so a prefix match on the issue subtype
     * also matches them.
     */
    public static final String ISSUE_PAGE_MIME_TYPE= "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue.page";
    public static final String ISSUE_PAGES_MIME_TYPE = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue.page";

    /**
     * Method to be called to update the available issues.
     */
    public static final String METHOD_UPDATE = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_UPDATE";

    /**
     * Method to be called to download an issue.
     */
    public static final String METHOD_DOWNLOAD = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_DOWNLOAD";

    /**
     * Method to be called to delete a downloaded issue.
     */
    public static final String METHOD_DELETE = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_DELETE";

    /**
     * Document browser issue identificator.
     */
    public static final String EXTRA_ISSUE_ID = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID";

    /**
     * Document browser issues list.
     */
    public static final String EXTRA_ISSUE_IDS = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_IDS";

    /**
     * Document browser issue page number.
     */
    public static final String EXTRA_ISSUE_PAGE = "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID";
}
