/*
 * Callback through which a dialog reports its request code, a success flag and an optional
 * payload.
 */
package ru.valsatro.achess.util;

public interface IDialogListener {

	public void onDialogComplete(int code, boolean result, Object data);
	
}
