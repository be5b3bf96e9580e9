/*
 * Tracks the bounding box of the board squares passed to add. Until a square is added, the min
 * fields stay at 8 and the max fields at -1, and each getter then falls back to the full board, 0
 * or 7. The flipped X getters swap min and max.
 */
package ru.valsatro.achess.board;

public class Region {

    private static int MAX = 8;
    private static int MIN = -1;
    private int xmin = MAX;
    private int xmax = MIN;
    private int ymin = MAX;
    private int ymax = MIN;

    Region() {
    }

    public int getXmin(boolean flipped) {
        return flipped ? getXmax() : getXmin();
    }

    public int getXmax(boolean flipped) {
        return flipped ? getXmin() : getXmax();
    }

    public int getYmin(boolean flipped) {
        return flipped ? getYmin() : getYmax();
    }

    public int getYmax(boolean flipped) {
        return flipped ? getYmax() : getYmin();
    }

    /**
     * An x outside 0..7 is ignored.
     */
    public void add(int x, int y) {
        if (x <= MIN || x >= MAX) {
            return;
        }
        if (x < xmin) {
            xmin = x;
        }
        if (x > xmax) {
            xmax = x;
        }
        if (y < ymin) {
            ymin = y;
        }
        if (y > ymax) {
            ymax = y;
        }
    }

    public int getXmax() {
        if (xmax <= MIN) {
            return 7;
        }
        return xmax;
    }

    public int getXmin() {
        if (xmin >= MAX) {
            return 0;
        }
        return xmin;
    }

    public int getYmax() {
        if (ymax <= MIN) {
            return 7;
        }
        return ymax;
    }

    public int getYmin() {
        if (ymin >= MAX) {
            return 0;
        }
        return ymin;
    }
}
