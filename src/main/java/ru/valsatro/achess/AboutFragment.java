/*
 * Shows a static about screen inside the hall and replaces the hall's options with a close menu.
 * setHasOptionsMenu lets the two menu callbacks run, and the prepare step hides the about entry if
 * an earlier inflation put it into the menu.
 */
package ru.valsatro.achess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import ru.valsatro.achess.hall.BaseHallFragment;
import ru.valsatro.dchess.R;

public class AboutFragment extends BaseHallFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, parent, false);

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.close, menu);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		MenuItem item = menu.findItem(R.id.action_about);
		if (item != null) {
			item.setVisible(false);
		}
	}
}
