/*
 * Hall screen that builds on the drawer-based base activity and listens for incoming challenges.
 * It keeps the toolbar's do-not-disturb and challenges icons in step with the config and the
 * challenge model. onStart registers the listener and opens a pending game if one is recorded, and
 * onDestroy unregisters it. Every menu change goes through syncMenu, which invalidates only after
 * the menu exists, so the icons are rebuilt in onPrepareOptionsMenu.
 */
package ru.valsatro.achess;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.core.view.MenuCompat;

import ru.valsatro.achess.chal.Challenge;
import ru.valsatro.achess.chal.ChallengeModel;
import ru.valsatro.achess.chal.ChallengesActivity;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.hall.RegActivity;
import ru.valsatro.achess.menu.Actions;
import ru.valsatro.achess.menu.ActivityType;
import ru.valsatro.achess.menu.MenuAction;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.dchess.R;

public class MainActivity extends RegActivity implements ChallengeModel.IChallengeModelListener {
	private static final String TAG = "MA";
	private ApplicationContext ctx;

	private boolean menuCreated;
	private boolean hasIncomingChals;

	/**
	 * Reads the singleton that AChessApplication.onCreate published, so it runs before any of the
	 * lifecycle methods.
	 */
	public MainActivity() {
		super(R.layout.activity_main, R.id.drawer_layout, ActivityType.HALL);
		ctx = ApplicationContext.getInstance();
	}

	private void settings() {
		showAction(Actions.SETTINGS_ACTION);
	}

	private void help() {
		showAction(Actions.HELP_ACTION);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		ctx.getHallController().addInChallengeListener(this);
		// Only a positive id from clearLastGameId opens the board; zero or a negative value does
		// nothing.
		int id = ctx.clearLastGameId();
		if (id > 0) {
			ctx.getBoardController().showGame(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ctx.getHallController().getInChallengeModel().removeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuCreated = true;
		getMenuInflater().inflate(R.menu.main, menu);
		MenuCompat.setGroupDividerEnabled(menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// While the drawer is open, both hall icons are hidden. Otherwise the icons follow the
		// current state, and hasIncomingChals records what was drawn so that updateAllChalsBtn can
		// tell when a redraw is needed.
		boolean drawerOpen = isDrawerOpen();
		MenuItem dnd = menu.findItem(R.id.action_hall_dnd);
		MenuItem allChals = menu.findItem(R.id.action_hall_all_chals);
		Config config = ctx.getConfig();

		if (drawerOpen) {
			dnd.setVisible(false);
			allChals.setVisible(false);
		} else {
			dnd.setVisible(true);
			dnd.setIcon(config.isDnd() ? R.drawable.dnd_on : R.drawable.dnd_off);

			allChals.setVisible(true);
			hasIncomingChals = ctx.getHallController().getInChallengeModel().hasChallenges();
			allChals.setIcon(hasIncomingChals ? R.drawable.chals_on : R.drawable.chals);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
		int id = menuItem.getItemId();

		// Each handled id returns true, and any other id falls through to the base class.
		if (id == R.id.action_hall_dnd) {
			dndClicked();
		} else if (id == R.id.action_hall_settings) {
			settings();
		} else if (id == R.id.action_about) {
			showAction(Actions.ABOUT_ACTION);
		} else if (id == R.id.action_hall_all_chals) {
			startActivity(new Intent().setClass(this, ChallengesActivity.class));
		} else if (id == R.id.hall_help) {
			help();
		} else if (id == R.id.menu_close) {
			closeAction();
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	private void dndClicked() {
		Config config = ctx.getConfig();
		boolean newValue = !config.isDnd() ;

		dnd(newValue);
	}

	/**
	 * Acts only when the value actually changes. It stores the new flag, sends a DND event
	 * carrying 1 for on or 0 for off, and requests a menu refresh so the icon switches. For
	 * example, calling it twice with true sends one event.
	 */
	public void dnd(boolean value) {
		Config config = ApplicationContext.getInstance().getConfig();
		if (config.isDnd() != value) {
			config.setDnd(value);
			ctx.getEventController().putEvent(ProtoConsts.DND, ProtoConsts.SEND, false, value ? 1L : 0L, null, 0);
			syncMenu();
		}
	}

	private void syncMenu() {
		if (menuCreated) {
			// runOnUiThread lets syncMenu be called from any thread, including the challenge
			// callbacks.
			runOnUiThread(() -> invalidateOptionsMenu());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A pending menu request is shown only when it targets the hall; requests for other
		// activity types are ignored here.
		MenuAction action = ctx.getMenuRequest();
		if (action != null) {
			if (action.getActivityType() == ActivityType.HALL) {
				showAction(action);
			}
		}
		syncMenu();
	}

	@Override
	public void showDefaultView() {
		showAction(Actions.HALL_ACTION);
	}

	/**
	 * Compares the model's current state with the state last drawn. For example, if the icon was
	 * drawn as empty (false) and a challenge is now present (true), the menu is rebuilt; if the
	 * two are equal, the refresh is skipped.
	 */
	private void updateAllChalsBtn() {
		boolean inChallenges = ctx.getHallController().getInChallengeModel().hasChallenges();

		if (hasIncomingChals != inChallenges) {
			syncMenu();
		}
	}

	@Override
	public void challengeAdded(Challenge chal) {
		Config config = Config.getInstance();

		// The button is updated even when the application is inactive. Sound and popup fire only
		// when it is active, no dialog is showing and interruption is allowed, and each is
		// controlled by its own player setting.
		updateAllChalsBtn();
		if (!ctx.isActive()) return;

		if (!isDialogActive() && !isDontInterrupt()) {
			if (config.getPlayerConfig().isSound()) {
				ctx.util().beep(getApplicationContext());
			}

			if (config.getPlayerConfig().isPopup()) {// не для восстановленных
				if (!chal.restore) {
					ctx.getScreenService().onChallenge();
				}
			}
		}
	}

	@Override
	public void challengeRemoved(Challenge chal) {
		updateAllChalsBtn();
	}

	@Override
	public void challengesCleared() {
		updateAllChalsBtn();
	}

	private void test() {
	}

}
