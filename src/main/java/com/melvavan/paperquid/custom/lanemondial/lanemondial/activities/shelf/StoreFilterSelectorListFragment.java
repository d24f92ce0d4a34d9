/*
 * Filter list for the store screen: it offers the store filters and applies a tapped one to the
 * store issues list fragment. The position indexes the same array that getFilters returns, and the
 * filter is only applied when that fragment exists and is visible.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class StoreFilterSelectorListFragment extends FilterSelectorListFragment {

	@Override
	protected IssuesFilterSelector.IssuesFilter[] getFilters() {
		return IssuesFilterSelector.getInstance().getStoreFilters();
	}

	@Override
	protected void sendFilterSelection(final int position) {
		
		IssuesFilterSelector.IssuesFilter[] filters = getFilters();

		// Get the store listFragment
		IssuesListFragment issuesListFragment = (IssuesListFragment) getFragmentManager().findFragmentById(
				R.id.store_list_fragment);

		if (issuesListFragment != null && issuesListFragment.isVisible()) {
			issuesListFragment.setIssuesFilter(filters[position].getType());
		}
	}



}
