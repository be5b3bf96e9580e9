/*
 * Describes one grid column for IGridColumn users: title, content code, weight, squeezable flag,
 * remove order and visibility. Only the title and visibility can change after construction.
 */
package ru.valsatro.achess.ui;

public class GridColumn implements IGridColumn {
	private String title;
	private String contentCode;
	/**
	 * Stored and returned as given; nothing here checks its range.
	 */
	private double weight;
	private boolean squeezable;
	private boolean visible;
	private RemoveOrder removeOrder;
	
	public GridColumn(String title, String contentCode, double weight, boolean squeezable) {
		// Columns built through this constructor get RemoveOrder.NOT_REMOVABLE.
		this(title, contentCode, weight, squeezable, RemoveOrder.NOT_REMOVABLE);
	}
	
	public GridColumn(String title, String contentCode, double weight,
			boolean squeezable, RemoveOrder removeOrder) {
		super();
		this.title = title;
		this.contentCode = contentCode;
		this.weight = weight;
		this.squeezable = squeezable;
		this.removeOrder = removeOrder;
		// Every column starts visible, whichever constructor is used.
		this.visible = true;
	}
	
	@Override
	public String getContentCode() {
		return contentCode;
	}

	@Override
	public RemoveOrder getRemoveOrder() {
		return removeOrder;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public double getWeight() {
		return weight;
	}


	@Override
	public boolean isSqueezable() {
		return squeezable;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setVisible(boolean v) {
		this.visible = v;
	}
	
}
