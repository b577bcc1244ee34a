/*
 * Stand-in for the maker's juno library: error callback of juno.concurrent.Async.
 */
package juno.concurrent;

public interface OnError {

    void onError(Exception error);
}
