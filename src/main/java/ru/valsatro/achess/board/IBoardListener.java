package ru.valsatro.achess.board;

/**
 * Notified when a board of a given kind opens or closes.
 */
public interface IBoardListener {
    void boardOpened(int kind, String boardName);

    void boardClosed(int kind);
}
