/*
 * Keeps a three-column game notation grid (number, white, black) built from the game's event
 * stream. set() clears the grid and replays the context's events through onObject, which sends
 * moves, draw requests, positions and game stops to the add methods. Each add method first tries
 * to merge into the last row through updateRow with one of the UPDATE_ modes, and update() decides
 * whether that merge is allowed. setRow then turns each row into display values.
 */
package ru.valsatro.achess.board;

import ru.valsatro.achess.net.GameStop;
import ru.valsatro.achess.ui.GridDataModel;
import ru.valsatro.achess.ui.GridDataObject;
import ru.valsatro.achess.ui.IGridColumn;
import ru.valsatro.achess.ui.IGridDataUpdater;
import ru.valsatro.achess.util.Consts;

public class NotationGridDataModel extends GridDataModel implements IGridDataUpdater, GameContext.IObjectIterator {

    /**
     * Modes passed to updateRow and handled in update(); each one picks which kind of object may
     * be merged into an existing row.
     */
    private static final int UPDATE_MOVE_MODE = 1;
    private static final int UPDATE_DRAW_REQ = 2;
    private static final int UPDATE_GAME_STOP = 4;
    private static final int COLUMNS = 3;

    private static final int NUM = 0;

    private static final int WHITE = 1;
    private static final int BLACK = 2;
    public static final String DRAW_REQUEST = "(=)";
    /**
     * Set from the context in set(); while it is true, game stops are not listed.
     */
    private boolean lesson;
    /**
     * True from addPosition until a move or game-stop row is appended. While it is true, a black
     * move cannot merge into the last row, so it starts its own row after the "New" row.
     */
    private boolean positionSet;
    private StringBuilder sbuf;
    /**
     * Full-move counter used while replaying events; it rises on each white move, so a white move
     * and the black reply that follows share one number.
     */
    private int moveNum;

    public NotationGridDataModel(IGridColumn[] model) {
        super(model);
        sbuf = new StringBuilder();
    }

    public void addPosition(Position pos) {
        positionSet = true;
        int rowid = getRowCount();
        NotationRow row = new NotationRow(rowid, pos);
        super.addRow(row);
    }

    /**
     * Updates are frozen around the rebuild, and the counters are reset first so that a replay
     * starts again at move 1.
     */
    public void set(IGameContext ctx) {
        freezeUpdates(true);
        clear();
        moveNum = 0;
        positionSet = false;
        lesson = ctx.lesson();
        ctx.iterateEvents(this);
        freezeUpdates(false);
    }

    @Override
    public boolean onObject(Object ev) {
        if (ev instanceof Move) {
            Move mv = (Move) ev;
            if (mv.color == 0) {
                moveNum++; // white: increment  
            }
            mv.num = moveNum;
            addMove(mv);
        } else
        if (ev instanceof Integer) {
            int n = (Integer) ev;
            // 21: draw request by white, 22: draw request by black
            if (n == Consts.GE_WHITE_DRAW_REQ) {
                drawRequest(0);
            } else if (n == Consts.GE_BLACK_DRAW_REQ) {
                drawRequest(1);
            }
        } else
        if (ev instanceof Position) {
            addPosition((Position) ev);
        } else
        if (ev instanceof GameStop) {
            if (!lesson) {
                addGameStop((GameStop) ev);
            }
        }
        // Returns true for every event, including types that are not handled here and are ignored.
        return true;
    }

    /**
     * Example: white e4 creates row 0 with obj1 set, and black's reply goes into row 0's obj2
     * through update(). The next white move is refused by update() unless that row holds only a
     * white draw request, so it opens row 1.
     */
    public void addMove(Move move) {
        int id = getRowCount();
        /* 
         * Try to complete the last row first
         */
        if (id > 0 && updateRow(id - 1, this, move, UPDATE_MOVE_MODE)) {
            return;
        }
        Move m1 = null;
        Move m2 = null;
        if (move.color == 0) {
            m1 = move;
        } else {
            m2 = move;
        }
        NotationRow row = new NotationRow(id, m1, m2);
        super.addRow(row);
        positionSet = false;
    }

    /**
     * The stop goes into the black column of the last row when that column is free; otherwise it
     * opens a new row with the stop in the white column, where setRow hides the move number.
     */
    public void addGameStop(GameStop stop) {
        int id = getRowCount();
        if (id > 0 && updateRow(id - 1, this, stop, UPDATE_GAME_STOP)) {
            return;
        }
        NotationRow row = new NotationRow(id, stop, null);
        super.addRow(row);
        positionSet = false;
    }

    /**
     * A white request always opens a new row, and the next white move replaces the marker in it. A
     * black request is written into the black column of the last row, and the next black move
     * overwrites it and carries the drawReq flag.
     */
    public void drawRequest(int color) {
        int id = getRowCount();
        if (color == 0) {
            NotationRow row = new NotationRow(id, Integer.valueOf(Consts.GE_WHITE_DRAW_REQ));
            super.addRow(row);
        } else {
            updateRow(id - 1, this, Integer.valueOf(Consts.GE_BLACK_DRAW_REQ), UPDATE_DRAW_REQ);
        }
    }

    @Override
    public Object[] setRow(GridDataObject drow, Object[] arr) {
        NotationRow row = (NotationRow) drow;
        if (arr == null) {
            arr = new Object[COLUMNS];
        }
        boolean showNum = true;
        if (row.obj1 instanceof Position) {
            arr[0] = "New";
        } else {
            if (row.obj1 != null) {
                if (row.obj1 instanceof Move) {
                    Move m = (Move) row.obj1;
                    arr[1] = m.getNotation(sbuf);
                } else if (Integer.valueOf(Consts.GE_WHITE_DRAW_REQ).equals(row.obj1)) {
                    arr[1] = DRAW_REQUEST;
                } else if (row.obj1 instanceof GameStop) {
                    arr[1] = row.obj1.toString();
                    showNum = false;
                }
            }
            if (row.obj2 != null) {
                if (row.obj2 instanceof Move) {
                    Move m = (Move) row.obj2;
                    arr[2] = m.getNotation(sbuf);
                } else if (Integer.valueOf(Consts.GE_BLACK_DRAW_REQ).equals(row.obj2)) {
                    arr[2] = DRAW_REQUEST;
                } else if (row.obj2 instanceof GameStop) {
                    arr[2] = row.obj2.toString();
                }
            }
            if (showNum) {
                // sbuf is shared scratch space that getNotation also receives, so it is emptied
                // before the number is built.
                sbuf.setLength(0);
                // Numbers come from the row index, not from moveNum: row id 0 shows "1.".
                sbuf.append(String.valueOf(row.id + 1)).append('.');
                arr[0] = sbuf.toString();
            }
        }
        return arr;
    }

    @Override
    public int getMaxSelectableCell(Object[] data) {
        if (null == data) {
            return -1;
        }
        if (data[2] != null) {
            return 2;
        }
        if (data[1] != null) {
            return 1;
        }
        return -1;
    }

    @Override
    public int getMaxSelectableCell(GridDataObject row) {
        if (null == row) {
            return -1;
        }
        NotationRow r = (NotationRow) row;
        if (r.obj2 != null) {
            return 2;
        }
        if (r.obj1 != null) {
            return 1;
        }
        return -1;
    }

    @Override
    public boolean update(GridDataObject row, Object data, int mode) {
        NotationRow nrow = (NotationRow) row;
        if (mode == UPDATE_MOVE_MODE) {
            Move mv = (Move) data;
            // A "New" position row never takes moves.
            if (nrow.obj1 instanceof Position) {
                return false;
            }
            boolean drawReq = false;
            if (mv.color == 0) { // white 
                // A white move merges only into a row that holds a white draw request; the move
                // replaces the marker and is flagged.
                if (nrow.obj1 != null && Integer.valueOf(Consts.GE_WHITE_DRAW_REQ).equals(nrow.obj1)) {
                    nrow.obj1 = mv;
                    drawReq = true;
                    mv.drawReq = true;
                } else {
                    return false;
                }
            } else { // black
                if (positionSet) {
                    return false;
                }    
                if (nrow.obj2 != null) {
                    // A pending black draw request is replaced by the move, and the move keeps the
                    // draw flag.
                    if (Integer.valueOf(Consts.GE_BLACK_DRAW_REQ).equals(nrow.obj2)) { 
                        drawReq = true;
                    } 
                }
                nrow.obj2 = data;
                if (drawReq) {
                    mv.drawReq = true;
                }
            }
        } else 
        if (mode == UPDATE_DRAW_REQ) {
            nrow.obj2 = data;
        } else
        if (mode == UPDATE_GAME_STOP) {
            // When the black column is already filled, the stop has to start a new row.
            if (nrow.obj2 != null) {
                return false;
            }
            nrow.obj2 = data;    
        } else {
            return false;
        }
        return true;
    }

    public void stop() {
        clear();
    }
    
    /**
     * One notation line: obj1 is the white column or a Position, and obj2 is the black column.
     * Each holds a Move, a draw-request Integer or a GameStop.
     */
    private static class NotationRow extends GridDataObject {
        private static final long serialVersionUID = 1L;

        private Object obj1;
        private Object obj2;

        NotationRow(int id, Object obj1) {
            super(id);
            this.obj1 = obj1;
        }

        NotationRow(int id, Object obj1, Object obj2) {
            super(id);
            this.obj1 = obj1;
            this.obj2 = obj2;
        }
    }
}
