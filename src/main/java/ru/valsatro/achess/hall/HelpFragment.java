/*
 * Shows the static help layout with a close menu. While it is displayed, the hall_help action is
 * hidden so help cannot be opened again on top of itself.
 */
package ru.valsatro.achess.hall;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.valsatro.dchess.R;

public class HelpFragment extends BaseHallFragment {

    private static final String TAG = "HF";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.help, container, false);
        // Without this flag the two menu callbacks below are not invoked.
        setHasOptionsMenu(true);
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.hall_help);
        if (item != null) {
            item.setVisible(false);
        }
    }

}
