/*
 * Sets up the shelf, store and info header buttons and switches between those sections. The class
 * of the hosting activity decides which button shows its on image and whose click does nothing;
 * the other buttons start their section's activity through startSectionActivity. Store and info
 * can be hidden by boolean resources, while shelf is always shown.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.util.ActivitiesTransitions;

public class HeaderSelectorFragment extends Fragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() returns the layout inflated in onCreateView, which runs before
        // onActivityCreated.
        ImageView shelf = (ImageView) getView().findViewById(R.id.selector_shelf);
        ImageView store = (ImageView) getView().findViewById(R.id.selector_store);
        ImageView info = (ImageView) getView().findViewById(R.id.selector_info);

        // Exact class comparison: a subclass of one of these activities marks no button as
        // selected.
        final boolean shelfSelected = getActivity().getClass() == ShelfActivity.class;
        final boolean storeSelected = getActivity().getClass() == StoreActivity.class;
        final boolean infoSelected = getActivity().getClass() == InfoActivity.class;

        // GONE hides the button and leaves no space for it.
        store.setVisibility(getResources().getBoolean(R.bool.paperquid_enable_store) ? View.VISIBLE : View.GONE);
        info.setVisibility(getResources().getBoolean(R.bool.paperquid_enable_about) ? View.VISIBLE : View.GONE);

        shelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the section that is already open does nothing.
                if (!shelfSelected) {
                    Intent intent = new Intent(getActivity(), ShelfActivity.class);
                    startSectionActivity(intent);
                }
            }
        });
        shelf.setImageResource(shelfSelected ? R.drawable.btn_shelf_on : R.drawable.btn_shelf_off);

        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!storeSelected) {
                    Intent intent = new Intent(getActivity(), StoreActivity.class);
                    startSectionActivity(intent);
                }
            }
        });
        store.setImageResource(storeSelected ? R.drawable.btn_store_on : R.drawable.btn_store_off);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!infoSelected) {
                    Intent intent = new Intent(getActivity(), InfoActivity.class);
                    startSectionActivity(intent);
                }
            }
        });
        info.setImageResource(infoSelected ? R.drawable.btn_info_on : R.drawable.btn_info_off);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_header_selector, container, false);
    }

    private void startSectionActivity(Intent intent) {
        // Brings an existing instance of the target activity to the front instead of stacking a
        // new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Limits the intent to this application's package.
        intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
        startActivity(intent);

        // Called after startActivity, with the current activity, for the switch to the new
        // section.
        ActivitiesTransitions.overridePendingTransitionFade(getActivity());
    }
}
