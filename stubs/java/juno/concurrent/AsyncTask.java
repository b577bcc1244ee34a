/*
 * Stand-in for the maker's juno library (not served by any registry): juno.concurrent.AsyncTask.
 * Written from the callers in src/main/java. Lazy: the task starts on the first then() or await();
 * await() runs it in the calling thread when it has not started yet, so nested awaits never deadlock.
 */
package juno.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.swing.SwingUtilities;

public class AsyncTask<T> implements Async<T> {

    static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "AsyncTask");
        t.setDaemon(true);
        return t;
    });

    private Callable<T> task;
    private final CompletableFuture<T> future = new CompletableFuture<>();
    private boolean started;

    public AsyncTask(Callable<T> task) {
        this.task = task;
    }

    protected AsyncTask() {
    }

    protected void setTask(Callable<T> task) {
        this.task = task;
    }

    private synchronized boolean start() {
        if (started) return false;
        started = true;
        return true;
    }

    private void run() {
        try {
            future.complete(task.call());
        } catch (Throwable e) {
            future.completeExceptionally(e);
        }
    }

    @Override
    public T await() throws Exception {
        if (start()) run();
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new Exception(cause);
        }
    }

    @Override
    public void then(OnResult<T> onResult, OnError onError) {
        if (start()) POOL.execute(this::run);
        future.whenComplete((result, error) -> SwingUtilities.invokeLater(() -> {
            try {
                if (error != null) {
                    throw error instanceof Exception ? (Exception) error : new Exception(error);
                }
                if (onResult != null) onResult.onResult(result);
            } catch (Exception e) {
                if (onError != null) onError.onError(e);
            }
        }));
    }
}
