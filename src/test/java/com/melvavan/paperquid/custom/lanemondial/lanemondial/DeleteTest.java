/*
 * Deletes downloaded issues by three routes: the info screen's menu, the shelf's long-press action
 * and the multi-select picker. After each delete it checks the end state: the row is back to
 * DOWNLOADABLE with _rest_status=0, and the issue's folder under the external files directory is
 * gone. The shelf helpers come from IssueInfoTest. The server's answer is varied: normal, stopped,
 * a 404 for an issue it no longer has, and a textual issue id. In every case the row stays.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial;

import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.answer;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.download;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.longPress;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.openShelf;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.position;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.rowId;
import static com.melvavan.paperquid.custom.lanemondial.lanemondial.IssueInfoTest.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.Button;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.DeleteIssuesActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoFragment;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.ShelfActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn.IssueStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Test;

/** J10: deleting downloaded issues, one or several, with the server's answer deciding the row. */
public class DeleteTest extends HostTest {

	@Test
	public void deleteFromInfoMenuAsksServerAndKeepsRow() throws Exception {
		Activity shelf = openShelf(this);
		download(this, shelf, "1001");
		longPress(this, shelf, "1001", R.string.str_user_issue_btn_info);
		Activity info = host.top();
		assertEquals(IssueInfoActivity.class, info.getClass());
		// Waits until the info button reads the "read" label, which shows the download is
		// complete, before the delete entry is looked for in the menu.
		waitFor(() -> host.app().getString(R.string.str_user_issue_btn_read)
				.contentEquals(((Button) info.findViewById(R.id.issue_info_btn)).getText()));
		info.openOptionsMenu();
		Menu menu = shadowOf(info).getOptionsMenu();
		assertTrue(menu.findItem(IssueInfoFragment.MENU_DELETE).isVisible());
		menu.performIdentifierAction(IssueInfoFragment.MENU_DELETE, 0);
		// Confirms the deletion dialog with its positive button.
		answer(this, AlertDialog.BUTTON_POSITIVE);

		waitFor(() -> status(this, "1001") == IssueStatus.DOWNLOADABLE && count("id='1001' AND _rest_status=0") == 1);
		assertFalse(folder("1001").exists());
		// The delete must have queried the server with a GET of the issue's REST resource.
		assertTrue(server.requests().contains("GET /backend/rest/paperquid/lanemondial/quotidien/issues/1001"));
	}

	@Test
	public void deleteFromShelfWhileServerIsDownKeepsRow() throws Exception {
		Activity shelf = openShelf(this);
		download(this, shelf, "1002");
		// The server is stopped only after the download, so the issue is on the device while the
		// request made on delete fails.
		server.stop();
		longPress(this, shelf, "1002", R.string.str_user_issue_btn_delete);
		answer(this, AlertDialog.BUTTON_POSITIVE);

		waitFor(() -> status(this, "1002") == IssueStatus.DOWNLOADABLE && count("id='1002' AND _rest_status=0") == 1);
		assertFalse(folder("1002").exists());
	}

	@Test
	public void deleteSeveralFromPicker() throws Exception {
		Activity shelf = openShelf(this);
		download(this, shelf, "1001");
		download(this, shelf, "1002");
		// The server no longer knows 1002: it answers 404, which keeps the row as well.
		try (Stream<Path> files = Files.walk(new File(data, "lanemondial/quotidien/1002").toPath())) {
			// Reverse order deletes files before the folders that hold them, since File.delete
			// does not remove a non-empty directory.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}

		shadowOf(shelf).clickMenuItem(R.id.menu_shelf_list_fragment_delete);
		host.idle();
		Activity picker = host.top();
		assertEquals(DeleteIssuesActivity.class, picker.getClass());
		AbsListView list = (AbsListView) picker.findViewById(R.id.fragment_shelf_list);
		for (String id : new String[] { "1001", "1002" }) {
			int position = position(this, picker, id);
			// getChildAt indexes only the visible children, hence position minus the first visible
			// position; the row id is passed as the item id.
			list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, rowId(this, id));
		}
		picker.findViewById(R.id.list_action_confirm).performClick();
		answer(this, AlertDialog.BUTTON_POSITIVE);
		// Confirming the deletion returns to the shelf.
		assertEquals(ShelfActivity.class, host.top().getClass());

		// Both rows must end DOWNLOADABLE, given to the selection as the enum's ordinal in string
		// form.
		waitFor(() -> count("status=? AND _rest_status=0", "" + IssueStatus.DOWNLOADABLE.ordinal()) == 2);
		assertFalse(folder("1001").exists());
		assertFalse(folder("1002").exists());
		assertTrue(server.requests().contains("GET /backend/rest/paperquid/lanemondial/quotidien/issues/1001"));
		assertTrue(server.requests().contains("GET /backend/rest/paperquid/lanemondial/quotidien/issues/1002"));
	}

	@Test
	public void deleteIssueWithTextualId() throws Exception {
		File issue = new File(data, "lanemondial/quotidien/hs-1002");
		// Moves 1002's folder to a non-numeric id and rewrites the manifest's issueId to match, so
		// the shelf offers an issue with a textual id.
		assertTrue(new File(data, "lanemondial/quotidien/1002").renameTo(issue));
		Path manifest = new File(issue, "manifest.xml").toPath();
		Files.write(manifest, new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8)
				.replace("issueId=\"1002\"", "issueId=\"hs-1002\"").getBytes(StandardCharsets.UTF_8));
		Activity shelf = openShelf(this);
		download(this, shelf, "hs-1002");
		longPress(this, shelf, "hs-1002", R.string.str_user_issue_btn_delete);
		answer(this, AlertDialog.BUTTON_POSITIVE);

		waitFor(() -> status(this, "hs-1002") == IssueStatus.DOWNLOADABLE && count("id='hs-1002' AND _rest_status=0") == 1);
		assertFalse(folder("hs-1002").exists());
	}

	private File folder(String id) {
		// The issue's local folder, which each test expects the delete to remove.
		return new File(host.app().getExternalFilesDir(null), "ppq/lanemondial/quotidien/issues/" + id);
	}
}
