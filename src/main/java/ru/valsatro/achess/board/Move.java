/*
 * Describes one chess move: piece codes, source and target squares, capture, promotion, check
 * flags and clock data, and renders it as text in three forms. before and after hold the moving
 * piece before and after the move, and before also carries the castling bits. toString prefixes
 * White's moves with the move number. getNotation writes the long form with the source square, and
 * getSimpleNotation appends to a caller's builder. Piece letters come from string resources
 * through the ApplicationContext singleton, so rendering needs that context set up.
 */
package ru.valsatro.achess.board;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.util.CustomStringBuilder;
import ru.valsatro.dchess.R;

public class Move {

    /**
     * Piece codes 0..5 have neither bit 8 nor bit 16 set, so they do not collide with the castling
     * bits.
     */
    public final static byte KING = 0;
    public final static byte QUEEN = 1;
    public final static byte ROOK = 2;
    public final static byte BISHOP = 3;
    public final static byte KNIGHT = 4;
    public final static byte PAWN = 5;
    public final static byte WHITE = 0;
    public final static byte BLACK = 1;
    /**
     * 127 marks an empty square, no capture or no promotion.
     */
    public final static byte NONE = Byte.MAX_VALUE;
    /**
     * Tested as bits of before: 8 | 16 = 24 renders "0-0" and 8 alone renders "0-0-0".
     */
    public final static byte CASTLING = 8;
    public final static byte SHORT_CASTLING = 1 << 4;

    public int num; /* Number of move */

    public byte color;
    public boolean check;

    public boolean mate;

    public boolean pate;

    public boolean drawReq;
    private static final String DRAW_REQ_NOT = "(=)";

    public long timeLeft;

    /**
     * -1 means unset; the getter reports it as 0.
     */
    private int lagCompensationSecondsLeft = -1;

    private static final String S_SHORT_CASTLING = "0-0";
    private static final String S_LONG_CASTLING = "0-0-0";

    /**
     * 0..7, rendered as the letter 'a' + x and the number y + 1.
     */
    public int x0, y0; // source

    public int x1, y1; // destination

    public int rx, ry;

    /* previous, next and removed figure */
    public byte before = NONE;
    public byte after = NONE;
    public byte removed = NONE;

    /**
     * Builds standard short algebraic notation. For example, White's move 12, a knight from g1 to
     * f3, gives "12." followed by the knight letter and "f3". A pawn capture from e4 to d5 gives
     * "exd5". When before differs from after, the promoted piece's letter is appended. Mate is
     * written "++".
     */
    private String shortNotation(StringBuilder bld) {
        bld.setLength(0);
        if (color == WHITE) {
            bld.append(num).append('.');
        }
        if ((before & CASTLING) != 0) {
            bld.append(((before & SHORT_CASTLING) != 0)
                    ? S_SHORT_CASTLING
                    : S_LONG_CASTLING);
        } else {
            if (before == Move.PAWN) {
                if (removed != Move.NONE) {
                    // add src file
                    bld.append((char) (x0 + 'a'));
                }
            } else {
                bld.append(getShortNotation(before));
            }

            if (removed != Move.NONE) {
                bld.append("x");
            }

            bld.append((char) (x1 + 'a')).append(y1 + 1);

            if (before != after) {
                bld.append(getShortNotation(after));
            }
        }

        if (mate) {
            bld.append("++");
        } else if (check) {
            bld.append("+");
        }
        return bld.toString();
    }

    /**
     * Long form with both squares, joined by '-' or by 'x' for a capture, so e2 to e4 gives
     * "e2-e4". A promotion letter follows a space, and a draw offer adds "(=)".
     */
    String getNotation(StringBuilder bld) {
        bld.setLength(0);
        if ((before & CASTLING) != 0) {
            bld.append(((before & SHORT_CASTLING) != 0)
                    ? S_SHORT_CASTLING
                    : S_LONG_CASTLING);
        } else {
            if (before != Move.PAWN) {
                bld.append(getShortNotation(before));
            }
            bld.append((char) (x0 + 'a')).append(y0 + 1).append(
                    removed == Move.NONE ? '-' : 'x').append((char) (x1 + 'a')).append(y1 + 1);
            if (before != after) {
                bld.append(" ").append(getShortNotation(after));
            }
        }

        if (mate) {
            bld.append("++");
        } else if (check) {
            bld.append("+");
        }

        if (drawReq) {
            bld.append(DRAW_REQ_NOT);
        }

        return bld.toString();
    }

    /**
     * Short form without the move number but with the draw-offer suffix. It appends to bld without
     * clearing it first.
     */
    public void getSimpleNotation(CustomStringBuilder bld) {
        if ((before & CASTLING) != 0) {
            bld.append(((before & SHORT_CASTLING) != 0)
                    ? S_SHORT_CASTLING
                    : S_LONG_CASTLING
            );
        } else {
            if (before != Move.PAWN) {
                bld.append(getShortNotation(before));
            } else if (removed != Move.NONE) { // add src file
                bld.append((char) (x0 + 'a'));
            }
            if (removed != Move.NONE) {
                bld.append('x');
            }
            bld.append((char) (x1 + 'a'));
            bld.append(y1 + 1);
            if (before != after) {
                bld.append(getShortNotation(after));
            }
        }
        if (mate) {
            bld.append("++");
        } else if (check) {
            bld.append("+");
        }

        if (drawReq) {
            bld.append(DRAW_REQ_NOT);
        }
    }

    /**
     * Pawns and unknown codes give an empty string, so pawn moves show only squares.
     */
    private String getShortNotation(byte fig) {
        int id = -1;
        switch (fig) {
            case Move.KNIGHT:
                id = R.string.knight_sn;
                break;
            case Move.QUEEN:
                id = R.string.queen_sn;
                break;
            case Move.BISHOP:
                id = R.string.bishop_sn;
                break;
            case Move.ROOK:
                id = R.string.rook_sn;
                break;
            case Move.KING:
                id = R.string.king_sn;
        }
        String sn = "";
        if (id >= 0) {
            sn = ApplicationContext.getInstance().getString(id);
        }
        return sn;
    }

    int getLagCompensationSecondsLeft() {
        return Math.max(lagCompensationSecondsLeft, 0);
    }

    /**
     * Short notation
     *
     * @return - short notation
     */
    public String toString() {
        return shortNotation(new StringBuilder());
    }

    public void setLagCompensationSecondsLeft(int secondsLeft) {
        lagCompensationSecondsLeft = secondsLeft;
    }
}
