/*
 * Pairs a menu ID with an arbitrary context object, both set only in the constructor; the ID is
 * reported through IContextMenu and the context through its own getter.
 */
package ru.valsatro.achess.hall;

import ru.valsatro.achess.control.IContextMenuProvider;

/**
 * Simple menu's impl.
 */
public class ContextMenuImpl implements IContextMenuProvider.IContextMenu {

    private int menuId;
    private Object menuContext;

    public ContextMenuImpl(int menuId, Object menuContext) {
        this.menuId = menuId;
        this.menuContext = menuContext;
    }

    public Object getMenuContext() {
        return menuContext;
    }

    @Override
    public int getMenuId() {
        return menuId;
    }

}
