/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): the result of an asynchronous call of a
 * stand-in service. It is completed once, with a result or an exception; listeners run on the main thread.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    /** A task completed with a result. */
    public static <T> Task<T> forResult(T result) {
        Task<T> t = new Task<>();
        t.setResult(result);
        return t;
    }

    /** A task failed with an exception. */
    public static <T> Task<T> forException(Exception e) {
        Task<T> t = new Task<>();
        t.setException(e);
        return t;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // Real Tasks throw RuntimeExecutionException here; this stub throws a plain
        // RuntimeException wrapping the cause.
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception != null && type.isInstance(exception)) throw type.cast(exception);
        return getResult();
    }

    public synchronized Exception getException() {
        return exception;
    }

    public void setResult(T value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        boolean now;
        synchronized (this) {
            now = complete;
            if (!now) listeners.add(listener);
        }
        if (now) post(listener);
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // The activity is ignored, so the listener is never dropped when the activity stops, as
        // the real activity-scoped listener is.
        return addOnCompleteListener(listener);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) listener.onSuccess(task.getResult());
        });
    }

    private void finish(T value, Exception e) {
        List<OnCompleteListener<T>> run;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = e;
            run = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> l : run) post(l);
    }

    private void post(OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
