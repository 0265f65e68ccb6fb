/*
 * Runs as a WorkManager job that only writes a debug log line and reports success.
 */
package com.Qualenix.BGMobil.Service;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class MyWorker extends Worker {
    private static final String TAG = "MyWorker";

    public MyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    // Called to actually execute the job
    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");

        // Returning success marks the work as finished, so WorkManager does not retry it.
        return ListenableWorker.Result.success();
    }
}
