/*
 * Grid callbacks for swiping a row, building its context menu and handling the chosen item.
 */
package ru.valsatro.achess.ui.egrid;

import android.view.MenuItem;

public interface IEContextMenuProvider {
    void swiped(IEGridDataObject rowObject);

    IEContextMenu getContextMenu(IEGridDataObject rowObject);

    void contextMenuSelected(IEContextMenu ctxMenu, MenuItem item);

    interface IEContextMenu {
        int getMenuId();
    }
}
