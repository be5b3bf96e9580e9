package ru.valsatro.achess.board;

import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.net.GameStop;

/**
 * Callbacks for game events, keyed by side colour.
 */
public interface IGameListener {

       void tick(int color);
       void gameMove(int color, Move move);
       void setPosition(int color, Position position);
       void moveDone(int color, Move move);
       void moveRollback(int color);
       /**
        * Optional, with a default that does nothing. All other callbacks must be implemented.
        */
       default void drawDec(int color) {}
       void gameStart(int color);
       void gameStop(int color, GameStop gs);
       void gameUpdated(int event);
       void gamer(int color, User user, boolean started);
       void removeUser(int color, User user);
       void updateGamer(User user);
       /**
        * The colour flag here is passed as an int, not a boolean.
        */
       void chatMessage(int isWhite, String message);
       void drawRequested(int color, int result);
}
