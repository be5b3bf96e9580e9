/*
 * Draws a scrollable table on a View: a header row of column titles above a window of data rows
 * held in the rows array, which caches only the rows that fit on screen. Rows come from an
 * IEGridDataModel through relative queries (next, previous, has-next, has-prev), and each draw
 * runs checkRows, which fills empty head or tail slots through loadHead or loadTail. Vertical
 * drags in moveY shift the cached rows and clear slots at one end so the next draw loads more;
 * horizontal swipes and long presses go to an IEContextMenuProvider, the latter opening an
 * ActionMode. weightColumns fits column widths to the view width whenever the width, row height or
 * configuration changes. setDataModel is expected before drawing, since the drawing code reads the
 * columns and the model directly.
 */
package ru.valsatro.achess.ui.egrid;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.hall.IHallImages;
import ru.valsatro.achess.hall.ImageCode;
import ru.valsatro.achess.ui.Bgr;
import ru.valsatro.achess.ui.Dim;
import ru.valsatro.achess.ui.GridElement;
import ru.valsatro.achess.ui.IGridColumn;
import ru.valsatro.dchess.R;

/**
 * Spreadsheet grid implementation
 * Variable sized rows.
 * Partial scrolling and paging; horizontal swipe support.
 * Touch device oriented: requires larger row sizes (25 px min)
 */

public class JEgrid extends View implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
        IEGridModelUpdateListener {

    /**
     * Lower bound for rowHeight in pixels; setRowHeight rejects anything smaller, including
     * pinch-zoom results.
     */
    private static final int MIN_ROW_HEIGHT = 25;
    /**
     * Pixel padding used in several places: left inset of text and images, spacing after images,
     * the per-column minimum added by expand, and half of the floor that squeeze will not go
     * below.
     */
    private static final int GAP = 4;
    /**
     * Initial text size only; setRowHeight later replaces it with two thirds of the row height.
     */
    private static final int DEFAULT_TEXT_SIZE = 20;

    /**
     * Fill color of the selected row, taken from a styled attribute, with a fixed fallback when
     * that attribute is zero.
     */
    private int selectBgr;
    private int headerBgr;

    /**
     * Cached baseline offset from the top of a row; -1 means recompute on the next draw, and
     * setRowHeight resets it because the offset depends on row height and text size.
     */
    private int textVgap = -1;
    private IEGridDataModel dataModel;
    /**
     * One slot per data row that fits on screen (numRows), index 0 being the row just below the
     * header; null slots are not loaded yet and are filled by checkRows during drawing.
     */
    private IEGridRow rows[];
    private Paint paint;

    /**
     * Fill color for cells that contain a Bgr marker.
     */
    private int bgr;

    /**
     * selected row
     */
    private int selected;

    /**
     * scrolling offset
     */
    private int dragged;
    /**
     * Horizontal scroll distance accumulated since the last swipe fired; moveY zeroes it so a
     * vertical drag restarts swipe detection.
     */
    private int draggedX;

    /**
     * maximum rows on screen
     */
    private int numRows;

    /**
     * rowheight in pixels
     */
    private int rowHeight

            /**
             * half row height
             */
            , halfRowHeight,
    /**
     * drawing rowheight in pixels
     */
    logicalRowHeight;

    /**
     * Current text size in pixels, also used by getTextVGap to place the baseline.
     */
    private int textSize;

    /**
     * text color for dimmed items
     */
    private int dim;

    /**
     * Fallback text color for dimmed items when the styled attribute is absent.
     */
    private static final int DEFAULT_DIM = 0xFF006699;
    private static final int DEFAULT_BGR = 0xFF777777;

    private GestureDetector mDetector; // contains onLongPress
    private ScaleGestureDetector mScaleDetector;

    /**
     * grid width in pixels
     */
    private int gridWidth;

    /**
     * Columns as supplied by the data model; refetched in split because the model may return a
     * different set when rows are split.
     */
    private IGridColumn[] columns;

    /**
     * variable column widths
     */
    private int[] columnWidth;

    /**
     * Home state last reported to the listener, so that drawRows notifies only on a change.
     */
    private boolean isHome;

    /**
     * Non-null while the contextual action bar is shown; validateAction then blocks taps, long
     * presses and scrolls.
     */
    private ActionMode mActionMode;

    private ActionMode.Callback mActionModeCallback;

    private IEGridListener listener;

    /**
     * Menu chosen for the long-pressed row, read by the action mode callback to inflate and
     * dispatch items.
     */
    private IEContextMenuProvider.IEContextMenu ctxMenu;

    /**
     * Row from saved state or kept by reload; loadHead consumes it as the anchor when the window
     * is entirely empty, then clears it.
     */
    private IEGridRow savedRow;

    private IEContextMenuProvider ctxMenuProvider;

    /**
     * Sample characters whose mean measured width is the unit of a 'T' spec in getContentWidth.
     */
    private static final char[] WEIGHT_CHARS = {'b', 'c', 'w'};

    private IHallImages imgs;

    /**
     * When true each data row occupies two screen lines (its row and row2), so logicalRowHeight is
     * twice rowHeight.
     */
    private boolean splitMode;
    /**
     * Measured height; zero before the first onMeasure, which makes setRowHeight skip its
     * maximum-height clamp.
     */
    private int gridHeight;

    public JEgrid(Context context) {
        this(context, null);
    }

    /**
     * Callback told when the top of the window reaches or leaves the data's home position.
     */
    public static interface IEGridListener {

        public void onTopPositionChange(boolean isHome);
    }

    /**
     * Order matters: init creates paint before setRowHeight sets its text size, and imgs must be
     * set first because setRowHeight calls imgs.setRowHeight. With gridHeight still 0, calcNumRows
     * gives (-1/25)+1 = 1 row slot, and weightColumns returns early because no columns exist yet.
     */
    public JEgrid(Context context, AttributeSet attr) {
        super(context, attr);
        init(context, attr);
        imgs = Config.getInstance().getHallImages();
        setRowHeight(MIN_ROW_HEIGHT);

        setOnTouchListener(this);

        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Selection happens on touch down, without waiting for a tap to be confirmed; it
                // is ignored while an action mode is open.
                if (validateAction()) {
                    click(e);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (validateAction()) {
                    ctxMenu();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {

                if (validateAction()) {
                    int dx = (int) distanceX, dy = (int) distanceY;

                    // A mostly horizontal move counts as a swipe only if its vertical part stays
                    // within one row height; e1's Y is used so the swipe targets the row where the
                    // gesture began.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        if (Math.abs(dy) <= rowHeight) moveX((int) e1.getY(), dx);
                    } else {
                        // GestureDetector gives positive distanceY when the finger moves up, which
                        // moveY treats as scrolling toward later rows.
                        moveY(dy);
                    }
                }
                return true;
            }

        });

        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only a window that is not at the top stores its first row; at the top the plain parent
        // state is returned, so a restore starts from the beginning.
        Parcelable parcelable = super.onSaveInstanceState();
        IEGridRow r = first();
        if (r != null && dataModel.hasPrev(r)) {
            return new JEgridState(r, parcelable);
        } else {
            return parcelable; // top of list
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable instanceof JEgridState) {
            JEgridState s = (JEgridState) parcelable;
            // The restored row is used by loadHead the next time the window is completely empty.
            savedRow = s.getRow();
            super.onRestoreInstanceState(s.getParentState());
        } else {
            super.onRestoreInstanceState(parcelable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refetches columns and reweights them, because an orientation change also changes
        // minLines and often the width.
        setConfiguration();
    }

    /**
     * Opens the contextual action bar for the selected row; each early return leaves the view
     * without a menu and without action mode.
     */
    private void ctxMenu() {

        if (mActionMode != null) {
            return;
        }

        if (ctxMenuProvider == null) {
            return;
        }

        // selected may point outside the current window after scrolling or tapping below the last
        // row, so it is bounds-checked before indexing.
        if (selected >= 0 && selected < numRows) {
            IEGridRow r = rows[selected];

            if (r == null) {
                return;
            }

            ctxMenu = ctxMenuProvider.getContextMenu(r.getDataObject());

            if (ctxMenu == null) {
                return;
            }

            // startActionMode calls onCreateActionMode, which inflates ctxMenu's menu; Android
            // returns null if that callback declines.
            mActionMode = startActionMode(mActionModeCallback);

            if (mActionMode != null) {
                setSelected(true);
            }
        }
    }

    /**
     * Allocates a fresh width per column and registers this view for rowsAdded and
     * rowsInvalidated; weightColumns does real work only once a width is known.
     */
    private void setConfiguration() {
        columns = dataModel.getColumns();
        columnWidth = new int[columns.length];
        dataModel.setGridModelUpdateListener(this);
        weightColumns();
    }

    /**
     * Resets selection to the first slot and sets gridWidth to 1 after configuring, so the next
     * onMeasure sees a width change and weights the columns; the action mode callback is created
     * once and reused for later models.
     */
    public void setDataModel(IEGridDataModel dataModel) {
        this.dataModel = dataModel;

        setConfiguration();

        selected = 0;
        gridWidth = 1;

        if (mActionModeCallback == null) {
            mActionModeCallback = new ActionMode.Callback() {

                public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                    // Returning false cancels the action mode, so no bar appears without a menu.
                    if (ctxMenu == null) {
                        return false;
                    } else {

                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(ctxMenu.getMenuId(), menu);
                        return true;
                    }
                }

                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // The menu is not changed after creation.
                    return false;
                }

                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    if (ctxMenu != null && ctxMenuProvider != null) {
                        ctxMenuProvider.contextMenuSelected(ctxMenu, item);
                    }

                    mode.finish(); // Action picked, so close the CAB
                    return true;
                }

                // Clearing mActionMode re-enables gestures through validateAction.
                public void onDestroyActionMode(ActionMode mode) {
                    mActionMode = null;
                    setSelected(false);
                }
            };
        }
    }

    /**
     * Reads the JSgrid styled attributes; recycle runs in finally so the TypedArray is released
     * even if a lookup throws.
     */
    private void init(Context context, AttributeSet attr) {
        TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attr, R.styleable.JSgrid, 0, 0);

        try {
            headerBgr = a.getColor(R.styleable.JSgrid_header_bgr, 0);

            // A zero color means unset; the header then derives from the background when that is
            // a ColorDrawable, else it stays unfilled.
            if (headerBgr == 0 && getBackground() instanceof ColorDrawable) {
                ColorDrawable drawable = (ColorDrawable) getBackground();
                headerBgr = ApplicationContext
                        .getInstance()
                        .util()
                        .getColor(drawable.getColor(), 0.90);
            }

            selectBgr = a.getColor(R.styleable.JSgrid_select_bgr, 0);

            // Zero means the attribute was unset, so a fixed blue-grey is used.
            if (selectBgr == 0) {
                selectBgr = Color.rgb(57, 105,138);
            }

            dim = a.getColor(R.styleable.JSgrid_dim, DEFAULT_DIM);
            bgr = a.getColor(R.styleable.JSgrid_bgr, DEFAULT_BGR);
        } finally {
            a.recycle();
        }

        textSize = DEFAULT_TEXT_SIZE;
        paint = new Paint();
        paint.setAntiAlias(true);
        // STROKE is the resting style; the fill drawing code switches to FILL and back.
        paint.setStyle(Paint.Style.STROKE);
        // Width 0 makes Android draw hairlines one pixel wide at any scale.
        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
    }

    /**
     * height is in ten-thousandths of an inch: pixels = ydpi * height / 10000. Example: ydpi 160,
     * height 2500 gives 40 px. Returns whether setRowHeight accepted the value.
     */
    public boolean setRowHeightInches(int height) {
        double ydpi = Config.getInstance().getYdpi();
        return setRowHeight((int) (ydpi * (height * 0.0001)));
    }

    /**
     * Inverse of setRowHeightInches, rounded: 40 px at 160 dpi gives 400000 / 160 = 2500.
     */
    public int getRowHeightInches() {
        double ydpi = Config.getInstance().getYdpi();
        double height = 10000 * this.rowHeight;
        return (int) Math.round(height / ydpi);
    }

    /**
     * Rejects heights below the minimum or equal to the current one. Once measured, the height is
     * capped so that minLines rows fit: gridHeight 800 in portrait gives a cap of 100; growing
     * when already at the cap returns false.
     */
    private boolean setRowHeight(int rowHeight) {

        if ((rowHeight < MIN_ROW_HEIGHT) || rowHeight == this.rowHeight) {
            return false;
        } else {
            if (gridHeight > 0) {
                int maxHeight = gridHeight / minLines();

                if (this.rowHeight == maxHeight && rowHeight > this.rowHeight) {
                    return false; // maximized
                } else if (rowHeight > maxHeight) {
                    rowHeight = maxHeight;
                }
            }
        }

        this.rowHeight = rowHeight;
        int r = splitMode? rowHeight * 2: rowHeight;
        logicalRowHeight = r;
        halfRowHeight = r / 2;

        // Changing the row count reallocates rows and drops every loaded row; the next draw
        // reloads them.
        calcNumRows();

        // Text is two thirds of the row height: rowHeight 30 gives textSize 20.
        int v = (int) Math.round(2.0 * this.rowHeight / 3);
        textSize = v;
        paint.setTextSize(v);

        // recalculate Y-shift
        textVgap = -1;
        imgs.setRowHeight(this.rowHeight);

        // Column widths depend on text size and image widths, so they are recomputed after any
        // height change.
        weightColumns();
        invalidate();
        return true;

    }

    /**
     * Minimum rows that must fit on screen, used by setRowHeight to cap the row height.
     */
    private int minLines() {
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 5;
        } else {
            return 8;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Grid lines first, then the header fill over them, then row contents on top.
        drawGrid(canvas);
        drawHeader(canvas);
        drawRows(canvas);
    }

    private void drawHeader(Canvas canvas) {
        Rect rect = canvas.getClipBounds();
        int top = rect.top;

        // Skips the header when the dirty area lies entirely below it.
        if (top > rowHeight) {
            return;
        }

        paint.setColor(headerBgr);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, gridWidth, rowHeight, paint);
        paint.setStyle(Paint.Style.STROKE);
        int width = getWidth() - 1;
        paint.setColor(Color.BLACK);
        // Black border under the header; drawGrid leaves this line to it.
        canvas.drawLine(0, rowHeight - 1, width, rowHeight - 1, paint);

        if (textVgap < 0) {
            textVgap = getTextVGap(canvas); // cache it...
        }

        // Hidden columns have width 0 and are skipped, so x advances only across shown columns.
        int i, x = 0, l = columns.length;

        for (i = 0; i < l; i++) {
            int cw = columnWidth[i];

            if (cw <= 0) {
                continue;
            }

            String title = columns[i].getTitle();

            if (title != null) {
                // The title is clipped to its column; the clip is restored for later drawing.
                canvas.save();
                canvas.clipRect(x, 0, x + cw, gridHeight);
                // The header starts at y 0, so the row baseline offset is used directly as the
                // title's y.
                canvas.drawText(title, x + GAP, textVgap, paint);
                canvas.restore();
            }

            x = x + cw;
        }
    }

    /**
     * Draws light grey lines limited to the rows inside the clip bounds: one horizontal line at
     * the top of each row, and vertical separators between shown columns.
     */
    private void drawGrid(Canvas canvas) {

        Rect rect = canvas.getClipBounds();
        int row1 = getRowNumber(rect.top);

        // Row 0's top line lies on the header's bottom border, which drawHeader draws in black, so
        // grey lines start at row 1.
        if (row1 < 1) {
            row1 = 1; // ignore header row
        }

        int row2 = getRowNumber(rect.bottom - 1);

        if (row2 < 0) {
            return;
        }

        int row1y = getYbyRowNumber(row1);
        // The extra row gives the line under the last visible row.
        row2++;

        paint.setColor(Color.LTGRAY);

        for (int r = row1; r <= row2; r++) {
            canvas.drawLine(0, row1y, gridWidth, row1y, paint);
            row1y = row1y + logicalRowHeight;
        }

        int y1 = rect.top, y2 = rect.top + rect.height();
        int maxY = getYbyRowNumber(row2);

        // Vertical separators stop at the bottom of the last row drawn.
        if (y2 > maxY) {
            y2 = maxY;
        }

        int x, l = columnWidth.length;

        for (int i = x = 0; i < l; i++) {
            int cw = columnWidth[i];

            if (cw <= 0) {
                continue;
            }

            // No separator at x 0, the left edge.
            if (x > 0) {
                canvas.drawLine(x, y1, x, y2, paint);
            }

            x += cw;
        }
    }

    /**
     * Runs when slot 0 is empty. An empty window is loaded from savedRow. A partly filled window
     * gets earlier rows placed above its first row. If the first row then is the start of the
     * data, the loaded rows are moved to the top and the freed tail is filled with following rows.
     */
    private void loadHead() {
        int firstIndex = firstNum();

        // head already loaded?
        if (firstIndex == 0) {
            return;
        }

        IEGridRow rows[] = this.rows;
        int l = rows.length;

        if (firstIndex < 0) {
            // Requests up to a full window anchored at savedRow, which may be null when nothing
            // was saved.
            List<IEGridRow> data = dataModel.getRows(savedRow, l);
            // consume too
            savedRow = null ;
            fill(0, data);
            return;
        }

        IEGridRow firstRow = rows[firstIndex];

        if (dataModel.hasPrev(firstRow)) {
            // Requests exactly as many rows as there are empty slots above the first loaded row.
            List<IEGridRow> prev = dataModel.getPrevRows(firstRow, firstIndex);

            if (prev != null && !prev.isEmpty()) {
                // copy previous rows in front of the first loaded row
                int n = prev.size();
                int i = firstIndex - 1;

                // Copies from the end of prev backwards so the row nearest firstRow lands directly
                // above it; extra rows beyond index 0 are dropped.
                for (int j = n - 1; j >= 0; j--) {
                    IEGridRow r = prev.get(j);
                    rows[i--] = r;

                    if (i < 0) {
                        break;
                    }
                }

                prev.clear();
            }
        }

        firstIndex = firstNum();

        if (firstIndex <= 0) {
            return;
        }

        firstRow = rows[firstIndex];

        // Earlier rows still exist, so the gap is left for the next load rather than compacted.
        if (dataModel.hasPrev(firstRow)) {
            return;
        }

        // Moves the first loaded row to slot 0: with five slots and firstIndex 2, slots 2 to 4
        // move to 0 to 2 and slots 3 and 4 become null.
        clearTailRows(firstIndex);
        int lastIndex = lastNum();

        if (lastIndex < 0) {
            return;
        }

        IEGridRow lastRow = rows[lastIndex];

        if (!dataModel.hasNext(lastRow)) {
            return;
        }

        // Requests exactly the number of trailing empty slots.
        fill(lastIndex + 1, dataModel.getNextRows(lastRow, l - lastIndex - 1));
    }

    /**
     * Copies every row of data starting at slot i, or as many as fit.
     */
    private void fill(int i, List<IEGridRow> data) {

        if (data != null) {
            fill(i, data, data.size());
        }
    }

    /**
     * Copies at most max rows and stops at the end of the window; the list passed in is left empty
     * afterwards.
     */
    private void fill(int i, List<IEGridRow> data, int max) {

        if (data == null) {
            return;
        }

        IEGridRow[] rows = this.rows;
        int l = rows.length;
        int j = 0;

        for (IEGridRow r : data) {
            if (i < l) {
                rows[i++] = r;

                if (++j >= max) {
                    break;
                }
            } else {
                break;
            }
        }

        data.clear();
    }

    /**
     * Runs when the last slot is empty and slot 0 is not, or when the window is empty. It appends
     * following rows. If the data then ends with slots still free, the loaded rows are shifted
     * down and earlier rows fill the head, so the window stays full when showing the end of the
     * data.
     */
    private void loadTail() {
        int l = rows.length;
        int lastSlot = l - 1;
        int lastIndex = lastNum();

        if (lastIndex == lastSlot) {
            return; // filled
        }

        if (lastIndex < 0) {
            // An empty window is loaded with no anchor row.
            List<IEGridRow> data = dataModel.getNextRows(null, l);
            fill(0, data);
            return;
        }

        IEGridRow row = rows[lastIndex];

        if (dataModel.hasNext(row)) {
            // Requests exactly the number of empty slots after the last loaded row.
            List<IEGridRow> data1 = dataModel.getNextRows(row, lastSlot
                    - lastIndex);
            // append next rows after the last loaded row
            int i = lastIndex + 1;
            fill(i, data1);
        }

        lastIndex = lastNum();

        // Slots still free after appending: with 10 slots and lastIndex 6 this is 3.
        int maxRows = lastSlot - lastIndex;

        if (maxRows <= 0) {
            return; // filled
        }

        row = rows[lastIndex];

        if (dataModel.hasNext(row)) {
            return;
        }

        // end of data reached: fill the free space with previous rows
        row = rows[0];

        if (!dataModel.hasPrev(row)) {
            return;
        }

        List<IEGridRow> data = dataModel.getPrevRows(row, maxRows);

        if (data != null && !data.isEmpty()) {

            // The shift is limited to the rows actually returned, so no empty slots are left at
            // the head.
            if (data.size() < maxRows) {
                maxRows = data.size();
            }

            // shift rows down to free the head
            clearHeadRows(maxRows);
            fill(0, data, maxRows);
        }
    }

    /**
     * Loads at one end per call, preferring the head; an unfilled tail is loaded on a later draw.
     */
    private void checkRows() {

        if (rows.length == 0) {
            return;
        }

        if (rows[0] == null) {
            loadHead();
        } else if (rows[rows.length - 1] == null) {
            loadTail();
        }
    }

    /**
     * Loads and draws under the lock on this, the same lock the synchronized row-clearing methods
     * use. After drawing, it compares the home state of slot 0 with the last one reported and
     * notifies the listener only on a change.
     */
    private void drawRows(Canvas canvas) {
        Rect rect = canvas.getClipBounds();

        int row1 = getRowNumber(rect.top);

        if (row1 < 0) {
            row1 = 0;
        }

        int row2 = getRowNumber(rect.top + rect.height() - 2);

        if (row2 < 0) {
            return;
        }

        int i, y, y2;
        IEGridRow r;
        IEGridRow rows[];

        synchronized (this) {
            checkRows();

            for (i = row1; i <= row2; i++) {
                rows = this.rows;
                // row2 may lie beyond the window when the clip extends past the last slot.
                r = i < rows.length ? rows[i] : null;

                if (r != null) {
                    y = getYbyRowNumber(i);
                    drawRow(canvas, y, selected == i, r.getRow());

                    // The second line of a split row is drawn one screen row lower, with the same
                    // selection state.
                    if (splitMode) {
                        y2 = y + rowHeight;
                        drawRow(canvas, y2, selected == i, r.getRow2());
                    }
                }
            }
        }

        boolean isHome = false;

        if (this.rows.length > 0) {
            isHome = dataModel.isHome(this.rows[0]);
        }

        if (this.isHome != isHome) {
            this.isHome = isHome;

            if (listener != null) {
                listener.onTopPositionChange(isHome);
            }
        }
    }

    private void drawRow(Canvas canvas, int y, boolean selected,
                         Object dataArray[]) {

        dataModel.getRowModifier(dataArray);

        // drawRow runs separately for each line of a split row, so both lines get the selection
        // fill.
        if (selected) {
            paint.setColor(selectBgr);
            paint.setStyle(Paint.Style.FILL);
            canvas.clipRect(0, 0, gridWidth, gridHeight);
            canvas.drawRect(0, y, gridWidth, y + rowHeight, paint);
            // Opaque white for text on the selected background.
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setColor(Color.BLACK);
        }

        int i, x = 0;
        int l = columns.length;

        // Stops at whichever is shorter, the data array or the columns.
        for (i = 0; i < dataArray.length; i++) {
            // must be the columns count
            if (i >= l) {
                break;
            }

            int cw = columnWidth[i];

            if (cw <= 0) {
                continue;
            }

            int x2 = x + cw;
            canvas.save();
            canvas.clipRect(x, 0, x2, gridHeight);
            drawCell(canvas, dataArray[i], x, y, cw);
            canvas.restore();
            x = x2;
        }

        // Restores black after the white text used on the selection. A Dim marker's color or
        // typeface carries into later cells and rows until a Dim.NORMAL cell or, for color only,
        // the next row start.
        if (selected) {
            paint.setColor(Color.BLACK);
        }
    }

    /**
     * Returns the horizontal pixels a cell item used. The Object[] case uses this to place items
     * side by side; text, markers and null return 0.
     */
    private int drawCell(Canvas canvas, Object o, int x, int y, int cw) {
        int dx = 0;

        if (o == null) {
            ;
        } else if (o instanceof String) {
            if (textVgap < 0) {
                textVgap = getTextVGap(canvas); // cache it...
            }

            canvas.drawText((String) o, x + GAP, y + textVgap, paint);
        } else if (o instanceof ImageCode) {
            int n = ((ImageCode) o).getCode();
            Drawable drawable = imgs.getImage(n);

            if (drawable == null) {
                return 0;
            }

            BitmapDrawable bd = (BitmapDrawable) drawable;
            dx = bd.getMinimumWidth() + GAP;

            // An image wider than the remaining cell width is not drawn, and 0 is returned so
            // nothing is reserved for it.
            if (dx > cw) {
                return 0;
            }

            // Centres the bitmap vertically, one pixel low: rowHeight 40 and bitmap height 24 give
            // y + 8 + 1.
            canvas.drawBitmap(bd.getBitmap(), x + GAP,
                    y + (rowHeight - bd.getMinimumHeight()) / 2 + 1, paint);
        } else if (o instanceof BitmapDrawable) {
            Drawable d = (Drawable) o;
            dx = d.getMinimumWidth() + GAP;

            if (dx > cw) {
                return 0;
            }

            BitmapDrawable bd = (BitmapDrawable) d;
            canvas.drawBitmap(bd.getBitmap(), x + GAP,
                    y + (rowHeight - bd.getMinimumHeight()) / 2 + 1, paint);
        } else if (o instanceof Object[]) {
            // Array items are drawn left to right, each starting after the widths returned so far;
            // text returns 0, so an item after a string starts at the same x.
            Object o1[] = (Object[]) o;

            for (Object o2 : o1) {
                if (o2 != null) {

                    int dx1 = drawCell(canvas, o2, x + dx, y, cw - dx);

                    if (dx1 > 0) {
                        dx += dx1;
                    }
                }
            }
        } else if (o instanceof GridElement) {
            // A GridElement paints itself and its return value is used as its width.
            return ((GridElement) o).paint(canvas, x, y, cw, rowHeight);
        } else if (o instanceof Dim) {
            if (o == Dim.COLOR) {
                paint.setColor(dim);
            } else if (o == Dim.BOLD) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (o == Dim.NORMAL) {
                paint.setTypeface(Typeface.DEFAULT);
                paint.setColor(Color.BLACK);
            }
        }  else if (o instanceof Bgr) {
            // Fills the cell with bgr, inset one pixel to keep grid lines visible, then restores
            // the previous color and STROKE style.
            paint.setStyle(Paint.Style.FILL);
            int c = paint.getColor();
            paint.setColor(bgr);
            canvas.drawRect(x + 1, y, x + cw - 1, y + rowHeight - 1, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(c);
        }

        return dx;
    }

    /**
     * Baseline offset centring the text in a row: rowHeight 30 and textSize 20 give 25 - 4 + 1 =
     * 22.
     */
    private int getTextVGap(Canvas canvas) {
        return ((rowHeight + textSize) / 2) - GAP + 1;
    }

    /**
     * Counts every row that at least partly fits: gridHeight 800 and logicalRowHeight 40 give 799
     * / 40 + 1 = 20. A new count replaces rows with an empty array, which checkRows refills on the
     * next draw.
     */
    private void calcNumRows() {
        // first calc, or row height changed
        int numRowsSaved = numRows;
        numRows = ((gridHeight - 1) / logicalRowHeight) + 1;

        if (numRows > 0 && (rows == null || numRows != numRowsSaved)) {
            rows = new IEGridRow[numRows];
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int oldWidth = gridWidth;
        // Takes the spec sizes as given, whatever the measure mode.
        gridWidth = MeasureSpec.getSize(widthSpec);
        gridHeight = MeasureSpec.getSize(heightSpec);

        setMeasuredDimension(gridWidth, gridHeight);
        calcNumRows();

        // Columns are reweighted only when the width changes; calcNumRows handles height changes.
        if (oldWidth != gridWidth) {
            weightColumns();
        }
    }

    /**
     * Measures the content width of each visible column and returns their sum; columnWidth is
     * reallocated if split changed the column count.
     */
    private int getColumnsWidth() {

        if (columns.length != columnWidth.length) {
            columnWidth = new int[columns.length];

        }

        int i, j = 0, width = 0, w1;

        for (i = 0; i < columns.length; i++) {
            IGridColumn c = columns[i];

            if (c.isVisible()) {
                w1 = getContentWidth(c.getContentCode());
                columnWidth[j++] = w1;
                width += w1;
            }
        }

        return width;
    }

    /**
     * The model may return different columns in split mode, so they are refetched, and the row
     * count is recomputed because logicalRowHeight changes.
     */
    private void split(boolean split) {
        dataModel.split(split);
        this.splitMode = split;
        logicalRowHeight = (split) ? rowHeight * 2 : rowHeight;
        halfRowHeight = logicalRowHeight / 2;
        calcNumRows();
        columns = dataModel.getColumns();
    }

    /**
     * Each run starts from the same base: unsplit, all columns visible, widths measured from
     * content. It then fits them to gridWidth and tells the model the weighting is done.
     */
    private void weightColumns() {

        if (columns == null || columnWidth == null || gridWidth <= 1) {
            return;
        }

        // first disable split (combine columns), then expand fields
        split(false);

        for (int i = 0; i < columns.length; i++) {
            columns[i].setVisible(true);
        }

        int cWidth = getColumnsWidth();
        weightColumns(cWidth);
        dataModel.columnsWeighted();
    }

    /**
     * Wider view: the spare width is shared out, e.g. gridWidth 480 and content 400 expand by 80.
     * Narrower: rows are split if the model supports it, otherwise columns are hidden; any
     * leftover is expanded or squeezed.
     */
    private void weightColumns(int cWidth) {

        if (cWidth == gridWidth) {
            return;
        }

        if (cWidth < gridWidth) {

            expand(gridWidth - cWidth);
        } else {

            // too wide: split rows if supported, otherwise drop columns
            int cw;

            if (dataModel.isRowSplitSupported()) {
                split(true);
                cw = getColumnsWidth();
            } else {
                cw = removeColumns(cWidth);
            }

            if (cw < gridWidth) {
                // all fields with some width, with extra space left
                expand(gridWidth - cw);
            } else if (cw > gridWidth) {
                squeeze(cw - gridWidth);
            }
        }
    }

    /**
     * hides removable columns in remove order until the rest fits the grid width
     * 
     * @param cWidth total width of the visible columns
     * @return total width of the remaining columns
     */
    private int removeColumns(int cWidth) {

        // Each pass hides the visible, removable column whose RemoveOrder comes first by before(),
        // then stops once the total fits or no removable column is left.
        while (true) {
            IGridColumn minColumn = null;
            int j = -1;

            for (int i = 0; i < columns.length; i++) {
                IGridColumn c = columns[i];

                if (!c.isVisible()) {
                    continue;
                }

                IGridColumn.RemoveOrder r1 = c.getRemoveOrder();

                if (r1 == IGridColumn.RemoveOrder.NOT_REMOVABLE) {
                    continue;
                }

                if (minColumn == null
                        || r1.before(minColumn.getRemoveOrder())) {
                    minColumn = c;
                    j = i;
                }
            }

            if (minColumn == null) {
                break; // all required fields?
            }

            minColumn.setVisible(false);
            cWidth -= columnWidth[j];
            columnWidth[j] = 0;

            if (cWidth > gridWidth) {
                continue;
            } else {
                break;
            }
        }

        return cWidth;
    }

    /**
     * Small amounts go one pixel at a time to visible columns in order. Example: space 12 with
     * five visible columns gives 3 pixels to columns 0 and 1 and 2 to the rest. Larger amounts
     * give each visible column GAP first, then share the rest by weight.
     */
    private void expand(int space) {

        if (space == 0) {
            return;
        }

        int j = columnWidth.length * GAP; // assume average column at least this
        // width

        if (space < j) {
            // pixel by pixel...
            while (true) {
                for (int i = 0; i < columnWidth.length; i++) {
                    if (space <= 0) {
                        break;
                    }

                    if (columns[i].isVisible()) {
                        space--;
                        columnWidth[i]++;
                    }
                }

                if (space <= 0) {
                    break;
                }
            }

            return;
        }

        // add assumed width
        for (int i = 0; i < columnWidth.length; i++) {
            if (columns[i].isVisible()) {
                columnWidth[i] += GAP;
                space -= GAP;
            }
        }

        weight(space);
    }

    /**
     * Shares space in proportion to the weights of visible columns, truncating each share.
     * Example: space 100 and weights 1 and 2 give unit 33.33, adding 33 and 66; the truncation
     * remainder of 1 goes to the first visible column.
     */
    private void weight(int space) {

        double totalWeight = 0.0;
        int i;

        for (i = 0; i < columns.length; i++) {
            IGridColumn c = columns[i];

            if (c.isVisible()) {
                totalWeight += c.getWeight();
            }
        }

        // With no visible weighted column totalWeight is 0 and unit becomes infinite or NaN.
        double unit = space / totalWeight;

        int firstColumn = -1;

        for (i = 0; i < columnWidth.length; i++) {

            if (columns[i].isVisible()) {

                if (firstColumn < 0) {
                    firstColumn = i;
                }

                double w = columns[i].getWeight();

                if (w > 0) {
                    int wi = (int) (w * unit);
                    if (wi > 0) {
                        columnWidth[i] += wi;
                        space -= wi;
                    }
                }

            }
        }

        if (space > 0) {
            // remaining space/dirt
            columnWidth[firstColumn] += space;
        }
    }

    /**
     * Takes one pixel per pass from each visible, squeezable column wider than 2 * GAP, round
     * robin, until the excess is gone or no column can shrink; the columns may then still be wider
     * than the view.
     */
    private void squeeze(int squeeze) {
        boolean squeezed;
        int i;

        while (squeeze > 0) {
            squeezed = false;
            for (i = 0; i < columns.length; i++) {
                if (squeeze > 0
                        && columns[i].isVisible()
                        && columns[i].isSqueezable()
                        && columnWidth[i] > GAP * 2) {
                    squeezed = true;
                    columnWidth[i]--;
                    squeeze--;
                }
            }

            if (!squeezed) {
                return;
            }
        }
    }

    /**
     * A spec is a sequence of codes: 'T' plus one or two digits counts that many average
     * characters; 'I' or 'G' plus one character counts one image, or two when that character is
     * '2', using the normal or wide image width. Other characters add nothing. Example: "I2T5"
     * gives 2 image widths plus 5 average character widths.
     */
    private int getContentWidth(String spec) {
        float avgWidth = paint.measureText(WEIGHT_CHARS, 0, WEIGHT_CHARS.length)
                / WEIGHT_CHARS.length; // average
        float width = 0;

        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            int j = 1;

            switch (c) {
                case 'T':
                    j = spec.charAt(++i) - '0';

                    if (i + 1 < spec.length()) {
                        c = spec.charAt(i + 1);
                        if (Character.isDigit(c)) {
                            j = j * 10 + (c - '0');
                            i++;
                        }
                    }

                    width += j * avgWidth;
                    break;

                case 'I':
                    j = spec.charAt(++i);

                    // Only '2' doubles; any other character after 'I' means one image.
                    if (j == '2') {
                        j = 2;
                    } else {
                        j = 1;
                    }

                    j *= imgs.getImageWidth();
                    width += j;
                    break;

                case 'G':
                    j = spec.charAt(++i);

                    if (j == '2') {
                        j = 2;
                    } else {
                        j = 1;
                    }

                    j *= imgs.getWideImageWidth();
                    width += j;
                    break;

                default:
                    break;
            }
        }

        // Each 'T' digit pair counts as that many average characters; +0.5 rounds and +2 adds a
        // margin. Example: spec "T12" with avgWidth=10.0 gives (int)(120.5)+2 = 122 px.
        return (int) (width + 0.5) + 2;
    }

    /**
     * Y to data row index below the header, rounded down, so y in the header gives a negative
     * number.
     */
    private int getRowNumber(int y) {
        // skip header row
        return Math.floorDiv(y - rowHeight, logicalRowHeight);
    }

    /**
     * Zeroes the vertical drag at gesture start and end so each drag accumulates from zero. Both
     * detectors always see the event, and View's own handling runs only when neither consumed it.
     */
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            dragged = 0;
        } else if (action == MotionEvent.ACTION_UP) {
            dragged = 0;
        }

        boolean b = mScaleDetector.onTouchEvent(event);
        boolean b1 = mDetector.onTouchEvent(event);

        if (!b && !b1) {
            b = super.onTouchEvent(event);
        }

        return b || b1;
    }

    private void click(MotionEvent e) {

        // Taps on the header give a negative number and are ignored.
        int r = getRowNumber((int) e.getY());

        if (r >= 0) {
            select(r);
        }

    }

    private synchronized void clearRows() {
        for (int i = 0; i < rows.length; i++) {
            rows[i] = null;
        }
    }

    /**
     * Shifts rows toward the end by rm, dropping the last rm and emptying the head: [A,B,C,D] with
     * rm 1 becomes [null,A,B,C]. checkRows then loads earlier rows into the head.
     */
    private synchronized void clearHeadRows(int rm) {
        if (rm >= rows.length) {
            clearRows();
        } else {
            for (int i = rows.length - 1; i >= rm; i--) {
                rows[i] = rows[i - rm];
            }

            for (int i = 0; i < rm; i++) {
                rows[i] = null;
            }
        }
    }

    /**
     * Shifts rows toward the start by top, dropping the first top rows and emptying the tail:
     * [A,B,C,D] with top 1 becomes [B,C,D,null].
     */
    private synchronized void clearTailRows(int top) {

        if (top >= rows.length) {
            clearRows();
        } else {
            int i = 0;
            int j = rows.length - top;

            for (; i < j; i++) {
                rows[i] = rows[i + top];
            }

            for (i = j; i < rows.length; i++) {
                rows[i] = null;
            }
        }
    }

    private IEGridRow first() {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                return rows[i];
            }
        }

        return null;
    }

    /**
     * Data object of the first loaded row, or null when the window is empty.
     */
    public IEGridDataObject firstObject() {
        IEGridRow r = first();
        if (r != null) {
            return r.getDataObject();
        }
        return null;
    }

    /**
     * Index of the last loaded slot, or -1 when the window is empty.
     */
    private int lastNum() {
        int rnum = -1;

        for (int i = rows.length - 1; i >= 0; i--) {
            if (rows[i] != null) {
                rnum = i;
                break;
            }
        }

        return rnum;
    }

    private int firstNum() {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Accumulates drag distance. Once it covers at least one row, whole rows are dropped at one
     * end so the next draw loads new ones at the other; dragged keeps only the remainder and
     * selected moves with the content. At either end of the data nothing is shifted.
     */
    private void moveY(int dy) {

        dragged += dy;
        IEGridRow[] rows;
        draggedX = 0;

        // Number of whole rows the drag covers, rounded to the nearest row by adding half a row.
        // Example: logicalRowHeight 40, halfRowHeight 20, dragged 25 gives (25+20)/40 = 1 row.
        int lines = (Math.abs(dragged) + halfRowHeight) / logicalRowHeight;

        if (lines < 1) {
            return;
        }

        int firstIndex = firstNum();

        if (firstIndex < 0) {
            invalidate();
            return;
        }

        int lastIndex;

        // Positive drag scrolls toward later rows by dropping rows at the head of the window.
        if (dragged > 0) {
            lastIndex = lastNum();
            rows = this.rows;

            if (!dataModel.hasNext(rows[lastIndex])) {

                if (firstIndex > 0) {
                    // keep offset
                    invalidate();
                }

                return;
            }

            if (lines >= lastIndex) {

                if (lastIndex > 0) {
                    clearTailRows(lastIndex);
                }

                dragged = 0;
                selected = 0;
            } else {
                clearTailRows(lines);
                dragged -= logicalRowHeight * lines;
                selected -= lines;

                if (selected < 0) {
                    selected = 0;
                }
            }
        } else {
            rows = this.rows;

            if (!dataModel.hasPrev(rows[firstIndex])) {

                if (firstIndex > 0) {
                    // keep offset
                    invalidate();
                }

                return;
            }

            // Free room for shifting down: the first loaded row can move at most to the last slot.
            int slotsAfter = rows.length - 1 - firstIndex;

            if (lines >= slotsAfter) {
                clearHeadRows(slotsAfter);
                dragged = 0;
                selected = 0;
            } else {
                clearHeadRows(lines);
                dragged += logicalRowHeight * lines;
                selected += lines;

                if (selected < 0) {
                    selected = 0;
                }
            }
        }

        invalidate();
    }

    /**
     * Fires a swipe once the accumulated horizontal distance reaches a third of the width (300 px
     * on a 900 px grid), then resets. It reports the data object of the row under y to the context
     * menu provider and returns whether it fired.
     */
    private boolean moveX(int y, int dx) {
        dragged = 0;
        draggedX += dx;

        if (Math.abs(draggedX) < gridWidth / 3) {
            return false;
        }

        draggedX = 0;

        int num = getRowNumber(y);

        if (ctxMenuProvider != null && num >= 0 && num < rows.length) {
            IEGridRow r = rows[num];
            if (r != null) {
                ctxMenuProvider.swiped(r.getDataObject());
            }
        }

        return true;
    }

    /**
     * Negative numbers are clamped to the first slot. Only the bands of the old and new rows are
     * redrawn, not the whole view.
     */
    private void select(int num) {
        if (num < 0) {
            num = 0;
        }

        int oldSelected = selected;

        if (num == oldSelected) {
            return; // ignore
        }

        selected = num;
        int y = getYbyRowNumber(num);
        invalidate(0, y, gridWidth, y + logicalRowHeight);
        y = getYbyRowNumber(oldSelected);
        invalidate(0, y, gridWidth, y + logicalRowHeight);
    }

    /**
     * Multiplies the row height by the pinch factor (40 at 1.1 gives 44); setRowHeight enforces
     * the minimum and maximum.
     */
    public void scale(float scale) {
        setRowHeight(Math.round(scale * rowHeight));
    }

    public boolean onScale(ScaleGestureDetector detector) {
        scale(detector.getScaleFactor());
        return true;
    }

    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        ;
    }

    /**
     * Redrawing is enough, since the next draw runs checkRows, which fills any empty slots from
     * the model.
     */
    public void rowsAdded() {
        invalidate();
    }

    /**
     * Empties the whole window so the next draw reloads it through loadHead, anchored at savedRow
     * if one is set; the listener is told the view is no longer home.
     */
    public void rowsInvalidated() {
        for (int i = 0; i < rows.length; i++) {
            rows[i] = null;
        }

        invalidate();

        if (listener != null) {
            listener.onTopPositionChange(false);
        }
    }

    public void setListener(IEGridListener listener) {
        this.listener = listener;
    }

    public void setContextMenuProvider(IEContextMenuProvider p) {
        this.ctxMenuProvider = p;
    }

    public boolean hasUp() {

        if (rows.length > 0) {
            return dataModel.hasPrev(rows[0]);
        }

        return false;
    }

    public boolean isHome() {
        if (rows.length > 0) {
            return dataModel.isHome(rows[0]);
        }

        return false;
    }

    /**
     * Keeps the top row as savedRow and invalidates, so the reload starts from the same row; does
     * nothing while slot 0 is empty.
     */
    public void reload() {

        if ((savedRow = rows[0]) != null) {
            rowsInvalidated();
        }
    }

    /**
     * Inverse of getRowNumber: rowHeight 30, logicalRowHeight 60 and num 2 give 30 + 120 = 150.
     */
    private int getYbyRowNumber(int num) {
        // header
        return rowHeight + num * logicalRowHeight;
    }

    /**
     * Gestures act only while no contextual action bar is open.
     */
    private boolean validateAction() {
        return mActionMode == null;
    }

    /** 
     * number of selected row 
     */
    public int getSelectionIndex() {
        // The value is a slot index within the loaded window, not a position in the data.
        return selected;
    }

}
