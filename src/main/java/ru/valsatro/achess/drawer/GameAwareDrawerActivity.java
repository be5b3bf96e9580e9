package ru.valsatro.achess.drawer;

import ru.valsatro.achess.menu.ActivityType;

/**
 * Drawer activity whose drawer also lists the open games.
 */
public abstract class GameAwareDrawerActivity extends DrawerActivity {

	public GameAwareDrawerActivity(int layoutId, int drawerLayoutId, ActivityType type) {
		super(layoutId, drawerLayoutId, type);
	}
}
