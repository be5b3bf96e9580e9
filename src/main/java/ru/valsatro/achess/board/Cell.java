/*
 * One board square holding a piece code, or 127 when empty, and a color. Empty cells compare equal
 * whatever color they hold, and getColor reports 127 for them.
 */
package ru.valsatro.achess.board;

public class Cell {

    // 127 marks an empty cell
    public int piece=127;
    public int color;

    Cell(){
    }

    public void set(Cell cell) {
        piece=cell.piece;
        color=cell.color;
    }

    boolean isEqual(Cell cell){
        return piece==127?cell.piece==127:piece==cell.piece&&color==cell.color;
    }

    public void clear() {
        // The color is left as it is; isEqual and getColor ignore it while the cell is empty.
        piece=127;
    }

    public int getColor(){
        return piece!= 127?color: 127;
    }

    public void set(int piece, int color) {
        this.piece=piece;
        this.color=color;
    }
}
