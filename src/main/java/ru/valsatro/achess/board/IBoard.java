/*
 * Board view contract: three size constants with small as the default, board flipping, cell
 * selection, and coordinate and cell-size queries.
 */
package ru.valsatro.achess.board;

public interface IBoard {

    static final int SMALL_BOARD = 0;
    static final int MIDDLE_BOARD = 1;
    static final int BIG_BOARD = 2;
    static final int DEFAULT_BOARD = SMALL_BOARD;

    void swap();

    void unselect();

    void select(int x, int y);

    int getPositionX(int x);

    int getPositionY(int y);

    int getCellSize();
}
