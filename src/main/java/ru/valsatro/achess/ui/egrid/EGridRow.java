/*
 * Wraps a data object with two cached cell arrays. Id and mark come from the data object, and the
 * model fills the cells through setRow whenever isValid is false.
 */
package ru.valsatro.achess.ui.egrid;

/**
 * Grid row value holder to be used by  {@link EGridDataModel}
 *
 */
public class EGridRow implements IEGridRow {
    private IEGridDataObject dataObject;
    private Object[] row;
    private Object[] row2;

    public EGridRow(IEGridDataObject vo) {
        this.dataObject = vo;
    }

    @Override
    public int getId() {
        return dataObject.getId();
    }

    @Override
    public long getMark() {
        return dataObject.getMark();
    }

    /**
     * Nulls each element before dropping the arrays, which also empties them for anyone still
     * holding them from getRow or getRow2.
     */
    public void invalidate() {
        if (row != null) {
            for (int i = 0; i < row.length; i++) {
                row[i] = null;
            }
            row = null;
        }
        if (row2 != null) {
            for (int i = 0; i < row2.length; i++) {
                row2[i] = null;
            }
            row2 = null;
        }
    }

    public String toString() {
        return dataObject.toString();
    }

    @Override
    public IEGridDataObject getDataObject() {
        return dataObject;
    }

    public Object[] getRow() {
        return row;
    }

    @Override
    public Object[] getRow2() {
        return row2;
    }

    /**
     * Only the first array counts; row2 may be null on a valid row.
     */
    public boolean isValid() {
        return row != null;
    }

    public void setRow(Object[] row) {
        this.row = row;
    }

    public void setRow2(Object[] row) {
        this.row2 = row;
    }
}
