/*
 * Listener with two callbacks: one when a game has loaded, one for swap.
 */
package ru.valsatro.achess.archieve;

public interface IArcGameListener {

    void onGameLoaded();

    void swap();
}
