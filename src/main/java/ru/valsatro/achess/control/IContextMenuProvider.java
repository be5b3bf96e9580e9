/*
 * Supplies per-row context menus for a list, prepares and handles their items, and reacts when a
 * row is swiped.
 */
package ru.valsatro.achess.control;

import android.view.Menu;
import android.view.MenuItem;

public interface IContextMenuProvider {
    IContextMenu getContextMenu(int row);
    void prepareContextMenu(Menu menu);
    void contextMenuSelected(IContextMenu menu, MenuItem item);
    void swiped(int position);
    public interface IContextMenu {
        int getMenuId();
    }
}
