package ru.valsatro.achess.menu;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Действие меню: перейти в определенную Activity, вызвав фрагмент.
 */
public class MenuAction {

	/**
	 * Shared mutable list; anything added to it is seen by every user.
	 */
	public static final List<MenuAction> EMPTY_LIST = new ArrayList<MenuAction>();

	/**
	 * Идентификатор пункта меню
	 */
	private int menuId;

	/**
	 * Категория
	 */
	private int categoryId;

	/**
	 * Тип активности
	 */
	private ActivityType activityType;

	/**
	 * Класс Activity
	 */
	private Class<? extends Activity> actionClass;

	/**
	 * Класс фрагмента.
	 */
	private Class<? extends Fragment> fragmentClass;
	
	/**
	 * Заголовок активности
	 */
	private String title = "Game";

	/**
	 * @param menuId
	 * @param activityType
	 * @param actionClass
	 * @param fragmentClass
	 */
	public MenuAction(int menuId, ActivityType activityType,
			Class<? extends Activity> actionClass,
			Class<? extends Fragment> fragmentClass) {
		// Category defaults to 0.
		this(menuId, 0, activityType, actionClass, fragmentClass);
	}

	/**
	 * @param menuId
	 * @param categoryId
	 * @param activityType
	 * @param actionClass
	 * @param fragmentClass
	 */
	public MenuAction(int menuId, int categoryId, ActivityType activityType,
			Class<? extends Activity> actionClass,
			Class<? extends Fragment> fragmentClass) {
		this.menuId = menuId;
		this.categoryId = categoryId;
		this.activityType = activityType;
		this.actionClass = actionClass;
		this.fragmentClass = fragmentClass;
	}
	
	/**
	 * @param menuId
	 * @param activityType
	 * @param actionClass
	 * @param title
	 */
	public MenuAction(int menuId, ActivityType activityType,
			Class<? extends Activity> actionClass, String title) {
		this(menuId, 0, activityType, actionClass, title);
	}

	/**
	 * @param menuId
	 * @param categoryId
	 * @param activityType
	 * @param actionClass
	 * @param title
	 */
	public MenuAction(int menuId, int categoryId, ActivityType activityType,
			Class<? extends Activity> actionClass, String title) {
		// Title-based actions have no fragment class.
		this(menuId, categoryId, activityType, actionClass, (Class<? extends Fragment>) null);
		// Set after delegation, replacing the default "Game".
		this.title = title;
	}

	public Class<? extends Activity> getActionClass() {
		return actionClass;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public Class<? extends Fragment> getFragmentClass() {
		return fragmentClass;
	}

	public int getMenuId() {
		return menuId;
	}

	@Override
	public String toString() {
		return "activityType=" + activityType + ", category=" + categoryId
				+ ", menuId=" + menuId + ", fragment=" + (fragmentClass == null ? null : fragmentClass.getName());
	}

	/**
	 * @return
	 */
	public String getTitle() {
		return title;
	}
}
