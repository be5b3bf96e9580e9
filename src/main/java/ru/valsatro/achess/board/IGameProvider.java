/*
 * Supplies a game context and chat text, and registers activity listeners by id.
 */
package ru.valsatro.achess.board;

import ru.valsatro.achess.game.pager.IGameActivityListener;

public interface IGameProvider {

    void addGameListener(int id, IGameActivityListener listener);

    IGameContext getGameContext();

    String getChatMessages();

}
