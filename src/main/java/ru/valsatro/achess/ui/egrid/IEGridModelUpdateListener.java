/*
 * Callbacks a grid receives when model rows arrive or get invalidated.
 */
package ru.valsatro.achess.ui.egrid;

public interface IEGridModelUpdateListener {
    void rowsAdded();

    void rowsInvalidated();
}
