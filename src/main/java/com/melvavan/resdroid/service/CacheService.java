/*
 * Background service that resolves resource labels to local paths. Each start request is checked
 * against the resource manager's cache: a hit is answered at once with a broadcast, and a miss is
 * handed to the manager, whose observer callbacks later re-run the lookup. Every start ID is
 * recorded both under its label and in a global list, and it is queued for stop when its label is
 * answered, fails or the request is rejected. Stop calls are made only for the sorted run of
 * started IDs, from the lowest, that are all queued. Subclasses supply the default expiry and the
 * package that results are broadcast to.
 */
package com.melvavan.resdroid.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melvavan.resdroid.core.CacheObserver;
import com.melvavan.resdroid.core.ResourcesManger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class CacheService extends Service implements CacheObserver {

    public static final String ACTION_RESOURCE_FETCH  = "com.melvavan.resdroid.action.FETCH";
    public static final String ACTION_RESOURCE_CACHED = "com.melvavan.resdroid.action.CACHED";
    public static final String EXTRA_RESOURCE_LABEL = "resource_label";
    public static final String EXTRA_RESOURCE_LOCAL_PATH = "resource_local_path";

    private static final String TAG = "melvavan-" + CacheService.class.getSimpleName();

    private ResourcesManger resourcesManager;
    /**
     * Label to the start IDs still waiting on it; the entry is removed when the label is answered
     * or its fetch fails.
     */
    private Map<String, ArrayList<Integer>> startedMap;
    /**
     * Every start ID received, with or without a label; it is only added to and sorted, never
     * shrunk.
     */
    private ArrayList<Integer> startedQueue;
    private ArrayList<Integer> stopPendingQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Cache service started.");
        resourcesManager = new ResourcesManger(this);
        resourcesManager.setDefaultExpireTime(getDefaultExpireTime());
        startedMap = new HashMap<String, ArrayList<Integer>>();
        startedQueue = new ArrayList<Integer>();
        stopPendingQueue = new ArrayList<Integer>();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "Cache service stoped on low memory signal.");
        super.onLowMemory();
        resourcesManager.shutdown();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Cache service stoped.");
        super.onDestroy();
        resourcesManager.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleCommand(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // Sticky, so after the process is killed the system may restart the service with a null
        // intent, which handleCommand rejects as having no label.
        return START_STICKY;
    }

    private void handleCommand(Intent intent, int startId) {
        // A sticky restart redelivers no intent: with no label the start ID is released at once.
        String label = intent != null ? intent.getStringExtra(EXTRA_RESOURCE_LABEL) : null;

        // The ID is recorded before the fetch so that an immediate cache hit in sendResult finds
        // it in the label's list and releases it.
        if (appendToStartedQueue(startId, label)) {
            if (intent.getAction().equals(ACTION_RESOURCE_FETCH)) {
                if (!handleFetchCommand(label)) {
                    Log.e(TAG, "Cannot handle the fatch command: " + label);
                    appendToStopQueue(startId);
                }
            } else {
                Log.e(TAG, "Invalid command received for: " + label);
                appendToStopQueue(startId);
            }
        } else {
            Log.e(TAG, "Cannot start the request for: " + label);
            appendToStopQueue(startId);
        }
    }


    private boolean handleFetchCommand(String label) {
        boolean handled = false;
        if (label != null) {
            // On a miss the manager fetches in the background and reports back through onCached or
            // onFetchFail with this service as observer.
            String localPath = resourcesManager.getCached(label);
            if (localPath != null) {
                sendResult(label, localPath);
            } else {
                resourcesManager.fetch(label, this);
            }
            handled = true;
        } else {
            Log.e(TAG, "The resource's label is missing.");
        }
        return handled;
    }

    /* - implements the CacheObserver
     ========================================================================== */

    @Override
    public void onCached(String label, boolean isChanged) {
        // Re-runs the lookup, so a path now in the cache is broadcast and otherwise another fetch
        // is started.
        handleFetchCommand(label);
    }

    @Override
    public void onFetchFail(String label) {
        // Nothing is broadcast, but the start IDs waiting on the label are released.
        ArrayList<Integer> stopList = startedMap.remove(label);
        for (int startIdPend : stopList) {
            appendToStopQueue(startIdPend);
        }
    }

    /* - send the data back to the caller activity
     ========================================================================== */
    private void sendResult(String label, String localPath) {
        Intent uplinkResult = new Intent(ACTION_RESOURCE_CACHED);
        uplinkResult.putExtra(EXTRA_RESOURCE_LABEL, label);
        uplinkResult.putExtra(EXTRA_RESOURCE_LOCAL_PATH, localPath);
        // Only receivers in the package the subclass returns get the result.
        uplinkResult.setPackage(getApplicationPackage());

        sendBroadcast(uplinkResult);

        // Stop all searches for this resource once they wont be used again.
        ArrayList<Integer> stopList = startedMap.remove(label);
        for (int startIdPend : stopList) {
            appendToStopQueue(startIdPend);
        }
    }

    /* - process the stop queue to identify where we can, safely, stop the service.
     * suppose the started queue is: 1, 3, 2 and 4, when we promote 1 and 2 to the stop what
     * the contiguous list started -> 3, and stopping until we have 3 means that we cannot stop
     * the service. Later on if we receive 3, then we can stop the service safely and avoind doubts
     * on what ID should be used to stop.
     -------------------------------------------------------------------------- */
    private synchronized boolean appendToStartedQueue(int startId, String label) {
        boolean managed = false;

        if (label != null) {
            ArrayList<Integer> startList = startedMap.get(label);
            if (startList == null) {
                startList = new ArrayList<Integer>();
                startedMap.put(label, startList);
            }
            startList.add(startId);
            managed = true;
        }
        startedQueue.add(startId);

        return managed;
    }

    private synchronized void appendToStopQueue(int startId) {
        stopPendingQueue.add(startId);

        // Sorting both lists lets them be compared pairwise from the lowest ID.
        Collections.sort(startedQueue);
        Collections.sort(stopPendingQueue);

        Iterator<Integer> startedIterator = startedQueue.iterator();
        Iterator<Integer> stoppedIterator = stopPendingQueue.iterator();

        // Matched IDs stay in both lists, so each call repeats stopSelfResult for the whole
        // matched run; once the started list runs out, the remaining pending IDs are skipped
        // without a stop.
        while(stoppedIterator.hasNext()) {
            int stopped = stoppedIterator.next();
            if (startedIterator.hasNext()) {
                int started = startedIterator.next();
                if (started == stopped) {
                    stopSelfResult(started);
                } else {
                    break;
                }
            }
        }
    }

    /* Override values
     -------------------------------------------------------------------------- */
    protected abstract long getDefaultExpireTime();

    /**
     * Package that result broadcasts are restricted to.
     */
    protected abstract String getApplicationPackage();
}
