package ru.valsatro.achess.ui;

/**
 * Row of GridDataModel: the data object, its cached cell arrays and its order. Rows sort by
 * descending order.
 */
public class GridRow implements Comparable<GridRow> {
	public GridDataObject gridObject;
	public Object[] row;
	public Object[] row2;
	public int order;
	/**
	 * False while the cell arrays need refilling from gridObject; the arrays are kept for reuse.
	 */
	public boolean valid;
	
	public GridRow(GridDataObject gridObject, int order) {
		this.gridObject = gridObject;
		this.order = order;
	}

	@Override
	public int compareTo(GridRow another) {
		return Integer.compare(another.order, order);
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void invalidate() {
		this.valid = false;
	}
}
