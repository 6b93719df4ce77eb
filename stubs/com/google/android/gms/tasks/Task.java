package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task: completes once with a result or an exception;
 * listeners run on the main thread.
 */
public class Task<T> {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final List<Runnable> pending = new ArrayList<>();

    private boolean complete;

    private T result;

    private Exception exception;

    synchronized void complete(T result, Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (Runnable listener : pending) {
            handler.post(listener);
        }
        pending.clear();
    }

    private synchronized Task<T> addListener(Runnable listener) {
        if (complete) {
            handler.post(listener);
        } else {
            pending.add(listener);
        }
        return this;
    }

    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /**
     * Before completion this returns null, and a failure is wrapped in a plain RuntimeException,
     * whereas Play services throws IllegalStateException and RuntimeExecutionException.
     */
    public synchronized T getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addListener(() -> {
            if (isSuccessful()) {
                listener.onSuccess(result);
            }
        });
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return addListener(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return addListener(() -> listener.onComplete(this));
    }
}
