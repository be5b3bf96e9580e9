/*
 * Describes one game for display and replay: player names by color and by screen side, ratings,
 * categories, time controls, date and id, plus flags for tour, lesson and live games. It is
 * restored from either viewed-game or played-game params. It then holds an event list with a
 * viewing cursor, moved by viewFirst, viewLast, viewPrev and viewNext and checked by hasMoreEvents
 * and hasPrevEvents.
 */
package ru.valsatro.achess.board;

import ru.valsatro.achess.util.TimeControl;

public interface IGameContext {
    String rightName();

    String leftName();

    String whiteName();

    String blackName();

    int bReit();

    int wReit();

    int bCategory();

    int wCategory();

    int color();

    TimeControl tcw();

    TimeControl tcb();

    void swap();

    long getDate();

    int getId();

    /**
     * Viewed games take their params as a long, played games as an int.
     */
    void restoreViewedGame(long params, Object gameEvents);

    void restorePlayedGame(int params, Object move);

    int eventsSize();

    Object getEvent(int i);

    void iterateEvents(GameContext.IObjectIterator iterator);

    boolean isBlackPremove();

    boolean isWhitePremove();

    int getViewedEvent();

    boolean hasMoreEvents();

    boolean hasPrevEvents();

    void viewFirst();

    void viewLast();

    void viewPrev();

    void viewNext();

    boolean isWhiteBottom();

    boolean isTour();

    boolean isLesson();

    int getRound();

    boolean canNavigate();

    String getStringResult();

    int getLagCompSec(int color);

    boolean live();

    String matchScore();

    boolean lesson();
}
