/*
 * Shared constants for the chess client: result and outcome codes, event and reason codes,
 * time-control choices, text fragments for building display strings, and time-unit multipliers.
 * Everything is static final except the two choice arrays, which are instance fields and so need a
 * Consts object. Several groups reuse the same integers, so a code only has meaning together with
 * the field it was read from.
 */
package ru.valsatro.achess.util;

/**
 * various static constants
 * 
 */
public class Consts {

    /** value for object without an id */
    public static final int NONE = -1;

    /** uninitialized object result */
    public static final int NO_RESULT = 0;

    /** white side won result */
    public static final int WHITE_WIN = 1;

    /** black side won result */
    public static final int BLACK_WIN = 2;

    /** drawn result */
    public static final int DRAW = 3;

    /**
     * Event type codes; their values are not in order, e.g. GE_CHAT is 122 and GE_SET_POSITION is
     * 121.
     */
    public static final int GE_MOVE2 = 100;
    public static final int GE_CHAT = 122;
    public static final int GE_SET_POSITION = 121;
    public static final int GE_WHITE_DRAW_REQ = 21;
    public static final int GE_BLACK_DRAW_REQ = 22;
    public static final int GE_MARK = 23;

    /**
     * JAVA_1_6_ABOVE is set well above the other levels, so it compares greater than all of them.
     */
    public static final int JAVA_1_1 = 1;
    public static final int JAVA_1_4 = 4;
    public static final int JAVA_1_5 = 5;
    public static final int JAVA_1_6 = 6;
    public static final int JAVA_1_6_ABOVE = 100;

    /** skill categories */
    public static final int CATEGORY_NONE = 0;
    /**
     * Category values are distinct powers of two, so each one takes its own bit.
     */
    public static final int CATEGORY_GM = 1;
    public static final int CATEGORY_IM = 2;
    public static final int CATEGORY_FM = 4;

    /**
     * Blank padding strings of 6, 10, 20 and 32 spaces.
     */
    public static final String S6 = "      ";
    public static final String S10 = "          ";
    public static final String S20 = "                    ";
    public static final String EMPTY32 = "                                ";

    /**
     * Score strings for a white win, a black win, a draw, and 0-0.
     */
    public static final String r_1_0 = "1-0";
    public static final String r_0_1 = "0-1";
    public static final String r_0_5 = "1/2";
    public static final String r_0_0 = "0-0";

    /**
     * Values 15 and 16 are the same as WHITE_WIN_BY_DISCONNECT and BLACK_WIN_BY_DISCONNECT, and 17
     * is the same as DRAWN_50, so these codes cannot be told apart when they share one field.
     */
    public static final int WHITE_MISS = 15;
    public static final int BLACK_MISS = 16;
    public static final int MUTUAL_MISS = 17;
    public static final int GAME_WHITE_MISS = 18;
    public static final int GAME_BLACK_MISS = 19;
    public static final int GAME_MUTUAL_MISS = 20;

    // drawnBy
    public static final int DRAWN_BY_PATE = 1;
    public static final int DRAWN_BY_POSITION = 2;
    public static final int DRAWN_BY_REPEAT = 7;
    public static final int DRAWN_BY_WHITE_TIME = 3;
    public static final int DRAWN_BY_BLACK_TIME = 4;
    public static final int DRAWN_BY_WHITE_DISCONNECT = 5;
    public static final int DRAWN_BY_BLACK_DISCONNECT = 6;

    /**
     * DRAWN_50 lies outside the 1 to 8 range used by the other drawnBy codes.
     */
    public static final int DRAWN_50 = 17;

    public static final int DRAWN_BY_AGREEMENT = 8;

    public static final int LECTURE = 11;
    public static final int LESSON = 10;

    /**
     * These arrays are instance fields, so each new Consts object allocates its own copies.
     */
    public String[] minutes = { "1", "2", "3", "4", "5", "6", "7", "8", "9",
            "10", "12", "15", "25", "30", "40", "45", "60" };
    public String[] seconds = { "0", "1", "2", "3", "4", "5", "10", "12" };

    /**
     * Button codes for dialog results, in the order ok, no, cancel, help.
     */
    public static final int YES = 0; // ok
    public static final int NO = 1; // no
    public static final int CANCEL = 2; // cancel
    public static final int HELP = 3; // help

    public static final int OFFLINE = 1;
    public static final int ONLINE = 2;
    /**
     * ERR_VER has the same value as OFFLINE. FINISHED and CANCELLED are both 4, while CANCELED is
     * 24, so the two spellings are not interchangeable.
     */
    public static final int ERR_VER = 1;
    public static final int FINISHED = 4;
    public static final int CANCELLED = 4;
    public static final int CANCELED = 4 * 6;

    /**
     * Reason codes run from 1 to 14 and skip 7.
     */
    public static final int C_MATE = 1;
    public static final int C_PATE = 2;
    public static final int C_REFEND = 3;
    public static final int C_AGR_DRAW = 4;
    public static final int C_TIME = 5;
    public static final int C_TIME_DRAW = 6;
    public static final int C_POS_DRAW = 8;
    public static final int C_DISC_DRAW = 9;
    public static final int C_DISC = 10;
    public static final int C_BCLOSE_DRAW = 11;
    public static final int C_BCLOSE = 12;
    public static final int C_REP_DRAW = 13;
    public static final int C_50_DRAW = 14;

    /**
     * Win codes run from 9 to 16, and BY_REFEND is listed with black before white.
     */
    public static final int WHITE_WIN_BY_MATE = 9;
    public static final int BLACK_WIN_BY_MATE = 10;
    public static final int WHITE_WIN_BY_TIME = 11;
    public static final int BLACK_WIN_BY_TIME = 12;
    public static final int BLACK_WIN_BY_REFEND = 14;
    public static final int WHITE_WIN_BY_REFEND = 13;
    public static final int WHITE_WIN_BY_DISCONNECT = 15;
    public static final int BLACK_WIN_BY_DISCONNECT = 16;

    public static final int CHAT_MAX_ROWS = 200;

    public static final String CHESS_NAMESPACE = "chess";


    // time
    public static final long HOUR = 3600*1000;

    public static final String NORTH = "North";
    public static final String SOUTH = "South";
    public static final String WEST = "West";
    public static final String EAST = "East";
    public static final String CENTER = "Center";

    /**
     * Separator fragments joined into display text. COL0 and COL1 are both a bare colon, while COL
     * has spaces on both sides.
     */
    public static final String EMPTY = "";
    public static final String SPACE = " ";
    public static final String COMAS = ", ";
    public static final String DEFIS = " - ";
    public static final String COL0 = ":";
    public static final String COL1 = ":";
    public static final String COL = " : ";
    public static final String COLS = ": ";
    public static final String PL = " (";
    public static final String PR = ")";
    public static final String PS = ". ";
    public static final String NL = "\n";
    public static final String MUL = " x ";
    public static final String MUL_S = "x";
    public static final String POINTS = "..";
    public static final String AST = "*";
    public static final String PLUS = "+";
    public static final String QUEST = "?";
    public static final String _5 = ".5";

    /**
     * Multipliers worked through: MINUTE is 60,000 ms, MS_IN_DAY is 86,400,000 ms, and NS_IN_MS is
     * 1,000,000,000 / 1,000 = 1,000,000.
     */
    public static final long SECOND = 1000L;
    public static final long MINUTE = SECOND * 60;
    public static final long MS_IN_HOUR = 3600 * SECOND;
    public static final long MS_IN_DAY = 24 * 3600 * SECOND;
    public static final long NS_IN_SEC = 1000000000;
    public static final long NS_IN_MS = NS_IN_SEC / SECOND;

    /**
     * A public constructor is needed because minutes and seconds can only be reached through an
     * instance.
     */
    public Consts() {
    }
}
