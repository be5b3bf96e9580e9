/*
 * Lets a drawer fragment report the id of its menu.
 */
package ru.valsatro.achess.control;

public interface IDrawerFragment {
    int getMenuId();
}
