package ru.valsatro.achess.ui;

/**
 * Changes of a grid data model; rows is the row count after the change.
 */
public interface IGridModelUpdateListener {

	public void rowAdded(int index, int rows);

	public void rowRemoved(int index, int rows);

	public void modelRowChanged(int index, GridDataObject obj);

	/**
	 * Rows fromIndex..toIndex, both included, have changed.
	 */
	public void modelRangeChanged(int fromIndex, int toIndex);
}
