/*
 * Contract for the app's dialogs: closing, bringing to the front, and checks for liveness and
 * interruptibility, plus a Result enum of possible outcomes.
 */
package ru.valsatro.achess.dlg;

public interface IDialog {

    public static final long TIME_TO_LIVE = 10000;

    enum Result {NONE, OK, CANCEL, REGISTRATE, ACTIVATE, NO};

    /**
     * Закрывает диалог.
     */
    public void close();

    public boolean isAlive();

    public boolean isInterruptable();

    public long getShowed();

    /**
     * Сворачивает или разворачивает диалог.
     */
    public void toFront();
}
