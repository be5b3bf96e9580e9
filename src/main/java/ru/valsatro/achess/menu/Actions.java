/*
 * Defines the menu destinations as shared MenuAction constants, each pairing a menu item id with
 * the activity and fragment to show. Callers can look one up by its activity and fragment class,
 * but the lookup searches only the actions array.
 */
package ru.valsatro.achess.menu;

import androidx.fragment.app.Fragment;

import ru.valsatro.achess.AboutFragment;
import ru.valsatro.achess.MainActivity;
import ru.valsatro.achess.chat.ChatFragment;
import ru.valsatro.achess.game.pager.GameActivity;
import ru.valsatro.achess.hall.HallFragment;
import ru.valsatro.achess.hall.HallSettingsFragment;
import ru.valsatro.achess.hall.HelpFragment;
import ru.valsatro.achess.hall.RegDialog;
import ru.valsatro.dchess.R;

public class Actions {

	public static final MenuAction HALL_ACTION = new MenuAction(R.id.drawer_hall,
			ActivityType.HALL, MainActivity.class, HallFragment.class);

	public static final MenuAction CHAT_ACTION = new MenuAction(R.id.drawer_chat,
			ActivityType.HALL, MainActivity.class, ChatFragment.class);

	public static final MenuAction SETTINGS_ACTION = new MenuAction(
			R.id.action_hall_settings, ActivityType.HALL, MainActivity.class,
			HallSettingsFragment.class);

	public static final MenuAction ABOUT_ACTION = new MenuAction(R.id.about_program,
			ActivityType.HALL, MainActivity.class, AboutFragment.class);

	public static final MenuAction HELP_ACTION = new MenuAction(
			R.id.hall_help, ActivityType.HALL, MainActivity.class,
			HelpFragment.class);

	public static final MenuAction REG_ACTION = new MenuAction(
			R.id.action_reg, ActivityType.HALL, MainActivity.class,
			RegDialog.class);
	
	/**
	 * The cast selects the fragment-class constructor, since a bare null would match both the
	 * Class and String overloads.
	 */
	public static final MenuAction GAME_ACTION = new MenuAction(0, ActivityType.GAME, GameActivity.class,
			(Class<? extends Fragment>) null);
	
	/**
	 * REG_ACTION and GAME_ACTION are left out, so getByClass never returns them.
	 */
	public static final MenuAction[] actions = new MenuAction[] { HALL_ACTION,
			CHAT_ACTION, SETTINGS_ACTION, ABOUT_ACTION, HELP_ACTION
			};

	
	/**
	 * Returns the first entry whose activity and fragment classes both equal the arguments, or
	 * null if none does; both arguments must be non-null because equals is called on them.
	 */
	public static MenuAction getByClass(Class<?> actionClass, Class<?> fragmentClass) {
		for (MenuAction action : actions) {
			if (actionClass.equals(action.getActionClass())
					&& fragmentClass.equals(action.getFragmentClass())) {
				return action;
			}
		}
		return null;
	}
}
