/*
 * Runs RemoteResources through DownloadTasks on the ResourcesManager executor, at most
 * CONCURRENT_DOWNLOADS at a time, and reports progress and results through a StatusCallback.
 * Resources are added with add(), then fetch or download launches the run. Each task event comes
 * back through taskListener, which frees a slot and calls scheduleNewOrComplete to start the next
 * resource or report allCompleted. The queue list is the lock for the queue, pendingTasks and the
 * run state. With a CDNProvider, a forbidden response can trigger a synchronous CDN refresh and a
 * retry.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.processors;

import android.content.ContentResolver;
import android.util.Log;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.DownloadTask;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.RemoteResource;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources.ResourcesManager;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.ErrorMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DownloadQueue {

    public final static boolean DEBUG_DOWNLOAD_QUEUE = false;

    /**
     * Includes this instance's toString, so log lines from different queues can be told apart.
     */
    private final String DEBUG_LOG_PREFIX = "(Queue: " + this + ") ";

    private static final String TAG = "melvavan-"+DownloadQueue.class.getSimpleName();
    /**
     * The cap on pendingTasks, the number of tasks submitted and not yet reported back.
     */
    private static final int CONCURRENT_DOWNLOADS = 2;

    private ArrayList<RemoteResource> queue;
    private ArrayList<DownloadTask> pendingTasks;
    /**
     * For each resource that asked for a CDN refresh, the parameters that refresh brought.
     */
    private HashMap<RemoteResource, CDNParameters> cdnRefreshes;
    private ResourcesManager resourcesManager;
    private ContentResolver contentResolver;
    private CDNProvider cdnProvider;

    /**
     * True for download() and false for fetch(). Each DownloadTask receives the negated value.
     */
    private boolean download;
    private boolean launched;
    private StatusCallback statusCallback;
    /**
     * Set only by cancel() while tasks are running. onDownloadCancelled uses it to tell a
     * requested cancel from any other cancellation.
     */
    protected boolean cancel;

    /**
     * The sum of the content lengths of resources completed since the last launch. Reset by
     * launch.
     */
    private long estimatedSize;

    private String mkLog(String s) {
        return DEBUG_LOG_PREFIX + s;
    }

    public DownloadQueue(ResourcesManager resourcesManager) {
        this(resourcesManager, null, null);
    }

    /**
     * A provider, when given, must already hold parameters, otherwise this throws
     * IllegalStateException. contentResolver may be null, in which case tasks are not given one.
     */
    public DownloadQueue(ResourcesManager resourcesManager,
                         CDNProvider cdnProvider,
                         ContentResolver contentResolver) {
        this.resourcesManager = resourcesManager;
        queue = new ArrayList<RemoteResource>();
        pendingTasks = new ArrayList<DownloadTask>(CONCURRENT_DOWNLOADS);
        cdnRefreshes = new HashMap<RemoteResource, CDNParameters>();
        launched = false;
        cancel = false;
        this.cdnProvider = cdnProvider;
        if (this.cdnProvider != null && this.cdnProvider.getCDNParameters() == null) {
            throw new IllegalStateException("CDNProvider not initialized, cdn parameters are null");
        }
        this.contentResolver = contentResolver;
        estimatedSize = 0;
    }

    public void add(RemoteResource r) {
        synchronized (queue) {
            queue.add(r);
        }
    }

    /**
     * Takes from the head, so resources run in the order added. Returns null when the queue is
     * empty.
     */
    private RemoteResource pull() {
        synchronized (queue) {
            if (queue.size() > 0) {
                return queue.remove(0);
            }
        }
        return null;
    }

    private void clean() {
        synchronized (queue) {
            queue.clear();
        }
    }

    public boolean queueIsEmpty() {
        synchronized (queue) {
            return (queue.size() == 0);
        }
    }

    public int queueSize() {
        synchronized (queue) {
            return queue.size();
        }
    }

    /**
     * Does nothing unless launched. With no running tasks, the queue settles at once. Otherwise
     * the no-op callback is swapped in so the caller hears nothing more, the cancel flag is set
     * and each task is asked to cancel. The queue settles when the last onDownloadCancelled
     * arrives.
     */
    public void cancel() {
        synchronized (queue) {
            if (launched) {
                clean();
                if (pendingTasks.isEmpty()) {
                   settleDown();
                } else {
                    statusCallback = NOOP_STATUS_CALLBACK;
                    cancel = true;
                    for (DownloadTask t : pendingTasks) {
                        t.cancel();
                    }
                }
            }
        }
    }

    public boolean isLaunched() {
        return launched;
    }

    public void fetch(StatusCallback statusCallback) {
        launch(false, statusCallback);
    }

    public void download(StatusCallback statusCallback) {
        launch(true, statusCallback);
    }

    /**
     * Synchronized on this rather than on queue. A second launch before the run settles throws. A
     * null callback is replaced by the no-op one.
     */
    private synchronized void launch(boolean download, StatusCallback statusCallback) {
        if (launched) {
            throw new IllegalStateException(
                    "The queue has already been launched and is still running.");
        }
        launched = true;
        estimatedSize = 0;
        this.download = download;
        cancel = false;
        this.statusCallback = (statusCallback != null) ? statusCallback : NOOP_STATUS_CALLBACK;
        // With an empty queue, this reports allCompleted(0) and settles immediately.
        scheduleNewOrComplete();
    }

    /**
     * Does nothing after settleDown. Fills free slots from the queue. For example, 5 queued and 0
     * pending submit 2, leaving 3, and each completion submits one more. allCompleted fires only
     * when nothing new was scheduled and nothing is pending.
     */
    private void scheduleNewOrComplete() {
        int scheduled = 0;
        synchronized (queue) {
            if (!launched) {
                return;
            }
            
            // schedule new downloads if possible
            while (pendingTasks.size() < CONCURRENT_DOWNLOADS) {
                RemoteResource rResource = pull();
                if (rResource == null) {
                    break;
                }
                rResource.prepareLocalFile(resourcesManager
                        .getFilesFolderDir());
                // prepare call parameters
                DownloadTask dTask = new DownloadTask(rResource, !download, cdnProvider);
                if (contentResolver != null) {
                    dTask.setContentResolver(contentResolver);
                }
                dTask.setDownloadTaskListener(taskListener);
                resourcesManager.getExecutorService().submit(dTask);
                // Every handler removes tasks only while holding the queue lock, which is held
                // here, so a fast task cannot be removed before it is added.
                pendingTasks.add(dTask);
                scheduled++;
            }
            
            // check if queue ended
            if (scheduled == 0 && pendingTasks.isEmpty()) {
                statusCallback.allCompleted(estimatedSize);
                settleDown();
            }
        }
    }

    /**
     * Empties the queue, drops pending tasks, clears launched and silences the callback. After
     * this, scheduleNewOrComplete does nothing and the queue can be launched again. estimatedSize
     * keeps its value until the next launch.
     */
    protected void settleDown() {
        synchronized (queue) {
            clean();
            pendingTasks.clear();
            launched = false;
            statusCallback = NOOP_STATUS_CALLBACK;
        }
    }

    /**
     * Matches the task by resource identity. If none matches, the oldest pending task is dropped
     * anyway, so the slot count still falls by one.
     */
    private void removePending(RemoteResource remoteResource) {
        synchronized (queue) {
            boolean found = false;
            Iterator<DownloadTask> ite = pendingTasks.iterator();
            while (ite.hasNext() && !found) {
                DownloadTask task = ite.next();
                if (task.getRemoteResource() == remoteResource) {
                    ite.remove();
                    found = true;
                }
            }
            if (!found && !pendingTasks.isEmpty()) {
                // unable to resolve who got notified, let's take out someone from the queue anyways
                pendingTasks.remove(0);
            }
        }
    }

    private void onDataRead(RemoteResource rResource, long bytesCount) {
        statusCallback.download(bytesCount, rResource);
    }

    /**
     * The callback runs before the lock is taken. The size is added only after the slot is freed.
     */
    private void onDownloadCompleted(RemoteResource rResource, boolean alreadyDownloaded) {
        statusCallback.completed(rResource, alreadyDownloaded);
        synchronized (queue) {
            removePending(rResource);
            estimatedSize += rResource.getContentLength();
        }
        scheduleNewOrComplete();
    }

    /**
     * failed() decides what happens next. true reports failure() and settles the run, dropping
     * every resource still queued. false continues with the next resources. The no-op callback
     * returns true, so an error after cancel or settle simply settles.
     */
    private void onDownloadError(RemoteResource rResource, int errorCode,
            String errorMessage) {
        Log.e(TAG, mkLog("download error (sync)" + rResource.getUrl()));
        synchronized(queue) {
            removePending(rResource);

            ErrorMessage error = new ErrorMessage(ErrorMessage.UNKNOWN_ERROR_CODE);
            error.setGenericCode(errorCode);
            error.setMessage(errorMessage);

            /*
             * When failed returns true, it forces the failure() method to be
             * called. When failed returns false, schedule another download.
             */
            boolean failure = statusCallback.failed(error, rResource);
            if(failure) {
                statusCallback.failure(error);
                settleDown();
            } else {
                scheduleNewOrComplete();
            }
        }
    }

    private void onDownloadForbidden(RemoteResource rResource, int errorCode,
                                  String errorMessage) {
        // Refreshes CDN parameters synchronously only when the resource has none, or the
        // provider's set is not newer than the one it used. If the provider's set is already newer
        // or the refresh succeeds, the resource is retried. Otherwise, or when the set refused is
        // the one its own refresh brought, it is reported as an ordinary error.
        if (cdnProvider != null) {
            synchronized (queue) {
                boolean failCdnUpdate = false;
                if (rResource.getCdnParameters() == null
                        || !cdnProvider.getCDNParameters().newerThan(rResource.getCdnParameters())) {
                    // Uses identity: the map keeps only the latest refresh result for each
                    // resource, and a match means that result was refused too, so no second
                    // refresh is made.
                    failCdnUpdate = cdnRefreshes.containsKey(rResource) && cdnRefreshes.get(rResource) == rResource.getCdnParameters();
                    if (!failCdnUpdate) {
                        // Blocks the thread handling this event while holding the queue lock, so
                        // every other handler waits until the refresh returns.
                        CDNParameters refreshed = cdnProvider.refreshCdnParameters();
                        failCdnUpdate = refreshed == null;
                        // A failed refresh stores null, so a later forbidden response for this
                        // resource compares against null.
                        cdnRefreshes.put(rResource, refreshed);
                    }
                }
                if (!failCdnUpdate) {
                    removePending(rResource);
                    // Requeued at the tail, so the retry runs after the resources already waiting,
                    // as a new DownloadTask.
                    add(rResource);
                    scheduleNewOrComplete();
                    return;
                }
            }
        }
        onDownloadError(rResource, errorCode, errorMessage);
    }

    /**
     * On a requested cancel, the queue settles once the last pending task reports, without
     * notifying the callback. Any other cancellation is treated as an error with code 0.
     */
    private void onDownloadCancelled(RemoteResource rResource) {
        if (cancel) {
            synchronized (queue) {
                removePending(rResource);
                if (pendingTasks.isEmpty()) {
                    settleDown();
                }
            }
        } else {
            onDownloadError(rResource, 0, "Download cancelled for " + rResource.getUrl());
        }
    }

    /**
     * One listener is shared by all tasks. Each method only forwards to the matching queue
     * handler.
     */
    private final DownloadTask.OnDownloadTaskListener taskListener = new DownloadTask.OnDownloadTaskListener() {
        @Override
        public void onDataRead(RemoteResource rResource, long bytesDownloaded) {
            DownloadQueue.this.onDataRead(rResource, bytesDownloaded);
        }

        @Override
        public void onDownloadCompleted(RemoteResource rResource, boolean alreadyDownloaded) {
            DownloadQueue.this.onDownloadCompleted(rResource, alreadyDownloaded);
        }

        @Override
        public void onDownloadError(RemoteResource rResource, int httpErrorStatus,
                String httpErrorMessage) {
            DownloadQueue.this.onDownloadError(rResource, httpErrorStatus, httpErrorMessage);
        }

        @Override
        public void onDownloadForbidden(RemoteResource rResource, int httpErrorStatus,
                                     String httpErrorMessage) {
            DownloadQueue.this.onDownloadForbidden(rResource, httpErrorStatus, httpErrorMessage);
        }

        @Override
        public void onDownloadCancelled(RemoteResource rResource) {
            DownloadQueue.this.onDownloadCancelled(rResource);
        }
    };

    public interface StatusCallback {
        void download(long bytesCount, RemoteResource rResource);
        void completed(RemoteResource rResource, boolean alreadyDownloaded);
        // returning 'true' will trigger the 'failure' method.
        // returning 'false' will schedule the successive download.
        boolean failed(ErrorMessage e, RemoteResource currentRemoteResource);

        void failure(ErrorMessage e);
        void allCompleted(long estimatedSize);
    }

    /**
     * failed returns true here, so an error that arrives after cancel or settle ends the run
     * instead of scheduling more work.
     */
    private final StatusCallback NOOP_STATUS_CALLBACK = new StatusCallback() {
        @Override public void download(long bytesCount, RemoteResource cResource) { }
        @Override public void completed(RemoteResource cResource, boolean alreadyDownloaded) { }
        @Override public boolean failed(ErrorMessage e, RemoteResource currentRemoteResource) { return true; }
        @Override public void failure(ErrorMessage e) { }
        @Override public void allCompleted(long estimatedSize) { }
    };
}
