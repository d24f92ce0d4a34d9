/*
 * Behaves as IssuesListFragment but is shown with the selector item and list layouts instead of
 * the shelf ones.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class IssuesSelectorFragment extends IssuesListFragment {

	@Override
	protected int getItemLayout() {
		return R.layout.shelf_item_selector;
	}
	
	@Override
	protected int getListLayout() {
		return R.layout.fragment_shelf_selector;
	}
	

}
