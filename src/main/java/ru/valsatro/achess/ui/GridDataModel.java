package ru.valsatro.achess.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows are kept in descending order value; the lock guards the row list, but listener calls are
 * made outside it.
 */
public abstract class GridDataModel implements IGridDataModel {
	private IGridColumn[] columns;
	private List<GridRow> rows;
	private IGridModelUpdateListener updateListener;
	private Object lock;
	private boolean toNotify;
	private static final int DEFAULT_CAPACITY = 16;
	
	public interface IGridObjectUpdater {
		boolean update(GridDataObject obj);
	}
	
	public GridDataModel(IGridColumn[] columns) {
		this(DEFAULT_CAPACITY, columns);
	}
	
	public GridDataModel(int capacity, IGridColumn[] columns) {
		this.columns = columns;
		this.rows = new ArrayList<GridRow>(capacity);
		this.lock = new Object();
		this.toNotify = true;
	}
	
    public void setColumnHeader(int iField, String header) {
    	IGridColumn col = this.columns[iField];
    	col.setTitle(header);
    }
    
    /**
     * Notifications are held while sorting, and a single range event follows when they are
     * re-enabled.
     */
    public void reorder() {
    	freezeUpdates(true);
    	synchronized (lock) {
        	int num = rows.size();
    		for (int i=0; i<num; i++) {
    			GridRow row = rows.get(i);
    			row.order = order(row);
    		}
    		// Sorting relies on GridRow's own compareTo.
    		Collections.sort(rows);
    	}
    	freezeUpdates(false);
    }

    /**
     * Order of the object's row, used to place the row when it is added or updated.
     * Override in derived class; returns 0 here.
     * @param obj
     * @return order
     */
    protected int order(GridDataObject obj) {
    	return 0;
    }

    /**
     * Order of the row, used by reorder().
     * Override in derived class; returns 0 here.
     * @param row
     * @return order
     */
	protected int order(GridRow row) {
		return 0;
	}

	/**
	 * Split class model to display in two grids mode.
	 * Must override in derived class to use it.
	 * @param enable
	 */
	@Override
	public void split(boolean enable) {}

	/**
	 * Must override in derived class to return true and implement split technique.
	 * @return true|false
	 */
	@Override
	public boolean isRowSplitSupported() {return false;};

	@Override
	public void columnsWeighted() {}
	
    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public IGridColumn getColumn(int ind) {
    	return columns[ind];
    }
    
    /**
     * Get the row at iRow, refilling its cell data if it is not valid.
     * @param iRow
     * @return row, or null if iRow is out of range.
     */
    private GridRow getGridRow(int iRow) {
    	GridRow row = null;
    	synchronized (lock) {
    		row = iRow>=0 && iRow<rows.size() ? rows.get(iRow) : null;
    	}
    	if (row == null)
    		return null;
        // Cell arrays are rebuilt lazily when the row was invalidated, and the previous array is
        // passed in for reuse.
        if (!row.isValid()) {
        	row.row = setRow(row.gridObject, row.row);
        	row.row2 = setRow2(row.gridObject, row.row2);
        	row.setValid(true);
        }
        return row;
    }
    
    @Override
    public Object[] getRow(int iRow) {
    	GridRow row = getGridRow(iRow);
    	return row!=null ? row.row : null;
    }
    
    @Override
    public Object[] getRow2(int iRow) {
    	GridRow row = getGridRow(iRow);
    	return row!=null ? row.row2 : null;
    }
    
    /**
     * Called from getRow(int iRow)
     * @param gridObj
     * @return row object array (texts/data from obj to display in row cells).
     */
    public abstract Object[] setRow(GridDataObject gridObj, Object[] array);
    
    /**
     * Called from getRow(int iRow).
     * Returns row2 only for split table model.  
     * Override in a case of using in split tables.
     * @param gridObj
     * @return row2 object array (texts/data from obj to display in row cells of second - right side table of split window).
     */
    public Object[] setRow2(GridDataObject gridObj, Object[] array) {
    	return null;
    }
    
    @Override
    public GridDataObject getGridObject(int iRow) {
    	GridRow row = null;
    	synchronized (lock) {
    		row = iRow>=0 && iRow<rows.size() ? rows.get(iRow) : null;
    	}
    	return row!=null ? row.gridObject : null;
    }

    @Override
    public void addRow(GridDataObject obj) {
    	if (obj == null)
    		return;
    	GridRow newrow = new GridRow(obj, this.order(obj)); 
    	int pos = insertRow(newrow);
    	if (this.updateListener != null  && toNotify)
    		this.updateListener.rowAdded(pos, rows.size());
    }

	/**
	 * Removes any row with the same id first, so an object appears at most once. It inserts before
	 * the first row with a lower order, so equal orders keep insertion order. Example: orders
	 * 5,3,1 with a new 3 give position 2.
	 */
	private int insertRow(GridRow newrow) {
		int order = newrow.order;
		int i = 0;
		synchronized (lock) {
			removeRow(newrow.gridObject.getId());
			int size = rows.size();
			for (i=0; i<size; i++) {
				if (order > rows.get(i).order) 
					break;
			}
			if (i>=0 && i<size)
				rows.add(i, newrow);
			else {
				i = rows.size();
				rows.add(newrow);
			}
		}
		return i;
	}
	
	@Override
	public void removeRow(int id) {
		// Ids of zero or below are treated as absent and never removed.
		if (id <= 0)
			return;
		int size = 0;
		int ind = -1;
		synchronized (lock) {
			size = rows.size();
			for (int i=0; i<size; i++) {
				if (rows.get(i).gridObject.getId() == id) {
					ind = i;
					rows.remove(i);
					break;
				}
			}
		}
		if (ind >=0 && toNotify && updateListener!=null)
				updateListener.rowRemoved(ind, rows.size());
	}

    /**
     * Sets a cell value of the row with the given object id.
     * @return true if the value changed
     */
	public boolean updateRowById(int id, int column, Object value) {
		int ind = -1;
		GridRow row = null;
		synchronized (lock) {
			int size = rows.size();
			for (int i=0; i<size; i++) {
				row = rows.get(i);
				if (row.gridObject.getId() == id) {
					ind = i;
					break;
				}
			}
			if (ind < 0)
				row = null;
		}
		if (row == null)
			return false;
		boolean changed = false;
		// A row with no cell array yet counts as changed, but the value is not stored; the array
		// is built on the next read.
		if (row.row == null) {
			changed = true;
		}
		else
			changed = value != null ? !value.equals(row.row[column]) : row.row[column] != null;
		if (changed) {
			if (row.row != null)
				row.row[column] = value;
			if (toNotify && updateListener!=null)
				updateListener.modelRowChanged(ind, row.gridObject);
		}
		return changed;
	}

	/**
	 * Sets a cell value of the row at iRow.
	 * @param iRow
	 * @param column
	 * @param value
	 * @return gridObject associated with updated row
	 */
	public GridDataObject updateRowByNum(int iRow, int column, Object value) {
		GridRow row = null;
		synchronized (lock) {
			row = iRow>=0 && iRow<rows.size() ? rows.get(iRow) : null;
		}
		if (row == null)
			return null;
		boolean changed = false;
		if (row.row == null) {
			changed = true;
		}
		else
			changed = value != null ? !value.equals(row.row[column]) : row.row[column] != null;
		if (changed) {
			if (row.row != null)
				row.row[column] = value;
			if (toNotify && updateListener!=null)
				updateListener.modelRowChanged(iRow, row.gridObject);
		}
		return row.gridObject;
	}

    
    @Override
    public void updateRow(GridDataObject obj) {
    	long id = obj.getId();
    	boolean inPlace = true;
    	int ind = -1;
    	int newind = -1;
    	synchronized (lock) {
            int size = rows.size();
    		GridRow prevrow = null, nextrow = null, row = null;
    		for (ind=0; ind<size; ind++) {
    			row = rows.get(ind);
    			if (id == row.gridObject.getId()) {
    				row.setValid(false);
	        		row.order = order(obj);
	        		nextrow = ind+1<size ? rows.get(ind+1) : null;
	        		// The row moves when it now outranks its predecessor or falls below its
	        		// successor.
	        		if ((prevrow!=null && prevrow.order < row.order) || (nextrow!=null && nextrow.order > row.order)) {// move
	        			inPlace = false;
	        			rows.remove(ind);
	            		// insertRow runs inside this lock, and the same thread may enter it again.
	            		newind = insertRow(row);
	        		}
	    			break;
    			}
    			prevrow = row;
    		}
    		// The loop ran to the end without a match, so there is nothing to report.
    		if (ind == size) 
    			ind = -1;
    	}
    	if (ind >= 0) {
    		if (inPlace) { 
    			if (updateListener!=null && toNotify)
    				updateListener.modelRowChanged(ind, obj);
    		}
    		else {
    	    	// One event covers every index between the old and the new position.
    	    	fireModelRangeChangedEvent(ind, newind);
    		}
    	}
    }
    
    @Override
    public boolean updateRow(int i, IGridDataUpdater upd, Object value, int color) {
    	GridRow row = null;
    	boolean wasUpdated = false;
    	synchronized (lock) {
    		row = i>=0 && i<rows.size() ? rows.get(i) : null;
    	}
    	if (row != null) {
        	if (upd.update(row.gridObject, value, color)) {
        		updateGridRow(row, i);
        		wasUpdated = true;
        	}
    	}
    	return wasUpdated;
    }
    
    /**
     * Only a drop below the next row triggers a move here; a rise above the previous row is
     * reported in place.
     */
    private void updateGridRow(GridRow row, int ind) {
		boolean inPlace = true;
		row.setValid(false);
		row.order = order(row.gridObject);
		GridRow prevrow = null, nextrow = null;
		int newind = -1;
		synchronized (lock) {
			prevrow = ind-1>=0 && ind-1<rows.size() ? rows.get(ind-1) : null;
		}
		synchronized (lock) {
			nextrow = ind+1>=0 && ind+1<rows.size() ? rows.get(ind+1) : null;
		}
		if (nextrow!=null && nextrow.order > row.order) { // move
			inPlace = false;
			synchronized (lock) {
				rows.remove(row);
				newind = insertRow(row);
			}
		}
		if (inPlace) { 
			if (updateListener!=null && toNotify)
				updateListener.modelRowChanged(ind, row.gridObject);
		}
		else {
	    	fireModelRangeChangedEvent(newind, ind);
		}
    }
    
    /**
     * Arguments may come in either order; they are normalised to low..high.
     */
    private void fireModelRangeChangedEvent(int ind0, int ind1) {
    	if (updateListener!=null && toNotify) {
        	updateListener.modelRangeChanged(Math.min(ind0, ind1), Math.max(ind0, ind1));
    	}
    }

	@Override
	public void setGridModelUpdateListener(IGridModelUpdateListener gmul) {
		this.updateListener = gmul;
	}
	
    @Override
    public IGridColumn[] getColumns() {
		return columns;
	}

	public void setColumns(IGridColumn[] columns) {
		this.columns = columns;
	}

	@Override
	public void clear() {
		// The listener gets the range 0..size-1 of the removed rows.
		int i;
		synchronized (lock) {
			i = rows.size();
			if (i == 0)
				return;
			rows.clear();
		}
		if (this.updateListener!=null && toNotify)
			updateListener.modelRangeChanged(0, i-1);
	}

	@Override
	public int getMaxSelectableCell(GridDataObject obj) {
		return -1;
	}

	@Override
	public int getMaxSelectableCell(Object[] row) {
		return -1;
	}

	@Override
	public Object getRowModifier(Object[] row) {
		return null;
	}

	@Override
	public void freezeUpdates(boolean b) {
		// Assigns toNotify, then fires a full refresh only when updates are unfrozen.
		if ((toNotify = !b))
			fireModelRangeChangedEvent(0, this.rows.size());
	}
	
	public void invalidate() {
		synchronized (lock) {
			int size = rows.size();
			for (int i=0; i<size; i++) {
				rows.get(i).invalidate();
			}
		}
	}

}
