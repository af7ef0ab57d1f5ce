/*
 * Lets JavaScript schedule a background flush of the send queue through WorkManager. The work runs
 * SendQueueWorker once a network is connected, retries with backoff, and resolves the promise once
 * the work is enqueued.
 */
package com.briratra;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.concurrent.TimeUnit;

public final class SendQueueModule extends ReactContextBaseJavaModule {
    public static final String NAME = "SendQueue";
    private static final String UNIQUE_FLUSH_WORK_NAME = "obsidian-send-queue-flush";

    public SendQueueModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public final void scheduleFlush(Promise promise) {
        try {
            // The worker is only started while some network is connected.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // On retry, WorkManager doubles the wait from 30 s, giving roughly 30 s, 60 s, then
            // 120 s.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SendQueueWorker.class)
                    .setConstraints(constraints)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
                    .build();

            // REPLACE under one unique name keeps at most one flush; a new call cancels a queued
            // or running one and starts over. The new run waits for a cancelled one to save the
            // queue first (SendQueueWorker's lock).
            WorkManager.getInstance(getReactApplicationContext())
                    .enqueueUniqueWork(UNIQUE_FLUSH_WORK_NAME, ExistingWorkPolicy.REPLACE, request);

            // A null promise is tolerated, so the method also works as fire-and-forget.
            if (promise != null) {
                promise.resolve(true);
            }
        } catch (Throwable t) {
            if (promise != null) {
                // Any failure in building or enqueueing the work rejects with SCHEDULE_FAILED and
                // the thrown message.
                promise.reject("SCHEDULE_FAILED", t.getMessage(), t);
            }
        }
    }

    @ReactMethod
    public final void addListener(String eventName) {
    }

    @ReactMethod
    public final void removeListeners(int count) {
    }
}
