package ru.valsatro.achess.ui;

/**
 * Board mark from a game's event list: a square pair (x0, y0)-(x1, y1) and its type.
 */
public class Mark {
	public int x0, y0, x1, y1;
	public int type;
	
	public Mark(int x0, int y0, int x1, int y1, int type) {
		this.x0 = x0;
		this.y0 = y0;
		this.x1 = x1;
		this.y1 = y1;
		this.type = type;
	}
}
