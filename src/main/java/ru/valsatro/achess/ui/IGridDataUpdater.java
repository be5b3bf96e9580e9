package ru.valsatro.achess.ui;

public interface IGridDataUpdater {
	/**
	 * Puts value into the row object.
	 * @return true if the row was changed
	 */
	public boolean update(GridDataObject obj, Object value, int color);
}
