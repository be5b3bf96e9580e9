/*
 * Keeps a sliding cache of grid rows ordered by mark, highest at index 0, and serves pages of rows
 * before or after a reference row. A request that runs past the cache calls a load hook and
 * returns null or a short page, setting a flag so the next setRows or addRows fires rowsAdded.
 * Arriving rows are appended, prepended or merged by mark, and the cache is then trimmed to four
 * windows on the side opposite the growth. Subclasses fill cells through setRow and implement
 * hasPrev, hasNext and activate.
 */
package ru.valsatro.achess.ui.egrid;

import java.util.ArrayList;
import java.util.List;

import ru.valsatro.achess.ui.GridDataObject;
import ru.valsatro.achess.ui.IGridColumn;

public abstract class EGridDataModel implements IEGridDataModel {
    /**
     * Default window. The window grows to the largest qty ever requested and never shrinks, and
     * loads and the cache limit scale with it.
     */
    private static final int DEFAULT_WIND = 20;

    private IGridColumn[] columns;
    private List<EGridRow> rows;
    /**
     * Set when setRows got no rows; with an empty cache the fetches then return null without
     * loading.
     */
    private boolean empty;
    /**
     * Shared result of every fetch, cleared on each call, so callers must copy any rows they keep.
     */
    private List<IEGridRow> list;
    private int wind;
    /**
     * Set when a fetch could not fill its page; cleared when notifyListener fires.
     */
    private volatile boolean toNotify;
    private IEGridModelUpdateListener updateListener;

    public EGridDataModel(IGridColumn[] columns) {
        this.columns = columns;
        this.rows = new ArrayList<>(32);
        this.wind = DEFAULT_WIND;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public IGridColumn getColumn(final int i) {
        return columns[i];
    }

    @Override
    public synchronized List<IEGridRow> getNextRows(IEGridRow ref, int qty) {
        return getNextRows(ref, qty, false);
    }

    @Override
    public synchronized List<IEGridRow> getRows(IEGridRow ref, int qty) {
        return getNextRows(ref, qty, true);
    }

    /**
     * Walks down from the top, skipping rows above the ref mark and, among rows that share that
     * mark, the ones before the ref id. Example: marks 100, 90, 80, 70, 60, ref mark 90, qty 3,
     * not inclusive: 100 and the ref are skipped, and 80, 70, 60 are returned with count 5.
     */
    private synchronized List<IEGridRow> getNextRows(IEGridRow ref, int qty, boolean inclusive) {
        if (qty <= 0) return null;
        if (!empty || !rows.isEmpty()) {
            if (wind < qty) {
                wind = qty;
            }
            // Empty cache: load two windows from the top and let the caller wait for rowsAdded.
            if (rows.isEmpty()) {
                toNotify = true;
                loadRowsBelowMark(0, wind * 2);
                return null;
            }
            long mark = ref != null ? ref.getMark() : 0;
            int id = ref != null ? ref.getId() : 0;
            long first = rows.get(0).getMark();
            long last = rows.get(rows.size() - 1).getMark();
            // Mark 0, as for a null ref, means the top. A ref outside first..last, or on the last
            // mark, reloads two windows below it.
            if (mark > 0) {
                if (mark > first || mark < last) {
                    toNotify = true;
                    loadRowsBelowMark(mark, wind * 2);
                    return null;
                } else {
                    if (mark == last) {
                        toNotify = true;
                        loadRowsBelowMark(mark, wind * 2);
                        return null;
                    }
                }
            }
            if (list == null) {
                list = new ArrayList<>(qty);
            } else {
                list.clear();
            }
            boolean refFound = false;
            int count = 0;
            for (EGridRow row : rows) {
                count++;
                if (mark > 0 && row.getMark() > mark) continue;
                if (mark == row.getMark()) {
                    if (id == row.getId()) {
                        refFound = true;
                        if (!inclusive) continue;
                    } else {
                        if (!refFound) continue;
                    }
                }
                // Rows without cells get them from the subclass first.
                if (!row.isValid()) {
                    setRow(row);
                }
                list.add(row);
                if (--qty <= 0) {
                    break;
                }
            }
            // Short page: load the missing rows plus a window below the last mark and notify
            // later. A full page with under half a window left below it only prefetches one
            // window, silently.
            if (qty > 0) {
                toNotify = true;
                loadRowsBelowMark(last, wind + qty);
            } else if (rows.size() - count < wind / 2) {
                loadRowsBelowMark(last, wind);
            }
            return list;
        }
        return null;
    }

    /**
     * Mirrors getNextRows but walks up from the bottom. Rows below the ref mark are skipped, the
     * ref row is always excluded, and insertion at the front keeps the page highest mark first. A
     * ref on the first mark or outside the cache reloads two windows above it.
     */
    @Override
    public synchronized List<IEGridRow> getPrevRows(IEGridRow ref, int qty) {
        if (qty <= 0) return null;
        if (!empty || rows.size() > 0) {
            if (wind < qty) {
                wind = qty;
            }
            if (rows.size() == 0) {
                toNotify = true;
                loadRowsBelowMark(0, wind * 2);
                return null;
            }
            long mark = ref != null ? ref.getMark() : 0;
            int id = ref != null ? ref.getId() : 0;
            long first = rows.get(0).getMark();
            long last = rows.get(rows.size() - 1).getMark();
            if (mark > 0) {
                if (mark > first || mark < last) {
                    toNotify = true;
                    loadRowsAboveMark(ref.getMark(), wind * 2);
                    return null;
                } else {
                    if (mark == first) {
                        toNotify = true;
                        loadRowsAboveMark(ref.getMark(), wind * 2);
                        return null;
                    }
                }
            }
            if (list == null) {
                list = new ArrayList<>(qty);
            } else {
                list.clear();
            }
            boolean refFound = false;
            int count = 0;
            for (int i = rows.size() - 1; i >= 0; i--) {
                count++;
                EGridRow row = rows.get(i);
                if (mark > 0 && row.getMark() < mark) continue;
                if (mark == row.getMark()) {//the same equal mark
                    if (id == row.getId()) {
                        refFound = true;
                        continue;
                    } else {
                        if (!refFound) continue;
                    }
                }
                if (!row.isValid()) {
                    setRow(row);
                }
                list.add(0, row);
                if (--qty <= 0) {
                    break;
                }
            }
            if (qty > 0) {
                toNotify = true;
                loadRowsAboveMark(first, wind + qty);
            } else if (rows.size() - count < wind / 2) {
                loadRowsAboveMark(first, wind);
            }
            return list;
        }
        return null;
    }

    /**
     * Removes top rows until maxd remain; for example, 90 rows with maxd 80 drop the top 10. If
     * the rows from index r down all share one mark, nothing is removed and the cache stays above
     * maxd.
     */
    private void clearHead(final int maxd) {
        int r = rows.size() - maxd;
        if (r > 0) {
            long mark = rows.get(r).getMark();
            if (rows.get(rows.size() - 1).getMark() != mark) {
                while (rows.size() > maxd) {
                    rows.remove(0);
                }
            }
        }
    }

    /**
     * Removes rows from index maxd onward, unless rows 0 through maxd all share one mark.
     */
    private void clearTail(final int maxd) {
        if (maxd >= rows.size()) return;
        if (rows.get(0).getMark() != rows.get(maxd).getMark()) {
            while (rows.size() > maxd) {
                rows.remove(maxd);
            }
        }
    }

    /**
     * Fires only after a fetch asked for it, so rows that arrive from a prefetch stay silent; a
     * listener must be set by then.
     */
    public synchronized void notifyListener() {
        if (toNotify) {
            toNotify = false;
            updateListener.rowsAdded();
        }
    }

    /**
     * Set the grid rows and notify grid.
     *
     * @param nRows the rows
     */
    public synchronized void setRows(final List<IEGridDataObject> nRows) {
        // clearRows resets empty to false, so it must run before empty is set.
        if (nRows == null || nRows.isEmpty()) {
            clearRows();
            empty = true;
        } else {
            empty = false;
            addRows(nRows);
        }
    }

    /**
     * Adds the grid rows to existing and notify grid.
     * Model becomes not empty if >0 rows added
     *
     * @param nRows the rows
     */
    public synchronized void addRows(final List<IEGridDataObject> nRows) {
        // Expects nRows with the highest mark first; its first and last marks decide where the
        // batch goes.
        if (nRows == null || nRows.isEmpty()) return;

        empty = false;

        if (rows.isEmpty()) {
            for (IEGridDataObject dao : nRows) {
                EGridRow row = new EGridRow(dao);
                rows.add(row);
            }
            notifyListener();
            return;
        }
        int maxd = wind * 4;
        long mark = nRows.get(0).getMark();
        long last = rows.get(rows.size() - 1).getMark();

        // The batch starts below the cache bottom: append it and trim the top.
        if (last > mark) {
            for (IEGridDataObject dao : nRows) {
                EGridRow row = new EGridRow(dao);
                rows.add(row);
            }
            if (rows.size() > maxd) {
                clearHead(maxd);
            }
            notifyListener();
            return;
        }

        int ns = nRows.size();
        long mk = ns > 1 ? nRows.get(ns - 1).getMark() : mark;

        // The batch lies wholly above the cache top: insert it in order at the front and trim the
        // bottom.
        if (rows.get(0).getMark() < mk) {
            //completely above
            int mm = nRows.size();
            for (int i = 0; i < mm; i++) {
                IEGridDataObject dao = nRows.get(i);
                EGridRow row = new EGridRow(dao);
                rows.add(i, row);
            }
            if (rows.size() > maxd) {
                clearTail(maxd);
            }
            notifyListener();
            return;
        }

        //worst case
        int startIndex = 0;
        // Overlap: each object goes before the first cached row with a lower mark, scanning on
        // from the last stop. An object equal to a cached mark is dropped without comparing ids,
        // and one with no lower row is appended. head counts inserts at index 0 and tail counts
        // appends.
        int rs = rows.size();
        int head = 0;
        int tail = 0;
        int s2 = nRows.size();
        for (int i = 0; i < s2; i++) {
            boolean inserted = false;
            IEGridDataObject dao = nRows.get(i);
            long objMrk = dao.getMark();
            for (int j = startIndex; j < rs; j++) {
                IEGridRow o = rows.get(j);
                long mk2 = o.getMark();
                if (mk2 > objMrk) {
                    continue;
                }
                startIndex = j + 1;
                inserted = true;
                if (mk2 < objMrk) {
                    if (j == 0) {
                        head++;
                    }
                    rows.add(j, new EGridRow(dao));
                    rs++;
                }
                break;
            }
            if (!inserted) {
                tail++;
                rows.add(new EGridRow(dao));
                startIndex = ++rs;
            }
        }
        // Trims the side opposite the larger growth; equal counts trim nothing.
        if (rows.size() > maxd) {
            if (head > tail) {
                clearTail(maxd);
            } else if (head < tail) {
                clearHead(maxd);
            }
        }
        notifyListener();
    }

    /**
     * Drops cached cell values of all rows
     */
    public synchronized void invalidate() {
        int ms = rows.size();
        for (int i = 0; i < ms; i++) {
            rows.get(i).invalidate();
        }
    }

    /**
     * Dispose all resources
     */
    public void clearModel() {
        rows.clear();
        columns = null;
    }

    /**
     * Leaves empty false so the next fetch loads from the top.
     */
    public void clearRows() {
        rows.clear();
        empty = false;
    }

    protected IEGridDataObject first() {
        return rows.isEmpty() ? null : rows.get(0).getDataObject();
    }

    protected IEGridDataObject last() {
        return rows.isEmpty() ? null : rows.get(rows.size() - 1).getDataObject();
    }

    /**
     * Notifies the listener that rows were invalidated.
     */
    public void onInvalidated() {
        if (updateListener != null) updateListener.rowsInvalidated();
    }

    /**
     * Must set the row's cells during a fetch; a row left invalid is filled again on every fetch.
     */
    public abstract void setRow(EGridRow row);

    /**
     * No-op load hooks that take a boundary mark and a row count; an empty cache asks below mark
     * 0.
     */
    public void loadRowsAboveMark(long mark, int qty) {
    }

    public void loadRowsBelowMark(long mark, int qty) {
    }

    @Override
    public IGridColumn[] getColumns() {
        return columns;
    }

    public void setColumns(IGridColumn[] columns) {
        this.columns = columns;
    }

    @Override
    public void setGridModelUpdateListener(IEGridModelUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public void split(boolean split) {

    }

    @Override
    public boolean isRowSplitSupported() {
        return false;
    }

    @Override
    public void columnsWeighted() {

    }

    @Override
    public boolean isHome(IEGridRow row) {
        return false;
    }

    @Override
    public int getMaxSelectableCell(GridDataObject row) {
        return -1;
    }

    @Override
    public int getMaxSelectableCell(Object[] rowCells) {
        return -1;
    }

    @Override
    public Object getRowModifier(Object[] rowCells) {
        return null;
    }
}
