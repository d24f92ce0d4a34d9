package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.commons.services.CommonServiceHelper;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ExternalFolderUnavailableException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.notifications.DownloadNotifier;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.DocumentBrowserConfigurationProcessor;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.IssueDeleteProcessor;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.IssueDownloadProcessor;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.ProcessCallback;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors.ShelfProcessor;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions.CommandException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions.CommandExecutionException;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.exceptions.InvalidCommandException;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This service manage all the data sync to the remote services for the Document Browser plugin.
 * In order to do that it use specific processors for the various types of operations.
 */
public class DocumentBrowserService extends Service {

    /**
     * Log identifier tag.
     */
    final private static String TAG = "melvavan-" + DocumentBrowserService.class.getSimpleName();

    /**
     * A command whose SERVICE_API_VERSION differs, or is missing (read as -1), is rejected.
     */
    private static final int COMMON_SERVICE_API = 1;

    /**
     * Result codes passed to sendCompletedCallback by the processor callbacks.
     */
    public static final int SUCCESS = 0;
    public static final int ERROR = -1;

    ///////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////

    /**
     * The number of minimum milliseconds between user driven
     * updates.
     */
    private static final long UPDATE_MIN_SPACING = 30000;

    /**
     * The number of threads to prepare for the REST execturor pool.
     */
    private final static int REST_EXECUTOR_THREAD_POOL_SIZE = 5;

    /**
     * The number of threads to prepare for the download execturor pool.
     */
    private final static int DOWNLOAD_EXECUTOR_THREAD_POOL_SIZE = 5;

    /**
     * The number of seconds to wait for the executors termination on the service shutdown.
     */
    private final static int EXECUTOR_SHUTDOWN_TIMEOUT_SEC = 5;

    /**
     * A FIFO list that maintains the id of the calls still oto be processed by the service.
     * This list is used to delay the "self stop" of the service until all the pending calls are
     * completed.
     */
    private LinkedList<Integer> startIdsFIFO;

    /**
     * The time at the last update in milliseconds (current time).
     * Use when finish the update processing to store the last sync values.
     */
    private static long lastUpdateTimestamp = 0l;
    /**
     * The thread executor for the REST HTTP calls.
     */
    private ExecutorService restExecutorService;
    /**
     * The thread executor for the file download.
     */
    private ExecutorService downloadExecutorService;

    /**
     * Global flag indicating if an update is running.
     */
    private boolean update_running;

    /**
     * The {@link DownloadNotifier} used by the {@link IssueDownloadProcessor} to display the download
     * progress in the Android statuts bar and that will receive the updates necessary to the download progress
     * display.
     */
    private DownloadNotifier downloadeNotifier;

    /*
     * Services lifecycle methods
     */

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "Document Browser Service (" + this + ") - CREATED.");
        // REST calls and file downloads run on separate fixed pools of 5 threads, so queued
        // downloads cannot take the threads the REST calls need.
        restExecutorService = Executors.newFixedThreadPool(REST_EXECUTOR_THREAD_POOL_SIZE);
        downloadExecutorService = Executors.newFixedThreadPool(DOWNLOAD_EXECUTOR_THREAD_POOL_SIZE);
        startIdsFIFO = new LinkedList<Integer>();

        paperquidServicesProperties = new PaperquidServicesProperties(this);
        downloadeNotifier = new DownloadNotifier(this);

        // Runs when the service is created, when no processor of this instance can be working yet.
        // Any issue still in a non-IDLE REST status was left by earlier work and is reset.
        checkAndRecover();
    }

    /**
     * Resets to IDLE the REST status of the issues left in a different status.
     */
    private void checkAndRecover() {
        ContentValues values = new ContentValues(1);
        values.put("_rest_status", IssueColumn.RestStatus.IDLE.ordinal());
        try {
            // The status is stored as the enum ordinal, so reordering IssueColumn.RestStatus
            // changes the meaning of stored rows.
            int updated =
                    getContentResolver().update(IssueColumn.CONTENT_URI, values, "_rest_status <> ?", new String[]{Integer.toString(IssueColumn.RestStatus.IDLE.ordinal())});
            if (updated > 0) {
                Log.w(TAG, "Recovered to status IDLE " + updated + " issues");
            }
        } catch (RuntimeException cause) {
            // Failures are only logged, so the service is still created.
            Log.e(TAG, "Recover failed", cause);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.v(TAG, "Document Browser Service (" + this + ") - STARTED (Android Version < 2.0).");
        // The legacy and current start paths both go through handleCommand, so a start id is
        // queued the same way on both.
        handleCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Document Browser Service (" + this + ") - COMMAND STARTED (Android Version >= 2.0).");
        handleCommand(intent, startId);
        // With START_STICKY the system may restart the service with a null intent. The getExtras()
        // call then throws inside handleCommand's try, and the start id is released through the
        // catch.
        return START_STICKY;
    }

    private void handleCommand(Intent intent, int startId) {
        Log.d(TAG, "Start command for " + startId);
        synchronized (startIdsFIFO) {
            // Every start id is queued before any command runs. Each path must then call _stopSelf
            // exactly once: at once on rejection, throttling or a running configuration update,
            // otherwise from the processor callback.
            startIdsFIFO.add(startId);
        }

        try {
            Bundle extras = intent.getExtras();
            if (extras == null)
                throw new CommandException("The Document Browser Service receive and empty command. No extras are attached.");

            String method = extras.getString("SERVICE_COMMAND_METHOD");
            if (method == null)
                throw new InvalidCommandException(extras, "The Document Browser Service receive a command without the METHOD extra.");

            int version = extras.getInt("SERVICE_API_VERSION", -1);
            if (version != COMMON_SERVICE_API)
                throw new InvalidCommandException(extras, "The Document Browser Service receive a command that use an unsupported API version.");

            // Execute the commands.
            if ("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_UPDATE".compareTo(method) == 0) {
                // An update is skipped while one is running or within 30 s of the last successful
                // one. Example: after a success at t=100000 ms, an update is accepted only when t
                // > 130000. lastUpdateTimestamp is static, so it outlives a recreated service
                // instance in the same process.
                if (!update_running && System.currentTimeMillis() > (lastUpdateTimestamp + UPDATE_MIN_SPACING))
                    updateShelf(startId, extras);
                else
                    _stopSelf(startId);
            } else if ("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_DOWNLOAD".compareTo(method) == 0) {
                downloadIssue(startId, extras);
            } else if ("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.METHOD_DELETE".compareTo(method) == 0) {
                removeIssues(startId, extras);
            } else
                throw new InvalidCommandException(extras, "The Document Browser Service receive an unknow command.");
        } catch (Exception e) {
            // Catches every exception from validation and from processor construction, so the
            // queued start id is always released on these paths.
            sendFailureCallback(e);
            // Stops the services but only when all the pending start commands arriving to the services are executed.
            _stopSelf(startId);
        }
    }

    /**
     * Locks on the {@link DocumentBrowserService#startIdsFIFO} and stops self
     * with the oldest id stored in the list, so the service is stopped only when
     * the last pending call is completed.
     *
     * @param startId the current start id provided by the {@link DocumentBrowserService#onStartCommand}
     *                method, only used for logging.
     * @return the result of {@link #stopSelfResult(int)} on the oldest id
     */
    protected boolean _stopSelf(int startId) {
        int id;
        synchronized (startIdsFIFO) {
            // Removes the oldest id, not the one that finished. stopSelfResult only stops the
            // service when the id is the latest one delivered. Example: with ids 1, 2 and 3
            // queued, the first two completions call it with 1 and 2 and do nothing; the third
            // uses 3 and stops the service. An empty queue makes removeFirst throw
            // NoSuchElementException.
            id = startIdsFIFO.removeFirst();
            Log.d(TAG, "stop self required for " + startId + " fake stop self on " + id + " instead, leaving " + startIdsFIFO.size() + " ids in the service processes queue");
        }
        return stopSelfResult(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Document Browser Service [" + this + "] - STOPPED.");

        // Both pools are shut down before either is awaited, so they drain at the same time. The
        // worst case is two 5 s waits, and the awaitTermination results are ignored.
        restExecutorService.shutdown();
        downloadExecutorService.shutdown();
        try {
            restExecutorService.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Interupt received waiting the REST executors shutdown.", e);
        }
        try {
            downloadExecutorService.awaitTermination(EXECUTOR_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(TAG, "Interupt received waiting the download executors shutdown.", e);
        }
        startIdsFIFO = null;
        downloadeNotifier.onDestroy();
        downloadeNotifier = null;
    }

    /*
     * Service functions support.
     */

    /**
     * Synchronize the local shelf data with the remote services, unless a configuration update
     * is running.
     *
     * @param startId the start id of the command
     * @param extras the {@link Bundle} from the command
     * @throws CommandExecutionException
     */
    private void updateShelf(final int startId, final Bundle extras) throws CommandExecutionException {
        // The shelf sync runs only when startShelfConfigurationUpdate reports that no
        // configuration update is running.
        if (!startShelfConfigurationUpdate()) {
            if (!isOnline())
                throw new CommandExecutionException(extras, "Cannot execut the command cause the device isn't online.");
            // Set before the processor is built. Each of the three callbacks below clears it, and so
            // does a failed construction.
            update_running = true;
            Log.i(TAG, "Update the Document Browser data.");
            final ShelfProcessor processor;
            try {
                processor = new ShelfProcessor(paperquidServicesProperties, getContentResolver(), restExecutorService, getString(R.string.services_authorization_token), this);
            } catch (ExternalFolderUnavailableException e) {
                update_running = false;
                throw new CommandExecutionException(extras, e);
            }
            processor.synchronizeLocalShelf(new ProcessCallback() {
                @Override
                public void success() {
                    Log.i(TAG, "Document Browser data updated.");
                    sendCompletedCallback(SUCCESS);
                    // The timestamp is set only on success, so an update that errors or fails can
                    // be retried at once without the 30 s spacing.
                    lastUpdateTimestamp = System.currentTimeMillis();
                    update_running = false;
                    _stopSelf(startId);
                }

                @Override
                public void error(ErrorMessage errorMessage) {
                    Log.i(TAG, "Document Browser data update error: " + errorMessage.getMessage());
                    sendCompletedCallback(ERROR);
                    update_running = false;
                    _stopSelf(startId);
                }

                @Override
                public void failed(Throwable cause) {
                    Log.e(TAG, "Document Browser data update failed.", cause);
                    sendFailureCallback(new CommandExecutionException(extras, "The update shelf process fails.", cause));
                    update_running = false;
                    _stopSelf(startId);
                }
            });
        } else {
            // No shelf sync runs while the configuration update does, so the command ends here.
            _stopSelf(startId);
        }
    }

    /**
     * Loads the local Document Browser configuration the first time, then checks if a remote
     * configuration update can run.
     * The regular update will be done in the {@link DocumentBrowserService#updateShelf(int, Bundle)}
     * method.
     *
     * @return true if an update is running, false otherwise
     */
    private boolean startShelfConfigurationUpdate() {
        DocumentBrowserConfigurationProcessor processor = new DocumentBrowserConfigurationProcessor(getContentResolver());
        SharedPreferences sharedPreference = getSharedPreferences("paperquid_service.conf", MODE_PRIVATE);
        boolean remoteUpdateRunning = false;
        long now = System.currentTimeMillis();
        // A missing timestamp key means first run. The configuration is cleared and reloaded from
        // the bundled manifest asset. If the later commit fails, the key stays missing and this
        // runs again next time.
        if (!sharedPreference.contains("paperquid_manifest_last_update")) {
            Log.i(TAG, "Load the local Document Browser configuration for the first time.");
            processor.cleanDocumentBrowserConfiguration();
            processor.loadPaperquidManifest(getResources().getAssets(), getString(R.string.paperquid_manifest));
            savePaperquidManifestUpdateTime(now);
        }
        // Returns true only when the boolean resource enables updates and the device is online. A
        // true result makes updateShelf skip the shelf sync.
        if (getResources().getBoolean(R.bool.paperquid_manifest_enable_update)) {
            if (isOnline()) {
                Log.v(TAG, "Check if a new version of the Document Browser configuration is ready.");
                remoteUpdateRunning = true;
            } else
                Log.w(TAG, "Cannot update the configuration 'cause not network connection is avviable.");
        }
        return remoteUpdateRunning;
    }

    private boolean isOnline() {
        return CommonServiceHelper.isOnline(this);
    }

    /**
     * Persist the last manifest update time stamp.
     *
     * @param timeMillisec the current device time.
     */
    public void savePaperquidManifestUpdateTime(long timeMillisec) {
        SharedPreferences sharedPreference = getSharedPreferences("paperquid_service.conf", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putLong("paperquid_manifest_last_update", timeMillisec);
        // commit() writes synchronously and returns false on failure. That case is only logged.
        if (!editor.commit())
            Log.e(TAG, "Document Browser store of the last enabled shelfs update time failed.");
    }

    /**
     * Download an issue content. It check if the issue exists in the database,
     * if it does it runs an {@link IssueDownloadProcessor} for it.
     *
     * @param extras the {@link Bundle} from the command
     * @throws InvalidCommandException
     * @throws CommandExecutionException
     */
    private void downloadIssue(final int startId, final Bundle extras) throws InvalidCommandException, CommandExecutionException {
        // Check if the extras contains the issue_id and if this is a valid id.
        long issueId = extras.getLong("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", -1);
        // -1 is the default for a missing key. Any negative id is rejected.
        if (issueId < 0) {
            throw new InvalidCommandException(extras, "The Document Browser Service receive an invalid command: ISSUE_ID is missing.");
        }

        Cursor cursor;
        // Check if an issue with this id exists.
        cursor = getContentResolver().query(IssueColumn.CONTENT_URI, new String[]{"id", "shelf_id"}, "_id=" + issueId, null, null);

        // The cursor is closed on both the not-found path and the found path.
        if (!cursor.moveToFirst()) {
            cursor.close();
            // Cannot download the issue cause it doesn't exist.
            throw new InvalidCommandException(extras, "The Document Browser Service receive an invalid ISSUE_ID: The selected issue doesn't exist.");
        }

        cursor.close();

        // The existence check runs first, so an unknown id is reported as invalid even when
        // offline.
        if (!isOnline())
            throw new CommandExecutionException(extras, "Cannot execut the command cause the device isn't online.");

        final IssueDownloadProcessor processor;
        try {
            processor = new IssueDownloadProcessor(paperquidServicesProperties, getContentResolver(), restExecutorService, downloadExecutorService, getString(R.string.services_authorization_token), downloadeNotifier, this);
        } catch (ExternalFolderUnavailableException e) {
            throw new CommandExecutionException(extras, e);
        }
        // The callback is set before downloadIssue starts, so the processor has a listener for
        // every outcome.
        processor.setCallbackListener(new ProcessCallback() {
            @Override
            public void success() {
                Log.i(TAG, "Document Browser issue resources download completed.");
                sendCompletedCallback(SUCCESS);
                _stopSelf(startId);
            }

            @Override
            public void error(ErrorMessage errorMessage) {
                Log.i(TAG, "Document Browser issue resources download error: " + errorMessage.getMessage());
                sendCompletedCallback(ERROR);
                _stopSelf(startId);
            }

            @Override
            public void failed(Throwable cause) {
                Log.e(TAG, "Document Browser issue resources download failed.", cause);
                sendFailureCallback(new CommandExecutionException(extras, "The issue download process fails.", cause));
                _stopSelf(startId);
            }
        });
        processor.downloadIssue(issueId);
    }

    /**
     * Delete all the issues whose ids are passed in the command extras, using an
     * {@link IssueDeleteProcessor}.
     *
     * @param extras the {@link Bundle} from the command
     * @throws InvalidCommandException
     * @throws CommandExecutionException
     */
    private void removeIssues(final int startId, Bundle extras) throws InvalidCommandException, CommandExecutionException {
        long[] issueIds = extras.getLongArray("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_IDS");
        // Only a null array is rejected. An empty array goes on to the processor.
        if (issueIds == null)
            throw new InvalidCommandException(extras, "The Document Browser Service receive an invalid command: ISSUE_IDS are missing.");

        final IssueDeleteProcessor processor;
        try {
            processor = new IssueDeleteProcessor(paperquidServicesProperties, getContentResolver(), restExecutorService, downloadExecutorService, getString(R.string.services_authorization_token), this);
        } catch (ExternalFolderUnavailableException e) {
            throw new CommandExecutionException(extras, e);
        }
        // The listener is set before deleteIssues runs, so each outcome releases this start id.
        processor.setCallbackListener(new ProcessCallback() {
            @Override
            public void success() {
                Log.i(TAG, "Issue deleted.");
                sendCompletedCallback(SUCCESS);
                _stopSelf(startId);
            }

            @Override
            public void error(ErrorMessage errorMessage) {
                Log.i(TAG, "Issue delete error: " + errorMessage.getMessage());
                sendCompletedCallback(ERROR);
                _stopSelf(startId);
            }

            @Override
            public void failed(Throwable cause) {
                Log.e(TAG, "Issue delete error:", cause);
                sendFailureCallback(new CommandExecutionException(extras, "The issues deletion process fails.", cause));
                _stopSelf(startId);
            }
        });
        processor.deleteIssues(issueIds);
    }

    /**
     * Send to the client the completed callback to notify correct process execution.
     *
     * @param resultCode the result of the service execution.
     */
    private void sendCompletedCallback(int resultCode) {
    }

    /**
     * Send to the client the failure callback to notify errors occurred during the processor
     * execution.
     *
     * @param cause the occurred error
     */
    private void sendFailureCallback(Throwable cause) {
    }

    /*
     ********************************
     * Services resorces
     *******************************
     */
    private PaperquidServicesProperties paperquidServicesProperties;
}
