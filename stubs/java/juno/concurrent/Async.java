/*
 * Stand-in for the maker's juno library (not served by any registry): juno.concurrent.Async.
 * Written from the callers in src/main/java; a result that is computed later.
 */
package juno.concurrent;

public interface Async<T> {

    /** Blocks until done; returns the result or rethrows the original exception. */
    T await() throws Exception;

    /** Starts the work if needed; callbacks run on the Swing thread. */
    void then(OnResult<T> onResult, OnError onError);
}
