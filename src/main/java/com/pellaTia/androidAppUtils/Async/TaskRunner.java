/*
 * Every runner shares one static cached thread pool but posts results through its own main-looper
 * Handler, so tasks from different runners can run at the same time. setUiForLoading runs
 * synchronously before the task is queued, and any Exception from call() is delivered to onError
 * instead of escaping the worker.
 */
package com.pellaTia.androidAppUtils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a CustomCallable: setUiForLoading on the calling thread, call() on a background thread,
 * then setDataAfterLoading(result), or onError(e) when call() throws, on the UI thread.
 */
public class TaskRunner {

    /**
     * A cached pool reuses idle threads and creates new ones on demand, with no cap on how many
     * tasks run at once.
     */
    private static final Executor executor = Executors.newCachedThreadPool();
    /**
     * The handler is bound to the main looper whatever thread builds the runner, so both callbacks
     * always land on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TaskRunner() {
    }

    public <R> void executeAsync(final CustomCallable<R> task) {
        task.setUiForLoading();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null result is passed through to setDataAfterLoading unchanged.
                    final R result = task.call();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.setDataAfterLoading(result);
                        }
                    });
                } catch (final Exception e) {
                    // Only Exception is caught here, so an Error thrown by call() never reaches
                    // onError.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onError(e);
                        }
                    });
                }
            }
        });
    }
}
