/*
 * Callback for when a menu action closes; by default nothing happens.
 */
package ru.valsatro.achess.control;

public interface IMenuActionListener {
    default void onActionClose() {
    }
}
