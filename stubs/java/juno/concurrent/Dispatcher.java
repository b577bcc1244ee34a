/*
 * Stand-in for the maker's juno library (not served by any registry): juno.concurrent.Dispatcher,
 * written from the callers in src/main/java. A named pool of daemon threads; execute() runs a task
 * in the pool and delivers its result or error on the Swing thread.
 */
package juno.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.SwingUtilities;

public class Dispatcher {

    private static Dispatcher defaultDispatcher;

    private final ExecutorService executor;

    public Dispatcher(String name, int threads) {
        executor = Executors.newFixedThreadPool(threads, threadFactory(name));
    }

    private Dispatcher(String name) {
        executor = Executors.newCachedThreadPool(threadFactory(name));
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /** The shared default dispatcher (unbounded pool). */
    public static synchronized Dispatcher get() {
        if (defaultDispatcher == null) defaultDispatcher = new Dispatcher("Dispatcher");
        return defaultDispatcher;
    }

    public ExecutorService executorService() {
        return executor;
    }

    public <T> void execute(Callable<T> task, OnResult<T> onResult, OnError onError) {
        executor.execute(() -> {
            T result = null;
            Exception failure = null;
            try {
                result = task.call();
            } catch (Exception e) {
                failure = e;
            }
            T r = result;
            Exception f = failure;
            SwingUtilities.invokeLater(() -> {
                try {
                    if (f != null) throw f;
                    if (onResult != null) onResult.onResult(r);
                } catch (Exception e) {
                    if (onError != null) onError.onError(e);
                }
            });
        });
    }
}
