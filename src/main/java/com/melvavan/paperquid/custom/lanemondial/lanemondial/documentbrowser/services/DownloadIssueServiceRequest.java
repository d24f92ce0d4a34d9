/*
 * Builds the command Bundle for downloading one issue by id. The method string sends the command
 * to DocumentBrowserService.downloadIssue, which reads the id under the ISSUE_ID key.
 * DocumentBrowserServiceHelper.downloadIssue creates and submits it.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

import android.content.Context;
import android.os.Bundle;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceRequest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowser;

/**
 * Command request to download an issue through the {@link DocumentBrowserService}.
 */
public class DownloadIssueServiceRequest extends CommonServiceRequest {

    /**
     * The id of the issue to download.
     */
    private long issueId;

    /**
     * The constructor is protected, so only classes in this package or subclasses can create the
     * request, for example DocumentBrowserServiceHelper.
     */
    protected DownloadIssueServiceRequest(Context context, long issueId) {
        super(context);
        this.issueId = issueId;
    }

    /*
     ****************************************************************
     * CommonServiceRequest
     ***************************************************************
     */

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("SERVICE_COMMAND_METHOD", "com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_DOWNLOAD");
        bundle.putInt("SERVICE_API_VERSION", DocumentBrowser.API_VERSION);
        bundle.putString("SERVICE_PACKAGE", context.getPackageName());
        // The service reads this with a default of -1 and rejects any negative id as missing. It
        // also rejects an id that matches no row in the issues table, for example id 42 when no
        // such issue is stored.
        bundle.putLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", issueId);
        return bundle;
    }

    @Override
    public boolean isBackgroundRequest() {
        return true;
    }
}
