package ru.valsatro.achess.ui;

/**
 * Column of a grid: content code gives the width (see JSgrid), weight shares the spare width, and
 * the remove order tells which columns are hidden first when the grid is too narrow.
 */
public interface IGridColumn {

	enum RemoveOrder {
		NOT_REMOVABLE,
		REMOVE_FIRST,
		REMOVE_LAST;

		/**
		 * True if a column with this order is to be removed before one with the other order;
		 * a NOT_REMOVABLE column comes after every other.
		 */
		public boolean before(RemoveOrder other) {
			if (this == NOT_REMOVABLE)
				return false;
			return other == NOT_REMOVABLE || ordinal() < other.ordinal();
		}
	}

	public String getContentCode();

	public RemoveOrder getRemoveOrder();

	public String getTitle();

	public double getWeight();

	public boolean isSqueezable();

	public boolean isVisible();

	public void setTitle(String title);

	public void setVisible(boolean v);
}
