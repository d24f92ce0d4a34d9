/*
 * Builds the command Bundle for a delete request from a list of issue ids. Its keys match the ones
 * DocumentBrowserService reads: the method string sends the command to removeIssues, which then
 * reads the id array under the ISSUE_IDS key. DocumentBrowserServiceHelper.deleteIssues creates
 * this request and submits it.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

import android.content.Context;
import android.os.Bundle;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowser;

/**
 * Command request to delete issues through the {@link DocumentBrowserService}.
 */
public class DeleteIssuesServiceRequest extends CommonServiceRequest {

    /**
     * The list of the the ids of the issues to delete.
     */
    private long[] issueIds;

    public DeleteIssuesServiceRequest(Context context, long[] issueIds) {
        super(context);
        this.issueIds = issueIds;
    }

    /*
     ****************************************************************
     * CommonServiceRequest
     ***************************************************************
     */

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // DocumentBrowserService.handleCommand compares this string to choose removeIssues; any
        // other value fails as an unknown command.
        bundle.putString("SERVICE_COMMAND_METHOD", "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_DELETE");
        bundle.putInt("SERVICE_API_VERSION", DocumentBrowser.API_VERSION);
        bundle.putString("SERVICE_PACKAGE", context.getPackageName());
        // If the array is null, the key is read back as null and removeIssues rejects the command
        // as invalid. An empty array passes that check.
        bundle.putLongArray("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_IDS", issueIds);
        return bundle;
    }

    @Override
    public boolean isBackgroundRequest() {
        return true;
    }
}
