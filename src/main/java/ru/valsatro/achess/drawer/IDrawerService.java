package ru.valsatro.achess.drawer;

/**
 * Tells fragments whether the navigation drawer of their activity is open.
 */
public interface IDrawerService {
	boolean isDrawerOpen();
}
