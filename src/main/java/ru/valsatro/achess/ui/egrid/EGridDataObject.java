/*
 * Plain data object carrying an id and a mark. Each constructor leaves whichever value it omits at
 * 0, and EGridDataModel treats mark 0 as no reference row.
 */
package ru.valsatro.achess.ui.egrid;

public class EGridDataObject implements IEGridDataObject {
    private int id;
    private long mark;

    public EGridDataObject(int id) {
        this.id = id;
    }

    public EGridDataObject(long mark, int id) {
        this.mark = mark;
        this.id = id;
    }

    public EGridDataObject(long mark) {
        this.mark = mark;
    }

    public String toString() {
        return getClass().getSimpleName() + ": mark=" + mark + ", id=" + id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public long getMark() {
        return mark;
    }

    /**
     * Changing the mark of an object that is already cached can break the model's mark order.
     */
    public void setMark(long mark) {
        this.mark = mark;
    }
}
