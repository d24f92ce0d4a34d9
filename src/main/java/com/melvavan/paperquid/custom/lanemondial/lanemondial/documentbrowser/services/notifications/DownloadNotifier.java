/*
 * Turns download events for issues into one status-bar notification per issue. Callers on any
 * thread post typed Messages to a Handler bound to the constructing thread's Looper. The handler
 * callback filters the messages, keeps a per-issue IssueDownloadStatus in issueMap, rewrites that
 * issue's RemoteViews and reposts its notification. Byte counts go through the listener from
 * getBytesDownloadListener into DownloadProgressSpeedTracker, which sends progress messages back
 * through createProgressUpdateMessage. A percentage needs the size from fetchDone first, and
 * onDestroy ends every download still in issueMap with an error.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.shelf.IssueInfoActivity;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.providers.IssueColumn;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.ErrorMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class DownloadNotifier {
    public interface BytesDownloadListener {
        void bytesDownloaded(long bytes);
    }

    /**
     * Bundle keys for the Message data: MSG_TYPE holds a Type ordinal and MSG_ID the issue id,
     * while each other key is set only by the sender of the matching type.
     */
    static final String MSG_TYPE = "type";
    static final String MSG_ID = "_id";
    static final String MSG_ISSUE_PAGES = "pages";
    static final String MSG_ISSUE_RESOURCES = "resources";
    static final String MSG_ISSUE_ESTIMATED_SIZE = "estimatedSize";
    static final String MSG_ISSUE_PROGRESS_BYTES = "progressBytes";
    static final String MSG_ISSUE_PROGRESS_SPEED = "progressSpeed";
    static final String MSG_ISSUE_ERROR = "error";

    private static final String TAG = "melvavan-" + DownloadNotifier.class.getSimpleName();
    /**
     * Parsed from the string form of the API level and compared against DONUT to decide whether
     * the tagged notify overload is tried.
     */
    private static final int SDK_VERSION = Integer.parseInt(Build.VERSION.SDK);

    /**
     * Fixed id used together with the issue id as tag, so each issue still gets its own
     * notification on the tagged path.
     */
    public static final int NOTIFICATION_ID = 20;

    /**
     * Binary units: KB_1 is 1,024 and MB_1 is 1,048,576, and the multipliers let bytesToString
     * multiply instead of divide.
     */
    private static final long KB_1 = 1024L;
    private static final long MB_1 = KB_1 * KB_1;
    private static final float BYTES_TO_KB_MULT = 1F / KB_1;
    private static final float BYTES_TO_MB_MULT = 1F / MB_1;

    private enum Status {
        PREPARING,
        FETCHING,
        DOWNLOADING,
        DONE,
        FAILED,
    }

    /**
     * Message kinds, sent as their ordinal. The constructor stores neither Status argument, so
     * handling depends only on the type and no order of transitions is checked.
     */
    private enum Type {
        NEW_ISSUE(null, Status.PREPARING),
        READY_TO_FETCH(Status.PREPARING, Status.FETCHING),
        FETCH_DONE(Status.FETCHING, Status.DOWNLOADING),
        PROGRESS_UPDATE(Status.DOWNLOADING, Status.DOWNLOADING),
        COMPLETED(Status.DOWNLOADING, Status.DONE),
        ERROR(null, Status.FAILED);

        Type(Status from, Status to) {
        }
    }

    /**
     * Per-issue display state, kept in issueMap from the first handled message until COMPLETED or
     * ERROR. A totalBytes of -1 means the size is unknown; totalBytesInverse100 is 100 divided by
     * the size, so a byte count times it gives a percentage.
     */
    private class IssueDownloadStatus {
        private RemoteViews customView;
        private String issueTitle;
        private long totalBytes = -1;
        private float totalBytesInverse100 = -1;
        private String totalSizeString = "??? MB";
        private long progressBytes = 0;
    }

    private Context context;

    private Handler handler;
    private NotificationManager notificationManager;
    /**
     * Guarded by its own monitor because onDestroy and the handler callback can use it from
     * different threads.
     */
    private Map<Long, IssueDownloadStatus> issueMap;
    private DecimalFormat sizeFormatter;
    private DecimalFormat percentageFormatter;
    /**
     * Set once by onDestroy; afterwards new listeners discard counts and the handler drops all but
     * final messages of tracked issues.
     */
    private boolean shutdown;

    private DownloadProgressSpeedTracker progressTracker;

    public DownloadNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Handler(Callback) binds to the current thread's Looper, so the notifier must be created
        // on a looper thread, and every notification update runs there.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return DownloadNotifier.this.handleDownloadMessage(msg);
            }
        });
        issueMap = new HashMap<Long, IssueDownloadStatus>();
        sizeFormatter = new DecimalFormat(context.getResources().getString(R.string.kilobytes_megabytes_decimalformat));
        percentageFormatter = new DecimalFormat(context.getResources().getString(R.string.percentage_decimalformat));
        progressTracker = new DownloadProgressSpeedTracker(this);
        shutdown = false;
    }

    public void onDestroy() {
        // Raised first so that progress ticks still queued are dropped by the handler filter.
        shutdown = true;
        progressTracker.destroy();
        // error only posts a message, so issueMap is not changed while it is iterated here; each
        // entry is removed later when its ERROR is handled, which the filter allows because the id
        // is still tracked.
        synchronized (issueMap) {
            for (Map.Entry<Long, IssueDownloadStatus> entry : issueMap.entrySet()) {
                Log.d(TAG, "onDestroy fail for issue of download notifier: " + entry.getKey());
                error(entry.getKey(), new RuntimeException("destroy download notifier while issues still upgrading"));
            }
        }
    }

    public void newIssue(long _id) {
        Message msg = prepareMessageCommon(Type.NEW_ISSUE, _id);
        msg.sendToTarget();
    }

    public void readyToFetch(long _id, int pages, int resources) {
        Message msg = prepareMessageCommon(Type.READY_TO_FETCH, _id);
        msg.getData().putInt(MSG_ISSUE_PAGES, pages);
        msg.getData().putInt(MSG_ISSUE_RESOURCES, resources);
        msg.sendToTarget();
    }

    public void fetchDone(long _id, long estimatedSize) {
        Message msg = prepareMessageCommon(Type.FETCH_DONE, _id);
        msg.getData().putLong(MSG_ISSUE_ESTIMATED_SIZE, estimatedSize);
        msg.sendToTarget();
    }

    /**
     * Registers the id with the speed tracker, which reports accumulated bytes about every three
     * seconds.
     */
    public BytesDownloadListener getBytesDownloadListener(long _id) {
        if (!shutdown) {
            return progressTracker.trackIssue(_id);
        } else {
            return new BytesDownloadListener() {
                @Override
                public void bytesDownloaded(long bytes) {
                    // Do nothing
                }
            };
        }
    }

    /**
     * Returned unsent so the tracker can send its batch only while it is still alive.
     */
    Message createProgressUpdateMessage(long _id, long downloadedBytes, float speedBytesPerSeconds) {
        Message msg = prepareMessageCommon(Type.PROGRESS_UPDATE, _id);
        msg.getData().putLong(MSG_ISSUE_PROGRESS_BYTES, downloadedBytes);
        msg.getData().putFloat(MSG_ISSUE_PROGRESS_SPEED, speedBytesPerSeconds);
        return msg;
    }

    public void completed(long _id) {
        Message msg = prepareMessageCommon(Type.COMPLETED, _id);
        msg.sendToTarget();
    }

    public void error(long _id, ErrorMessage errorMessage) {
        Message msg = prepareMessageCommon(Type.ERROR, _id);
        msg.getData().putInt(MSG_ISSUE_ERROR, errorMessage.getCode());
        msg.sendToTarget();
        Log.w(TAG, "issue " + _id + " download error code " + errorMessage.getCode() + ", " + errorMessage.getMessage() + " (" + errorMessage.getRequestUri() + ")");
    }

    public void error(long _id, Throwable throwable) {
        Message msg = prepareMessageCommon(Type.ERROR, _id);
        // An exception carries no error code, so 0 is stored.
        msg.getData().putInt(MSG_ISSUE_ERROR, 0);
        msg.sendToTarget();
        Log.w(TAG, "issue " + _id + " download failed with exception", throwable);
    }

    /**
     * The target set here makes sendToTarget deliver the message to this notifier's handler
     * callback, where the ordinal is mapped back through Type.values().
     */
    private Message prepareMessageCommon(Type type, long _id) {
        Message msg = new Message();
        msg.setTarget(handler);
        Bundle data = new Bundle();
        data.putInt(MSG_TYPE, type.ordinal());
        data.putLong(MSG_ID, _id);
        msg.setData(data);
        return msg;
    }

    /**
     * Returns false when shut down, except for a message that ends a download still tracked (a
     * completion queued before onDestroy, or the error onDestroy posts), for a progress update of
     * a download no longer tracked (a tick queued behind its end), or when handling throws. The
     * RuntimeException is logged instead of reaching the handler's thread.
     */
    private boolean handleDownloadMessage(Message msg) {
        boolean handled = false;
        int type = msg.getData().getInt(MSG_TYPE);
        // Read before handling, because _handleDownloadMessage adds an untracked id for any type
        // except PROGRESS_UPDATE. Example: after shutdown, a queued FETCH_DONE for a tracked issue
        // is dropped, while its COMPLETED still updates the notification.
        boolean tracked = getIssueStatus(msg.getData().getLong(MSG_ID)) != null;
        if ((!shutdown && (tracked || type != Type.PROGRESS_UPDATE.ordinal()))
                || ((type == Type.COMPLETED.ordinal() || type == Type.ERROR.ordinal()) && tracked)) {
            try {
                handled = _handleDownloadMessage(msg);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unexpected exception while running download notification handling for message " + msg, e);
            }
        }
        return handled;
    }

    private boolean _handleDownloadMessage(Message msg) {
        Type type = Type.values()[msg.getData().getInt(MSG_TYPE)];
        long _id = msg.getData().getLong(MSG_ID);

        boolean newNotification = false;

        // The first message for an id creates the status and the ticker text. A later download of
        // the issue, after COMPLETED or ERROR, creates a fresh entry again.
        IssueDownloadStatus issueStatus = getIssueStatus(_id);
        if (issueStatus == null) {
            newNotification = true;
            // This also runs for an ERROR or COMPLETED whose id was never seen, which then gets a
            // notification that is created and ended in the same pass.
            issueStatus = initIssueStatus(_id);
            putIssueStatus(_id, issueStatus);
        }

        // A new Notification is built for every message and only the RemoteViews persists, so text
        // set by an earlier message, such as the last percentage, stays visible until it is
        // overwritten.
        Notification notification = new Notification();
        notification.icon = R.drawable.ic_notification;
        // Ticker only on creation, so later updates do not replay it.
        if (newNotification) {
            notification.tickerText = context.getResources().getString(R.string.str_user_download_notification_ticker, issueStatus.issueTitle);
        }
        notification.when = System.currentTimeMillis();

        notification.contentView = issueStatus.customView;

        // PendingIntent matching ignores extras, which is why the action carries the id.
        Intent intent = new Intent(context.getApplicationContext(), IssueInfoActivity.class);
        intent.setAction(Intent.ACTION_VIEW + "-" + _id); // hack so that the intent is always different for each issue
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.melvavan.paperquid.custom.lanemondial.lanemondial.client.documentbrowser.ISSUE_ID", _id);
        int pendingIntentFlags = 0;
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras.
        pendingIntentFlags |= PendingIntent.FLAG_UPDATE_CURRENT;

        switch (type) {
            case NEW_ISSUE:
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                issueStatus.totalBytes = -1;
                issueStatus.progressBytes = 0;
                issueStatus.customView.setTextViewText(R.id.download_notification_status, context.getResources().getString(R.string.str_user_download_notification_manifest));
                // A max of 0 with indeterminate set shows a busy bar while the size is unknown.
                issueStatus.customView.setProgressBar(R.id.download_notification_progress, 0, 0, true);
                Log.i(TAG, "notify " + type.name() + " for issue " + _id);
                break;

            case READY_TO_FETCH:
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                int pages = msg.getData().getInt(MSG_ISSUE_PAGES);
                int resources = msg.getData().getInt(MSG_ISSUE_RESOURCES);
                issueStatus.customView.setTextViewText(R.id.download_notification_status, context.getResources().getString(R.string.str_user_download_notification_fetching, pages));
                issueStatus.customView.setProgressBar(R.id.download_notification_progress, 0, 0, true);
                Log.i(TAG, "notify " + type.name() + " for issue " + _id + " with " + pages + " pages and a total of " + resources + " to be downloaded");
                break;

            case FETCH_DONE:
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                long estimatedSize = msg.getData().getLong(MSG_ISSUE_ESTIMATED_SIZE);
                issueStatus.totalBytes = estimatedSize;
                // Example: an estimate of 2,097,152 bytes gives about 0.0000477, so 1,048,576
                // downloaded bytes read as 50. An estimate of 0 gives infinity, and
                // getProgressPercentage turns the resulting NaN or infinity into 0 or 100.
                issueStatus.totalBytesInverse100 = 100F / estimatedSize;
                issueStatus.progressBytes = 0;
                issueStatus.totalSizeString = bytesToString(estimatedSize);
                issueStatus.customView.setTextViewText(R.id.download_notification_status, context.getResources().getString(R.string.str_user_download_notification_start_downloading_mb, issueStatus.totalSizeString));
                // Max 100 here, while later updates use 10000 with the percentage times 100,
                // giving hundredths of a percent: 50% becomes 5000.
                issueStatus.customView.setProgressBar(R.id.download_notification_progress, 100, 0, false);
                Log.i(TAG, "notify " + type.name() + " for issue " + _id + " " + estimatedSize + " bytes to be downloaded");
                break;

            case PROGRESS_UPDATE:
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                long progressBytes = msg.getData().getLong(MSG_ISSUE_PROGRESS_BYTES);
                float progressSpeed = msg.getData().getFloat(MSG_ISSUE_PROGRESS_SPEED);
                issueStatus.progressBytes = progressBytes;
                // If FETCH_DONE never arrived, the inverse is still -1, so the product is negative
                // and clamps to 0 while the bar stays indeterminate.
                float progress = getProgressPercentage(issueStatus);
                issueStatus.customView.setTextViewText(R.id.download_notification_percentage, context.getResources().getString(R.string.str_user_download_notification_percentage, percentageFormatter.format(progress)));
                issueStatus.customView.setTextViewText(R.id.download_notification_status, context.getResources().getString(R.string.str_user_download_notification_progress, bytesSpeedToString(progressSpeed), bytesToString(progressBytes), issueStatus.totalSizeString));
                issueStatus.customView.setProgressBar(R.id.download_notification_progress, 10000, (int) (progress * 100), issueStatus.totalBytes == -1);
                break;

            case COMPLETED:
                // Removed before the view is updated: the local reference keeps the status usable,
                // while later progress ticks for this id fail the tracked check. untrackIssue also
                // makes the issue's byte listener ignore further counts.
                removeIssueStatus(_id);
                progressTracker.untrackIssue(_id);
                issueStatus.customView.setTextViewText(R.id.download_notification_percentage, context.getResources().getString(R.string.str_user_download_notification_percentage, percentageFormatter.format(100.0)));
                issueStatus.customView.setTextViewText(R.id.download_notification_status, context.getResources().getString(R.string.str_user_download_notification_completed));
                issueStatus.customView.setProgressBar(R.id.download_notification_progress, 10000, 10000, false);
                // Add an auto-cancel flag to remove the notification once it is touched.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                Log.i(TAG, "notify " + type.name() + " for issue " + _id);
                break;

            case ERROR:
                int errorCode = msg.getData().getInt(MSG_ISSUE_ERROR);
                removeIssueStatus(_id);
                progressTracker.untrackIssue(_id);
                // The bar freezes at the last known percentage, or stays indeterminate if the size
                // was never known; the percentage text is left as last shown.
                progress = getProgressPercentage(issueStatus);
                issueStatus.customView.setTextViewText(R.id.download_notification_status, context.getResources().getString(R.string.str_user_download_notification_fail));
                issueStatus.customView.setProgressBar(R.id.download_notification_progress, 10000, (int) (progress * 100), issueStatus.totalBytes == -1);
                // Add an auto-cancel flag to remove the notification once it is touched.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                Log.i(TAG, "notify " + type.name() + " for issue " + _id + " with error code " + errorCode);
                break;

            default:
                break;
        }

        int idHashCode = (DownloadNotifier.class.getSimpleName() + _id).hashCode();
        notification.contentIntent = PendingIntent.getActivity(context, idHashCode, intent, pendingIntentFlags);

        boolean oldNotify = true;
        if (SDK_VERSION > Build.VERSION_CODES.DONUT) {
            // from android sdk v5 notificationManager.notify(String tag, Integer id, Notification notification);
            // however this hack is not supported in android v4
            // do something like: notificationManager.notify(tag, id, notification);
            // by calling the function through reflection since it exists only from android v5 and above
            Method notifyMethod;
            try {
                notifyMethod = NotificationManager.class.getMethod("notify", String.class, int.class, Notification.class);
                // The tag is the issue id and the id is NOTIFICATION_ID, while the fallback keys
                // by idHashCode, so an issue's updates replace each other only while the same path
                // is taken.
                notifyMethod.invoke(notificationManager, Long.toString(_id), NOTIFICATION_ID, notification);
                oldNotify = false;

            }
            catch (NoSuchMethodException e) {
                Log.w(TAG, "NoSuchMethodException [notify(String,Integer,Notification) on version " + SDK_VERSION, e);
            }
            catch (IllegalArgumentException e) {
                Log.w(TAG, "IllegalArgumentException [notify(String,Integer,Notification) on version " + SDK_VERSION, e);
            }
            catch (IllegalAccessException e) {
                Log.w(TAG, "IllegalAccessException [notify(String,Integer,Notification) on version " + SDK_VERSION, e);
            }
            catch (InvocationTargetException e) {
                Log.w(TAG, "InvocationTargetException [notify(String,Integer,Notification) on version " + SDK_VERSION, e);
            }

        }
        if (oldNotify) { // on android 4 or on android 5+ but unable to call correct method
            notificationManager.notify(idHashCode, notification);
        }

        // Always true once handling ran without throwing, so every message the filter lets through
        // and that completes counts as handled.
        return true;
    }

    protected float getProgressPercentage(IssueDownloadStatus issueStatus) {
        // Example: 524,288 bytes of a 1,048,576-byte estimate give 50; counts past the estimate
        // are capped at 100.
        float progress = issueStatus.progressBytes * issueStatus.totalBytesInverse100;
        // negated comparison so that NaN also falls back to 0
        if (!(progress >= 0)) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        return progress;
    }

    private IssueDownloadStatus initIssueStatus(long _id) {
        IssueDownloadStatus issueStatus = new IssueDownloadStatus();

        // Created once per issue and reused for every later update of it.
        issueStatus.customView = new RemoteViews(context.getPackageName(), R.layout.download_notification);
        Cursor titleCursor = null;
        try {
            // Any RuntimeException, including a null cursor failing on moveToFirst, is logged and
            // leaves the title empty for the fallback below.
            titleCursor = context.getContentResolver().query(IssueColumn.CONTENT_URI, new String[] {"title", "number"}, "_id = ?", new String[] {Long.toString(_id)}, null);
            if (titleCursor.moveToFirst()) {
                issueStatus.issueTitle = context.getResources().getString(R.string.str_user_download_notification_title, titleCursor.getString(0), titleCursor.getInt(1));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Error retrieving issue title: " + _id, e);
        } finally {
            if (titleCursor!= null) {
                titleCursor.close();
            }
        }
        // The fallback title is built from the id, so the notification always has a heading.
        if (issueStatus.issueTitle == null || issueStatus.issueTitle.length() == 0) {
            issueStatus.issueTitle = context.getResources().getString(R.string.str_user_download_notification_title_missing, _id);
        }
        issueStatus.customView.setTextViewText(R.id.download_notification_issue, issueStatus.issueTitle);

        return issueStatus;
    }

    private IssueDownloadStatus getIssueStatus(long _id) {
        IssueDownloadStatus issueStatus;
        synchronized (issueMap) {
            issueStatus = issueMap.get(_id);
        }
        return issueStatus;
    }

    private IssueDownloadStatus removeIssueStatus(long _id) {
        synchronized (issueMap) {
            Log.d(TAG, "removing issue from download notifier: " + _id);
            return issueMap.remove(_id);
        }
    }

    private void putIssueStatus(long _id, IssueDownloadStatus status) {
        synchronized (issueMap) {
            Log.d(TAG, "adding issue to download notifier: " + _id);
            issueMap.put(_id, status);
        }
    }

    /**
     * Example: 3,145,728 bytes format 3 as MB and 1,536 bytes format 1.5 as kB; exactly 1,024
     * stays "1024 B" because the kB branch needs more than KB_1.
     */
    private String bytesToString(long bytes) {
        if (bytes >= MB_1) {
            float mb = BYTES_TO_MB_MULT * bytes;
            return sizeFormatter.format(mb) + " MB";
        } else if (bytes > KB_1) {
            float kb = BYTES_TO_KB_MULT * bytes;
            return sizeFormatter.format(kb) + " kB";
        } else {
            return bytes + " B";
        }
    }

    private String bytesSpeedToString(float bytesPerSeconds) {
        // Fractional bytes per second are truncated before formatting.
        return bytesToString((long) bytesPerSeconds) + "/s";
    }

}
