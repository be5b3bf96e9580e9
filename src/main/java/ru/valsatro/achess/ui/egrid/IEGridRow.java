/*
 * Read view of a cached grid row: its identity and cell arrays.
 */
package ru.valsatro.achess.ui.egrid;

public interface IEGridRow {
    long getMark();

    int getId();

    IEGridDataObject getDataObject();

    Object[] getRow();

    Object[] getRow2();
}
