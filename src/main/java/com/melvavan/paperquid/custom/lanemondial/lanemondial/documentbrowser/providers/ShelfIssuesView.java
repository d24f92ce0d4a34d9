/*
 * Builds a SQL view that joins each issue row to its shelf row and exposes both sets of columns
 * under their plain names. The CREATE VIEW text is put together once in a static initializer from
 * the ShelfColumns and IssueColumn constants, so it follows any rename there. The view reads the
 * shelfs and issues tables, so both must exist before SQL_CREATE runs. getProjectionMap lists the
 * same names the view uses as aliases.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * The view's _id column comes from issues._id, so row ids in the view are issue ids.
 */
public class ShelfIssuesView {
	
	/**
	 * Sorting by shelf_id groups each shelf's issues together.
	 */
	public final static String DEFAULT_SORT_ORDER = IssueColumn.SHELF_ID;
		
	public static final String PATH = "shelf_issues";
	public static final Uri CONTENT_URI = Uri.parse("content://com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser/" + PATH);
	
	public final static String VIEW_NAME = "shelf_issues";
	
	public final static String SQL_CREATE;
	
	static{
		
		// Each column is prefixed with its table and given an alias with its bare name. Both
		// tables have an _id column, so the table prefix is what keeps issues._id from being
		// ambiguous.
		StringBuilder sql = new StringBuilder();
		
		sql.append("CREATE VIEW ");
		sql.append(VIEW_NAME);
		sql.append(" AS ");
				
		sql.append("SELECT ");
		
		//Shelf columns
		sql.append(ShelfColumns.TABLE_NAME).append('.').append(ShelfColumns.COLUMN_CHANNEL_PARTNER);
		sql.append(" AS ").append(ShelfColumns.COLUMN_CHANNEL_PARTNER);
		
		sql.append(", ");
		
		sql.append(ShelfColumns.TABLE_NAME).append('.').append(ShelfColumns.COLUMN_EDITOR);
		sql.append(" AS ").append(ShelfColumns.COLUMN_EDITOR);
		
		sql.append(", ");
		
		sql.append(ShelfColumns.TABLE_NAME).append('.').append(ShelfColumns.COLUMN_PUBLISHER);
		sql.append(" AS ").append(ShelfColumns.COLUMN_PUBLISHER);
		
		sql.append(", ");
		
		sql.append(ShelfColumns.TABLE_NAME).append('.').append(ShelfColumns.COLUMN_SHELF);
		sql.append(" AS ").append(ShelfColumns.COLUMN_SHELF);

		sql.append(", ");
		
		//Issue columns
		sql.append(IssueColumn.TABLE_NAME).append('.').append(IssueColumn._ID);
		sql.append(" AS ").append(IssueColumn._ID);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append(IssueColumn.SHELF_ID);
		sql.append(" AS ").append(IssueColumn.SHELF_ID);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append(IssueColumn.ID);
		sql.append(" AS ").append(IssueColumn.ID);

		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append(IssueColumn.TITLE);
		sql.append(" AS ").append(IssueColumn.TITLE);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append(IssueColumn.NUMBER);
		sql.append(" AS ").append(IssueColumn.NUMBER);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append(IssueColumn.DESCRIPTION);
		sql.append(" AS ").append(IssueColumn.DESCRIPTION);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append(IssueColumn.PRICE);
		sql.append(" AS ").append(IssueColumn.PRICE);

		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.PRODUCT_ID);
		sql.append(" AS ").append(IssueColumn.PRODUCT_ID);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.PUBLISHING_DATE);
		sql.append(" AS ").append(IssueColumn.PUBLISHING_DATE);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.TERMS);
		sql.append(" AS ").append(IssueColumn.TERMS);

		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.DOWNLOAD_TOKEN);
		sql.append(" AS ").append(IssueColumn.DOWNLOAD_TOKEN);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.LOCAL_PATH);
		sql.append(" AS ").append(IssueColumn.LOCAL_PATH);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.LOCAL_COVER_PATH);
		sql.append(" AS ").append(IssueColumn.LOCAL_COVER_PATH);

		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.REST_STATUS );
		sql.append(" AS ").append(IssueColumn.REST_STATUS);
		
		sql.append(", ");
		
		sql.append(IssueColumn.TABLE_NAME).append('.').append( IssueColumn.STATUS);
		sql.append(" AS ").append(IssueColumn.STATUS);
		
		// Without this space the last alias would run straight into FROM.
		sql.append(' ');
		
		sql.append("FROM ");
		sql.append(ShelfColumns.TABLE_NAME);
		// This is an inner join, so issues whose shelf_id matches no shelf, and shelves with no
		// issues, do not appear. For example, a shelf with _id 3 and two issues gives two rows,
		// both carrying that shelf's publisher.
		sql.append(" JOIN ");
		sql.append(IssueColumn.TABLE_NAME);
		sql.append(" ON ");
		sql.append( ShelfColumns.TABLE_NAME).append('.').append(ShelfColumns._ID);
		sql.append(" = ");
		sql.append( IssueColumn.TABLE_NAME).append('.').append(IssueColumn.SHELF_ID);
		
		SQL_CREATE = sql.toString();
	}
	
	public static Map<String, String> getProjectionMap() {
		
		// Holds 19 entries, the 15 issue columns and the 4 shelf columns, each mapped to itself.
		// These match the 19 aliases the view selects.
		Map<String, String> projectionMap = new HashMap<String, String>();		
		
		//Issue columns
		projectionMap.put(IssueColumn._ID, IssueColumn._ID);
		projectionMap.put(IssueColumn.SHELF_ID, IssueColumn.SHELF_ID);
		projectionMap.put(IssueColumn.ID, IssueColumn.ID);
		projectionMap.put(IssueColumn.TITLE, IssueColumn.TITLE);
		projectionMap.put(IssueColumn.NUMBER, IssueColumn.NUMBER);
		projectionMap.put(IssueColumn.DESCRIPTION, IssueColumn.DESCRIPTION);
		projectionMap.put(IssueColumn.PRICE, IssueColumn.PRICE);
		projectionMap.put(IssueColumn.PRODUCT_ID, IssueColumn.PRODUCT_ID);
		projectionMap.put(IssueColumn.PUBLISHING_DATE, IssueColumn.PUBLISHING_DATE);
		projectionMap.put(IssueColumn.TERMS, IssueColumn.TERMS);
		projectionMap.put(IssueColumn.DOWNLOAD_TOKEN, IssueColumn.DOWNLOAD_TOKEN);
		projectionMap.put(IssueColumn.LOCAL_PATH, IssueColumn.LOCAL_PATH);
		projectionMap.put(IssueColumn.LOCAL_COVER_PATH, IssueColumn.LOCAL_COVER_PATH);
		projectionMap.put(IssueColumn.REST_STATUS, IssueColumn.REST_STATUS);
		projectionMap.put(IssueColumn.STATUS, IssueColumn.STATUS);		
				
		//Shelf columns
		projectionMap.put(ShelfColumns.COLUMN_CHANNEL_PARTNER, ShelfColumns.COLUMN_CHANNEL_PARTNER);
		projectionMap.put(ShelfColumns.COLUMN_EDITOR, ShelfColumns.COLUMN_EDITOR);
		projectionMap.put(ShelfColumns.COLUMN_PUBLISHER, ShelfColumns.COLUMN_PUBLISHER);
		projectionMap.put(ShelfColumns.COLUMN_SHELF, ShelfColumns.COLUMN_SHELF);
		
		return projectionMap;				
	}
}
