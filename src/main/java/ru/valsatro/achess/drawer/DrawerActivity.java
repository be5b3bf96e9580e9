/*
 * Base for screens with a left navigation drawer. Drawer rows live in two lists indexed alike,
 * drawerActions and drawerAdapter. Adding and removing keeps them aligned, so a clicked position
 * maps straight to its action. showAction either starts the activity that owns an action, leaving
 * the action as the application context's menu request, or puts the action's fragment into
 * content_frame and records it as current in the shared drawer context. Subclasses give the layout
 * ids, the activity type and showDefaultView.
 */
package ru.valsatro.achess.drawer;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.DrawerContext;
import ru.valsatro.achess.menu.Actions;
import ru.valsatro.achess.menu.ActivityType;
import ru.valsatro.achess.menu.MenuAction;
import ru.valsatro.dchess.R;

/**
 * Activity with a navigation drawer; its content is the fragment of the current menu action.
 */
public abstract class DrawerActivity extends FragmentActivity implements IDrawerService {

	private static final String TAG = "DA";

	/**
	 * DRAWER_ACTIONS and DRAWER_TITLES are paired by index and must have the same length, because
	 * onCreate reads both with the same index.
	 */
	private static final MenuAction[] DRAWER_ACTIONS = { Actions.HALL_ACTION, Actions.CHAT_ACTION,
			Actions.ABOUT_ACTION };
	private static final int[] DRAWER_TITLES = { R.string.drawer_hall, R.string.n_chat, R.string.action_about };

	private final int layoutId;
	private final int drawerLayoutId;
	private final ActivityType type;

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private ArrayAdapter<String> drawerAdapter;
	private final List<MenuAction> drawerActions = new ArrayList<>();

	/**
	 * Both flags are volatile, so a value set on one thread is seen by any thread that reads it.
	 */
	private volatile boolean dialogActive;
	private volatile boolean dontInterrupt;

	public DrawerActivity(int layoutId, int drawerLayoutId, ActivityType type) {
		this.layoutId = layoutId;
		this.drawerLayoutId = drawerLayoutId;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		drawerLayout = findViewById(drawerLayoutId);
		drawerList = findViewById(R.id.left_drawer);
		drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1);
		drawerList.setAdapter(drawerAdapter);
		for (int i = 0; i < DRAWER_ACTIONS.length; i++) {
			addDrawerAction(DRAWER_ACTIONS[i], getString(DRAWER_TITLES[i]));
		}
		drawerList.setOnItemClickListener((parent, view, position, id) -> {
			drawerLayout.closeDrawer(drawerList);
			showAction(drawerActions.get(position));
		});
		drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();
			}
		});
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		// After a recreate the fragment manager restores the content fragment itself, so the
		// default view is shown only on a first create.
		if (savedInstanceState == null) {
			showDefaultView();
		}
	}

	protected void addDrawerAction(MenuAction action, String title) {
		drawerActions.add(action);
		drawerAdapter.add(title);
	}

	protected void removeDrawerAction(MenuAction action) {
		int pos = drawerActions.indexOf(action);
		if (pos >= 0) {
			drawerActions.remove(pos);
			// The adapter row at the same index is removed, which keeps the two lists aligned.
			drawerAdapter.remove(drawerAdapter.getItem(pos));
		}
	}

	protected List<MenuAction> getDrawerActions() {
		return drawerActions;
	}

	public abstract void showDefaultView();

	/**
	 * Shows the fragment of an action of this activity, or hands the action on to its activity.
	 */
	public void showAction(MenuAction action) {
		ApplicationContext ctx = ApplicationContext.getInstance();
		// An action whose class is not this activity's is stored as the menu request, and that
		// activity is started instead.
		if (!action.getActionClass().isInstance(this)) {
			ctx.setMenuRequest(action);
			startActivity(new Intent(this, action.getActionClass()));
			return;
		}
		// The request is cleared only when it is this very action, so a pending request for
		// another action is kept.
		if (ctx.getMenuRequest() == action) {
			ctx.setMenuRequest(null);
		}
		if (action.getFragmentClass() != null) {
			try {
				// newInstance needs a public constructor with no arguments. Its failure is
				// rethrown unchecked.
				Fragment fragment = action.getFragmentClass().newInstance();
				getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		setCurrentAction(action);
		drawerLayout.closeDrawer(drawerList);
		invalidateOptionsMenu();
	}

	/**
	 * Returns to the action shown before the current one.
	 */
	public void closeAction() {
		// The drawer context gives back the earlier action. When there is none, the default view
		// is shown.
		MenuAction action = ApplicationContext.getInstance().getDrawerContext().closeAction();
		if (action != null) {
			showAction(action);
		} else {
			showDefaultView();
		}
	}

	/**
	 * A fragment reports its own classes when it starts, so the current action and the checked row
	 * follow it. A pair of classes with no known action is ignored.
	 */
	public void onFragmentStarted(Class<?> activityClass, Class<?> fragmentClass) {
		MenuAction action = Actions.getByClass(activityClass, fragmentClass);
		if (action != null) {
			setCurrentAction(action);
		}
	}

	private void setCurrentAction(MenuAction action) {
		DrawerContext drawerContext = ApplicationContext.getInstance().getDrawerContext();
		if (drawerContext.getCurrentAction() != action) {
			drawerContext.setCurrentAction(action);
		}
		// An action that has no drawer row clears the checked row, so no stale highlight remains.
		int pos = drawerActions.indexOf(action);
		if (pos >= 0) {
			drawerList.setItemChecked(pos, true);
		} else {
			drawerList.clearChoices();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button toggles the drawer: it closes it if open, otherwise opens it.
		if (item.getItemId() == android.R.id.home) {
			if (isDrawerOpen()) {
				drawerLayout.closeDrawer(drawerList);
			} else {
				drawerLayout.openDrawer(drawerList);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean isDrawerOpen() {
		// Returns false while onCreate has not yet found the drawer layout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	public ActivityType getType() {
		return type;
	}

	public boolean isDialogActive() {
		return dialogActive;
	}

	public void setDialogActive(boolean dialogActive) {
		this.dialogActive = dialogActive;
	}

	public boolean isDontInterrupt() {
		return dontInterrupt;
	}

	public void setDontInterrupt(boolean dontInterrupt) {
		this.dontInterrupt = dontInterrupt;
	}
}
