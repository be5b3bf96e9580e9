/*
 * Contract for a game the user takes part in. It covers move entry by from and to coordinates,
 * storing and creating premoves, left and right timers, and sending and completing moves. It also
 * exposes cell selection, permission and state flags, viewer iteration, a rule inspector and a
 * lamp provider.
 */
package ru.valsatro.achess.board;

import ru.valsatro.achess.util.Timer;

public interface IPlayedGame {

    RuleInspector ruler();

    Move moveTo(int x0, int y0, int x1, int y1);

    void rightOn();

    Move premove();

    void setPremove(Move premove);

    Move premove(int x0, int y0, int x1, int y1);

    Timer getRightTimer();

    Timer getLeftTimer();

    void setLeftTime(long time);

    int colorToMove();

    void moveDone();

    void setMoveToSend(Move m);

    void select(int x, int y);

    boolean clubChat();

    boolean isMoveEnabled();

    int myLastNum();

    boolean isPremoveEnabled();

    boolean moveEnabled();

    boolean isPlayed();

    boolean isFollowMode();

    void iterateViewers(GameContext.IObjectIterator iterator);

    long getLeftTime();

    int selX();

    int selY();

    ILampProvider getLampProvider();

    boolean isPlayer();

    boolean isFinished();

}
