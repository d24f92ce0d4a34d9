/*
 * Hosts the issue info fragment declared in its layout and passes each new intent delivered to the
 * running instance on to that fragment.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

public class IssueInfoActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_issue_info);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The lookup uses the layout id, so it relies on the fragment that the layout created in
		// onCreate.
		IssueInfoFragment infoFragment = (IssueInfoFragment)getSupportFragmentManager().findFragmentById(R.id.issue_info_fragment);
		infoFragment.onNewActivityIntent(intent);
	}
}
