/*
 * Callbacks a game page receives from the game provider. Only setGame and isActive must be
 * implemented; every other event defaults to an empty body, so a page overrides just the events it
 * shows.
 */
package ru.valsatro.achess.game.pager;

import ru.valsatro.achess.board.IGameContext;
import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.board.Position;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.net.GameStop;

public interface IGameActivityListener {
   default void updateConfig() {
   }

   default void gameStart() {
   }

   default void gameUpdated() {
   }

   void setGame(IGameContext game);

   /**
    * In the three pages shown this is true between onStart and onStop.
    */
   boolean isActive();

   default void moveDone(Move move) {
   }

   default void gameMove(Move move) {
   }

   default void gameStop(GameStop stop) {
   }

   default void swap() {
   }

   default void moveRollback() {
   }

   default void drawRequested(int color) {
   }

   default void drawDec() {
   }

   default void setPosition(Position position) {
   }

   default void addGamer(User user) {
   }

   default void removeGamer(User user) {
   }

   default void updateGamer(User user) {
   }

   default void chatUpdated() {
   }
}
