package ru.valsatro.achess.control;

import android.database.Observable;

/**
 * Holds a loading state and tells every registered LoadObserver when it becomes STARTED,
 * SUCCEEDED or FAILED; INACTIVE is only kept.
 */
public class LoadObservable extends Observable<LoadObserver> {

    private LoadingState loadingState = LoadingState.INACTIVE;

    public LoadingState getLoadingState() {
        return loadingState;
    }

    public void setState(LoadingState state) {
        this.loadingState = state;
        synchronized (mObservers) {
            // Backwards, so an observer may unregister itself from its callback.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                LoadObserver observer = mObservers.get(i);
                switch (state) {
                    case STARTED:
                        observer.loadStarted();
                        break;
                    case SUCCEEDED:
                        observer.loadSucceeded();
                        break;
                    case FAILED:
                        observer.loadFailed();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
