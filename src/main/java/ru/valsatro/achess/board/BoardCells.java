/*
 * Holds an 8x8 grid of Cell objects indexed [column][row], where piece code 127 marks an empty
 * square. The constructor creates every Cell once and then either lays out the starting position
 * or empties the board. Later calls reuse those same Cell objects, so set copies contents cell by
 * cell rather than sharing arrays.
 */
package ru.valsatro.achess.board;

public class BoardCells {

    public Cell[][] cells;

    BoardCells(boolean init) {
        cells = new Cell[8][8];
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                cells[i][j] = new Cell();
        if (init)
            init();
        else
            clear();
    }

    public void clear() {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                cells[i][j].piece = 127;
    }

    public void init() {
        int i, j;
        // Rows 2 to 5 are emptied first because the loops below fill only rows 0, 1, 6 and 7.
        for (i = 0; i < 8; i++)
            for (j = 2; j < 6; j++)
                cells[i][j].piece = 127;
        // back ranks: j is the color, i the row (0 for white, 7 for black)
        for (j = 0, i = 0; j <= 1; i = 7, j++) {
            // Piece codes follow BoardImages' order: 0 king, 1 queen, 2 rook, 3 bishop, 4 knight,
            // 5 pawn.
            cells[0][i].set(2, j);
            cells[1][i].set(4, j);
            cells[2][i].set(3, j);
            cells[3][i].set(1, j);
            cells[4][i].set(0, j);
            cells[5][i].set(3, j);
            cells[6][i].set(4, j);
            cells[7][i].set(2, j);
        }
        i = 1;
        j = 6;
        // Pawns go on row 1 for color 0 and on row 6 for color 1.
        for (int n = 0; n < 8; n++) {
            cells[n][i].set(5, 0);
            cells[n][j].set(5, 1);
        }
    }

    public void clearCell(int x, int y) {
        cells[x][y].clear();
    }

    void setCell(int x, int y, int piece, int color) {
        cells[x][y].set(piece, color);
    }

    /**
     * Copies piece and color into this board's own cells, so the two boards stay independent.
     */
    public void set(BoardCells cells) {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                this.cells[i][j].set(cells.cells[i][j]);
    }
}
