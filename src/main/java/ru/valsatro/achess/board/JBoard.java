/*
 * Draws an 8x8 chessboard as a custom Android view: squares, optional file and rank labels, piece
 * images, a grid, a border, a selection frame, a red marker on one piece and one arrow.
 * setPosition copies a Position into the MarkedCell grid and asks UiDispatcher to redraw only the
 * bounding area of changed cells, or the whole view when orientation changes. Geometry comes from
 * onMeasure, which fixes cellSize. transX and transY turn board coordinates into pixels,
 * getPositionX and getPositionY turn touch pixels back into board coordinates, and both honour the
 * inverted flag. Every drawing and hit-test method depends on cellSize, which is zero until
 * onMeasure runs.
 */
package ru.valsatro.achess.board;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.ui.Arrow;
import ru.valsatro.achess.ui.UiDispatcher;
import ru.valsatro.dchess.R;

public class JBoard extends View implements IBoard {

    private static final String TAG = "JB";

    /**
     * Indexed [x][y], so file first and rank second, both 0..7. Each cell holds a piece, a colour
     * and a mark flag.
     */
    private MarkedCell board[][];

    /**
     * Horizontal offset of the board; transX, drawing and hit tests add it to every column. It is
     * set to zero in the constructor.
     */
    private int dx;

    /**
     * Set to zero in the constructor; only onMeasure reads it, where it reduces the height
     * available for cells.
     */
    private int dy;

    /**
     * Width of "g" at the paint's default text size, measured before onMeasure sets the real size.
     * drawDigits subtracts it to pull file letters left of the cell centre.
     */
    private int charWidth;

    /**
     * Side of one square in pixels, recomputed in each onMeasure call.
     */
    private int cellSize;

    private int height;

    private int width;

    private int whiteColor;

    private int blackColor;

    private Paint paint;

    private Paint paintOval;

    /**
     * When true the board is seen from Black's side: file a is at the right and rank 1 at the top.
     */
    private boolean inverted;

    private boolean drawDigits;

    private BoardImages boardImages;

    private int boardLenX;

    private int boardLenY;

    /**
     * Selected cell in board coordinates; -1 means nothing is selected.
     */
    private int selX;

    private int selY;

    /**
     * At most one arrow at a time. mark creates it, and unselect and premove drop it.
     */
    private Arrow arrow;

    private RectF oval;

    /**
     * Diameter of the red marker oval, never below DEFAULT_MARK_SIZE.
     */
    private int markSize;

    private int selOffset;

    private int selWidth;

    private static final int DEFAULT_MARK_SIZE = 11; // pixels

    /**
     * Cell whose piece gets the red marker, copied from the Position; -1 means no marker.
     */
    private int markedX;

    private int markedY;

    /**
     * Gap in raw pixels above the top row. transY, the grid lines, the border and getPositionY all
     * add it, so they must stay in agreement.
     */
    private static final int VGAP = 2;

    /**
     * Given in dp and converted with Config.dpToPx in the constructor.
     */
    private static final int SELECT_OFFSET = 2;

    private static final int SELECT_WIDTH = 1;

    public JBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 gives one-pixel hairlines whatever the canvas scale.
        paint.setStrokeWidth(0);
        paintOval = new Paint();
        paintOval.setAntiAlias(true);
        paintOval.setStyle(Paint.Style.STROKE);
        paintOval.setStrokeWidth(0);
        dx = 0;
        dy = 0;
        selX = -1;

        Rect bounds = new Rect();
        // Measured here at the default text size because onMeasure has not yet set the real size.
        paint.getTextBounds("g", 0, 1, bounds);
        charWidth = bounds.width();
        board = new MarkedCell[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                board[i][j] = new MarkedCell();
            }
        }
        Config config = Config.getInstance();
        boardImages = config.getBoardImages();
        drawDigits = config.getPlayerConfig().isBoardShowDigits();
        markedX = -1; // unmarked
        markedY = -1; // unmarked
        oval = new RectF();
        // The clamps keep the selection frame at least 4 px inside the cell and at least 2 px wide
        // on low-density screens.
        selOffset = config.dpToPx(SELECT_OFFSET);
        if (selOffset < 4) {
            selOffset = 4;
        }
        selWidth = config.dpToPx(SELECT_WIDTH);
        if (selWidth < 2) {
            selWidth = 2;
        }
    }

    /**
     * Reads the two square colours from the view's XML attributes. A result of 0 (transparent)
     * counts as "not set" and falls back to built-in light and dark RGB values. recycle runs in
     * finally, so the TypedArray is released even if a lookup throws.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.JBoard, 0, 0);
        try {
            whiteColor = a.getColor(R.styleable.JBoard_board_white_color, 0);
            if (whiteColor == 0) {
                whiteColor = Color.rgb(248, 230, 173);
            }
            blackColor = a.getColor(R.styleable.JBoard_board_black_color, 0);
            if (blackColor == 0) {
                blackColor = Color.rgb(183, 134, 94);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * The order matters. drawBoard paints squares, labels, pieces, grid lines and the arrow, then
     * the border is drawn, and the selection frame comes last so it sits on top of the pieces.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawBoard(canvas);
        drawBorder(canvas);
        drawSelected(canvas);
    }

    /**
     * Draws the frame inset by selOffset on each side. For example, with cellSize 80 and selOffset
     * 4 it is a 72 px square starting 4 px into the cell. The frame is skipped when the clip
     * region, as in a partial repaint, does not reach it. The stroke width is restored afterwards
     * so later strokes stay hairlines.
     */
    private void drawSelected(Canvas g) {
        if (selX >= 0 && selY >= 0) {
            int x = transX(selX) + selOffset;
            int y = transY(selY) + selOffset;
            int size = cellSize - 2 * selOffset;
            Rect clipBounds = g.getClipBounds();
            if (clipBounds.intersects(x, y, x + size, y + size)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.BLACK);
                float oldStrokeWidth = paint.getStrokeWidth();
                paint.setStrokeWidth(selWidth);
                g.drawRect(x, y, x + size, y + size, paint);
                paint.setStrokeWidth(oldStrokeWidth);
            }
        }
    }

    private void drawBoard(Canvas g) {
        paint.setStyle(Paint.Style.FILL);
        Rect clipBounds = g.getClipBounds();

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int x = transX(i);
                int y = transY(j);
                if (clipBounds.intersects(x, y, x + cellSize, y + cellSize)) {
                    // An odd i + j gives the light colour, so a1 at (0,0) is dark, as on a real
                    // board.
                    paint.setColor(((i + j) % 2 > 0 ? whiteColor : blackColor));
                    g.drawRect(x, y, x + cellSize, y + cellSize, paint);
                }
            }
        }

        // Labels are painted before the pieces, so a piece standing on an edge square covers them.
        if (drawDigits) {
            drawDigits(g);
        }

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int x = transX(i);
                int y = transY(j);
                int figure = board[i][j].piece;
                if (figure != Move.NONE) {
                    if (clipBounds.intersects(x, y, x + cellSize, y + cellSize)) {
                        drawFigure(g, i, j, figure, board[i][j].color);
                    }
                }
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        // Horizontal lines use the VGAP offset to line up with transY; vertical lines
        // start at dx + cellSize and skip the outer edges, which drawBorder covers.
        int y = cellSize;
        int x = dx + cellSize;
        // Seven passes draw the seven interior lines in each direction.
        for (int i = 1; i < 8; i++) {
            g.drawLine(dx, y + VGAP, dx + boardLenX, y + VGAP, paint);
            y += cellSize;
            g.drawLine(x, VGAP, x, boardLenY + VGAP, paint);
            x += cellSize;
        }
        drawArrows(g);
    }

    /**
     * Reads the field once into a local, so the null check and the drawing see the same arrow. The
     * shape is filled red and outlined black, and the paint is left in STROKE style.
     */
    private void drawArrows(Canvas g) {
        Arrow a = arrow;
        if (a != null) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
            g.drawPath(a.path, paint);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            g.drawPath(a.path, paint);
        }
    }

    /**
     * Relies on the paint still being in STROKE style from the end of drawBoard, whether or not an
     * arrow was drawn, so this draws an outline rather than a filled rectangle.
     */
    private void drawBorder(Canvas g) {
        paint.setColor(Color.DKGRAY);
        g.drawRect(dx, VGAP, dx + boardLenX, boardLenY + VGAP, paint);
    }

    /**
     * Puts file letters along the bottom rank and rank numbers at the left edge. For example, with
     * cellSize 80 and dx 0, "a" is at 40 - charWidth on baseline 640 + 2 - 4 = 638. When inverted,
     * the start moves 560 px right and the step becomes -80, so "a" lands in the rightmost column.
     */
    private void drawDigits(Canvas g) {
        int start = dx + cellSize / 2 - charWidth;
        int d = cellSize;
        if (inverted) {
            start += 7 * d;
            d = -d;
        }
        paint.setColor(Color.BLACK);
        float y = boardLenY + VGAP - cellSize / 20;
        int x = start;
        g.drawText("a", x, y, paint);
        x += d;
        g.drawText("b", x, y, paint);
        x += d;
        g.drawText("c", x, y, paint);
        x += d;
        g.drawText("d", x, y, paint);
        x += d;
        g.drawText("e", x, y, paint);
        x += d;
        g.drawText("f", x, y, paint);
        x += d;
        g.drawText("g", x, y, paint);
        x += d;
        g.drawText("h", x, y, paint);
        x = dx + cellSize / 20;
        // For cellSize 80 the first number sits at 640 - 26 - 2 = 612 in the bottom row, and each
        // later one is 80 px higher.
        y = 8 * cellSize - cellSize / 3 - 2;
        for (int i = 1; i <= 8; i++) {
            g.drawText(String.valueOf(inverted ? 9 - i : i), x, y, paint);
            y -= cellSize;
        }
    }

    /**
     * A nine-patch image is stretched to the cell with setBounds. Any other image is treated as a
     * BitmapDrawable and drawn at its own size from the cell's top-left corner, with getImage
     * given cellSize.
     */
    private void drawFigure(Canvas g, int i, int j, int figure, int color) {
        if (figure == Move.NONE) {
            return; // nothing to draw
        }
        int x = transX(i);
        int y = transY(j);
        Drawable drawable = boardImages.getImage(figure, color, cellSize);
        if (drawable instanceof NinePatchDrawable) {
            NinePatchDrawable img = (NinePatchDrawable) boardImages.getImage(figure, color, cellSize);
            img.setBounds(x, y, x + cellSize, y + cellSize);
            img.draw(g);
        } else {
            g.drawBitmap(((BitmapDrawable) drawable).getBitmap(), x, y, paint);
        }
        if (markedX == i && markedY == j) {
            paintOval.setColor(Color.RED);
            paintOval.setStyle(Paint.Style.FILL);
            // The marker sits 2 px inside the bottom-right corner. With cellSize 80, markSize 11
            // spans x + 67 to x + 78.
            oval.set(x + cellSize - markSize - 2,
                     y + cellSize - markSize - 2,
                     x + cellSize - 2,
                     y + cellSize - 2);
            g.drawOval(oval, paintOval);
            paintOval.setColor(Color.WHITE);
            paintOval.setStyle(Paint.Style.STROKE);
            g.drawOval(oval, paintOval);
        }
    }

    /**
     * Collects in a Region the old and new marker cells plus every cell that differs from the new
     * position. Cells carrying a user mark are always reset, because set clears the mark, and they
     * are repainted. A null flip keeps the orientation. Otherwise flip is the wanted inverted
     * state, and a change triggers a full redraw because every cell moves.
     */
    public void setPosition(Position pos, Boolean flip) {
        Cell[][] cells = pos.cells;
        Region r = new Region();
        if (markedX != pos.markX || markedY != pos.markY) {
            r.add(markedX, markedY);
            r.add(pos.markX, pos.markY);
            markedX = pos.markX;
            markedY = pos.markY;
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                MarkedCell cell = board[i][j];
                if (cell.mark || !cell.isEqual(cells[i][j])) {
                    cell.set(cells[i][j]);
                    r.add(i, j);
                }
            }
        }
        if (flip == null) {
            repaint(r);
        } else {
            if (flip == inverted) {
                repaint(r);
            } else {
                inverted = !inverted;
                repaintBoard();
            }
        }
    }

    /**
     * Marks a cell or draws an arrow.
     *
     * @param select 1 - select, 0 - unselect, other values toggle a cell mark
     */
    public void mark(int x0, int y0, int x1, int y1, int select) {
        // Coordinates outside 0..7 are ignored.
        if (x0 < 0 || x0 > 7 || y0 < 0 || y0 > 7
                || x1 < 0 || x1 > 7 || y1 < 0 || y1 > 7) {
            return;
        }
        if (x0 == x1 && y0 == y1) { // mark cell
            boolean mark;
            if (select == 1) {
                mark = true;
            } else if (select == 0) {
                mark = false;
            } else {
                mark = !board[x1][y1].mark;
            }
            board[x1][y1].mark = mark;
            repaintCell(x0, y0);
        } else { // draw arrow
            // With select 0 and two different cells nothing happens, so an existing arrow stays.
            if (select != 0) {
                arrow = new Arrow(x0, y0, x1, y1);
                // The arrow runs from cell centre to cell centre in pixels for the current
                // orientation. The whole board is redrawn because the arrow may cross any cells.
                arrow.set(
                        transX(x0) + cellSize / 2,
                        transY(y0) + cellSize / 2,
                        transX(x1) + cellSize / 2,
                        transY(y1) + cellSize / 2);
                repaintBoard();
            }
        }
    }

    /**
     * Turns the region's bounds, taken for the current orientation, into a pixel rectangle.
     * cellSize is added to the maximum corner so the last cell is covered. Nothing is repainted
     * when the minimum column is outside 0..7.
     */
    private void repaint(Region r) {
        final int xx0 = r.getXmin(inverted);
        if (xx0 < 0 || xx0 > 7) {
            return;
        }
        final int x0 = transX(xx0);
        final int x1 = transX(r.getXmax(inverted));
        final int y0 = transY(r.getYmin(inverted));
        final int y1 = transY(r.getYmax(inverted));
        UiDispatcher.repaintView(this, x0, y0, x1 + cellSize, y1 + cellSize);
    }

    /**
     * Only the column is checked; callers pass ranks already known to be in range.
     */
    private void repaintCell(int i, int j) {
        if (i < 0 || i > 7) {
            return;
        }
        int x0 = transX(i);
        int y0 = transY(j);
        UiDispatcher.repaintView(this, x0, y0, x0 + cellSize, y0 + cellSize);
    }

    /**
     * Uses only the sizes from the measure specs, not their modes. Cells are square and sized to
     * the smaller side. For example, 720x1000 with zero offsets gives cellSize min(90, 125) = 90,
     * text size 16, board 720 and markSize 10, which is raised to 11.
     */
    @Override
    protected void onMeasure(int w, int h) {
        int widthSize = MeasureSpec.getSize(w);
        int heightSize = MeasureSpec.getSize(h);
        cellSize = Math.min((widthSize - dx) / 8, (heightSize - dy) / 8);
        paint.setTextSize(3 * cellSize / 16);
        boardLenX = 8 * cellSize;
        boardLenY = 8 * cellSize;
        width = dx + boardLenX;
        height = dy + boardLenY;
        markSize = cellSize / 10 + 1;
        if (markSize < DEFAULT_MARK_SIZE) {
            markSize = DEFAULT_MARK_SIZE;
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Returns -1 outside the board. For example, with cellSize 90 and dx 0, x = 200 gives column 2
     * (file c), or 5 when inverted.
     */
    @Override
    public int getPositionX(int x) {
        if (x < dx || x >= dx + boardLenX) {
            return -1;
        }
        // Hits within the board map to 0..7.
        x = (x - dx) / cellSize;
        if (inverted) {
            x = 7 - x;
        }
        return x;
    }

    @Override
    public int getCellSize() {
        return cellSize;
    }

    /**
     * For example, with cellSize 90, y = 100 gives 7 - 98 / 90 = 6, or 1 when inverted.
     */
    @Override
    public int getPositionY(int y) {
        if (y < VGAP || y >= VGAP + boardLenY) {
            return -1;
        }
        // Rows are counted down from the top, past the VGAP offset used by transY; rank 7 is at
        // the top.
        y = 7 - (y - VGAP) / cellSize;
        if (inverted) {
            y = 7 - y;
        }
        return y;
    }

    /**
     * Does nothing if the cell is unchanged. Otherwise both old and new cells go into the repaint
     * region so the old frame is erased. (-1, -1) clears the selection.
     */
    @Override
    public void select(int x, int y) {
        if (x != selX || y != selY) {
            Region r = new Region();
            r.add(selX, selY);
            r.add(x, y);
            selX = x;
            selY = y;
            repaint(r);
        }
    }

    @Override
    public void swap() {
        inverted = !inverted;
        repaintBoard();
    }

    /**
     * Re-reads the label setting and redraws only if it changed.
     */
    public void updateConfig() {
        boolean db = Config.getInstance().getPlayerConfig().isBoardShowDigits();
        if (db != drawDigits) {
            drawDigits = db;
            repaintBoard();
        }
    }

    /**
     * Called when selection should be canceled
     */
    @Override
    public void unselect() {
        arrow = null;
        select(-1, -1);
    }


    /**
     * Process premove
     *
     * @param pm - premove to be made
     */
    public void premove(Move pm) {
        selX = -1;
        arrow = null;
        if (pm != null) {
            mark(pm.x0, pm.y0, pm.x1, pm.y1, 1);
        } else {
            repaintBoard();
        }
    }

    private void repaintBoard() {
        UiDispatcher.repaintView(this);
    }

    /**
     * For example, with cellSize 90 and dx 0, file 2 maps to 180, or to 450 when inverted.
     */
    private int transX(int i) {
        if (inverted) {
            i = 7 - i;
        }
        return dx + i * cellSize;
    }

    /**
     * Rank 0 maps to 2 + 630 = 632 normally and to 2 when inverted.
     */
    private int transY(int j) {
        return VGAP + (inverted ? j : 7 - j) * cellSize;
    }

    /**
     * The measured width, which is 0 before the first onMeasure.
     */
    public int getBoardWidth() {
        return width;
    }
}
