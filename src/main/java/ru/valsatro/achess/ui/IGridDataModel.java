package ru.valsatro.achess.ui;

/**
 * Data of a JSgrid: rows of cell arrays, addressed by row number, each backed by a GridDataObject.
 */
public interface IGridDataModel {

	public void split(boolean enable);

	public boolean isRowSplitSupported();

	public void columnsWeighted();

	public int getRowCount();

	public int getColumnCount();

	public IGridColumn getColumn(int ind);

	public Object[] getRow(int iRow);

	/**
	 * Second line of the row in split mode, or null.
	 */
	public Object[] getRow2(int iRow);

	public GridDataObject getGridObject(int iRow);

	public void addRow(GridDataObject obj);

	public void removeRow(int id);

	public void updateRow(GridDataObject obj);

	/**
	 * @return true if the updater changed the row
	 */
	public boolean updateRow(int i, IGridDataUpdater upd, Object value, int color);

	public void setGridModelUpdateListener(IGridModelUpdateListener gmul);

	public IGridColumn[] getColumns();

	public void clear();

	/**
	 * @return last selectable cell of the row, or -1
	 */
	public int getMaxSelectableCell(GridDataObject obj);

	public int getMaxSelectableCell(Object[] row);

	public Object getRowModifier(Object[] row);

	public void freezeUpdates(boolean b);
}
