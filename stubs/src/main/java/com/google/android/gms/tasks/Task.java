// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): a result that comes later.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Completed through TaskCompletionSource. Listeners run on the main looper, posted when the task
 * completes, or at once (posted) if it already has.
 */
public final class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) {
            deliver();
        }
        return this;
    }

    synchronized void complete(TResult result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        this.result = result;
        this.exception = exception;
        deliver();
    }

    /**
     * Hands the result to the listeners waiting now; each listener is called once.
     */
    private void deliver() {
        List<OnSuccessListener<? super TResult>> successes = new ArrayList<>(successListeners);
        List<OnFailureListener> failures = new ArrayList<>(failureListeners);
        successListeners.clear();
        failureListeners.clear();
        TResult value = result;
        Exception error = exception;
        mainHandler.post(() -> {
            if (error == null) {
                for (OnSuccessListener<? super TResult> listener : successes) {
                    listener.onSuccess(value);
                }
            } else {
                for (OnFailureListener listener : failures) {
                    listener.onFailure(error);
                }
            }
        });
    }
}
