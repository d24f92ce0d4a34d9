/*
 * Pages the shelf by filter: one page per shelf filter, each a new IssuesListFragment told its
 * filter through arguments and titled with the filter's label in upper case.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ShelfPagerAdapter extends FragmentStatePagerAdapter {

	private IssuesFilterSelector.IssuesFilter[] filters;
	private Context context;

	public ShelfPagerAdapter(FragmentManager fm, Context ctx) {
		super(fm);
		this.context = ctx;
		// The filters are read once, and the page count and titles follow this array.
		this.filters = IssuesFilterSelector.getInstance().getShelfFilters();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		// IssuesListFragment.onActivityCreated turns this ordinal back into a FilterType; for
		// example, page 1 passes the ordinal of filters[1]'s type.
		args.putInt(IssuesListFragment.EXTRA_DEFAULT_FILTER_TYPE,
				this.filters[position].getType().ordinal());
		return Fragment.instantiate(this.context,
				IssuesListFragment.class.getName(), args);
	}

	@Override
	public int getCount() {
		return this.filters.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(this.filters[position].getLabelResId())
				.toUpperCase();
	}

}
