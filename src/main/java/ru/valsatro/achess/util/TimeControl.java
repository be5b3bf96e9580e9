/*
 * Serializable time control made of a base in minutes plus an add value, defaulting to 5+0.
 * toString gives "min+add", and sec turns the base into seconds, e.g. 5 becomes 300.
 */
package ru.valsatro.achess.util;

import java.io.Serializable;

public class TimeControl implements Serializable {
	private static final long serialVersionUID = 1L;
    public static final int MIN_DEFAULT = 5;
	public static final int ADD_DEFAULT = 0;

	private int min;
	private int add;

	public TimeControl() {
		this(MIN_DEFAULT, ADD_DEFAULT);
	}
	
	public TimeControl(int min, int add) {
		this.min = min;
		this.add = add;
	}

	public String toString() {
		return String.valueOf(min) + "+" + String.valueOf(add);
	}
	
	public int getAdd() {
		return add;
	}
	
	public int getMin() {
		return min;
	}
	
	public int sec() {
		return min * 60;
	}

}
