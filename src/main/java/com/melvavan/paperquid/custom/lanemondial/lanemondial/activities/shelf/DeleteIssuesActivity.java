/*
 * Lets the user pick local issues in the list fragment and confirm their deletion in a dialog. On
 * yes, the chosen ids go back to the caller as an OK result and the activity finishes; the
 * activity deletes nothing itself. The fragment reports selection changes through onSelection,
 * which keeps the confirm button enabled only while at least one id is selected.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;

/**
 * Shows the local issues in an {@link IssuesListFragment} and lets the user select the ones to delete. After the
 * user confirms, the selected issue ids are returned as the activity result.
 */
public class DeleteIssuesActivity extends IssuesFragmentActivity implements View.OnClickListener,
		IssuesListFragment.OnActionListener {

	private static final String TAG = "melvavan-" + DeleteIssuesActivity.class.getSimpleName();

	private View confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_issues);

		confirmButton = findViewById(R.id.list_action_confirm);
		confirmButton.setOnClickListener(this);

		// Registering here makes the fragment call onSelection when its selection changes; if the
		// layout has no such fragment, the button state is set only in onStart.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.local_issues_list_fragment);
		if (fragment != null && fragment instanceof IssuesListFragment) {
			IssuesListFragment issuesListFragment = (IssuesListFragment) fragment;
			issuesListFragment.addActionListener(this);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// Recomputed on each start so that a selection already held by the fragment shows in the
		// button; a null or empty array disables it.
		long[] selectedIds = getSelectedIds();
		confirmButton.setEnabled(selectedIds != null && selectedIds.length > 0);
	}

	@Override
	public IssuesFilterSelector.FilterType getDefaultFilter() {
		return IssuesFilterSelector.FilterType.LOCAL;
	}

	@Override
	public void onClick(View v) {
		if (v.equals(confirmButton)) {
			showConfirmDialog(getSelectedIds());
		}
	}

	private void showConfirmDialog(final long[] ids) {
		// getSelectedIds returns null when the fragment is missing or not visible; then a toast is
		// shown and the exception is thrown, so no dialog opens.
		if (ids == null) {
			Log.w(TAG, "Cannot delete the issues 'cause the extra value with the issues ids is missing.");
			Toast.makeText(this, R.string.str_user_delete_deleted, Toast.LENGTH_SHORT).show();
			throw new UnsupportedOperationException(
					"Cannot delete the issues 'cause the extra value with the issues ids is missing.");
		} else {
			Log.v(TAG, "Open confirm dialog before delete " + ids.length + " issue(s)");

			AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
			confirmDialogBuilder.setCancelable(true);
			confirmDialogBuilder.setTitle(R.string.str_user_issue_checklist_dialog_title);
			confirmDialogBuilder.setMessage(getResources().getString(R.string.str_user_issue_checklist_dialog_content,
					ids.length));
			// With a null listener, No only dismisses the dialog and the activity stays open.
			confirmDialogBuilder.setNegativeButton(R.string.str_user_dialog_btn_no, null);
			confirmDialogBuilder.setPositiveButton(R.string.str_user_dialog_btn_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent data = new Intent();
					// The caller reads the ids under this key; they are the only payload of the
					// result.
					data.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_IDS",
							ids);
					setResult(RESULT_OK, data);
					finish();
				}
			});
			confirmDialogBuilder.create().show();
		}
	}

	private long[] getSelectedIds() {
		long[] selectedIds = null;

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.local_issues_list_fragment);
		// Unless the fragment is found, visible and an IssuesListFragment, the method returns
		// null.
		if (fragment != null && fragment.isVisible() && fragment instanceof IssuesListFragment) {
			IssuesListFragment issuesListFragment = (IssuesListFragment) fragment;
			selectedIds = issuesListFragment.getSelectedIds();
		}

		return selectedIds;
	}

	@Override
	public void onSelection() {
		long[] selectedIds = getSelectedIds();
		confirmButton.setEnabled(selectedIds != null && selectedIds.length > 0);
	}
}
