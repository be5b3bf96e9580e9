package ru.valsatro.achess.ui;

import android.graphics.Canvas;

/**
 * Drawable cell item; returns an int chosen by each implementation.
 */
public interface GridElement {
	/**
	 * Paint the element on the canvas.
	 */
	public int paint(Canvas canvas, int x, int y, int w, int h);
}
