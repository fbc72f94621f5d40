// Stand-in for the Google Play services class com.google.android.gms.tasks.Task, used because the
// real one needs Play services on the device.
package com.google.android.gms.tasks;

/**
 * The outcome of an asynchronous call: a result or the exception that ended it.
 */
public class Task<TResult> {
    private TResult result;
    private Exception exception;
    private boolean complete;

    public synchronized void setResult(TResult result) {
        this.result = result;
        complete = true;
        notifyAll();
    }

    public synchronized void setException(Exception exception) {
        this.exception = exception;
        complete = true;
        notifyAll();
    }

    synchronized TResult await() throws Exception {
        while (!complete) {
            wait();
        }
        if (exception != null) {
            throw exception;
        }
        return result;
    }
}
