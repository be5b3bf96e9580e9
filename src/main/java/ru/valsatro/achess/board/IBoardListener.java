package ru.valsatro.achess.board;

/**
 * Notified when the board of a game opens or closes.
 */
public interface IBoardListener {
    void boardOpened(int gameId, String boardName);

    void boardClosed(int gameId);
}
