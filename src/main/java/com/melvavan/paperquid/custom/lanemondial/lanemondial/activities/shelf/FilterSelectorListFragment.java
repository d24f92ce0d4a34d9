package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for lists of issue filters. Subclasses supply the filters and handle a selection by
 * position. The rows follow the order of getFilters, so a clicked position indexes that array.
 */
public abstract class FilterSelectorListFragment extends Fragment {

	private static final String LIST_ITEM_LABEL = "label";

	private AbsListView selectorListView;
	private SimpleAdapter simpleAdapter;
	private IssuesFilterSelector.IssuesFilter[] filters;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// / Prepare all the mapped references
		String[] from = { LIST_ITEM_LABEL };
		int[] to = { R.id.selector_lit_item_label };

		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = null;

		// filters must not be null. Each entry becomes one row whose label is read from its string
		// resource.
		filters = getFilters();
		for (IssuesFilterSelector.IssuesFilter filter : filters) {
			map = new HashMap<String, Object>();
			map.put(LIST_ITEM_LABEL, getActivity().getString(filter.getLabelResId()));
			data.add(map);
		}

		simpleAdapter = new SimpleAdapter(getActivity(), data, R.layout.filter_selector_list_item, from, to);

		/**
		 * We check if we are using a GridView or a ListView because all its required APIs are 'hidden' in the
		 * AbsListView class
		 */
		if (selectorListView instanceof GridView) {
			((GridView) selectorListView).setAdapter(simpleAdapter);
		} else {
			((ListView) selectorListView).setAdapter(simpleAdapter);
		}

		// selectorListView was set in onCreateView, which runs before onActivityCreated.
		selectorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is sent before the row highlight is updated.
				sendFilterSelection(position);
				setListitemMarker(position);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// References are dropped so the destroyed fragment keeps no list view, adapter or filters.
		filters = null;
		selectorListView = null;
		simpleAdapter = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_filter_selector, container, false);

		selectorListView = (AbsListView) rootView.findViewById(R.id.fragment_filter_selector_list);

		return rootView;
	}

	/**
	 * Compares position with the adapter position of each laid-out child view. The matching label
	 * gets a white background at alpha 20, and all the others are made fully transparent.
	 */
	private void setListitemMarker(int position) {
		for (int i = 0; i < selectorListView.getChildCount(); i++) {
			View view = selectorListView.getChildAt(i);
			View marker = view.findViewById(R.id.selector_lit_item_label);

			if (position == selectorListView.getFirstVisiblePosition() + i) {
				marker.setBackgroundColor(Color.argb(20, 255, 255, 255));
			} else {
				marker.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Abstract method to set out the filters shown in the list. Each filter provides the resource id of its label.
	 * 
	 * @return return a list of {@link IssuesFilterSelector.IssuesFilter}
	 */
	protected abstract IssuesFilterSelector.IssuesFilter[] getFilters();

	/**
	 * Abstract method that will send to the correspondent selector the Filter Selection. Basically thist method
	 * implementation will notify (depending on which will be the implementation) a Filter Selection to the correct
	 * Filter Selector Listener.
	 * 
	 * @param filterPosition
	 *            The position, in the list, of the filter to be send.
	 */
	protected abstract void sendFilterSelection(int filterPosition);
}
