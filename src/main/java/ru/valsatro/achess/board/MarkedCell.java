/*
 * A board cell with a user mark flag that every set call clears.
 */
package ru.valsatro.achess.board;

public class MarkedCell extends Cell {
    
    boolean mark;
    
    @Override
    public void set(Cell cell) {
        super.set(cell);
        mark = false;
    }
}
