/*
 * Turns raw byte counts from download listeners into periodic progress and speed messages for
 * DownloadNotifier. Each tracked issue has an IssueTrack whose count its listener increases. A
 * self-reposting Runnable on a Handler of the constructing thread takes a snapshot when new bytes
 * arrived and more than UPDATE_TICK ms have passed. From that snapshot it computes bytes per
 * second since the previous one and sends the notifier's progress messages. The chain starts when
 * the first issue is added, ends at its next run once no issue is tracked, and stops for good
 * after destroy.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.services.notifications;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class DownloadProgressSpeedTracker {
    private static final String TAG = "melvavan-" + DownloadProgressSpeedTracker.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Lower bound on the repost delay, used when a run took nearly a whole tick or longer.
     */
    private static final long MINIMUM_DELAY_BETWEEN_UPDATED = 300;
    private static final long UPDATE_TICK = 3000;

    /**
     * The previous fields hold the last snapshot and lastUpdate its time, so a copy describes one
     * interval for the speed.
     */
    private class IssueTrack {

        private long _id;
        private boolean tracking;
        private long previousDownloadedBytes;
        private long downloadedBytes;
        private long startTime;
        private long previousUpdate;
        private long lastUpdate;

        private IssueTrack copy() {
            IssueTrack copy = new IssueTrack();
            copy._id = _id;
            copy.tracking = tracking;
            copy.previousDownloadedBytes = previousDownloadedBytes;
            copy.downloadedBytes = downloadedBytes;
            copy.startTime = startTime;
            copy.previousUpdate = previousUpdate;
            copy.lastUpdate = lastUpdate;
            return copy;
        }
    }

    private final DownloadNotifier notifier;
    private Map<Long, IssueTrack> trackedMap;
    private Handler trackerHandler;
    private boolean alive;
    private boolean shutdown;
    /**
     * start posts only when this is 0, and a run that finds the tracker not alive decrements it,
     * so at most one chain runs.
     */
    private int runningTrackers;
    /**
     * Set by any listener and cleared by a snapshot; without it the chain keeps ticking but sends
     * nothing.
     */
    private boolean newDatas;
    private long lastTrackUpdate;

    DownloadProgressSpeedTracker(DownloadNotifier notifier) {
        this.notifier = notifier;
        this.trackedMap = new HashMap<Long, IssueTrack>();
        this.trackerHandler = new Handler();
        alive = false;
        shutdown = false;
        runningTrackers = 0;
        newDatas = false;
        lastTrackUpdate = 0;
    }

    DownloadNotifier.BytesDownloadListener trackIssue(long _id) {
        final IssueTrack track = new IssueTrack();
        track._id = _id;
        track.tracking = true;
        track.startTime = System.currentTimeMillis();
        track.previousUpdate = track.startTime;
        track.lastUpdate = track.startTime;
        track.previousDownloadedBytes = 0;
        track.downloadedBytes = 0;

        addTrack(track);

        return new DownloadNotifier.BytesDownloadListener() {
            @Override
            public void bytesDownloaded(long bytes) {
                // tracking turns false in removeTrack, so a listener held after completion or
                // error stops counting.
                if (track.tracking) {
                    track.downloadedBytes += bytes;
                    notifyUpdate();
                }
            }
        };
    }

    void untrackIssue(long _id) {
        removeTrack(_id);
    }

    void destroy() {
        synchronized (trackedMap) {
            trackedMap.clear();
            shutdown();
            // With shutdown set, any run still queued does nothing and does not repost.
            shutdown = true;
        }
    }

    private void addTrack(IssueTrack track) {
        synchronized (trackedMap) {
            trackedMap.put(track._id, track);
            if (!alive) {
                start();
            }
        }
    }

    private void removeTrack(long _id) {
        synchronized (trackedMap) {
            IssueTrack track = trackedMap.remove(_id);
            if (track != null) {
                track.tracking = false;
            }
            // With no issue left, alive drops and the running chain ends at its next run.
            if (trackedMap.size() == 0) {
                shutdown();
            }
        }
    }

    private void notifyUpdate() {
        synchronized (trackerHandler) {
            newDatas = true;
        }
    }

    private void start() {
        // alive is lowered and raised again under the handler monitor; a chain that is still
        // running just continues, otherwise a new one is posted.
        shutdown();
        synchronized (trackerHandler) {
            alive = true;
            if (runningTrackers == 0) {
                runningTrackers++;
                trackerHandler.post(newTrackerRunnable());
            }
        }
    }

    private Runnable newTrackerRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                trackThread();
            }
        };
    }

    private void shutdown() {
        synchronized (trackerHandler) {
            alive = false;
            trackerHandler.notifyAll();
        }
    }

    private void trackThread() {
        if (!shutdown) {
            List<IssueTrack> workingSandbox = new ArrayList<IssueTrack>();
            List<Message> notificationMessages = new ArrayList<Message>();

            long now = System.currentTimeMillis();

            synchronized (trackedMap) {

                if (newDatas && now - lastTrackUpdate > UPDATE_TICK) {
                    newDatas = false;
                    lastTrackUpdate = now;
                    // shallow copy of values so the speed computation runs outside the lock
                    for (Map.Entry<Long,IssueTrack> entry : trackedMap.entrySet()) {
                        IssueTrack track = entry.getValue();
                        IssueTrack trackCopy = track.copy();

                        // Rolls the live track forward so the next interval starts at this
                        // snapshot.
                        track.previousDownloadedBytes = trackCopy.downloadedBytes;
                        track.previousUpdate = trackCopy.lastUpdate;
                        track.lastUpdate = now;

                        workingSandbox.add(trackCopy);
                    }
                }
            }

            long downloaded;
            long elapsed;
            float speed;
            for (Iterator<IssueTrack> sandboxIte = workingSandbox.iterator(); sandboxIte.hasNext();) {
                IssueTrack track = sandboxIte.next();

                downloaded = track.downloadedBytes - track.previousDownloadedBytes;
                // The copy's lastUpdate is the previous snapshot's time and its
                // previousDownloadedBytes the count then. Example: 1,000,000 bytes then and
                // 1,600,000 now, 3,000 ms apart, give 200,000 bytes per second.
                elapsed = now - track.lastUpdate;
                // bytes downloaded in a second
                speed = elapsed > 0 ? downloaded * 1000F / elapsed : 0;
                Message msg = notifier.createProgressUpdateMessage(track._id, track.downloadedBytes, speed);
                notificationMessages.add(msg);
            }

            synchronized (trackerHandler) {
                // Messages are sent and the next run scheduled only while alive; otherwise this
                // chain ends and frees its slot in runningTrackers.
                if (alive) {
                    for (Iterator<Message> msgIte = notificationMessages.iterator(); msgIte.hasNext();) {
                        msgIte.next().sendToTarget();
                    }

                    // This run's own time is taken off the tick: a run of 100 ms reposts after
                    // 2,900 ms, and one of 2,800 ms after the 300 ms minimum.
                    long waitFor =  UPDATE_TICK - (System.currentTimeMillis() - now);
                    if (waitFor < MINIMUM_DELAY_BETWEEN_UPDATED) {
                        waitFor = MINIMUM_DELAY_BETWEEN_UPDATED;
                    }
                    trackerHandler.postDelayed(newTrackerRunnable(), waitFor);
                } else {
                    runningTrackers--;
                }
            }
            workingSandbox.clear();
            notificationMessages.clear();
        }

    }

}
