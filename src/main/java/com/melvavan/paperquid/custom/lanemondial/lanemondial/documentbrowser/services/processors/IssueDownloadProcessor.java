/*
 * Moves one stored issue through a chain of server and file steps until its assets are on the
 * device, and keeps its progress in the issue row. The status column records how far the issue has
 * got, and _rest_status marks the row as being worked on. downloadIssue claims the row, then
 * _downloadIssue reads the current status and runs one step: verify the purchase receipt, use it
 * to get a download token, or fetch the manifest and every asset it lists. Each receipt step
 * writes the new status and posts _downloadIssue again, so the chain resumes from the row alone.
 * The success, error and failure handlers each reset _rest_status to IDLE and report to the
 * optional notifier and callback.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.billing.Utils;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifest;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.DocumentBrowserAssetManifestFactory;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfIssuesView;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.ShelfItem;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.DownloadTask;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.RemoteResource;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.ErrorMessage;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.IssueReceipt;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.PaperquidServicesProperties;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.notifications.DownloadNotifier;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.Receipt;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.payment.services.PaymentServiceHelper;
import com.melvavan.platform.client.commons.jrest.AsyncHttpRestConnector;
import com.melvavan.platform.client.commons.jrest.HttpRestResponse;
import com.melvavan.platform.client.commons.jrest.IAsyncRestCallback;
import com.melvavan.platform.client.commons.jrest.ICrudAsyncConnector;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;

/**
 * One instance keeps a REST connector, a ResourcesManager and a cached CDNProvider across
 * downloads, so a later issue whose CDN URL matches reuses the cached provider.
 */
public class IssueDownloadProcessor {

    private static final String TAG = "DownloadProcessor";
    /**
     * Header name under which the authorization token is sent on each request made by the REST
     * connector.
     */
    private static final String AUTHENTICATION_TOKEN_HEADER = "PPQ-AUTH";

    /**
     * Builds the connector shared by the two receipt calls and by each CDNProvider: requests go to
     * the configured host, ask for JSON responses and carry the token under the header above.
     */
    private static ICrudAsyncConnector<String, HttpRestResponse> createHttpRestConnector(String host, ExecutorService executorService,
                                                                                         String authorizationToken) {
        AsyncHttpRestConnector httpRestConnector = new AsyncHttpRestConnector(executorService, host);
        httpRestConnector.setAcceptedResponseType("application/json");
        httpRestConnector.setTokenAuthentication(AUTHENTICATION_TOKEN_HEADER, authorizationToken);
        return httpRestConnector;
    }

    private ICrudAsyncConnector<String, HttpRestResponse> restConnector;
    private ResourcesManager resourcesManager;
    private PaperquidServicesProperties paperquidServicesProperties;
    private ContentResolver contentResolver;
    /**
     * Null until the first DOWNLOADABLE step. It is replaced whenever the CDN URL derived from a
     * download token differs from the one it was built for, and it is handed to both asset queues.
     */
    private CDNProvider cdnProvider;
    /**
     * Optional listener; each outcome handler checks it for null, so downloads also run without
     * one.
     */
    private ProcessCallback processCallback;
    /**
     * May be null; each use is guarded, and downloadAssets puts a no-op byte listener in its place
     * when it is.
     */
    private DownloadNotifier downloadNotifier;
    private Context context;

    /**
     * Only wires dependencies; no network or database work happens until downloadIssue. Instance
     * field initializers run before this body, so mainHandler is bound to the Looper of the thread
     * that constructs this object, and that thread must have one.
     */
    public IssueDownloadProcessor(PaperquidServicesProperties paperquidServicesProperties,
                                  ContentResolver contentResolver,
                                  ExecutorService restExecutorService,
                                  ExecutorService downloadExecutorService,
                                  String authorizationToken,
                                  DownloadNotifier downloadNotifier, Context context) throws ExternalFolderUnavailableException {
        this.restConnector = createHttpRestConnector(paperquidServicesProperties.getHost(), restExecutorService, authorizationToken);
        this.resourcesManager = new ResourcesManager(downloadExecutorService, contentResolver, context);
        this.paperquidServicesProperties = paperquidServicesProperties;
        this.contentResolver = contentResolver;
        this.cdnProvider = null;
        this.processCallback = null;
        this.downloadNotifier = downloadNotifier;
        this.context = context;
    }

    /**
     * Replaces any earlier listener; a download already running reports to whichever listener is
     * set when it finishes, because the field is read at that moment.
     */
    public void setCallbackListener(ProcessCallback processCallback) {
        this.processCallback = processCallback;
    }

    private void processDownloadSuccess(long _id){
        // Only the success path writes status, setting LOCAL together with _rest_status IDLE in
        // one update, which releases the claim made by downloadIssue.
        changeIssueStatus(_id, IssueColumn.IssueStatus.LOCAL, IssueColumn.RestStatus.IDLE, null);
        if (this.downloadNotifier != null){
            this.downloadNotifier.completed(_id);
        }
        if (this.processCallback != null){
            this.processCallback.success();
        }
    }

    /**
     * Called when a server call returns an error message.
     * @param errorMessage  the message with the error
     * @param _id the issue identifier
     */
    private void processDownloadError(ErrorMessage errorMessage, long _id){
        // Status is passed as null, so it keeps the last step reached. A later downloadIssue
        // resumes there: for example at VERIFIED when the receipt was verified but using it
        // failed.
        changeIssueStatus(_id, null, IssueColumn.RestStatus.IDLE, null);
        if (this.downloadNotifier != null){
            this.downloadNotifier.error(_id, errorMessage);
        }
        if (this.processCallback != null){
            this.processCallback.error(errorMessage);
        }
    }

    /**
     * Called when the download fails with an internal error (exception or local problem).
     * @param failure  the exception we got
     * @param _id the issue identifier
     */
    private void processDownloadFail(Throwable failure, long _id){
        // Same release as processDownloadError: status is kept and only _rest_status goes back to
        // IDLE, so the issue can be claimed again.
        changeIssueStatus(_id, null, IssueColumn.RestStatus.IDLE, null);
        if (this.downloadNotifier != null){
            this.downloadNotifier.error(_id, failure);
        }
        if (this.processCallback != null){
            this.processCallback.failed(failure);
        }
    }

    public void downloadIssue(final long _id){
        // The notifier hears about the issue before the claim is tried, so it also sees issues
        // that are then rejected.
        if (this.downloadNotifier != null){
            this.downloadNotifier.newIssue(_id);
        }

        // The claim condition: the row must be IDLE and sit in one of the three statuses the step
        // machine can advance, so LOCAL and every other status is refused. Values are enum
        // ordinals, matching how changeIssueStatus stores them.
        StringBuilder inStatusClause = new StringBuilder();
        inStatusClause.append("_rest_status").append(" = ").append(IssueColumn.RestStatus.IDLE.ordinal());
        inStatusClause.append(" AND (");
        inStatusClause.append("status").append(" = ").append(IssueColumn.IssueStatus.AVAILABLE.ordinal());
        inStatusClause.append(" OR ");
        inStatusClause.append("status").append(" = ").append(IssueColumn.IssueStatus.VERIFIED.ordinal());
        inStatusClause.append(" OR ");
        inStatusClause.append("status").append(" = ").append(IssueColumn.IssueStatus.DOWNLOADABLE.ordinal());
        inStatusClause.append(")");

        // Claiming and checking are one conditional update. A row that is already claimed or has
        // another status matches nothing, and changed stays 0.
        int changed = this.changeIssueStatus(_id, null, IssueColumn.RestStatus.UPDATING, inStatusClause.toString());

        if (changed > 0){
            try{
                // Only the first step runs synchronously here. An IllegalStateException for a
                // missing row or an unexpected status lands in this catch and is reported as a
                // failure, which also writes _rest_status back to IDLE.
                this._downloadIssue(_id);
            }catch(RuntimeException error){
                this.processDownloadFail(error, _id);
            }
        }else{
            // Zero changed rows covers both a missing issue and one that is already claimed or in
            // another status; the two cases are not told apart.
            ErrorMessage errorMessage = new ErrorMessage(ErrorMessage.UNKNOWN_ERROR_CODE);
            errorMessage.setMessage("Cannot find issue ready for the download, both issue doesn't exist or is beeing processed by another process.");
            this.processDownloadError(errorMessage, _id);
        }
    }

    /**
     * Runs exactly one step for the status currently stored, chosen by the switch below. It must
     * only be called while the row is claimed, and it never changes _rest_status itself.
     */
    private void _downloadIssue(final long _id){
        String[] issuesProjection = new String[]{"publisher",
                                                 "shelf",
                                                 "id",
                                                 "download_token",
                                                 "status",
                                                 "product_id",
                                                 "shelf_id",
                                                 "price"};
        // Reads from the shelf issues view, which supplies publisher and shelf names next to the
        // issue columns; every write in this class goes to IssueColumn.CONTENT_URI instead.
        Cursor cursor = contentResolver.query(ShelfIssuesView.CONTENT_URI, issuesProjection, "_id = ?", new String[]{Long.toString(_id)}, null);

        try{
            if (cursor.moveToFirst()){
                // Status is stored as an enum ordinal and decoded by indexing values(), so
                // reordering the IssueStatus constants would change the meaning of stored rows.
                // Every column is copied into a final local, so the asynchronous callbacks below
                // never touch the cursor, which the finally block closes as soon as the switch
                // returns.
                final IssueColumn.IssueStatus status = IssueColumn.IssueStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))];
                final long shelfId = cursor.getLong(cursor.getColumnIndex("shelf_id"));
                final String issueId = cursor.getString(cursor.getColumnIndex("id"));
                final String publisher = cursor.getString(cursor.getColumnIndex("publisher"));
                final String shelfName = cursor.getString(cursor.getColumnIndex("shelf"));
                final String productId = cursor.getString(cursor.getColumnIndex("product_id"));
                final float price = cursor.getFloat(cursor.getColumnIndex("price"));

                switch (status){
                    case AVAILABLE:
                        Log.i(TAG, "Download: AVAILABLE -> VERIFIED step -- verify for issue " + _id);
                        // Paid issues, priced above zero, need the store receipt first; it is
                        // loaded asynchronously through PaymentServiceHelper and delivered to this
                        // Handler. Free issues go to verifyReceipt at once with null receipt data.
                        if (price > 0F) {
                            // new Handler(callback) binds to the Looper of the current thread, so
                            // the payment result is handled on the thread that ran this step.
                            Handler paymentHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    // SERVICE_RESULT 0 means a receipt came back; its data is
                                    // formatted with the public key read from the context before
                                    // it is sent. Any other result ends the download as an error
                                    // with generic code 0. Returning false lets the Handler also
                                    // run its own handleMessage.
                                    int result = msg.getData().getInt("SERVICE_RESULT");
                                    switch (result){
                                        case 0:
                                            Log.d(TAG, "payment receipt retrieved for issue " + _id);
                                            Receipt receipt = msg.getData().getParcelable("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPT");
                                            verifyReceipt(_id, shelfId, issueId, productId, receipt.formatData(Utils.readPublicKey(context)), publisher, shelfName);
                                            break;
                                        default :
                                            Log.w(TAG, "payment receipt not found for issue " + _id);
                                            ErrorMessage errorMessage = new ErrorMessage(0);
                                            errorMessage.setGenericCode(0);
                                            errorMessage.setMessage("payment informations missing");
                                            processDownloadError(errorMessage, _id);
                                            break;
                                    }
                                    return false;
                                }
                            });
                            PaymentServiceHelper paymentHelper = new PaymentServiceHelper(context, paymentHandler);
                            paymentHelper.loadReceipt(productId);
                        }else{
                            verifyReceipt(_id, shelfId, issueId, productId, null, publisher, shelfName);
                        }
                        break;
                    case VERIFIED:
                        Log.i(TAG, "Download: VERIFIED -> DOWNLOADABLE step -- use receipt for issue " + _id);
                        // Same receipt loading as the AVAILABLE case, but the formatted receipt
                        // goes to useReceipt, whose server answer holds the download token.
                        if (price > 0F) {
                            Handler paymentHandler = new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    int result = msg.getData().getInt("SERVICE_RESULT");
                                    switch (result){
                                        case 0:
                                            Log.d(TAG, "payment receipt retrieved for issue " + _id);
                                            Receipt receipt = msg.getData().getParcelable("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.payment.RECEIPT");
                                            useReceipt(_id, shelfId, issueId, productId, receipt.formatData(Utils.readPublicKey(context)), publisher, shelfName);
                                            break;
                                        default :
                                            Log.w(TAG, "payment receipt not found for issue " + _id);
                                            ErrorMessage errorMessage = new ErrorMessage(0);
                                            errorMessage.setGenericCode(0);
                                            errorMessage.setMessage("payment informations missing");
                                            processDownloadError(errorMessage, _id);
                                            break;
                                    }
                                    return false;
                                }
                            });
                            PaymentServiceHelper paymentHelper = new PaymentServiceHelper(context, paymentHandler);
                            paymentHelper.loadReceipt(productId);
                        }else {
                            useReceipt(_id, shelfId, issueId, productId, null, publisher, shelfName);
                        }
                        break;
                    case DOWNLOADABLE:
                        Log.i(TAG, "Download: DOWNLOADABLE -> LOCAL step -- manifest and assets for issue " + _id);
                        // The token stored by processUsedReceipt on the previous step;
                        // downloadManifest derives the CDN URL from it.
                        String downloadToken = cursor.getString(cursor.getColumnIndex("download_token"));
                        // Manifest outcomes are mapped onto the shared handlers, and only a saved
                        // manifest lets the chain go on to parsing and the asset queues.
                        this.downloadManifest(_id, publisher, shelfName, issueId, downloadToken, new ProcessorMethodCallback() {
                            @Override
                            public void success() {
                                parseManifestAndDownloadAssets(_id, publisher, shelfName, issueId);
                            }
                            @Override
                            public void fail(Throwable failure) {
                                processDownloadFail(failure, _id);
                            }
                            @Override
                            public void error(ErrorMessage errorMessage) {
                                processDownloadError(errorMessage, _id);
                            }
                        });
                        break;
                    // Reached for LOCAL and any other status that the claim in downloadIssue would
                    // have refused, which means the row changed while it was claimed. The
                    // exception becomes a failure in whichever caller ran this step.
                    default:
                        Log.w(TAG, "Unexpected internal state for the issue " + _id +", did you modified it from somewhere else without checking the rest status? It's currently " + status.name());
                        throw new IllegalStateException("Unexpected internal state for the issue, did you modified it from somewhere else without checking the rest status?");
                }
            }else{
                // A claimed row that has vanished also ends as a failure through the caller's
                // catch.
                Log.w(TAG, "Unexpected error: issue with " + _id +" not found, did you deleted it without cheking the rest state?");
                throw new IllegalStateException("Unexpected error: issue with " + _id + " not found, did you deleted it without cheking the rest state?");
            }
        }finally{
            cursor.close();
        }
    }

    /**
     * Sends the receipt to the verify-receipt URI through the connector's create call. The body is
     * the receipt XML, carrying device id, product id, shelf id and the receipt data, which is
     * null for free issues.
     */
    private void verifyReceipt(final long _id, long shelfId, String issueId, String productId,
                               String receiptData, String publisher, String shelfName){
        final IssueReceipt receipt = new IssueReceipt(issueId);
        receipt.setDeviceId(paperquidServicesProperties.getDeviceId());
        receipt.setProductId(productId);
        receipt.setReceiptData(receiptData);
        receipt.setShelfId(shelfId);
        this.restConnector.create(paperquidServicesProperties.getVerifyReceiptUri(publisher, shelfName, issueId), receipt.getXml(), new IAsyncRestCallback<HttpRestResponse>() {
            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "The REST connector throws an exception.", throwable);
                processDownloadFail(throwable, _id);
            }
            @Override
            public void onSuccess(HttpRestResponse response) {
                // A response flagged as an error carries a JSON error body, parsed by
                // processErrorMessage; any other response counts as a verified receipt.
                if (!response.isAnErrorMessage()){
                    try{
                        // Status is written before re-entry is posted, so the posted
                        // _downloadIssue reads VERIFIED and runs the next case. If the write
                        // throws, nothing is posted and the download fails.
                        processVerifiedReceipt(_id, receipt);
                        // Posting hands the next step to the thread that owns mainHandler instead
                        // of the thread that delivered this REST callback. The runnable needs its
                        // own catch because the catch in downloadIssue no longer surrounds it.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    _downloadIssue(_id);
                                }catch(RuntimeException error){
                                    processDownloadFail(error, _id);
                                }
                            }
                        });
                    }catch(RuntimeException error){
                        Log.e(TAG, "Fail in setting the issue as verified / going to the next step", error);
                        processDownloadFail(error, _id);
                    }
                }else{
                    processDownloadError(processErrorMessage(response.getMessage()), _id);
                }
            }
        });
    }

    /**
     * Marks the issue VERIFIED and leaves _rest_status alone, so the claim stays held across the
     * re-entry.
     */
    private void processVerifiedReceipt(long _id, IssueReceipt receipt){
        Log.d(TAG, "Verified receipt: " + receipt.toString());
        ContentValues issueValues = new ContentValues();
        issueValues.put("status", IssueColumn.IssueStatus.VERIFIED.ordinal());
        this.contentResolver.update(IssueColumn.CONTENT_URI, issueValues, "_id = ?",  new String[]{Long.toString(_id)});
    }

    /**
     * Same request body as verifyReceipt, sent through the connector's update call to the same
     * URI; a successful answer carries the download token.
     */
    private void useReceipt(final long _id, long shelfId, String issueId, String productId,
                               String receiptData, String publisher, String shelfName){
        final IssueReceipt receipt = new IssueReceipt(issueId);
        receipt.setDeviceId(paperquidServicesProperties.getDeviceId());
        receipt.setProductId(productId);
        receipt.setReceiptData(receiptData);
        receipt.setShelfId(shelfId);
        this.restConnector.update(paperquidServicesProperties.getVerifyReceiptUri(publisher, shelfName, issueId), receipt.getXml(), new IAsyncRestCallback<HttpRestResponse>() {
            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG, "The REST connector throws an exception.", throwable);
                processDownloadFail(throwable, _id);
            }
            @Override
            public void onSuccess(HttpRestResponse response) {
                if (!response.isAnErrorMessage()){
                    try{
                        // The token and DOWNLOADABLE status are stored before the next step is
                        // posted, so the re-run finds both.
                        processUsedReceipt(_id, receipt, response.getMessage());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    _downloadIssue(_id);
                                }catch(RuntimeException error){
                                    processDownloadFail(error, _id);
                                }
                            }
                        });
                    }catch(RuntimeException error){
                        Log.e(TAG, "Fail in setting the issue use receipt / going to the next step", error);
                        processDownloadFail(error, _id);
                    }
                }else{
                    processDownloadError(processErrorMessage(response.getMessage()), _id);
                }
            }
        });
    }

    /**
     * Writes download_token and status in one update, so the row never shows DOWNLOADABLE without
     * the token read from the JSON response.
     */
    private void processUsedReceipt(long _id, IssueReceipt receipt, String response) {
        Log.d(TAG, "Used receipt: " + receipt.toString());
        ContentValues issueValues = new ContentValues();
        issueValues.put("download_token", ShelfItem.ShelfReader.readJsonDownloadToken(response));
        issueValues.put("status", IssueColumn.IssueStatus.DOWNLOADABLE.ordinal());
        this.contentResolver.update(IssueColumn.CONTENT_URI, issueValues, "_id = ?",  new String[]{Long.toString(_id)});
    }

    /**
     * Reports through the given ProcessorMethodCallback rather than the shared handlers, so the
     * caller decides what follows a saved manifest.
     */
    private void downloadManifest(final long _id, final String publisher, final String shelfName,
                                  final String issueId, final String downloadToken, final ProcessorMethodCallback callback){
        // CDN parameters are fetched lazily and then kept while the download token stays the same:
        // the CDN URL is built from the download token of the issue that triggered the fetch. After
        // a successful refresh, the method calls itself again and takes the branch below.
        if (cdnProvider == null || cdnProvider.getCDNParameters() == null
                || !paperquidServicesProperties.getCdnUrl(downloadToken).equals(cdnProvider.getRequestCdnParametersUrl())){//cdn checking and retrieving
            cdnProvider = new CDNProvider(paperquidServicesProperties.getCdnUrl(downloadToken), this.restConnector);
            cdnProvider.refreshCdnParameters(new IAsyncRestCallback<CDNParameters>() {
                @Override
                public void onSuccess(CDNParameters response) {
                    Log.d(TAG, "Successfully updated CDN parameters");
                    downloadManifest(_id, publisher, shelfName, issueId, downloadToken, callback);
                }
                @Override
                public void onFailure(Throwable t) {
                    Log.e(TAG, "update cdn parameter fail with exception", t);
                    callback.fail(t);
                }
            });
        }else{
            // The remote manifest location comes from the cached CDN parameters, and the local
            // target from publisher, shelf and issue id; parseManifestAndDownloadAssets later
            // reads the same local path.
            final String remotePath = this.cdnProvider.getCDNParameters().getCdnUrl(paperquidServicesProperties.getAssetManifest());
            final String localManifestPath = paperquidServicesProperties.getIssueManifestLocalPath(publisher, shelfName, issueId);
            // The resource id embeds _id, for example manifest-42. Error and forbidden replies
            // both become a generic ErrorMessage, while cancellation and progress callbacks do
            // nothing.
            this.resourcesManager.downloadFile(new RemoteResource("manifest-" + _id, remotePath, localManifestPath), new DownloadTask.OnDownloadTaskListener() {
                @Override
                public void onDownloadError(RemoteResource remoteResource, int errorCode, String errorMessage) {
                    callback.error(getGenericErrorMessage(errorCode, errorMessage));
                }
                @Override
                public void onDownloadCompleted(RemoteResource remoteResource, boolean downloadedFromCache) {
                    callback.success();
                }
                @Override
                public void onDownloadCancelled(RemoteResource remoteResource) {}
                @Override
                public void onDownloadForbidden(RemoteResource remoteResource, int errorCode, String errorMessage) {
                    callback.error(getGenericErrorMessage(errorCode, errorMessage));
                }
                @Override
                public void onDataRead(RemoteResource remoteResource, long downloadedBytes) {}
            });
        }
    }

    /**
     * Builds the manifest from the file saved by downloadManifest. An unavailable external folder
     * yields a null manifest and a generic error with code 0 and no message. A missing file is
     * reported as a failure carrying the exception.
     */
    private void parseManifestAndDownloadAssets(final long _id, final String publisher, final String shelfName,
                                                final String issueId){
        final String assetManifestPath = paperquidServicesProperties.getIssueManifestLocalPath(publisher, shelfName, issueId);
        try {
            DocumentBrowserAssetManifest manifest = null;
            try {
                manifest = DocumentBrowserAssetManifestFactory.newManifest(ResourcesManager.getFileStream(assetManifestPath, context));
            } catch (ExternalFolderUnavailableException ex) {
                manifest = null;
                Log.e(TAG, "Can't get file stream for manifest of _id=" + _id + ", publisher=" + publisher + ", shelf=" + shelfName + ", issue=" + issueId, ex);
            }

            if (manifest != null){
                this.prepareAndDownloadAssets(_id, manifest);
            }else{
                this.processDownloadError(getGenericErrorMessage(0, null), _id);
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Manifest file not found: " + assetManifestPath);
            this.processDownloadFail(e, _id);
        }
    }

    /**
     * Fills two queues with the same resources in the same order: the first is used for a fetch
     * pass and the second for the actual download.
     */
    private void prepareAndDownloadAssets(final long _id, DocumentBrowserAssetManifest manifest){
        String assetUri;
        String publisherName = manifest.getPublisher();
        String shelfName = manifest.getShelf();
        String issueId = manifest.getIssueId();
        DownloadQueue fetchQueue = new DownloadQueue(this.resourcesManager, this.cdnProvider, this.contentResolver);
        DownloadQueue downloadQueue = new DownloadQueue(this.resourcesManager, this.cdnProvider, this.contentResolver);

        assetUri = manifest.getCoverPath();
        String splashVideoUri = manifest.getSplashVideoPath();
        String activeAreaUri = manifest.getActiveAreasPath();

        // Cover, splash video and active areas are optional and are skipped when null or blank.
        if (assetUri != null && assetUri.trim().length() > 0){
            fetchQueue.add(new RemoteResource(assetUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, assetUri)));
            downloadQueue.add(new RemoteResource(assetUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, assetUri)));
        }

        if (splashVideoUri != null && splashVideoUri.trim().length() > 0){
            fetchQueue.add(new RemoteResource(splashVideoUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, splashVideoUri)));
            downloadQueue.add(new RemoteResource(splashVideoUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, splashVideoUri)));
        }

        if (activeAreaUri != null && activeAreaUri.trim().length() > 0){
            fetchQueue.add(new RemoteResource(activeAreaUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, activeAreaUri)));
            downloadQueue.add(new RemoteResource(activeAreaUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, activeAreaUri)));
        }

        // Pages are numbered from 1, and each one adds thumbnail, low and high resolution entries
        // with no blank check. With all three optional assets and 10 pages, each queue gets 3 + 3
        // × 10 = 33 adds, and readyToFetch receives the page count together with
        // fetchQueue.queueSize().
        for (int i=1; i<=manifest.getNumberOfPages(); i++){
            assetUri = manifest.getThumbnail(i);
            String lowResUri = manifest.getLowResolutionPage(i);
            String highResUri = manifest.getHighResolutionPage(i);
            fetchQueue.add(new RemoteResource(assetUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, assetUri)));
            downloadQueue.add(new RemoteResource(assetUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, assetUri)));

            fetchQueue.add(new RemoteResource(lowResUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, lowResUri)));
            downloadQueue.add(new RemoteResource(lowResUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, lowResUri)));

            fetchQueue.add(new RemoteResource(highResUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, highResUri)));
            downloadQueue.add(new RemoteResource(highResUri, paperquidServicesProperties.getIssueAssetPath(publisherName, shelfName, issueId, highResUri)));
        }
        if (this.downloadNotifier != null){
            this.downloadNotifier.readyToFetch(_id, manifest.getNumberOfPages(), fetchQueue.queueSize());
        }
        this.fetchAndDownloadAssets(_id, fetchQueue, downloadQueue);
    }

    /**
     * The fetch pass must finish before downloading starts: only allCompleted of the fetch pass
     * calls downloadAssets, after it reports the total size to the notifier. A fetch failure ends
     * the download as an error, and the second queue is never used.
     */
    private void fetchAndDownloadAssets(final long _id, final DownloadQueue fetchQueue, final DownloadQueue downloadQueue){
        DownloadQueue.StatusCallback fetchAssetsCallback = new DownloadQueue.StatusCallback() {
            @Override
            public void failure(ErrorMessage errorMessage) {
                processDownloadError(errorMessage, _id);
            }
            @Override
            public void download(long bytes, RemoteResource resource) {}
            @Override
            public void completed(RemoteResource resource, boolean downloaded) {}
            @Override
            public void allCompleted(long totalSize) {
                if (IssueDownloadProcessor.this.downloadNotifier != null){
                    IssueDownloadProcessor.this.downloadNotifier.fetchDone(_id, totalSize);
                }
                downloadAssets(_id, downloadQueue);
            }
            @Override
            public boolean failed(ErrorMessage errorMessage, RemoteResource resource) {
                return true;
            }
        };
        fetchQueue.fetch(fetchAssetsCallback);
    }

    private void downloadAssets(final long _id, DownloadQueue downloadQueue){
        // A no-op listener stands in for a missing notifier, so the per-resource byte callback
        // below needs no null check.
        final DownloadNotifier.BytesDownloadListener bytesListener = (this.downloadNotifier != null)
                                                                     ? this.downloadNotifier.getBytesDownloadListener(_id)
                                                                     : new DownloadNotifier.BytesDownloadListener() {
                                                                                @Override
                                                                                public void bytesDownloaded(long bytes) {/* do nothing */}
                                                                       };

        DownloadQueue.StatusCallback downloadAssetsCallback = new DownloadQueue.StatusCallback() {
            @Override
            public void failure(ErrorMessage errorMessage) {
                processDownloadError(errorMessage, _id);
            }
            @Override
            public void allCompleted(long totalSize) {
                // Only completion of every queued asset marks the issue LOCAL and releases the
                // claim.
                processDownloadSuccess(_id);
            }
            @Override
            public boolean failed(ErrorMessage errorMessage, RemoteResource resource) {
                return true;
            }
            @Override
            public void download(long bytes, RemoteResource resource) {
                bytesListener.bytesDownloaded(bytes);
            }
            @Override
            public void completed(RemoteResource resource, boolean downloaded) {}
        };
        downloadQueue.download(downloadAssetsCallback);
    }

    /**
     * Builds one update from whichever of status and restStatus are non-null, storing both as
     * ordinals, and appends the extra where clause to the _id match. For changeIssueStatus(7,
     * LOCAL, IDLE, null) the selection is just _id=7 and both columns are written. Returns the
     * provider's changed-row count, which downloadIssue uses as its claim test.
     */
    private int changeIssueStatus(long _id, Enum<IssueColumn.IssueStatus> status, Enum<IssueColumn.RestStatus> restStatus, String where){
        Log.d(TAG, "Change the status of the issue " + _id);
        ContentValues issueValues = new ContentValues();
        if (status != null){
            issueValues.put("status", status.ordinal());
        }
        if (restStatus != null){
            issueValues.put("_rest_status", restStatus.ordinal());
        }
        return this.contentResolver.update(IssueColumn.CONTENT_URI, issueValues, "_id=" + _id + (where != null?" AND " + where:""),  null);
    }

    private ErrorMessage processErrorMessage(String message) {
        // Parses the server's JSON error body and logs its code and message before passing it to
        // processDownloadError.
        ErrorMessage errorMessage = ErrorMessage.createFromJson(message);
        Log.e(TAG, "Received an error message: (" + errorMessage.getCode() + ") " + errorMessage.getMessage());
        return errorMessage;
    }

    /**
     * The code goes into the generic code. The ErrorMessage itself is always built with UNKNOWN_ERROR_CODE.
     */
    private ErrorMessage getGenericErrorMessage(int code, String message){
        // Callers pass the downloader's error code and text, or 0 and null when no manifest could
        // be built.
        ErrorMessage errorMessage = new ErrorMessage(ErrorMessage.UNKNOWN_ERROR_CODE);
        errorMessage.setGenericCode(code);
        errorMessage.setMessage(message);
        return errorMessage;
    }

    /**
     * Created during instance initialization, so it is tied to the Looper of the constructing
     * thread; both receipt steps post their re-entry here.
     */
    Handler mainHandler = new Handler();

    /**
     * Lets downloadManifest report its three outcomes to a continuation chosen by the caller
     * instead of the shared outcome handlers.
     */
    private interface ProcessorMethodCallback{
        void success();
        void fail(Throwable t);
        void error(ErrorMessage errorMessage);
    }

}
