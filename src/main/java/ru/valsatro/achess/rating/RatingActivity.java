/*
 * Lists rating entries in a JEgrid whose data model is the presenter, and switches between a blitz
 * and a super-blitz list. The presenter is kept in a "context" fragment, while the mode is saved
 * in the instance bundle so the title and menu can be rebuilt. The menu offers home, reload,
 * search and a mode switch. A search dialog reports back through onResult. Opening an entry hands
 * it to ArcActivity through AppModel.
 */
package ru.valsatro.achess.rating;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import ru.valsatro.achess.ContextFragment;
import ru.valsatro.achess.model.AppModel;
import ru.valsatro.achess.model.AppSettings;
import ru.valsatro.achess.archieve.ArcActivity;
import ru.valsatro.achess.base.BaseActivity;
import ru.valsatro.achess.util.DataObserver;
import ru.valsatro.achess.ui.egrid.ContextMenuProvider;
import ru.valsatro.achess.ui.egrid.GridContextMenu;
import ru.valsatro.achess.ui.egrid.GridItem;
import ru.valsatro.achess.ui.egrid.GridListener;
import ru.valsatro.achess.ui.egrid.ItemContextMenu;
import ru.valsatro.achess.ui.egrid.JEgrid;
import ru.valsatro.dchess.R;

public class RatingActivity extends BaseActivity implements
		DataObserver,
		GridListener,
		ContextMenuProvider {

	private JEgrid grid;
	private RatingPresenter presenter;
	/**
	 * True means the super-blitz list: the title shows super_blitz and the menu offers
	 * action_blitz_rating to switch back.
	 */
	private boolean blitzMode;
	/**
	 * Set by the first item click and cleared in onResume, so repeated taps before ArcActivity
	 * appears open it only once.
	 */
	private volatile boolean itemClickPending;


	/**
	 * Creates the presenter only when no retained "context" fragment exists, in the mode onCreate
	 * restored, false at first creation.
	 */
	private RatingPresenter obtainPresenter() {
		RatingPresenter rp = null;

		ContextFragment f = (ContextFragment) getFragmentManager()
				.findFragmentByTag("context");

		if (f == null) {
			rp = RatingPresenter.create(blitzMode);
			f = new ContextFragment(rp);
			getFragmentManager().beginTransaction().add(f, "context").commit();
		} else {
			rp = (RatingPresenter) f.getRetained();
		}

		return rp;
	}

	/**
	 * The intent carries only the int id that AppModel returns for the stored item, under "ctxId".
	 * A null item does nothing.
	 */
	private void openGames(RatingItem item) {
		if (item != null) {
			int itemId = AppModel.getInstance().addItem(item);
			Intent i = new Intent().setClass(this, ArcActivity.class);
			i.putExtra("ctxId", itemId);
			startActivity(i);
		}
	}

	@SuppressLint("InflateParams")
	private void showSearch() {
		// The dialog gets the current filter and this activity as the observer that receives its
		// result in onResult.
		RatingSearchFragment f = new RatingSearchFragment(presenter.getSearchFilter(), this);
		f.show(getFragmentManager(), "RatingSearchFragment");
	}

	private void setBlitzMode(boolean blitzMode) {
		// Picking the mode already shown is a no-op, so nothing reloads. The field changes before
		// invalidateOptionsMenu so the rebuilt menu sees the new mode, and the presenter changes
		// before grid.refresh so the grid reads the new list.
		if (blitzMode != this.blitzMode) {
			this.blitzMode = blitzMode;
			Resources r = getResources();
			setTitle(r.getString(blitzMode ? R.string.super_blitz:R.string.blitz));
			invalidateOptionsMenu();
			presenter.setBlitzMode(blitzMode);
			grid.refresh();			
		}
	}

	private void reload(){
		grid.reload();
	}

	private void goHome(){
		// The presenter resets its position and the grid then redraws from it, because the grid
		// does not learn of the change by itself.
		presenter.goHome();
		grid.refresh();		
	}

	private void closeScreen() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_home:
			goHome();
			break;
		case R.id.action_reload:
			reload();
			break;
		case R.id.action_search:
			showSearch();
			break;
		case R.id.action_blitz_rating:
			setBlitzMode(false);
			break;
		case R.id.action_super_blitz:
			setBlitzMode(true);
			break;
		case R.id.action_close_rating:
			closeScreen();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {
		// The flag is ignored; rebuilding the menu is enough for onPrepareOptionsMenu to recompute
		// the home item.
		invalidateOptionsMenu();
	}

	// region GridListener

	@Override
	public void onItemClick(GridItem item) {
		if (!itemClickPending){
			itemClickPending = true;
			openGames((RatingItem) item);
		}
	}

	// endregion

	// region ContextMenuProvider

	@Override
	public GridContextMenu createContextMenu(GridItem item) {
		// A press on no item gives no menu.
		return (item != null) ? 
				new ItemContextMenu(R.menu.rating_ctx_menu, item):null;
	}

	@Override
	public void onContextItemSelected(GridContextMenu menu, MenuItem item) {
		RatingItem ri = (RatingItem) ((ItemContextMenu) menu).getItem();		
		if (ri != null){
			switch (item.getItemId()) {
			case R.id.action_rating_games:
				openGames(ri);
				break;
			}			
		}
	}

	// endregion

	// region DataObserver

	@Override
	public void onResult(int requestCode, boolean result, Object data) {
		// A false result means the dialog was dismissed, so the search stays as it was. A null
		// value clears the search, and only in that case is the grid refreshed here.
		if (result){
			presenter.setSearch((String) data);
			if (data == null)
				grid.refresh();
		}
	}
	
	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved mode must be restored before obtainPresenter, which creates a new presenter in
		// that mode.
		if (savedInstanceState != null)
			blitzMode = savedInstanceState.getBoolean("blitzMode");

		setContentView(R.layout.activity_rating);
		grid = (JEgrid) findViewById(R.id.arcGrid);
		grid.applySettings(AppSettings.getInstance().getGridSettings());

		grid.setContextMenuProvider(this);
		grid.setListener(this);

		// Obtained after the grid's listeners are set and before setDataModel, which needs it.
		presenter = obtainPresenter();
		grid.setDataModel(presenter);
		setTitle(getResources().getString(blitzMode ? R.string.super_blitz : R.string.blitz));

		initDrawer(R.id.rating_drawer_layout, R.id.rating_left_drawer);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.rating, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Home appears while a search filter is active or the grid has somewhere to go back to.
		menu.findItem(R.id.action_home).setVisible(
				presenter.getSearchFilter() != null || grid.canGoBack());
		menu.findItem(R.id.action_blitz_rating).setVisible(blitzMode);
		menu.findItem(R.id.action_super_blitz).setVisible(!blitzMode);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves only the mode, which the title and menu show; the retained presenter carries the rest
	 * of the state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putBoolean("blitzMode", blitzMode);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing only when finishing keeps the presenter alive in its fragment across
		// recreation.
		if (isFinishing())
			presenter.release();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to this screen re-enables item clicks that openGames blocked.
		itemClickPending = false;
	}
}
