/*
 * Handles a click on a link area by choosing an action from the destination's scheme, checked
 * without regard to case. "mc3:" links open an issue inside the app. "tel:", "sms:" and "mailto:"
 * links go to an external app through ACTION_VIEW. Anything else is treated as a web address. When
 * no activity can take an external intent, a short toast matching the scheme is shown instead.
 * Internal links are parsed into publisher, shelf and issue, then looked up in the shelf-issues
 * provider. A downloaded issue opens in the pager, and any other issue opens in IssueInfoActivity.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfIssuesView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkActiveArea extends ActiveArea {
    private static final String TAG = "melvavan-" + LinkActiveArea.class.getSimpleName();

    private String uri;

    public LinkActiveArea(int pageNumber) {
        super(pageNumber);
    }

    public void setDestination(String uri) {
        this.uri = uri;
    }

    @Override
    public void performClick(Context context) {
        // The checks run in this order. A destination matching none of the four prefixes falls
        // through to the web branch.
        if (uri.toLowerCase().startsWith("mc3:")) {
            performInternalLink(context);

        } else if (uri.toLowerCase().startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (isCallable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.str_unsupported_tel, Toast.LENGTH_SHORT).show();
            }
        } else if (uri.toLowerCase().startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (isCallable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.str_unsupported_sms, Toast.LENGTH_SHORT).show();
            }

        } else if (uri.toLowerCase().startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (isCallable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.str_unsupported_email, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!uri.toLowerCase().startsWith("http:") && !uri.toLowerCase().startsWith("https:")) {
                uri = "http://" + uri;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (isCallable(context, intent)) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, R.string.str_unsupported_web, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the result to activities that accept CATEGORY_DEFAULT, which is
     * what startActivity needs for an implicit intent. An empty list means the toast is shown
     * instead of a launch.
     */
    private boolean isCallable(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().
                queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void performInternalLink(Context context) {
        Uri mc3uri = Uri.parse(uri);

        // The groups are greedy, so "/db01/open/p/s/42" gives publisher "p", shelf "s" and issue
        // "42". "/db01/open/a/b/c/d" gives publisher "a/b". find() does not anchor the match, so a
        // leading path segment is also accepted.
        Pattern pattern = Pattern.compile("/db01/open/(.*)/(.*)/(.*)");
        // An opaque link (no "//" after the scheme) has no path and no authority.
        Matcher matcher = pattern.matcher(mc3uri.getPath() != null ? mc3uri.getPath() : "");

        boolean valid = true;
        String publisher = null;
        String paperquid = null;
        String issue = null;

        valid &= (mc3uri.getScheme().compareToIgnoreCase("mc3") == 0);
        valid &= (mc3uri.getAuthority() != null && mc3uri.getAuthority().compareToIgnoreCase("documentbrowser") == 0);
        valid &= matcher.find();

        if (valid) {
            publisher = matcher.group(1);
            valid &= (publisher != null);

            paperquid = matcher.group(2);
            valid &= (paperquid != null);

            issue = matcher.group(3);
            valid &= (issue != null);
        }

        if (valid) {
            // The page query parameter is optional. It is passed as a string and parsed only when
            // the intent is built.
            String page = mc3uri.getQueryParameter("page");
            openInternalLink(context, publisher, paperquid, issue, page);
        } else {
            Log.e(TAG, "Malformaed internal link: " + uri);
        }
    }


    /**
     * Looks up the issue row by publisher, shelf and issue id. It needs only the row id, which
     * goes into the launch intent, and the status, which picks the activity.
     */
    private void openInternalLink(Context context, String publisher, String paperquid, String issue, String page) {
        String[] projection = new String[] {
                "_id",
                "status"
        };

        String selection = "publisher=? AND shelf=? AND id=?";
        String[] selectionArgs = new String[] { publisher, paperquid, issue };

        Cursor cursor = context.getContentResolver().query(ShelfIssuesView.CONTENT_URI, projection,
                selection, selectionArgs, null);

        // A link to an issue missing from the local table only logs an error, and nothing is
        // opened.
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            // The status column holds the ordinal of IssueColumn.IssueStatus, so only issues whose
            // status is LOCAL open in the pager.
            if (status == IssueColumn.IssueStatus.LOCAL.ordinal()) {
                Log.i(TAG, "Open issue pager: " + issue);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The custom MIME type, together with setPackage below, makes only this app's
                // issue viewer resolve the implicit intent.
                intent.setType("vnd.android.cursor.item/com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.issue");
                intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID",
                        cursor.getLong(cursor.getColumnIndex("_id")));

                // A page value that is not a number is logged and left out, and the issue still
                // opens at its default page.
                if (page != null)  {
                    try {
                        int pageNumber = Integer.parseInt(page);
                        intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.PAGE_ID",
                                pageNumber);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid page number format: " + page, e);
                    }
                }

                intent.setPackage("com.melvavan.paperquid.custom.lanemondial.lanemondial");
                context.startActivity(intent);
            } else {
                // Any other status opens the issue's info screen in this app instead.
                Intent intent = new Intent(context, IssueInfoActivity.class);
                intent.setPackage(context.getPackageName());
                intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID",
                        cursor.getLong(cursor.getColumnIndex("_id")));
                context.startActivity(intent);
            }
        } else {
            Log.e(TAG, "Issue not found into the local database.");
        }

        // The cursor is closed on both the found and the not-found path.
        cursor.close();
    }
}
