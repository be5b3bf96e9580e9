/*
 * Holds a board position on top of BoardCells, with the king squares, flags for whether kings and
 * corner rooks have moved, and a marked last square. Squares are packed as y*8+x, and 127 means no
 * piece or no king. The move methods change the cells and then setState keeps the king squares and
 * flags in step. castlingBack undoes a castling Move, and saveState and restoreState copy the king
 * squares and flags into and back from the *0 fields.
 */
package ru.valsatro.achess.board;

public class Position extends BoardCells {

    /**
     * King squares packed as y*8+x, or 127 when the king is absent.
     */
    public byte wKing;
    public byte bKing;
    /**
     * Set to true once the king, or the rook starting on file 0 or 7, has moved; clear() sets them
     * all to true and init() sets them all to false.
     */
    public boolean wkm;
    public boolean wr0m;
    public boolean wr7m;
    public boolean bkm;
    public boolean br0m;
    public boolean br7m;
    public int colorToMove = 0;
    public int duetMark = 0;

    /**
     * Snapshot written by saveState and read back by restoreState.
     */
    public byte wKing0;
    public byte bKing0;
    public boolean wkm0;
    public boolean wr0m0;
    public boolean wr7m0;
    public boolean bkm0;
    public boolean br0m0;
    public boolean br7m0;

    /**
     * Last square touched by a move, a castling or add; it is -1 after clear, init, remove or
     * castlingBack.
     */
    int markX;
    int markY;

    public Position(boolean flipped) {
        super(flipped);
    }

    @Override
    public void clear() {
        super.clear();
        // With no kings on the board, both kings are marked absent and every flag reads as already
        // moved.
        wKing = 127;
        bKing = 127;
        wkm = true;
        wr0m = true;
        wr7m = true;
        bkm = true;
        br0m = true;
        br7m = true;
        markX = -1;
        markY = -1;
    }

    @Override
    public void init() {
        super.init();
        // Start squares: 4 is x=4 on row 0 and 60 is x=4 on row 7.
        wKing = 4;
        bKing = 60;
        wkm = false;
        wr0m = false;
        wr7m = false;
        bkm = false;
        br0m = false;
        br7m = false;
        markX = -1;
        markY = -1;
    }

    /**
     * Checks that the king is on its start square and that a rook of the same color stands in the
     * chosen corner: x=7 for short castling, x=0 for long.
     */
    boolean checkCastling(byte color, boolean short_castling) {
        int y;
        if (color == 0) {
            if (wKing != 4) {
                return false;
            }
            y = 0;
        } else {
            if (bKing != 60) {
                return false;
            }
            y = 7;
        }
        int x;
        if (short_castling) {
            x = 7;
        } else {
            x = 0;
        }
        if (cells[x][y].piece != 2) { // rook
            return false;
        }
        if (cells[x][y].getColor() != color) {
            return false;
        }
        return true;
    }

    /**
     * Runs the same checks as checkCastling and then moves both pieces on row 0 for white or row 7
     * for black. Short castling moves the king 4→6 and the rook 7→5; long castling moves the king
     * 4→2 and the rook 0→3.
     */
    boolean castling(byte color, boolean short_castling) {
        int y;
        if (color == 0) {
            if (wKing != 4) {
                return false;
            }
            y = 0;
        } else {
            if (bKing != 60) {
                return false;
            }
            y = 7;
        }
        int x_king;
        int x_rook;
        int rook_to;
        if (short_castling) {
            x_rook = 7;
            rook_to = 5;
            x_king = 6;
        } else {
            x_rook = 0;
            rook_to = 3;
            x_king = 2;
        }
        if (cells[x_rook][y].piece != 2) {
            return false;
        }
        if (cells[x_rook][y].getColor() != color) {
            return false;
        }
        
        cells[4][y].piece = 127;

        cells[x_king][y].piece = 0;
        cells[x_king][y].color = color;

        cells[x_rook][y].piece = 127;

        cells[rook_to][y].piece = 2;
        cells[rook_to][y].color = color;

        // Example: white short castling gives (0<<3)+6 = 6, and black long castling gives (7<<3)+2
        // = 58.
        byte square = (byte) ((y << 3) + x_king);
        if (color == 0) {
            wKing = square;
            wkm = true;
            if (short_castling) {
                wr7m = true;
            } else {
                wr0m = true;
            }
        } else {
            bKing = square;
            bkm = true;
            if (short_castling) {
                br7m = true;
            } else {
                br0m = true;
            }
        }
        markX = x_king;
        markY = y; 
        return true;
    }

    /**
     * After castling returns king and rook to the initial positions.
     */
    public boolean castlingBack(Move move) {
        // Bit 3 of before marks a castling move and bit 4 a short one; any other move is left
        // alone and gives false.
        if ((move.before & (1 << 3)) == 0) {
            return false;
        }
        int x_king;
        int x_rook;
        int rook_to;
        if ((move.before & (1 << 4)) != 0) {
            /* short castling */
            if (move.color == 0) {
                // The flags are reset to false so that the side can castle again after the undo.
                wkm = false;
                wr7m = false;
            } else {
                bkm = false;
                br7m = false;
            }
            x_king = 6;
            x_rook = 7;
            rook_to = 5;
        } else {
            if (move.color == 0) {
                wkm = false;
                wr0m = false;
            } else {
                bkm = false;
                br0m = false;
            }
            x_king = 2;
            x_rook = 0;
            rook_to = 3;
        }
        int y = move.y0;
        cells[x_king][y].piece = 127;
        cells[rook_to][y].piece = 127;

        cells[4][y].piece = 0;
        cells[4][y].color = move.color;
        cells[x_rook][y].piece = 2;
        cells[x_rook][y].color = move.color;
        
        if (move.color == 0) {
            wKing = 4;
        } else {
            bKing = 60;
        }
        markX = -1;
        markY = -1;
        return true;
    }

    /**
     * Moves whatever stands on (x0,y0) to (x1,y1) without checking legality, returning false only
     * when the source is empty. A piece already on the destination is overwritten by setCell.
     * rx,ry name a capture on another square: a destination of (3,5) with rx=3 and ry=4 clears
     * (3,4), and rx<0 means no such capture.
     */
    public boolean move(int x0, int y0, int x1, int y1, int rx, int ry) {
        int piece, color;
        Cell cl = cells[x0][y0];
        piece = cl.piece;
        if (piece == 127) {
            return false;
        }
        color = cl.getColor();
        cl.clear();
        setCell(x1, y1, piece, color);
        if (rx >= 0 && (rx != x1 || ry != y1)) {
            /* remove captured piece */
            cells[rx][ry].clear();
        }
        setState(piece, color, x0, y0, x1, y1);
        markX = x1;
        markY = y1;
        return true;
    }

    public boolean move(Move move) {
        // A castling Move is handed to castling(). For any other move the source must hold
        // move.before; move.after replaces the piece when it differs and is not 127, and a removed
        // piece other than 127 is cleared at rx,ry unless that square is the destination.
        if ((move.before & (1 << 3)) != 0) {
            /* castling */
            boolean shortCastling = (move.before & (1 << 4)) != 0;
            return castling(move.color, shortCastling);
        }
        int x0 = move.x0;
        int y0 = move.y0;
        final Cell cl = cells[x0][y0];
        int piece = cl.piece;
        if (piece == 127) {
            return false;
        }
        
        if (piece != move.before) {
            return false;
        }
        if (move.after != move.before && move.after != 127) {
            piece = move.after;
        }
        cl.clear();
        int x1 = move.x1;
        int y1 = move.y1;
        setCell(x1, y1, piece, move.color);
        // setState gets the piece as it is after any change from move.after.
        setState(piece, move.color, x0, y0, x1, y1);
        if (move.removed != 127) {
            if (move.rx != x1 || move.ry != y1) {
                /* remove captured piece */
                cells[move.rx][move.ry].clear();
            }
        }
        markX = x1;
        markY = y1;
        return true;
    }

    /**
     * Squares off the board are ignored; removing a king marks that king as absent with 127.
     */
    public void remove(int x, int y) {
        if (x < 0 || x > 7 || y < 0 || y > 7) {
            return;
        }
        Cell cl = cells[x][y];
        if (cl.piece == 0) { // king
            if (cl.color == 0) {
                wKing = 127;
            } else {
                bKing = 127;
            }
        }
        cl.clear();
        markX = -1;
        markY = -1;
    }

    /**
     * Places a piece for setting up a position, ignoring squares off the board and piece codes
     * outside 0..5. A king also updates bKing when color is 1 and wKing for any other color.
     */
    public void add(int x, int y, int piece, int color) {
        if (x < 0 || x > 7 || y < 0 || y > 7) {
            return;
        }
        if (piece < 0 || piece > 5) {
            return;
        }
        setCell(x, y, piece, color);
        if (piece == 0) {
            byte square = (byte) ((y << 3) + x);
            if (color == 1) {
                bKing = square;
            } else {
                wKing = square;
            }
        }
        markX = x;
        markY = y;
    }

    public void set(Position pn) {
        super.set(pn);
        this.wKing = pn.wKing;
        this.bKing = pn.bKing;
        this.wkm = pn.wkm;
        this.wr0m = pn.wr0m;
        this.wr7m = pn.wr7m;
        this.bkm = pn.bkm;
        this.br0m = pn.br0m;
        this.br7m = pn.br7m;
        this.colorToMove = pn.colorToMove;
        this.markX = pn.markX;
        this.markY = pn.markY;
    }

    int getPiece(int x, int y) {
        return cells[x][y].piece;
    }

    public int getColor(int x, int y) {
        return cells[x][y].getColor();
    }

    /**
     * A king move stores its new square (x1=6, y1=0 gives 6) and sets that king's flag. A rook
     * leaving its start corner sets that rook's flag.
     */
    private void setState(int piece, int color, int x0, int y0, int x1, int y1) {
        if (piece == 0) {
            byte king = (byte) (x1 + (y1 << 3));
            if (color == 0) {
                wKing = king;
                wkm = true;
            } else {
                bKing = king;
                bkm = true;
            }
        } else if (piece == 2) {
            if (color == 0) {
                if (y0 == 0 && x0 == 0) {
                    wr0m = true;
                } else if (y0 == 0 && x0 == 7) {
                    wr7m = true;
                }
            } else {
                if (y0 == 7 && x0 == 0) {
                    br0m = true;
                } else if (y0 == 7 && x0 == 7) {
                    br7m = true;
                }
            }
        }
    }

    /**
     * Only the king squares and flags are restored; the cells are not touched.
     */
    void restoreState() {
        this.wKing = wKing0;
        this.bKing = bKing0;
        this.wkm = wkm0;
        this.bkm = bkm0;
        this.wr0m = wr0m0;
        this.br0m = br0m0;
        this.wr7m = wr7m0;
        this.br7m = br7m0;
    }

    void saveState() {
        this.wKing0 = wKing;
        this.bKing0 = bKing;
        this.wkm0 = wkm;
        this.bkm0 = bkm;
        this.wr0m0 = wr0m;
        this.br0m0 = br0m;
        this.wr7m0 = wr7m;
        this.br7m0 = br7m;
    }
}
