/*
 * Holds one issue entry read from a JSON shelf listing and offers read-only getters for it. The
 * nested ShelfReader turns a JSON array into ShelfItem objects and reads single fields (status,
 * download token) from a single JSON object. loadArrayFromJson walks the array and passes each
 * element to createFromJson. hasLocalCover is set to false in the constructor and only shows up in
 * toString.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShelfItem {

	/**
	 * Static nested class, so its methods are called without any ShelfItem instance.
	 */
	public static class ShelfReader{
		
		/**
		 * These are JSON keys, not table columns; for example productId here corresponds to
		 * product_id in IssueColumn.
		 */
		private static final String COVER = "coverUrl";
		private static final String TERMS = "terms";
		private static final String DATE = "publishingDate";
		private static final String PRICE = "price";
		private static final String DESCRIPTION = "description";
		private static final String NUMBER = "number";
		private static final String TITLE = "title";
		private static final String PRODUCT_ID = "productId";
		private static final String ID = "id";
        private static final String DOWNLOAD_TOKEN = "downloadToken";
        private static final String ISSUE_STATUS = "status";
        public static final int ISSUE_STATUS_PUBLISHED = 60;
		
		public static ShelfItem[] loadArrayFromJson(String jsonString){
			
			// The result is null when the string is not a JSON array. Otherwise it is as long as
			// the array, and any element that fails to parse leaves null in its slot, so callers
			// must check both the array and each entry. For example, ["x", {"id":"a"}] gives
			// [null, item a].
			ShelfItem[] shelf = null;
			
			try {
				
				JSONArray jsonShelf = new JSONArray(jsonString);				
				shelf = new ShelfItem[jsonShelf.length()];
				
				for(int i = 0; i< shelf.length; i++){
					
					try {
						
						// Each element has its own try, so one bad entry does not discard the
						// rest.
						shelf[i] = createFromJson(jsonShelf.getJSONObject(i));					
						
					} catch (JSONException e) {
						Log.w("shelfItem", "Can't parse a shelf: " + e.getMessage(), e);
					}
				}	
				
			} catch (JSONException e) {
				Log.e("shelfItem", "Can't parse jsonString: "+ e.getMessage(), e);
			}
			
			return shelf;
			
		}

        /**
         * Malformed JSON throws a JSONException. optInt returns 0 when "status" is missing or not
         * a number.
         */
        public static int readIssueStatus(final String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject(jsonString);

            return jsonObject.optInt(ISSUE_STATUS);
        }

		public static ShelfItem createFromJson(JSONObject jsonObject) throws JSONException{
			
			// The id is required: getString throws when it is missing, and loadArrayFromJson then
			// leaves that slot null. The other fields are optional; optString returns "" for a
			// missing string, and a missing price becomes 0.
			String id = jsonObject.getString(ID);
			String title = jsonObject.optString(TITLE);
			String number = jsonObject.optString(NUMBER);
			String description = jsonObject.optString(DESCRIPTION);
			double price = jsonObject.optDouble(PRICE, 0);
			String cover = jsonObject.optString(COVER);			
			String date = jsonObject.optString(DATE);			
			String terms = jsonObject.optString(TERMS);			
			String productId = jsonObject.optString(PRODUCT_ID);
			
			return new ShelfItem(id, title, 
					number, description, price, 
					cover, date, terms, productId);
		}
		
		public static String readJsonDownloadToken(String jsonIssueDetail){
			
			String downloadToken = null;
			
			try {
				
				JSONObject object = new JSONObject(jsonIssueDetail);
				// Returns null when the key is missing, and also when the text is not valid JSON,
				// because the exception is caught and downloadToken stays null.
				downloadToken = object.optString(DOWNLOAD_TOKEN, null);
				
			} catch (JSONException e) {
			}
			
			return downloadToken;
		}		
		
	}
	
	private String id;
	private String title;
	private String number;
	private String description;
	private double price;
	private String coverUrl;
	private String publishingDate;
	private String terms;
	private boolean hasLocalCover;
	private String productId;
	
	public ShelfItem(String id, String title, String number, String description,
			double price, String cover, String date, String terms,
			String productId) {
		
		super();
		this.id = id;
		this.title = title;
		this.number = number;
		this.description = description;
		this.price = price;
		this.coverUrl = cover;
		this.publishingDate = date;
		this.terms = terms;
		this.hasLocalCover = false;
		this.productId = productId;
	}

	public String getId() {
		return id;
	}

	/**
	 * Returns the JSON title.
	 */
	public String getName() {
		return title;
	}

	public String getNumber() {
		return number;
	}

	public String getDescription() {
		return description;
	}

	public double getPrice() {
		return price;
	}

	public String getCoverURL() {
		return coverUrl;
	}

	public String getDate() {
		return publishingDate;
	}

	/**
	 * Returns the JSON terms.
	 */
	public String getConditions() {		
		return terms;
	}

	@Override
	public String toString() {
		// Builds a bracketed, comma-separated list of fields, such as "[id=a, title=...,
		// productId=...]", including hasLocalCover.
		String item = "[";
		
		item += "id=" + id + ", ";
		item += "title=" + title + ", ";
		item += "number=" + number + ", ";
		item += "description=" + description + ", ";
		item += "price=" + price + ", ";
		item += "cover=" + coverUrl + ", ";
		item += "publishingDate=" + publishingDate + ", ";
		item += "terms=" + terms + ", ";
		item += "hasLocalCover=" + hasLocalCover + ", ";
		item += "productId=" + productId;
		
		item += "]";
		
		return item;
	}	
	
	public String getProductId() {
		return productId;
	}	
}
