/*
 * Defines the issues table for a content provider: its URIs and MIME types, column names, two
 * status enums, ready-made WHERE clauses, and the SQL that creates the table and copies rows
 * between table versions. Every value is static and built once when the class loads, from the
 * column constants, so a renamed column changes every statement at once. The two INSERT … SELECT
 * copy statements list no target columns, so SQLite matches columns by position, and their SELECT
 * lists follow the same column order as the CREATE builders. Both copy statements write into
 * issues_temp, which must already exist from one of the *_TEMP CREATE strings. The 2-to-3 copy
 * rewrites stored paths; for example "/sdcard/.paperquid/a.pdf" becomes "/sdcard/ppq/a.pdf", and
 * the other columns are copied unchanged.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

/**
 * BaseColumns supplies _ID ("_id"), the autoincrement key that SELECT_BY_PRIMARY_KEY and both
 * CREATE builders use.
 */
public class IssueColumn implements BaseColumns {
	public static final String PATH = "issues";
	public static final Uri CONTENT_URI = Uri.parse("content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/" + PATH);

	/**
	 * CONTENT_TYPE is the MIME type for the whole issues collection at CONTENT_URI, and
	 * CONTENT_ITEM_TYPE is the type for a single issue row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue";
    /**
     * Sorting by shelf keeps the issues of one shelf next to each other.
     */
    public static final String DEFAULT_SORT_ORDER = "shelf_id";
    /**
     * This is a SimpleDateFormat pattern with a literal T between date and time; Z stands for a
     * numeric zone offset such as +0100.
     */
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The ? placeholders are filled in order from the selection arguments. For example,
     * SELECT_BY_STATUS_AND_REST_STATUS takes {status, restStatus}, and the SHELF_ID ones take the
     * shelf id before the issue id.
     */
    public static final String SELECT_BY_PRIMARY_KEY			= "_id = ?";
    public static final String SELECT_BY_STATUS 				= "status = ?";
    /**
     * REST_STATUS is written as IssueColumn.REST_STATUS because it is declared further down. Java
     * rejects a plain forward reference in a field initializer but accepts the qualified form, and
     * as a compile-time constant its value is already fixed.
     */
    public static final String SELECT_BY_NOT_STATUS_AND_REST_STATUS				= "status <> ? AND " + IssueColumn.REST_STATUS + " = ?";
    public static final String SELECT_BY_STATUS_NOT				= "status <> ?";
    public static final String SELECT_BY_REST_STATUS					= IssueColumn.REST_STATUS + " = ?";
    public static final String SELECT_BY_REST_STATUS_NOT			= IssueColumn.REST_STATUS + " <> ?";
    public static final String SELECT_BY_STATUS_AND_REST_STATUS	= "status = ? AND " + IssueColumn.REST_STATUS + " = ?";
    public static final String SELECT_BY_SHELF_ID_AND_ISSUE_ID	= IssueColumn.SHELF_ID + "= ? AND " + IssueColumn.ID + " = ?";
    public static final String SELECT_BY_SHELF_ID_AND_ISSUE_ID_AND_REST_STATUS	= IssueColumn.SHELF_ID + "= ? AND " + IssueColumn.ID + " = ? AND " + IssueColumn.REST_STATUS + " = ?";
    /**
     * These filters put the enum ordinal straight into the SQL instead of using a ?.
     * LOCAL.ordinal() is 4, so this reads "status = 4"; PAY is 0, which gives "status <> 0" in the
     * filters below.
     */
    public static final String SELECT_DOWNLOADED_ITEMS	= IssueColumn.STATUS + " = " + Integer.toString(IssueStatus.LOCAL.ordinal());
    public static final String SELECT_ALL_AVAILABLE_ITEMS   = IssueColumn.STATUS + " <> " + Integer.toString(IssueStatus.PAY.ordinal());
    /**
     * Only a price of exactly 0 matches. A NULL price matches neither this filter nor the PRICE>0
     * part of SELECT_PURCHASED_ITEMS, because SQL comparisons with NULL are never true.
     */
    public static final String SELECT_GRATIS_ITEMS   = IssueColumn.PRICE + "=0";
    /**
     * Matches priced issues whose status is no longer PAY. SELECT_STORE_ITEMS below selects the
     * rows still in PAY, the opposite status test.
     */
    public static final String SELECT_PURCHASED_ITEMS   = IssueColumn.PRICE + ">0" + " AND " + IssueColumn.STATUS + " <> " + Integer.toString(IssueStatus.PAY.ordinal());
    public static final String SELECT_STORE_ITEMS   = IssueColumn.STATUS + " = " + Integer.toString(IssueStatus.PAY.ordinal());
    public static final String SELECT_BY_SHELF_ID_AND_REST_STATUS	= IssueColumn.SHELF_ID + "= ? AND " + IssueColumn.REST_STATUS + " = ?";
    /**
     * Matches the row with the given _id only when its cover path is NULL or differs from the
     * bound path; the arguments are {_id, coverPath}. The IS NULL branch is needed because NULL <>
     * ? is never true, so a row with no cover would otherwise never match.
     */
    public static final String SELECT_BY_PRIMARY_KEY_ON_COVER_NOT_MATCH		= SELECT_BY_PRIMARY_KEY + " AND (" + IssueColumn.LOCAL_COVER_PATH + " IS NULL OR " + IssueColumn.LOCAL_COVER_PATH + " <> ? )";
    /**
     * The arguments are {_id, restStatus}, in that order.
     */
    public static final String SELECT_BY_PRIMARY_KEY_ID_AND_REST_STATUS 		= SELECT_BY_PRIMARY_KEY + " AND " + IssueColumn.REST_STATUS + " = ?";

    // Issue mandatory columns
	public static final String ID = "id";

    // Issue status
    public enum IssueStatus {
        PAY,
        AVAILABLE,
        VERIFIED,
        DOWNLOADABLE,
        LOCAL
    }

    public static final String STATUS = "status";
	
	// Extra columns
	public static final String SHELF_ID = "shelf_id";
	public static final String TITLE = "title";
	public static final String NUMBER = "number";
	public static final String DESCRIPTION = "description";
	public static final String PRICE = "price";
	public static final String PRODUCT_ID = "product_id";
	public static final String PUBLISHING_DATE = "publishing_date";
	public static final String TERMS = "terms";
	public static final String DOWNLOAD_TOKEN = "download_token";
	public static final String LOCAL_PATH = "local_path";
	public static final String LOCAL_COVER_PATH = "local_covar_path";
	/**
	 * Stored as INTEGER NOT NULL in both schema versions, so every insert has to supply a value.
	 */
	public static final String REST_STATUS = "_rest_status";

    /**
     * The ordinals run from IDLE 0 to READING 4. No filter here builds them into the SQL; all
     * rest-status tests bind the value through ?.
     */
    public enum RestStatus {
        IDLE,
        DELETING,
        CREATING,
        UPDATING,
        READING
    }

	// Table name
	public static final String TABLE_NAME = "issues";
    /**
     * issues_temp is the target table for the *_TEMP CREATE strings and for both copy statements.
     */
    public static final String TABLE_NAME_TEMP = "issues_temp";
	
	// Create SQL sentence
    private static String createSqlCreateStringV2(String tableName) {

        // Builds the schema with shelf_id as TEXT. The columns are appended in a fixed order, and
        // that order is the positional layout the copy statements' SELECT lists follow.
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE TABLE ");
        builder.append("\"");
        builder.append(tableName);
        builder.append("\"");
        builder.append(" (");

        //"_id" column: Auto increment
        builder.append("\"");
        builder.append(_ID);
        builder.append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        //shelf_id
        builder.append("\"");
        builder.append(SHELF_ID);
        // In this version shelf_id is TEXT. The V3 builder stores it as INTEGER, and that is the
        // only difference between the two builders.
        builder.append("\" TEXT NOT NULL");
        builder.append(", ");

        //id
        builder.append("\"");
        builder.append(ID);
        builder.append("\" TEXT NOT NULL");
        builder.append(", ");

        //title
        builder.append("\"");
        builder.append(TITLE);
        builder.append("\" TEXT");
        builder.append(", ");

        //number
        builder.append("\"");
        builder.append(NUMBER);
        builder.append("\" TEXT");
        builder.append(", ");

        //description
        builder.append("\"");
        builder.append(DESCRIPTION);
        builder.append("\" TEXT");
        builder.append(", ");

        //price
        builder.append("\"");
        builder.append(PRICE);
        builder.append("\" REAL");
        builder.append(", ");

        //product_id
        builder.append("\"");
        builder.append(PRODUCT_ID);
        builder.append("\" TEXT NOT NULL");
        builder.append(", ");

        // publishing_date
        builder.append("\"");
        builder.append(PUBLISHING_DATE);
        builder.append("\" TEXT");
        builder.append(", ");

        // terms
        builder.append("\"");
        builder.append(TERMS);
        builder.append("\" TEXT");
        builder.append(", ");

        // download_token
        builder.append("\"");
        builder.append(DOWNLOAD_TOKEN);
        builder.append("\" TEXT");
        builder.append(", ");

        // local_path
        builder.append("\"");
        builder.append(LOCAL_PATH);
        builder.append("\" TEXT");
        builder.append(", ");

        // local cover path
        builder.append("\"");
        builder.append(LOCAL_COVER_PATH);
        builder.append("\" TEXT");
        builder.append(", ");

        // rest_status
        builder.append("\"");
        builder.append(REST_STATUS);
        builder.append("\" INTEGER NOT NULL");
        builder.append(", ");

        // status
        builder.append("\"");
        builder.append(STATUS);
        builder.append("\" INTEGER NOT NULL");
        builder.append(", ");

        // One id may appear on several shelves but only once per shelf; inserting a second row
        // with the same (id, shelf_id) pair breaks the constraint.
        builder.append("UNIQUE (" + ID + ", " + SHELF_ID + ")");
        // The UNIQUE clause closes the column list, which is why the status column above still
        // ends with ", ".
        builder.append(" )");

        return builder.toString();
    }

    // Create SQL sentence
	private static String createSqlCreateStringV3(String tableName) {
						                    
        // Builds the same table as the V2 builder, column for column, except that shelf_id is
        // INTEGER.
        StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TABLE ");
		builder.append("\"");
		builder.append(tableName);
		builder.append("\"");		
		builder.append(" (");
		
		//"_id" column: Auto increment
		builder.append("\"");
		builder.append(_ID);
		builder.append("\" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		
		//shelf_id
		builder.append("\"");
		builder.append(SHELF_ID);
		// With INTEGER affinity, SQLite stores well-formed numeric text such as "7" as the integer
		// 7.
		builder.append("\" INTEGER NOT NULL");
		builder.append(", ");
		
		//id
		builder.append("\"");
		builder.append(ID);
		builder.append("\" TEXT NOT NULL");
		builder.append(", ");
		
		//title
		builder.append("\"");
		builder.append(TITLE);
		builder.append("\" TEXT");
		builder.append(", ");
		
		//number
		builder.append("\"");
		builder.append(NUMBER);
		builder.append("\" TEXT");
		builder.append(", ");
		
		//description
		builder.append("\"");
		builder.append(DESCRIPTION);
		builder.append("\" TEXT");
		builder.append(", ");
		
		//price
		builder.append("\"");
		builder.append(PRICE);
		builder.append("\" REAL");
		builder.append(", ");
		
		//product_id
		builder.append("\"");
		builder.append(PRODUCT_ID);
		builder.append("\" TEXT NOT NULL");
		builder.append(", ");
		
		// publishing_date
		builder.append("\"");
		builder.append(PUBLISHING_DATE);
		builder.append("\" TEXT");
		builder.append(", ");
		
		// terms
		builder.append("\"");
		builder.append(TERMS);
		builder.append("\" TEXT");
		builder.append(", ");
		
		// download_token
		builder.append("\"");
		builder.append(DOWNLOAD_TOKEN);
		builder.append("\" TEXT");
		builder.append(", ");
		
		// local_path
		builder.append("\"");
		builder.append(LOCAL_PATH);
		builder.append("\" TEXT");
		builder.append(", ");
		
		// local cover path
		builder.append("\"");
		builder.append(LOCAL_COVER_PATH);
		builder.append("\" TEXT");
		builder.append(", ");
		
		// rest_status
		builder.append("\"");
		builder.append(REST_STATUS);
		builder.append("\" INTEGER NOT NULL");
		builder.append(", ");
		
		// status
		builder.append("\"");
		builder.append(STATUS);
		builder.append("\" INTEGER NOT NULL");
		builder.append(", ");
		
		builder.append("UNIQUE (" + ID + ", " + SHELF_ID + ")");
		builder.append(" )");
		
		return builder.toString();
	}
	
	/**
	 * Each builder takes the table name, so the live table and issues_temp get the same schema for
	 * each version.
	 */
	public static final String SQL_CREATE_V2 = createSqlCreateStringV2(IssueColumn.TABLE_NAME);
    public static final String SQL_CREATE_V2_TEMP = createSqlCreateStringV2(IssueColumn.TABLE_NAME_TEMP);

    public static final String SQL_CREATE_V3 = createSqlCreateStringV3(IssueColumn.TABLE_NAME);
    public static final String SQL_CREATE_V3_TEMP = createSqlCreateStringV3(IssueColumn.TABLE_NAME_TEMP);

	// Projection map
	public static Map<String, String> getProjectionMap() {
	
		// Each call returns a new HashMap in which every column name maps to itself, so a caller
		// can change its copy without affecting other callers. The keys are _ID plus the same
		// columns that the CREATE builders define.
		Map<String, String> projectionMap = new HashMap<String, String>();
		
		projectionMap.put(_ID, _ID);
		
		// Extra columns
		projectionMap.put(SHELF_ID, SHELF_ID);
		projectionMap.put(ID, ID);
		projectionMap.put(TITLE, TITLE);
		projectionMap.put(NUMBER, NUMBER);
		projectionMap.put(DESCRIPTION, DESCRIPTION);
		projectionMap.put(PRICE, PRICE);
		projectionMap.put(PRODUCT_ID, PRODUCT_ID);
		projectionMap.put(PUBLISHING_DATE, PUBLISHING_DATE);
		projectionMap.put(TERMS, TERMS);
		projectionMap.put(DOWNLOAD_TOKEN, DOWNLOAD_TOKEN);		
		projectionMap.put(LOCAL_PATH, LOCAL_PATH);
		projectionMap.put(LOCAL_COVER_PATH, LOCAL_COVER_PATH);
		projectionMap.put(REST_STATUS, REST_STATUS);
        projectionMap.put(STATUS, STATUS);
				
		return projectionMap;				
	}

    /** DATA MOVEMENTS FOR UPGRADING THE ISSUES TABLE **/

    // Creates INSERT sentence to copy issues into issues_temp unchanged
    public final static String SQL_MOVE_DATA_INTO_TEMP_TABLE_1_TO_2 = "INSERT INTO " + TABLE_NAME_TEMP + " SELECT " +
                                                                      _ID + " , " +
                                                                      SHELF_ID + " , " +
                                                                      ID + " , " +
                                                                      TITLE + " , " +
                                                                      NUMBER + " , " +
                                                                      DESCRIPTION + " , " +
                                                                      PRICE + " , " +
                                                                      PRODUCT_ID + " , " +
                                                                      PUBLISHING_DATE + " , " +
                                                                      TERMS + " , " +
                                                                      DOWNLOAD_TOKEN + " , " +
                                                                      LOCAL_PATH + " , " +
                                                                      LOCAL_COVER_PATH + " , " +
                                                                      REST_STATUS + " , " +
                                                                      STATUS +
                                                                      " " +
                                                                      "FROM " + TABLE_NAME + ";";

    // Creates INSERT sentence to copy issues into issues_temp replacing the old external directory in file paths
    public final static String SQL_MOVE_DATA_INTO_TEMP_TABLE_2_TO_3 = "INSERT INTO " + TABLE_NAME_TEMP + " SELECT " +
            _ID + " , " +
            SHELF_ID + " , " +
            ID + " , " +
            TITLE + " , " +
            NUMBER + " , " +
            DESCRIPTION + " , " +
            PRICE + " , " +
            PRODUCT_ID + " , " +
            PUBLISHING_DATE + " , " +
            TERMS + " , " +
            DOWNLOAD_TOKEN + " , " +
            "replace(" + LOCAL_PATH   + ", \"" + "/.paperquid" + "\", \"" + "/ppq" + "\")" + " , " +
            "replace(" + LOCAL_COVER_PATH   + ", \"" + "/.paperquid" + "\", \"" + "/ppq" + "\")" + " , " +
            REST_STATUS + " , " +
            STATUS +
            " " +
            "FROM " + TABLE_NAME + ";";
}
