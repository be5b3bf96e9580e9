/*
 * Shows a tour on a tabbed pager and lets a logged-in user register for it or cancel a
 * registration. Two presenters live in separately tagged fragments. The tour presenter ("context")
 * is built from an AppModel item whose id comes from the intent. The registration presenter
 * ("regContext") is created lazily, the first time the registration dialog returns a confirmed
 * result. The title-bar spinner shows while either presenter's state is STARTED. A notification
 * for the tour is shown on creation and cancelled when the user leaves it.
 */
package ru.valsatro.achess.tour;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import ru.valsatro.achess.ContextFragment;
import ru.valsatro.achess.model.AppModel;
import ru.valsatro.achess.model.AppSettings;
import ru.valsatro.achess.model.LoadingListener;
import ru.valsatro.achess.model.Profile;
import ru.valsatro.achess.model.TaskState;
import ru.valsatro.achess.base.NavigationActivity;
import ru.valsatro.achess.util.DataObserver;
import ru.valsatro.achess.util.DateFormatter;
import ru.valsatro.achess.util.RatingRange;
import ru.valsatro.achess.ui.SlidingTabLayout;
import ru.valsatro.dchess.R;

public class TourActivity extends NavigationActivity
		implements
		LoadingListener,
		DataObserver {	
	/**
	 * Stays null until a registration is confirmed or an existing "regContext" fragment is found.
	 */
	RegistrationPresenter regPresenter;
	private TourPresenter presenter;	
	/**
	 * Wraps this activity and is attached to regPresenter at most once per instance; it is
	 * unregistered in onDestroy.
	 */
	private LoadingListener regListener;

	@SuppressLint("InflateParams")
	private void showRegistration(TourRegistration reg) {
		// The dialog title follows the direction: tour_reg for registering, reg_cancel for
		// cancelling.
		int id = reg.isRegister() ? R.string.tour_reg : R.string.reg_cancel;
		TourRegFragment f = new TourRegFragment(reg, id, this);
		f.show(getFragmentManager(), "TourRegFragment");
	}

	/**
	 * Reuses the registration held by regPresenter if there is one. Otherwise it builds a new one
	 * from the tour id, the direction b and the profile; the name is filled in only when the
	 * profile id is positive.
	 */
	private void register(boolean b){
		TourRegistration reg = (regPresenter != null) ? 
				regPresenter.getRegistration() : null;
				
		if (reg == null){
			AppSettings settings = AppModel.getInstance().getSettings();
			int pid = settings.getProfileId();
			String name = null;
			Profile profile = settings.getProfile();
			if (pid > 0)
				name = settings.getProfile().getName();
			reg = new TourRegistration(presenter.getTour().getId(),
					b, pid, name, profile.getId());
		}
		showRegistration(reg);
	}
		
	/**
	 * With false it only looks for an existing fragment and may return null; onCreate uses this.
	 * With true it creates and adds a new presenter; onResult uses this.
	 */
	private RegistrationPresenter obtainRegPresenter(boolean createIfNeed) {
		RegistrationPresenter rp = null;

		ContextFragment f = (ContextFragment) getFragmentManager().findFragmentByTag("regContext");

		if (f == null) {
			if (createIfNeed){
				rp = new RegistrationPresenter();
				f = new ContextFragment(rp);
				getFragmentManager().beginTransaction().add(f, "regContext").commit();
			}
		} else {
			rp = (RegistrationPresenter) f.getRetained();
		}

		return rp;
	}
	
	/**
	 * Returns null when the intent id maps to no tour. Only a newly built presenter gets reload();
	 * a retained one keeps its data.
	 */
	private TourPresenter obtainPresenter() {
		TourPresenter p = null;
		ContextFragment f = (ContextFragment) getFragmentManager()
				.findFragmentByTag("context");

		if (f == null) {
			Intent i = getIntent();
			AppModel model = AppModel.getInstance();
			int tourId = i.getExtras().getInt("tour");
			Tour t = (Tour) model.getItem(tourId);
			
			if (t != null){
				p = new TourPresenter(t);
				f = new ContextFragment(p);
				getFragmentManager().beginTransaction().add(f, "context")
						.commit();
				p.reload();
			}
		} else {
			p = (TourPresenter) f.getRetained();
		}

		return p;
	}

	private void leaveTour() {
		// The tour's notification is cancelled before finishing so it does not outlive the screen.
		AppModel.getInstance().getNotifications().getNotifier().cancel(presenter.getTour());
		finish();
	}

	@Override
	public long getNotificationId() {
		return R.id.notification_tour;
	}
	
	@Override
	public long getTourId() {
		return presenter.getTour().getId();
	}

	private void attachRegListener(){
		// Both guards are needed: without the regListener check, a second confirmed dialog would
		// attach a second listener.
		if (regPresenter != null && regListener == null){
			regListener = new TourLoadingListener(this);
			regPresenter.attachListener(regListener);
		}		
	}
	
	/**
	 * The spinner stays on while either task runs. For example, if the tour load has SUCCEEDED but
	 * the registration is STARTED, it stays visible.
	 */
	final void updateProgress(){
		setProgressBarIndeterminateVisibility(
				(presenter != null && presenter.getState() == TaskState.STARTED)
		|| (regPresenter != null && regPresenter.getState() == TaskState.STARTED));
	}
	
	@Override
	public void onResult(int requestCode, boolean result,
			Object data) {
		// Only a confirmed dialog matters, and its data must be a TourRegistration.
		if (result){
			if (regPresenter == null)
				regPresenter = obtainRegPresenter(true);
			
			regPresenter.setRegistration((TourRegistration) data);
			attachRegListener();
		}
	}
	
	public TourPresenter getPresenter() {
		return presenter;
	}

	public void reload() {
		presenter.reload();
	}	

	// region LoadingListener

	@Override
	public void showLoading() {
		updateProgress();
		invalidateOptionsMenu();
	}

	@Override
	public void hideLoading() {
		updateProgress();
		invalidateOptionsMenu();
	}	

	// endregion

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		
		presenter = obtainPresenter();
		if (presenter == null){
			setResult(RESULT_CANCELED);
			finish();
		} else{
			// An existing registration presenter is picked up and listened to, but none is created
			// here.
			regPresenter = obtainRegPresenter(false);
			attachRegListener();
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setTitle(R.string.tour);
			setContentView(R.layout.activity_pager);
	
			TourPagerAdapter pagerAdapter = new TourPagerAdapter(getPagerFragmentManager());
			ViewPager pager = (ViewPager) findViewById(R.id.activityPager);
			pager.setAdapter(pagerAdapter);
	
			SlidingTabLayout slidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
			slidingTabLayout.setViewPager(pager);
	
			setupDrawer(R.id.drawer_layout, R.id.left_drawer);
			presenter.attachListener(this);
			
			Tour tour = presenter.getTour();
			
			// Built as the tour string, ". ", then the formatted deadline. A rating range of 1800
			// to 2200 appends " 1800+2200"; the '+' joins as text because the left operand is
			// already a String.
			String sub = new StringBuilder()
					.append(getResources().getString(R.string.tour))
					.append(". ")
					.append(DateFormatter.format(tour.getDeadline()))
					.toString();
			
			RatingRange rr = tour.getRatingRange();
			if (rr != null)
				sub += " " + rr.getMin() + '+' + rr.getMax();
			
			AppModel.getInstance().getNotifications().getNotifier()
					.show(tour, sub);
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
		
		if (presenter != null){
			presenter.unregisterObserver(this);
			if (isFinishing())
				presenter.release();			
		}

		// Only the listener this instance attached is removed; the registration presenter itself
		// is left in its fragment.
		if (regPresenter != null && regListener != null)
			regPresenter.unregisterObserver(regListener);
			
		// Recomputed after unregistering, so the spinner reflects tasks still running.
		updateProgress();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tour_reload:
			reload();
			break;
		case R.id.tour_reg:
			register(true);
			break;
		case R.id.tour_reg_cancel:
			register(false);
			break;
		case R.id.tour_close:
			leaveTour();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}		
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean b;
		MenuItem regBtn = menu.findItem(R.id.tour_reg);
		MenuItem regCancelBtn = menu.findItem(R.id.tour_reg_cancel);
		MenuItem reloadBtn = menu.findItem(R.id.tour_reload);
		
		TaskState state = presenter.getState();		
		Tour tour = presenter.getTour();
		
		// Without a tour, only reload can be offered, and only after a finished load.
		if (tour == null){
			regBtn.setVisible(false);
			regCancelBtn.setVisible(false);
			b = (state == TaskState.SUCCEEDED || state == TaskState.FAILED);
			reloadBtn.setVisible(b);			
		} else{
			int status = tour.getStatus();
			// Status 2 hides reload.
			b = (status != 2) && 
					(state == TaskState.SUCCEEDED || state == TaskState.FAILED);
			reloadBtn.setVisible(b);
			
			AppModel model = AppModel.getInstance();
			boolean regAvailable = model.getAuth().isLoggedIn();
			// Registration is withheld when the user is not logged in, when a type-1 tour is past
			// its deadline, or when the status is 2.
			if (regAvailable && 
					(tour.getType() == 1
							&& tour.getDeadline() < System.currentTimeMillis() ||
							status == 2))
				regAvailable = false;
			
			// Registration buttons need a successful load, because isRegistered reads the loaded
			// data. Exactly one of the register and cancel buttons is shown, depending on whether
			// the current profile is registered.
			if (state == TaskState.SUCCEEDED && regAvailable){
				boolean isRegistered = presenter.isRegistered(
						model.getSettings().getProfileId());
				
				if (isRegistered){
					regBtn.setVisible(false);
					regCancelBtn.setVisible(true);					
				}else{
					regBtn.setVisible(true);
					regCancelBtn.setVisible(false);
				}				
			} else{
				regBtn.setVisible(false);
				regCancelBtn.setVisible(false);
			}
		}		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onLoadingFailed() {
		updateProgress();		
		invalidateOptionsMenu();
	}
}
