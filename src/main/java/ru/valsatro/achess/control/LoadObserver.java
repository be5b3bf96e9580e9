/*
 * Callbacks reporting when a load starts, succeeds or fails.
 */
package ru.valsatro.achess.control;

public interface LoadObserver {

    void loadFailed();

    void loadStarted();

    void loadSucceeded();
}
