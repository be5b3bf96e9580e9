/*
 * Keeps the current menu action and one previous action, so closing goes back to the action set
 * before the last one.
 */
package ru.valsatro.achess.control;

import ru.valsatro.achess.menu.MenuAction;

public class DrawerContext {

    private MenuAction currentAction;
    private MenuAction prevAction;

    /**
     * Restores the previous action and forgets it, so a second close in a row returns null.
     */
    public MenuAction closeAction() {
        currentAction = prevAction;
        prevAction = null;
        return currentAction;
    }

    public MenuAction getCurrentAction() {
        return currentAction;
    }

    public void setCurrentAction(MenuAction currentAction) {
        prevAction = this.currentAction;
        this.currentAction = currentAction;
    }
}
