// Stand-in for the Google Play services class com.google.android.gms.tasks.Tasks, used because the
// real one needs Play services on the device.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    /**
     * Blocks until the task completes; a failed task throws ExecutionException with its cause.
     */
    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        try {
            return task.await();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }
}
