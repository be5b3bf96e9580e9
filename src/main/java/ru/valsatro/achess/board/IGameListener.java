/*
 * Receives game callbacks, each keyed by game id except updateGamer, which carries only the user.
 * drawDec alone has a default empty body, so implementers may leave it out, while every other
 * method must be implemented.
 */
package ru.valsatro.achess.board;

import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.net.GameStop;

/**
 * Callbacks for game events, keyed by game id.
 */
public interface IGameListener {

       void tick(int gameId);
       void gameMove(int gameId, Move move);
       void setPosition(int gameId, Position position);
       void moveDone(int gameId, Move move);
       void moveRollback(int gameId);
       default void drawDec(int gameId) {}
       void gameStart(int gameId);
       void gameStop(int gameId, GameStop gs);
       void gameUpdated(int gameId);
       void gamer(int gameId, User user, boolean started);
       void removeUser(int gameId, User user);
       void updateGamer(User user);
       void chatMessage(int gameId, String message);
       void drawRequested(int gameId, int color);
}
