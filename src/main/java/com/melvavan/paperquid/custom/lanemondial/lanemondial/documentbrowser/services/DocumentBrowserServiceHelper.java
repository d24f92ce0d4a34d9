package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

import android.content.Context;
import android.content.Intent;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.StartServiceHelper;

/**
 * Utility class to help the submission of service call requests to the
 * {@link DocumentBrowserService}.
 */
public class DocumentBrowserServiceHelper extends StartServiceHelper {
    /**
     * Custom service {@link Intent} action.
     */
    private static final String DOCUMENT_BROWSER_ACTION = "com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.BIND";

    public DocumentBrowserServiceHelper(Context context) {
        super(context);
    }


    /*
    **********************************************************************
    * Utility methods
    *********************************************************************
     */

    @Override
    protected Intent getServiceIntent() {
        // An implicit intent built from the action. It must match the action the service declares.
        return new Intent(DOCUMENT_BROWSER_ACTION);
    }
    /*
    **********************************************************************
    * Interface methods
    *********************************************************************
     */

    /**
     * Send the {@link UpdateServiceRequest} command request for the subscription enable shelfs.
     *
     * @return true if the command was submitted, false otherwise.
     */
    public boolean updateShelf() {
        // true means the command was submitted, not that the update ran. The service may skip it
        // because of the 30 s spacing or a running update.
        return submit(new UpdateServiceRequest(getContext()));
    }

    /**
     * Send the {@link DownloadIssueServiceRequest} command request for the choosen issuedId
     * @param issueId the id of the issue to download
     * @return true if the command was submitted, false otherwise.
     */
    public boolean downloadIssue(long issueId) {
        // Submission does not check the id. The service rejects negative ids and ids with no issue
        // row.
        return submit(new DownloadIssueServiceRequest(getContext(), issueId));
    }

    public boolean deleteIssues(long[] issueIds) {
        // A null array is submitted but rejected by the service as missing ISSUE_IDS.
        return submit(new DeleteIssuesServiceRequest(getContext(), issueIds));
    }
}
