/*
 * Callbacks for ad events; AdEngine calls onAdReady and onError.
 */
package ru.valsatro.dchess;

public interface IAdEngineListener {
    void onAdShowed();

    void onAdReady();

    void onError(String message);
}
