/*
 * Builds and caches the filter choices for an issue shelf and an issue store, each pairing a
 * FilterType with a label and an icon resource. getInstance hands out one shared selector, and the
 * filter arrays live in static fields. getShelfFilters builds four entries (all, purchased, free,
 * downloaded) on its first call, and getStoreFilters builds a single STORE entry; later calls
 * return the same arrays. The arrays are returned directly, so a change a caller makes to an
 * element is seen by every later caller.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class IssuesFilterSelector {
	
	// Attributes ================================================
	private static IssuesFilterSelector issuesFilterSelector = null;

	private static IssuesFilter[] shelfFilterArray = null;

	private static IssuesFilter[] storeFilterArray = null;
	
	/**
	 * IssuesFilter is an inner, non-static class, so each instance needs an enclosing selector;
	 * the arrays are therefore filled from instance methods.
	 */
	public class IssuesFilter {

		private FilterType type;
		private int labelResId;
		private int iconResId;

		public IssuesFilter(FilterType type, int labelResId, int iconResId) {
			super();
			this.type = type;
			this.labelResId = labelResId;
			this.iconResId = iconResId;
		}

		public FilterType getType() {
			return type;
		}

		public int getLabelResId() {
			return labelResId;
		}

		public int getIconResId() {
			return iconResId;
		}
	}
	
	// Constructors ==============================================
	/**
	 * Singleton pattern (GoF)
	 */
	public static IssuesFilterSelector getInstance() {
		if (null == issuesFilterSelector) {
			issuesFilterSelector = new IssuesFilterSelector();
		}
		return issuesFilterSelector;
	}

	/**
	 * Singleton pattern
	 */
	private IssuesFilterSelector() {
		super();
	}

	// Methods ===================================================
	public IssuesFilter[] getShelfFilters() {
		if (null == shelfFilterArray) {
			shelfFilterArray = new IssuesFilter[4];

			// All four shelf entries share the same icon and differ only in type and label.
			shelfFilterArray[0] = new IssuesFilter(FilterType.ALL,
					R.string.str_user_shelf_filter_all,
					R.drawable.bg_section);

			shelfFilterArray[1] = new IssuesFilter(FilterType.PAY,
					R.string.str_user_shelf_filter_purchased,
					R.drawable.bg_section);

			shelfFilterArray[2] = new IssuesFilter(FilterType.FREE,
					R.string.str_user_shelf_filter_gratis,
					R.drawable.bg_section);

			shelfFilterArray[3] = new IssuesFilter(FilterType.LOCAL,
					R.string.str_user_shelf_filter_downloaded,
					R.drawable.bg_section);
		}

		return shelfFilterArray;
	}

	public IssuesFilter[] getStoreFilters() {
		if (null == storeFilterArray) {
			storeFilterArray = new IssuesFilter[1];

			// The store entry reuses the shelf's "all" label.
			storeFilterArray[0] = new IssuesFilter(FilterType.STORE,
					R.string.str_user_shelf_filter_all,
					R.drawable.bg_section);
		}
		return storeFilterArray;
	}
	
	public interface FilterSelectorInformation {
		FilterType getDefaultFilter();
	}
	
	public enum FilterType {
		ALL, PAY, FREE, LOCAL, STORE;
	}
	
}
