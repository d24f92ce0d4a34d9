package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

/**
 * Picks a page of an issue from its thumbnails; the IssueThumbnailsFragment of the layout does
 * the work and sets the result.
 */
public class IssueThumbnailsActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue_thumbnails);
	}
}
