/*
 * Fragment that stores one caller-supplied context object of any type and hands it back later.
 */
package ru.valsatro.achess;

import androidx.fragment.app.Fragment;

public class ContextFragment<T> extends Fragment {

	private T ctx;

	public T getSavedContext() {
		return ctx;
	}

	public void setContext(T ctx) {
		this.ctx = ctx;
	}
}
