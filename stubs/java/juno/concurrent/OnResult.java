/*
 * Stand-in for the maker's juno library: result callback of juno.concurrent.Async.
 */
package juno.concurrent;

public interface OnResult<T> {

    void onResult(T result) throws Exception;
}
