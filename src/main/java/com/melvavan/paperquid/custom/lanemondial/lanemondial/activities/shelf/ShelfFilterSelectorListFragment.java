/*
 * Supplies the shelf filters to the filter selector list and forwards a selection to the shelf
 * list fragment, which reloads its issues with the chosen filter type.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class ShelfFilterSelectorListFragment extends FilterSelectorListFragment {

	@Override
	protected IssuesFilterSelector.IssuesFilter[] getFilters() {
		return IssuesFilterSelector.getInstance().getShelfFilters();
	}

	@Override
	protected void sendFilterSelection(int position) {
		IssuesFilterSelector.IssuesFilter[] filters = getFilters();
		IssuesListFragment fragment = (IssuesListFragment) getFragmentManager()
				.findFragmentById(R.id.shelf_list_fragment);
		// The position indexes the same shelf filters. The filter is applied only when the shelf
		// list fragment is present and visible; otherwise the choice is dropped.
		if (fragment != null && fragment.isVisible()) {
			fragment.setIssuesFilter(filters[position].getType());
		}
	}

}
