/*
 * Holds a context menu resource id together with the row data object the menu was built for, so
 * the selection handler knows which row it targets.
 */
package ru.valsatro.achess.ui.egrid;

public class EContextMenu implements IEContextMenuProvider.IEContextMenu {
    private int ctxMenuId;
    private IEGridDataObject dataObject;

    public EContextMenu(int ctxMenuId, IEGridDataObject dataObject) {
        this.ctxMenuId = ctxMenuId;
        this.dataObject = dataObject;
    }

    public IEGridDataObject getDataObject() {
        return dataObject;
    }

    @Override
    public int getMenuId() {
        return ctxMenuId;
    }
}
