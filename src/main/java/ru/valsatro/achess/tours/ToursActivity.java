/*
 * Shows tours in a JEgrid and opens a chosen tour in TourActivity, either by a tap or through the
 * "show" context-menu action. The data model is held by a fragment tagged "context", so a new
 * activity instance reuses it, and it is released only when the activity finishes. The launching
 * flag ignores further taps until onResume runs again. From the options menu, "home" refreshes the
 * model and reloads the grid, while "close" finishes the screen. Home stays hidden while the grid
 * is empty.
 */
package ru.valsatro.achess.tours;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ru.valsatro.achess.ContextFragment;
import ru.valsatro.achess.app.AppModel;
import ru.valsatro.achess.app.AppSettings;
import ru.valsatro.achess.base.BaseActivity;
import ru.valsatro.achess.tour.Tour;
import ru.valsatro.achess.tour.TourActivity;
import ru.valsatro.achess.ui.egrid.ContextMenuProvider;
import ru.valsatro.achess.ui.egrid.GridContextMenu;
import ru.valsatro.achess.ui.egrid.GridItem;
import ru.valsatro.achess.ui.egrid.GridListener;
import ru.valsatro.achess.ui.egrid.ItemContextMenu;
import ru.valsatro.achess.ui.egrid.JEgrid;
import ru.valsatro.dchess.R;

public class ToursActivity extends BaseActivity implements GridListener, ContextMenuProvider {

    // set when a tour is being opened, cleared again in onResume
    private volatile boolean launching;

    private JEgrid grid;
    private TourDataModel dataModel;

    /**
     * Reuses the model from a fragment already registered under "context". Otherwise it creates a
     * fresh model and registers it with a new fragment for later instances to find.
     */
    private TourDataModel obtainDataModel() {
        TourDataModel result;
        ContextFragment cxFragment =
                (ContextFragment) getFragmentManager().findFragmentByTag("context");
        if (cxFragment == null) {
            result = TourDataModel.create();
            cxFragment = new ContextFragment(result);
            getFragmentManager().beginTransaction()
                    .add(cxFragment, "context")
                    .commit();
        } else {
            result = (TourDataModel) cxFragment.getDataModel();
        }
        return result;
    }

    private void openTour(Tour tour) {
        if (tour != null) {
            Intent intent =
                    new Intent()
                            .setClass(ToursActivity.this, TourActivity.class);
            // The tour is handed over through the model registry; only its id travels in the
            // intent as "tour", which TourActivity reads as an int.
            intent.putExtra("tour", AppModel.getInstance().addItem(tour));
            startActivity(intent);
        }
    }

    private void goHome() {
        dataModel.refresh();
        grid.reload();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public GridContextMenu createContextMenu(GridItem item) {
        return (item != null) ?
                new ItemContextMenu(R.menu.show_ctx_menu, item)
                : null;
    }

    @Override
    public void onContextMenuItemSelected(GridContextMenu menu, MenuItem item) {
        // The cast assumes the menu came from createContextMenu, which only builds ItemContextMenu
        // objects, and that each grid item is a Tour.
        Tour tour = (Tour) ((ItemContextMenu) menu).getItem();
        if (tour != null) {
            if (item.getItemId() == R.id.action_show) {
                openTour(tour);
            }
        }
    }

    @Override
    public void onRefreshRequested(boolean force) {
        // Invalidating the menu makes onPrepareOptionsMenu run again, so the home item's
        // visibility follows the grid's current emptiness.
        invalidateOptionsMenu();
    }

    @Override
    public void onTourClicked(GridItem item) {
        // A second tap before this screen resumes does nothing, so quick double taps start
        // TourActivity only once.
        if (!launching) {
            launching = true;
            Tour tour = (Tour) item;
            openTour(tour);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        grid = (JEgrid) findViewById(R.id.arcGrid);
        grid.setSettings(AppSettings
                .get().getGridSettings());
        grid.setContextMenuProvider(this);
        grid.setListener(this);
        // The grid gets its settings, menu provider and listener before the data model is
        // attached.
        dataModel = obtainDataModel();
        grid.setDataModel(dataModel);
        setTitle(getResources().getString(R.string.tours));

        setupDrawer(R.id.rating_drawer_layout, R.id.rating_left_drawer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tours, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On a rotation or other recreation the activity is not finishing, so the model is kept
        // for the next instance. It is released only when the screen really closes.
        if (isFinishing()) {
            dataModel.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_home:
                goHome();
                result = true;
                break;
            case R.id.action_close:
                closeScreen();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides home whenever the grid has no items to show.
        menu.findItem(R.id.action_home).setVisible(!grid.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables tour taps once the user returns to this screen, for example from
        // TourActivity.
        launching = false;
    }
}
