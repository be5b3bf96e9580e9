/*
 * Receives the row and cell numbers of a selected grid cell.
 */
package ru.valsatro.achess.ui;

public interface ICellListener {
	public void cellSelected(int row, int cell);
}
