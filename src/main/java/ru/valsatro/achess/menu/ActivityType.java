package ru.valsatro.achess.menu;

/**
 * Типы окон.
 */
public enum ActivityType {
	
	/**
	 * Зал.
	 */
	HALL,
	
	/**
	 * Доска.
	 */
	BOARD,
	
	/**
	 * Окно с информацией об игроке.
	 */
	USER_INFO,
	
	/**
	 * Окно с вызовами.
	 */
	CHALS,
	
	/**
	 * Окно игры
	 */
	GAME,
}
