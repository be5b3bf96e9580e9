/*
 * Contract a grid view uses to page rows around a reference row, read column definitions and
 * register for update callbacks. getRows includes the reference row. In EGridDataModel,
 * getNextRows and getPrevRows exclude it and may return null until loaded rows arrive.
 */
package ru.valsatro.achess.ui.egrid;

import java.util.List;

import ru.valsatro.achess.ui.GridDataObject;
import ru.valsatro.achess.ui.IGridColumn;

public interface IEGridDataModel {

    boolean isHome(IEGridRow ref);

    List<IEGridRow> getRows(IEGridRow ref, int qty);

    List<IEGridRow> getPrevRows(IEGridRow ref, int qty);

    List<IEGridRow> getNextRows(IEGridRow ref, int qty);

    boolean hasPrev(IEGridRow ref);

    boolean hasNext(IEGridRow ref);

    int getColumnCount();

    IGridColumn getColumn(int i);

    IGridColumn[] getColumns();

    void setGridModelUpdateListener(IEGridModelUpdateListener updateListener);

    void activate(int rowId, boolean b);

    boolean isRowSplitSupported();

    void split(boolean b);

    void columnsWeighted();

    int getMaxSelectableCell(GridDataObject dto);

    int getMaxSelectableCell(Object[] cells);

    Object getRowModifier(Object[] cells);
}
