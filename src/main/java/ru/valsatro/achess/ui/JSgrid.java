/*
 * Draws a scrollable, selectable table from an IGridDataModel: a header row, grid lines, and rows
 * whose cells may be strings, images, nested arrays, self-painting GridElements or Dim/Bgr style
 * markers. Column widths come from each column's content code and are fitted to the view width by
 * weighted expansion, or, when too wide, by splitting each logical row into two physical lines,
 * hiding removable columns and squeezing. Touches go through lazily created gesture and scale
 * detectors: a tap selects, a vertical scroll moves topRow, a long horizontal swipe goes to the
 * context menu provider, a long press opens an action mode, and a pinch resizes rows. Model
 * callbacks shift selected and topRow and repaint bands through UiDispatcher. setDataModel must
 * run before the first draw, because the draw code reads dataModel and columns directly.
 */
package ru.valsatro.achess.ui;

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
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.IContextMenuProvider;
import ru.valsatro.achess.hall.IHallImages;
import ru.valsatro.achess.hall.ImageCode;
import ru.valsatro.dchess.R;

/**
 * Scrollable and selectable table.
 */
public class JSgrid extends View implements IGridModelUpdateListener,
        View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Lower bound in pixels for rowHeight; setRowHeight refuses anything smaller, and the
     * constructor starts from this value.
     */
    private final static int MIN_ROW_HEIGHT = 25;
    /**
     * Pixel padding: the left inset of text and images in a cell, the extra width counted per
     * image, and the first per-column share handed out by expand.
     */
    private static final int GAP = 4;

    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleDetector;
    private Paint paint;
    private int textSize;
    /**
     * Cached baseline offset from a row's top; -1 forces getTextVGap to recompute it on the next
     * draw, and setRowHeight resets it.
     */
    private int textVgap = -1;
    /**
     * When true, each logical row takes two physical lines of rowHeight, and the second line is
     * filled from getRow2.
     */
    private boolean splitMode;
    /**
     * Menu obtained for the selected row on long press; the action mode callback reads it to
     * inflate items and to report a choice.
     */
    private IContextMenuProvider.IContextMenu ctxMenu;
    private IContextMenuProvider ctxMenuProvider;
    /**
     * Non-null while the contextual action bar is shown; validateAction blocks all gestures until
     * onDestroyActionMode clears it.
     */
    private ActionMode mActionMode;
    private ActionMode.Callback mActionModeCallback;

    public JSgrid(Context context) {
        this(context, null);
    }

    /**
     * The gesture detectors are not created here but on the first touch, in onTouch.
     */
    public JSgrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        imgs = Config.getInstance().getHallImages();
        // rowHeight and gridHeight are still 0, so this sets rowHeight to 25 with no clamping;
        // weightColumns returns at once because columns are still null.
        setRowHeight(MIN_ROW_HEIGHT);
        setOnTouchListener(this);
    }

    /**
     * Both detectors are built with the application's Android context rather than the view's own
     * context.
     */
    private void initDetectors() {
        Context androidContext = ApplicationContext.getInstance().getAndroidContext();
        mDetector = new GestureDetector(androidContext, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                if (!validateAction()) return;
                ctxMenu();
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Distances are truncated to int. A mostly horizontal move counts as a swipe
                // unless its vertical part exceeds one row; such a move is consumed and does
                // nothing. With rowHeight 25, dx=30, dy=5 goes to moveX, dx=40, dy=30 is ignored,
                // and dx=5, dy=30 goes to moveY.
                if (!validateAction()) return true;
                int dx = (int)distanceX;
                int dy = (int)distanceY;
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dy) > rowHeight) return true;
                    moveX((int)e1.getY(), dx);
                } else {
                    moveY(dy);
                }
                return true;
            }
            @Override
            public boolean onDown(MotionEvent e) {
                // Selection happens on every touch down, including one that then turns into a
                // scroll or a long press.
                if (!validateAction()) return true;
                click(e);
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(androidContext, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setOrientation(newConfig);
    }

    /**
     * Only one action mode may be open at a time, and the provider may decline by returning null
     * for the selected row. setSelected is the View's own selected state and is cleared again in
     * onDestroyActionMode.
     */
    private void ctxMenu() {
        if (mActionMode != null) return;
        if (ctxMenuProvider == null) return;
        ctxMenu = ctxMenuProvider.getContextMenu(selected);
        if(ctxMenu == null) return;
        // Start the contextual action bar using the ActionMode.Callback from setDataModel
        mActionMode = startActionMode(mActionModeCallback);
        if (mActionMode != null) setSelected(true);
    }

    /**
     * Reloads the column list, allocates a width array sized to it, registers this view as the
     * model's update listener, then refits. Needs dataModel to be non-null.
     */
    private void setOrientation(Configuration newConfig) {
        columns = dataModel.getColumns();
        cellMax = columns.length;
        columnWidth = new int[cellMax];
        dataModel.setGridModelUpdateListener(this);
        weightColumns();
    }

    /**
     * Models adapter, supplying grid data.
     *
     * @param dataModel data model
     */
    public void setDataModel(IGridDataModel dataModel) {
        this.dataModel = dataModel;
        setOrientation(getResources().getConfiguration());
        selected = -1;
        gridWidth = 1;
        selectEnabled = true;
        lineNotified = -1;
        cellNotified = -1;
        mActionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();
                // ctxMenu is non-null here, because ctxMenu() returns before starting the action
                // mode when the provider gives none.
                inflater.inflate(ctxMenu.getMenuId(), menu);
                return true;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                ctxMenuProvider.prepareContextMenu(menu);
                return true;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (ctxMenu != null && ctxMenuProvider != null) {
                    ctxMenuProvider.contextMenuSelected(ctxMenu, item);
                }
                // Action picked, so close the CAB
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
                setSelected(false);
            }
        };
    }

    /**
     * Supplies the bitmaps for ImageCode cells and the image widths used by getContentWidth; it is
     * told the row height on each change.
     */
    private IHallImages imgs;

    private void init(Context context, AttributeSet attrs) {
        // Colors come from the theme's JSgrid styleable; the TypedArray is recycled in finally
        // even if a read throws.
        TypedArray complexAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.JSgrid, 0, 0);
        try {
            headerBgr = complexAttrs.getColor(R.styleable.JSgrid_header_bgr, 0);
            // Zero means the attribute is absent; the header color is then derived from the view's
            // background when that is a ColorDrawable, else the header stays unfilled.
            if (headerBgr == 0 && getBackground() instanceof ColorDrawable) {
                ColorDrawable cdraw = (ColorDrawable)getBackground();
                headerBgr = ApplicationContext.getInstance().util().getColor(cdraw.getColor(), 0.9d);
            }
            selectBgr = complexAttrs.getColor(R.styleable.JSgrid_select_fgr, 0);
            // Zero means the attribute is absent, so this default is used.
            if (selectBgr == 0) selectBgr = Color.rgb(57, 105, 138);
            // dim is the text color applied by a Dim.COLOR marker; bgr is the fill drawn by a Bgr
            // marker.
            dim = complexAttrs.getColor(R.styleable.JSgrid_dim, DEFAULT_DIM);
            bgr = complexAttrs.getColor(R.styleable.JSgrid_bgr, DEFAULT_BGR);
        } finally {
            complexAttrs.recycle();
        }
        // Placeholder size until setRowHeight sets the text to two thirds of the row height.
        textSize = DEFAULT_TEXT_SIZE;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.SANS_SERIF);
    }

    private static final int DEFAULT_TEXT_SIZE = 20;

    /**
     * Half of logicalRowHeight; moveY adds it as a rounding bias, so a drag counts as one more row
     * once it passes half a row.
     */
    private int halfRowHeight;

    /**
     * The argument is in ten-thousandths of an inch: pixels = ydpi × value / 10000. With ydpi 320,
     * 1000 gives 32 px, and getRowHeightInches maps 32 px back to 1000.
     */
    public boolean setRowHeightInches(int inches) {
        Config conf = Config.getInstance();
        int pxrh = (int)( conf.getYdpi() * ((double)inches * 0.0001));
        return setRowHeight(pxrh);
    }

    public int getRowHeightInches() {
        double ydpi = Config.getInstance().getYdpi();
        return (int)Math.round(rowHeight*10000/ydpi);
    }

    /**
     * Rejects heights below the minimum and the current height. Once measured, the height is
     * capped so that at least minLines rows fit, and growth is refused while already at the cap.
     * With gridHeight 800 in portrait the cap is 100, so a request of 120 becomes 100. Returns
     * true only when the height changed.
     */
    private boolean setRowHeight(int rh) {
        if (rh < MIN_ROW_HEIGHT || rh == rowHeight) return false;
        if (gridHeight > 0) {
            int maxRH = gridHeight / minLines();
            if (rowHeight == maxRH && rh > rowHeight) return false;
            if (rh > maxRH) rh = maxRH;
        }
        rowHeight = rh;
        // logicalRowHeight must be set before calcNumRows, which divides by it.
        if (splitMode) rh *= 2;
        logicalRowHeight = rh;
        halfRowHeight = rh/2;
        calcNumRows();
        // Text is two thirds of the row: a 30 px row gives 20 px text.
        textSize = (int) Math.round(rowHeight * 2./3.);
        paint.setTextSize(textSize);
        textVgap = -1;
        // Images get the new height before columns are refitted, because getContentWidth reads
        // image widths from the same object.
        imgs.setRowHeight(rowHeight);
        weightColumns();
        invalidate();
        return true;
    }

    /**
     * Minimum number of rows that must fit: 5 in landscape, 8 otherwise.
     */
    private int minLines() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape ? 5 : 8;
    }

    /**
     * Colors are ARGB with full alpha.
     */
    private static final int DEFAULT_DIM = 0xFF006699; // Darker blue
    private static final int DEFAULT_BGR = 0xFF777777; // Gray

    /**
     * headerBgr fills the header; selectBgr fills the selected row, or the selected cell in cell
     * mode.
     */
    private int headerBgr, dim, bgr, selectBgr;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        drawHeader(canvas);
        drawRows(canvas);
    }

    /**
     * Skipped when the clip starts below the header. Labels are placed at the running x of columns
     * with a positive width, so hidden columns take no space. Black is used for both the separator
     * line and the labels.
     */
    private void drawHeader(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        if (bounds.top > rowHeight) return;
        paint.setColor(headerBgr);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, gridWidth, rowHeight, paint);
        int width = getWidth()-1;
        paint.setColor(Color.BLACK);

        canvas.drawLine(0, rowHeight-1, width, rowHeight-1, paint);
        if (textVgap < 0) textVgap = getTextVGap(canvas);
        int x = 0;
        for (int i = 0; i < columns.length; i++) {
            int cwidth = columnWidth[i];
            if (cwidth > 0) {
                String label = columns[i].getTitle();
                if (label != null) canvas.drawText(label, x + GAP, textVgap, paint);
                x += cwidth;
            }
        }
    }

    /**
     * Clip edges are mapped to logical rows. A horizontal line is drawn at the top of each row
     * from first to last+1, so the bottom edge of the last drawn row is included; with rows 1..3
     * the lines fall at the tops of rows 1, 2, 3 and 4. Vertical lines run from the clip top to
     * that bottom edge, at each boundary between visible columns; none is drawn at x=0.
     */
    private void drawGrid(Canvas canvas) {
        int maxrow = dataModel.getRowCount()-1;
        if (maxrow < 0) return; // empty grid
        Rect bounds = canvas.getClipBounds();
        int first = getLogicalRowNumber(bounds.top);
        int last = getLogicalRowNumber(bounds.bottom-1);
        if (last < 0) return;
        if (first < 0) first = 0;
        if (last > maxrow) last = maxrow; // else see drawRows
        if (first == 0) first++;

        int lineY = getYbyLogicalRowNumber(first);
        last++;
        //Horizontal lines only:
        paint.setColor(Color.LTGRAY);
        for (int row = first; row <= last; row++) {
            canvas.drawLine(0, lineY, gridWidth, lineY, paint);
            lineY += logicalRowHeight;
        }
        //Vertical lines only:
        int y1 = bounds.top;
        int y2 = y1 + bounds.height();
        int y3 = getYbyLogicalRowNumber(last);
        if (y2 > y3) y2 = y3;
        lineY = 0;

        for (int col = 0; col < columnWidth.length; col++) {
            int width = columnWidth[col];
            if (width <= 0) continue;
            if (lineY > 0) canvas.drawLine(lineY, y1, lineY, y2, paint);
            lineY += width;
        }
    }

    /**
     * With no rows the selection becomes -1; otherwise a negative selection becomes row 0, so a
     * fresh model shows row 0 selected once drawn. first is raised to topRow so that nothing is
     * painted into the header. The loop stops at the first null row.
     */
    private void drawRows(Canvas canvas) {
        Rect bounds = canvas.getClipBounds();
        int first = getLogicalRowNumber(bounds.top);
        int last = getLogicalRowNumber(bounds.top + bounds.height()-2);
        if (last < 0) return; // empty blank
        // selected check:
        int maxRows = dataModel.getRowCount()-1;
        if (maxRows < 0) selected = -1;
        else if (selected < 0) selected = 0;
        if (first < topRow) first = topRow;
        if (last > maxRows) last = maxRows;
        for (int row = first; row <= last; row++) {
            Object []data = dataModel.getRow(row);
            if (data == null) break;
            int y = getYbyLogicalRowNumber(row);
            boolean marked = selected == row;
            drawRow(canvas, y, marked, data);
            if (!splitMode) continue;

            Object []data2 = dataModel.getRow2(row);
            if (data2 == null) continue;
            // The second line of a split row sits one physical row lower and shares the row's
            // selection mark.
            drawRow(canvas, y+rowHeight, marked, data2);
        }
    }

    /**
     * In row mode a selected row is filled with selectBgr and its text is drawn white. In cell
     * mode the selected cell is first clamped to the model's highest selectable cell (a negative
     * maximum gives 0). Dim markers inside cells change the shared paint, and the typeface is not
     * reset per row, only by Dim.NORMAL.
     */
    private void drawRow(Canvas canvas, int y, boolean marked, Object []data) {
        dataModel.getRowModifier(data);
        int cell = 0, x = 0;
        if (marked) {
            if (cellMode) {
                int maxCell = dataModel.getMaxSelectableCell(data);
                if (maxCell < 0) selectedCell = 0;
                else if (selectedCell > maxCell) selectedCell = maxCell;
            } else {
                paint.setColor(selectBgr);
                paint.setStyle(Paint.Style.FILL);
                canvas.clipRect(0, 0, gridWidth, gridHeight);
                canvas.drawRect(0, y, gridWidth, y+rowHeight, paint);
                paint.setColor(Color.WHITE);
            }
        } else {
            paint.setColor(Color.BLACK);
        }

        // Only min(data.length, columns.length) entries are drawn.
        int colCount = columns.length;
        int loops = data.length;
        if (loops > colCount) loops = colCount;
        boolean cellSelected = false;
        // cell counts visible cells only, so selectedCell indexes visible cells: with widths [40,
        // 0, 60] and selectedCell 1, the third column is highlighted.
        for (int i = 0; i < loops; i++) {
            int cellWidth = columnWidth[i];
            if (cellWidth > 0) {
                cellSelected = false;
                if (marked && cellMode && cell == selectedCell) {
                    cellSelected = true;
                    paint.setColor(selectBgr);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(x, y+1, x+cellWidth, y+rowHeight, paint);
                    paint.setColor(Color.WHITE);
                }
                cell++;
                drawCell(canvas, data[i], x, y, cellWidth);
                x += cellWidth;
                if (cellSelected) paint.setColor(Color.BLACK);
            }
        }
        // Resets the color so the next row starts in black.
        if (marked) {
            paint.setColor(Color.BLACK);
        }
    }

    /**
     * Returns the horizontal pixels used, which the Object[] case uses to place elements left to
     * right. A String reports 0, so an element after it in the same array starts at the same x.
     */
    private int drawCell(Canvas canvas, Object data, int x, int y, int cellWidth) {
        if(data == null) return 0;
        if (data instanceof String) {
            if (textVgap < 0) textVgap = getTextVGap(canvas);
            canvas.drawText((String)data, x+GAP, y+textVgap, paint);
            return 0;
        }
        BitmapDrawable img;
        int iw;
        // The image from imgs is cast to BitmapDrawable, so imgs must return one here. An image
        // wider than the space left is skipped. It is centred vertically with a 1 px downward
        // offset.
        if (data instanceof ImageCode) {
            int code = ((ImageCode)data).getCode();
            Drawable idata = imgs.getImage(code);
            if (idata == null) return 0;
            img = (BitmapDrawable)idata;
            iw = img.getMinimumWidth()+GAP;
            if (iw > cellWidth) return 0;
            canvas.drawBitmap(img.getBitmap(), x+GAP, y+(rowHeight - img.getMinimumHeight())/2 + 1, paint);
            return iw;
        }
        if (data instanceof BitmapDrawable) {
            img = (BitmapDrawable)data;
            iw = img.getMinimumWidth()+GAP;
            if (iw > cellWidth) return 0;
            canvas.drawBitmap(img.getBitmap(), x+GAP, y+(rowHeight-img.getMinimumHeight())/2 +1, paint);
            return iw;
        }
        // Each element gets the width still free. In a 100 px cell, two 30 px images (34 px each
        // with GAP) are drawn at x and x+34, and the array reports 68.
        if (data instanceof Object[]) {
            Object []array = (Object[])data;
            int cx = 0, used;
            for (int i = 0; i < array.length; i++) {
                Object element = array[i];
                if (element == null) continue;
                used = drawCell(canvas, element, x+cx, y, cellWidth-cx);
                if (used > 0) {
                    cx += used;
                }
            }
            return cx;
        }
        if (data instanceof GridElement) {
            return ((GridElement)data).paint(canvas, x, y, cellWidth, rowHeight);
        }
        // Style markers take no space. Their paint changes persist into later cells of the row.
        if (data instanceof Dim) {
            if (data == Dim.COLOR) {
                paint.setColor(dim);
            } else if (data == Dim.BOLD) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            } else if (data == Dim.NORMAL) {
                paint.setTypeface(Typeface.DEFAULT);
                paint.setColor(Color.BLACK);
            }
            return 0;
        }
        // Fills the cell, inset by 1 px, with bgr, then restores the previous color; the paint
        // style is left as FILL.
        if (data instanceof Bgr) {
            paint.setStyle(Paint.Style.FILL);
            int oldColor = paint.getColor();
            paint.setColor(bgr);
            canvas.drawRect(x+1, y, x+cellWidth-1, y+rowHeight-1, paint);
            paint.setColor(oldColor);
            return 0;
        }
        return 0; // unknown object type !!!
    }

    /**
     * Baseline that roughly centres text vertically: rowHeight 30 and textSize 20 give 22.
     */
    private int getTextVGap(Canvas canvas) {
        return (rowHeight + textSize)/2 - 3;
    }

    /**
     * Counts whole logical rows in the full height, header included: gridHeight 800 with 25 px
     * rows gives 31.
     */
    private void calcNumRows() {
        numRows = (gridHeight-1)/logicalRowHeight;
    }

    private int gridHeight, numRows, rowHeight, logicalRowHeight;
    /**
     * Pixel width per column, with 0 for a hidden column; drawing skips columns of width 0.
     */
    private int []columnWidth;
    private IGridColumn []columns;
    private int cellMax; // amount of cells in row
    private int cellDefault; // base cell to select first
    private boolean cellMode; // Table mode, working with a cell (not row) selection

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldNumRows = numRows;
        int prevWidth = gridWidth;
        gridWidth = MeasureSpec.getSize(widthMeasureSpec);
        gridHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(gridWidth, gridHeight);
        calcNumRows();
        if (prevWidth != gridWidth) {
            weightColumns();
        }
        if (oldNumRows <= 0 && viewLast) last(); // first showing
    }

    /**
     * Reallocates the width array when the column count changed, then measures each visible
     * column's content code and returns the sum.
     */
    private int getColumnsWidth() {
        if (columns.length != columnWidth.length) columnWidth = new int[columns.length];
        int totalWidth = 0;
        int i = 0;
        for (IGridColumn col : columns) {
            if (!col.isVisible()) continue;
            int cwidth = getContentWidth(col.getContentCode());
            columnWidth[i++] = cwidth;
            totalWidth += cwidth;
        }
        return totalWidth;
    }
    /**
     * Switches the model's layout, recomputes the logical row height and the visible row count,
     * then reloads the columns from the model after the switch.
     */
    private void split(boolean split) {
        dataModel.split(split);
        splitMode = split;
        logicalRowHeight = rowHeight;
        if (split) logicalRowHeight *= 2;
        halfRowHeight = logicalRowHeight/2;
        calcNumRows();
        columns = dataModel.getColumns();
    }

    /**
     * Each fit starts unsplit with every column visible; it is not ready until a model is set and
     * a real width is measured (setDataModel leaves gridWidth at 1). The model is notified after
     * the fit.
     */
    private void weightColumns() {
        if (columns == null || columnWidth == null || gridWidth <= 1) return; // not ready yet
        split(false);
        for (int c = 0; c < columns.length; c++) {
            columns[c].setVisible(true);
        }
        int totalWidth = getColumnsWidth();
        weightColumns(totalWidth);
        dataModel.columnsWeighted();
    }

    /**
     * A narrower total is expanded. A wider one is split when the model supports it, or otherwise
     * columns are hidden; the rest is then expanded or squeezed. With gridWidth 480, total 600 and
     * no split: hiding a 150 px column leaves 450, which is then expanded by 30.
     */
    private void weightColumns(int totalWidth) {
        if (totalWidth == gridWidth) return;
        if (totalWidth < gridWidth) {
            expand(gridWidth-totalWidth);
            return;
        }
        if (dataModel.isRowSplitSupported()) {
            split(true);
            totalWidth = getColumnsWidth();
        } else {
            totalWidth = removeColumns(totalWidth);
        }
        if (totalWidth < gridWidth) {
            expand(gridWidth-totalWidth);
        } else if (totalWidth > gridWidth) {
            squeeze(totalWidth-gridWidth);
        }
    }
    /**
     * Each pass hides the visible, removable column whose RemoveOrder comes first by before(), and
     * zeroes its width. Passes repeat until the total fits or nothing removable is left; the new
     * total is returned.
     */
    private int removeColumns(int totalWidth) {
        do {
            IGridColumn column = null;
            int idx = -1;
            for (int i = 0; i < columns.length; i++) {
                IGridColumn col = columns[i];
                if (!col.isVisible()) continue;
                if (col.getRemoveOrder()== IGridColumn.RemoveOrder.NOT_REMOVABLE) continue;
                if (column == null || col.getRemoveOrder().before(column.getRemoveOrder())) {
                    column = col;
                    idx = i;
                }
            }
            if (column == null) return totalWidth; // Nothing is found to remove
            column.setVisible(false);
            totalWidth -= columnWidth[idx];
            columnWidth[idx] = 0;
        } while (totalWidth > gridWidth);
        return totalWidth;
    }

    /**
     * A delta smaller than GAP per column is dealt out 1 px at a time, round robin over visible
     * columns. A larger one first gives each visible column GAP, then splits the rest by weight.
     * Pixels lost to truncation go to the first visible column. With delta 100 and weights 1 and
     * 2: 92 remain after GAP, unit 30.67, shares 30 and 61, and the 1 px left goes to the first
     * column.
     */
    private void expand(int delta) {
        if (delta == 0) return;
        if (delta < columnWidth.length * GAP) {
            int i = 0;
            while (delta > 0) {
                if (columns[i].isVisible()) {
                    delta--;
                    columnWidth[i]++;
                }
                if (++i >= columnWidth.length) i = 0;
            }
            return;
        }
        for (int i = 0; i < columnWidth.length; i++) {
            if (!columns[i].isVisible()) continue;
            delta -= GAP;
            columnWidth[i] += GAP;
        }
        double weight = 0, unit;
        for (IGridColumn col : columns) {
            if (!col.isVisible()) continue;
            weight += col.getWeight();
        }
        unit = (double)delta / weight;
        int idx = -1;
        for (int i = 0; i < columnWidth.length; i++) {
            if (!columns[i].isVisible()) continue;
            if (idx < 0) idx = i; // for corrections later
            double colWeight = columns[i].getWeight();
            if (colWeight > 0) {
                int expand = (int)(unit * colWeight);
                if (expand > 0) {
                    columnWidth[i] += expand;
                    delta -= expand;
                }
            }
        }
        if (delta > 0) {
            columnWidth[idx] += delta;
        }
    }

    /**
     * Repeated passes take 1 px from each visible, squeezable column wider than 8 px, until delta
     * is used up or a pass shrinks nothing. A delta of 5 over two such columns takes 2, 2 and then
     * 1 px.
     */
    private void squeeze(int delta) {
        boolean squeezed;
        do {
            squeezed = false;
            int i = 0;
            do  {
                if (delta <= 0) break;
                if (!columns[i].isVisible()) continue;
                if (!columns[i].isSqueezable()) continue;
                int colWidth = columnWidth[i];
                if (colWidth <= 8) continue;
                columnWidth[i] = colWidth - 1;
                squeezed = true;
                delta--;
            } while (++i < columns.length);
        } while(squeezed);
    }

    /**
     * The average width of these characters in the current paint is the unit for one text
     * character.
     */
    private static final char[] WEIGHT_CHARS = {'b','c','w',};
    /**
     * Parses a content code. 'T' plus one or two digits means that many average characters. 'I' or
     * 'G' plus a character means two images when that character is '2', else one, using the normal
     * or wide image width. Any other character adds nothing. With a 10 px unit and 24 px images,
     * "T12I2" gives 120 + 48 = 168, rounded and padded to 170. The result follows the paint's text
     * size, so it changes with row height.
     */
    private int getContentWidth(String info) {
        float width = 0;
        int lastSymbol;
        float oneD = paint.measureText(WEIGHT_CHARS, 0, WEIGHT_CHARS.length) / WEIGHT_CHARS.length;
        for (int i = 0; i < info.length(); i = lastSymbol) {
            lastSymbol = i+1;
            char chr = info.charAt(i);
            if (chr == 'T') {
                int amount = info.charAt(lastSymbol++) - '0';
                if (lastSymbol < info.length()) {
                    char chTwo = info.charAt(lastSymbol);
                    if (Character.isDigit(chTwo)) {
                        lastSymbol++;
                        amount = amount * 10 + chTwo - '0';
                    }
                }
                width += amount * oneD;
                continue;
            }
            if (chr == 'I') {
                int iw = info.charAt(lastSymbol++) == '2' ? 2 : 1;
                width += iw * imgs.getImageWidth();
                continue;
            }
            if (chr == 'G') {
                int iw = info.charAt(lastSymbol++) == '2' ? 2 : 1;
                width += iw * imgs.getWideImageWidth();
            }
        }
        return (int)(width+0.5) + 2;
    }

    private IGridDataModel dataModel;
    /**
     * topRow is the first logical row shown under the header.
     */
    private int topRow, gridWidth;
    /**
     * selected is the selected row, or -1 for none; selectedCell counts visible cells in cell
     * mode.
     */
    private int selected, selectedCell;
    private boolean selectEnabled;
    private ICellListener cellListener;
    /**
     * The last row and cell sent to cellListener; notifyCell stays silent while both are
     * unchanged, and -1 forces the next call through.
     */
    private int lineNotified, cellNotified;

    @Override
    public void modelRowChanged(int index, GridDataObject obj) {
        lineNotified = -1;
        if (index < topRow || index >= topRow + numRows) return;
        int y = getYbyLogicalRowNumber(index);
        UiDispatcher.repaintView(this, 0, y, gridWidth, y + logicalRowHeight);
        if (cellMode) {
            if (index != selected || index != dataModel.getRowCount()-1) return;
            int mx = dataModel.getMaxSelectableCell(obj);
            if (selectedCell >= mx-1) {
                selectedCell = mx-1;
                last();
            }
        }
    }

    @Override
    public void modelRangeChanged(int fromIndex, int toIndex) {
        lineNotified = -1;
        if (fromIndex >= topRow + numRows) return;
        int rowCount = dataModel.getRowCount();
        if (topRow > rowCount - numRows) {
            topRow = Math.max(rowCount - numRows, 0);
            UiDispatcher.repaintView(this);
            return;
        }
        if (fromIndex < topRow) fromIndex = topRow;
        if (toIndex < topRow) return;
        if (toIndex >= topRow + numRows) toIndex = topRow + numRows-1;
        int y1 = getYbyLogicalRowNumber(fromIndex);
        int y2 = getYbyLogicalRowNumber(toIndex);
        UiDispatcher.repaintView(this, 0, y1, gridWidth, y2 + logicalRowHeight);
    }

    /**
     * When true, rowAdded scrolls to and selects the inserted row instead of shifting the current
     * view.
     */
    private boolean selectAdded;

    /**
     * Scrolls as little as needed to show index, then selects it with cell 0.
     */
    private void rowAddAndSelect(int index, int rows) {
        if (index < topRow) {
            topRow = index;
        } else {
            if (index >= topRow + numRows) {
                topRow = index - numRows + 1;
                if (topRow < 0) topRow = 0;
            }
        }
        setSelection(index, 0);
    }

    @Override
    public void rowAdded(int index, int rows) {
        lineNotified = -1;
        if (selectAdded) {
            rowAddAndSelect(index, rows);
            return;
        }
        if (index <= selected) {
            ++selected;
        }
        if (index >= topRow + numRows) return;
        if (topRow > 0 && index <= topRow) {
            ++topRow;
            return;
        }
        getYbyLogicalRowNumber(index);
        UiDispatcher.repaintView(this);
        // In cell mode, an insert at row 0, or the case selected == rows-2 with selectedCell at or
        // past cellMax, moves to the last row.
        if (cellMode) {
            if (index == 0) {
                last();
                return;
            }
            if (selected != rows-2) return;
            if (selectedCell < cellMax) return;
            last();
        }
    }

    /**
     * The inverse of getYbyLogicalRowNumber. Java division truncates toward zero, so most of the
     * header maps to topRow and y=0 maps to topRow-1. With 25 px rows and topRow 3, y=80 gives row
     * 5.
     */
    private int getLogicalRowNumber(int y) {
        return topRow + (y - rowHeight)/logicalRowHeight;
    }

    /**
     * Returns the model column index whose right edge is at or past x; an x beyond every column
     * gives 0.
     */
    private int getColumnNumber(int x) {
        int cell=0, right = 0;
        for (int i = 0; i < columnWidth.length; i++) {
            right += columnWidth[i];
            if (x > right) continue;
            cell = i;
            break;
        }
        return cell;
    }

    @Override
    public void rowRemoved(int index, int rows) {
        if (index <= selected && selected > 0) {
            selected--;
        }
        int restRows = topRow + numRows;
        if (index >= restRows) return;

        if (topRow > 0 && index <= topRow) {
            topRow--;
            return;
        }
        int newTopRow = rows - numRows;
        if (topRow > newTopRow) {
            this.topRow = newTopRow;
            if (newTopRow < 0) this.topRow = 0;
            UiDispatcher.repaintView(this);
            return;
        }
        int height = (restRows - index) * logicalRowHeight;
        int y = getYbyLogicalRowNumber(index);
        UiDispatcher.repaintView(this, 0, y, gridWidth, y + height);
    }

    /**
     * dragged holds vertical scroll pixels not yet turned into rows; draggedX sums horizontal
     * movement toward the swipe threshold. Both are cleared on touch down and up.
     */
    private int dragged, draggedX;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mDetector == null) initDetectors();

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            dragged = 0;
        } else if (action == MotionEvent.ACTION_UP) {
            dragged = 0;
        }
        boolean scaled = mScaleDetector.onTouchEvent(event);
        return mDetector.onTouchEvent(event) || scaled || super.onTouchEvent(event);
    }

    /**
     * A touch above the first row gives a negative index, which setSelection clamps to row 0 and
     * cell 0.
     */
    private void click(MotionEvent event) {
        int index = getLogicalRowNumber((int)event.getY());
        int x = (int)event.getX();
        setSelection(index, getColumnNumber(x));
    }
    /**
     * Set when the view should stay on the last row; suggestLast and onMeasure use it to jump to
     * the end again.
     */
    private boolean viewLast;
    /**
     * Clamps index to the existing rows: below 0 also forces cell 0, past the end forces cell
     * cellMax, so last() with MAX_VALUE lands on the final row. Cell mode always reselects, even
     * on the same row; row mode only when the row differs. An empty model returns false.
     */
    private boolean setSelection(int index, int cell) {
        int rcmax = dataModel.getRowCount() - 1;
        if (rcmax < 0) return false;
        if (index < 0) {
            index = 0;
            cell = 0;
        } else if (index > rcmax) {
            cell = cellMax;
            index = rcmax;
        }
        if (cellMode) return select(index, cell);
        if (index != selected) return select(index);
        return false;
    }

    /**
     * Scrolls the selection into view: up to topRow, or down so the selection is the last visible
     * row; otherwise only the old and new row bands repaint. A row past the end restores the
     * previous row, sets the cell to cellMax, notifies the listener and returns false. Every path
     * ends in notifyCell.
     */
    public boolean select(int index, int cell) {
        int oldSelected = selected;
        selected = index;
        selectedCell = cell;
        if (selected < topRow) {
            topRow = selected;
            UiDispatcher.repaintView(this);
        } else {
            int rcmax = dataModel.getRowCount() - 1;
            if (selected > rcmax) {
                selected = oldSelected;
                selectedCell = cellMax;
                notifyCell(selected, selectedCell);
                return false;
            }
            if (selected > topRow + numRows -1) {
                topRow = selected - numRows + 1;
                UiDispatcher.repaintView(this);
            } else {
                if (oldSelected == index) {
                    int y = getYbyLogicalRowNumber(oldSelected);
                    UiDispatcher.repaintView(this, 0, y, gridWidth, y + logicalRowHeight);
                } else {
                    int y = getYbyLogicalRowNumber(oldSelected);
                    UiDispatcher.repaintView(this, 0, y, gridWidth, y + logicalRowHeight);
                    y = getYbyLogicalRowNumber(selected);
                    UiDispatcher.repaintView(this, 0, y, gridWidth, y + logicalRowHeight);
                }
            }
        }
        notifyCell(selected, selectedCell);
        return true;
    }

    private void notifyCell(int index, int cell) {
        if (cellListener == null) return;
        if (index != lineNotified || cell!= cellNotified) {
            lineNotified = index;
            cellNotified = cell;
            cellListener.cellSelected(lineNotified, cellNotified);
        }
    }

    /**
     * Android reports distanceY as previous minus current, so a positive value advances topRow.
     * The row count is rounded by the half-row bias: 25 px rows, 12 px bias and dragged 40 give
     * 52/25 = 2 rows, and -10 px is carried over. Returns true only when topRow changed.
     */
    private boolean moveY(int dy) {
        draggedX = 0;
        dragged += dy;
        int div = halfRowHeight + Math.abs(dragged);
        int lines = div / logicalRowHeight;
        if (lines < 0) return false;
        int newTopRow;
        if (dragged > 0) {
            int rcmax = dataModel.getRowCount();
            if (rcmax <= numRows) {
                dragged = 0;
                return false;
            }
            // The cap is one past a full page, because numRows is counted over the whole height
            // including the header. Overshooting clamps to the cap and drops the rest of the drag.
            newTopRow = rcmax - numRows + 1;
            int disp = topRow + lines;
            if (disp > newTopRow) {
                dragged = 0;
            } else {
                newTopRow = disp;
                dragged -= lines*logicalRowHeight;
            }
        } else {
            newTopRow = topRow - lines;
            if (newTopRow < 0) {
                newTopRow = 0;
                dragged = 0;
            } else {
                dragged += lines*logicalRowHeight;
            }
        }
        if (topRow == newTopRow) return false;
        topRow = newTopRow;
        UiDispatcher.repaintView(this);
        return true;
    }

    // Horizontal swipe is passed to the context menu provider
    private boolean moveX(int y, int distX) {
        dragged = 0;
        draggedX += distX;
        if (Math.abs(draggedX) < gridWidth/3) return false;
        draggedX = 0;
        int index = getLogicalRowNumber(y);
        if (ctxMenuProvider != null) ctxMenuProvider.swiped(index);
        return true;
    }

    /**
     * Row-mode selection. It returns false for the same row or when no row fits. Landing on the
     * last row sets topRow to selected-numRows+2, so the row sits just above the bottom (numRows
     * 10, selected 20 gives topRow 12), and viewLast is set. Unlike select(int,int), it does not
     * call notifyCell.
     */
    private boolean select(int index) {
        int oldSelected = selected;
        if (index == selected || numRows <= 0) return false;
        int oldTopRow = topRow;
        selected = index;
        if (selected < topRow) {
            topRow = selected;
            UiDispatcher.repaintView(this);
        } else {
            int rcmax = dataModel.getRowCount()-1;
            if (selected > rcmax) {
                selected = oldSelected;
                return false;
            } else if (selected == rcmax) {
                topRow = selected - numRows + 2;
                if (topRow < 0) topRow = 0;
                viewLast = true;
            } else {
                viewLast = false;
            }
            if (topRow == oldTopRow) {
                int y = getYbyLogicalRowNumber(oldSelected);
                UiDispatcher.repaintView(this, 0, y, gridWidth, y + logicalRowHeight);
                y = getYbyLogicalRowNumber(selected);
                UiDispatcher.repaintView(this, 0, y, gridWidth, y + logicalRowHeight);
            } else {
                UiDispatcher.repaintView(this);
            }
        }
        return oldSelected != index;
    }

    /**
     * viewLast is cleared even when selection is disabled.
     */
    public boolean first() {
        viewLast = false;
        if (!selectEnabled) return false;
        return setSelection(0, 0);
    }

    public void suggestLast() {
        // Moves to the end only while viewLast is set, that is, while the view was already there.
        if (viewLast) last();
    }

    /**
     * Sets viewLast before selecting and ignores selectEnabled, so with an empty model the request
     * waits for onMeasure.
     */
    public boolean last() {
        viewLast = true;
        return setSelection(Integer.MAX_VALUE, 0);
    }

    /**
     * Clears viewLast. Stepping back before row 0 gives -1, which setSelection clamps to row 0 and
     * cell 0.
     */
    public boolean prev() {
        if (!selectEnabled) return false;
        viewLast = false;
        int index = selected;
        int cell = selectedCell;
        // Cell mode steps the cell back, wrapping to cellMax of the previous row; row mode moves
        // to the previous row.
        if (!cellMode) {
            index--;
        } else if (cell > cellDefault) {
            cell--;
        } else {
            cell = cellMax;
            index--;
        }
        return setSelection(index, cell);
    }

    /**
     * Cell mode advances up to cellMax, then wraps to the next row at cellDefault. Row mode treats
     * no selection as row 0, so the first call selects row 1.
     */
    public boolean next() {
        if (!selectEnabled) return false;
        int index = selected;
        int cell = selectedCell;
        if (cellMode) {
            if (cell < cellMax) {
                cell++;
            } else {
                index++;
                cell = cellDefault;
            }
        } else {
            if (index < 0) index = 0;
            index++;
        }
        return setSelection(index, cell);
    }

    public void setCellListener(ICellListener cellListener) {
        this.cellListener = cellListener;
    }

    public void setContextMenuProvider(IContextMenuProvider ctxMenuProvider) {
        this.ctxMenuProvider = ctxMenuProvider;
    }

    /**
     * Pinch factors compound on the current height, subject to setRowHeight's rounding, minimum
     * and cap. A 1.1 factor on 30 px gives 33; a 1.01 factor rounds back to 30 and is refused.
     */
    public void scale(float scaleFact) {
        int newHeight = Math.round(scaleFact * rowHeight);
        setRowHeight(newHeight);
    }

    /**
     * Top y of a logical row, below the header: with rowHeight 25 in split mode (50 px logical
     * rows) and topRow 2, row 4 starts at 125.
     */
    private int getYbyLogicalRowNumber(int row) {
        return rowHeight + (row-topRow)*logicalRowHeight;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        scale(detector.getScaleFactor());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    /**
     * All gestures are ignored while the contextual action bar is open.
     */
    private boolean validateAction() {
        return mActionMode == null;
    }

    /**
     * Cell mode cannot be turned off by the code shown. cellDefault is the cell next() wraps to
     * and the lower limit at which prev() moves to the previous row.
     */
    public void enableCellMode(int cellDefault) {
        this.cellDefault = cellDefault;
        cellMode = true;
    }

    public int getSelectionIndex() {
        return selected;
    }
}
