/*
 * Shows one player's results within a tour on a tabbed pager and lets the user reload or close the
 * screen. The presenter is built from a tour and a player that AppModel looks up by the int ids
 * passed in the intent. It is kept in a fragment tagged "context", so a recreated activity reuses
 * it instead of building and loading a new one. As the presenter's LoadingListener, the activity
 * toggles the title-bar spinner and rebuilds the menu when loading starts, ends or fails.
 */
package ru.valsatro.achess.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import ru.valsatro.achess.ContextFragment;
import ru.valsatro.achess.model.AppModel;
import ru.valsatro.achess.model.LoadingListener;
import ru.valsatro.achess.model.TaskState;
import ru.valsatro.achess.base.NavigationActivity;
import ru.valsatro.achess.tour.Tour;
import ru.valsatro.achess.ui.SlidingTabLayout;
import ru.valsatro.dchess.R;

public class TourPlayerActivity extends NavigationActivity implements
		LoadingListener {

	private PlayerPresenter presenter;
	private PlayerPagerAdapter pagerAdapter;
	private ViewPager pager;


	
	/**
	 * Returns null when either intent id maps to no item, and onCreate then cancels the screen.
	 * Only a newly built presenter gets load(); one found in an existing fragment is returned as
	 * it is, so its data is not fetched again.
	 */
	private PlayerPresenter obtainPresenter() {
		PlayerPresenter p = null;
		ContextFragment f = (ContextFragment) getFragmentManager()
				.findFragmentByTag("context");

		if (f == null) {
			Intent i = getIntent();
			AppModel model = AppModel.getInstance();
			Tour tour = (Tour) model.getItem(i.getExtras().getInt("tour"));
			Player player = (Player) model.getItem(i.getExtras().getInt(
					"player"));
			if (tour != null && player != null) {
				p = new PlayerPresenter(tour, player);
				f = new ContextFragment(p);
				getFragmentManager().beginTransaction().add(f, "context")
						.commit();
				p.load();
			}
		} else {
			p = (PlayerPresenter) f.getRetained();
		}
		return p;
	}

	private void closeScreen() {
		finish();
	}

	public PlayerPresenter getPresenter() {
		return presenter;
	}

	public void reload() {
		presenter.load();
	}

	@Override
	public void showLoading() {
		setProgressBarIndeterminateVisibility(true);
		invalidateOptionsMenu();
	}

	@Override
	public void hideLoading() {
		setProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		presenter = obtainPresenter();
		if (presenter == null){
			setResult(RESULT_CANCELED);
			finish();
		}else{
			// Window features must be requested before setContentView, which is why this comes
			// first in the branch.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setTitle(presenter.getPlayer().getName());
			setContentView(R.layout.activity_pager);
	
			pagerAdapter = new PlayerPagerAdapter(getPagerFragmentManager());
			pager = (ViewPager) findViewById(R.id.activityPager);
			pager.setAdapter(pagerAdapter);
	
			SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			slidingTabLayout.setViewPager(pager);
			setupDrawer(R.id.drawer_layout, R.id.left_drawer);
			// The listener is attached last, after the menu and views it updates already exist.
			presenter.attachListener(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tour, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering always happens, but the presenter is released only when finishing; on a
		// configuration change it stays in the fragment for the new instance.
		if (presenter != null){
			presenter.unregisterObserver(this);
			if (isFinishing())
				presenter.release();
		}
		setProgressBarIndeterminateVisibility(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tour_reload:
			reload();
			break;
		case R.id.tour_close:
			closeScreen();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		TaskState state = presenter.getState();
		// Reload is offered only once a load has finished, whether it succeeded or failed, and
		// only for tour status 0. While a load is running, or for any other status, the item is
		// hidden.
		boolean b = (state == TaskState.SUCCEEDED || state == TaskState.FAILED)
				&& presenter.getTour().getStatus() == 0;

		menu.findItem(R.id.tour_reload).setVisible(b);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onLoadingFailed() {
		setProgressBarIndeterminateVisibility(false);
		invalidateOptionsMenu();
	}

}
