/*
 * Minimal row identity: an id plus a mark used for ordering.
 */
package ru.valsatro.achess.ui.egrid;

public interface IEGridDataObject {
    int getId();

    long getMark();
}
