// Stands in for Google Play services' Identity API (the Task it answers with, from
// com.google.android.gms:play-services-tasks). The work runs on a background thread and every
// listener is delivered on the main thread, as Google Play services does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Stand-in plumbing: runs work off the main thread and completes with its result or failure. */
    public Task(Callable<TResult> work) {
        Thread thread = new Thread(() -> {
            try {
                finish(work.call(), null);
            } catch (Exception error) {
                finish(null, error);
            }
        }, "gms-task");
        thread.setDaemon(true);
        thread.start();
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (exception == null) listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    private synchronized Task<TResult> whenComplete(Runnable listener) {
        if (complete) main.post(listener); else waiting.add(listener);
        return this;
    }

    private synchronized void finish(TResult value, Exception error) {
        result = value;
        exception = error;
        complete = true;
        for (Runnable listener : waiting) main.post(listener);
        waiting.clear();
    }
}
