package com.talnebex.manmamanam.content.android;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask semantics on the application's command thread pool: onPreExecute runs on the thread
 * that calls execute, doInBackground on a worker, and onProgressUpdate, onPostExecute and
 * onCancelled on the main thread. Tasks run in parallel, so a task that blocks (waiting for a socket or a server)
 * does not hold up the others. A task runs once; a second execute throws IllegalStateException.
 */
public abstract class CAsyncTask<Params, Progress, Result> {

    private final AtomicBoolean executed = new AtomicBoolean(false);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private volatile Thread worker;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final CAsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (!executed.compareAndSet(false, true))
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        onPreExecute();
        ApplicationContext.getInstance().getApplicationCommandThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                worker = Thread.currentThread();
                Result result = null;
                try {
                    if (!cancelled.get())
                        result = doInBackground(params);
                } finally {
                    worker = null;
                    // Clears an interrupt left by cancel(true), so the pooled thread starts clean.
                    Thread.interrupted();
                    final Result finalResult = result;
                    ApplicationContext.applicationHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled.get())
                                onCancelled(finalResult);
                            else
                                onPostExecute(finalResult);
                        }
                    });
                }
            }
        });
        return this;
    }

    /**
     * Marks the task cancelled, so onCancelled runs in place of onPostExecute. With
     * mayInterruptIfRunning the worker thread is also interrupted. Returns false if it was already
     * cancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean changed = cancelled.compareAndSet(false, true);
        Thread thread = worker;
        if (changed && mayInterruptIfRunning && thread != null)
            thread.interrupt();
        return changed;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Called from doInBackground; the values reach onProgressUpdate on the main thread unless the
     * task has been cancelled.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (cancelled.get())
            return;
        ApplicationContext.applicationHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
