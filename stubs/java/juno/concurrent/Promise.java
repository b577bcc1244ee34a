/*
 * Stand-in for the maker's juno library (not served by any registry): juno.concurrent.Promise,
 * written from the callers in src/main/java. The executor runs on a background thread (or in the
 * thread calling await()); it settles the promise with sender.resolve(value), and an exception it
 * throws goes to the error callback.
 */
package juno.concurrent;

import java.util.concurrent.CompletableFuture;

public class Promise<T> extends AsyncTask<T> {

    public interface Executor<T> {
        void run(Sender<T> sender) throws Exception;
    }

    public static final class Sender<T> {
        private final CompletableFuture<T> value = new CompletableFuture<>();

        public void resolve(T result) {
            value.complete(result);
        }
    }

    public Promise(Executor<T> executor) {
        setTask(() -> {
            Sender<T> sender = new Sender<>();
            executor.run(sender);
            return sender.value.get();
        });
    }
}
