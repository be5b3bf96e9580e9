package ru.valsatro.achess.net;

import ru.valsatro.achess.util.Util;

/**
 * The left-time flags are true only after the matching setter is called; constructors never set
 * them.
 */
public class GameStop {
	
	/**
	 * Итог партии
	 */
	private int result;
	
	/**
	 * Идентификатор партии на сервере
	 */
	private int gameId;
	
	/**
	 * Секунды, оставшиеся у белых.
	 */
	private int wLeftSec;
	
	/**
	 * Секунды, оставшиеся у черных.
	 */
	private int bLeftSec;
	
	private int cause;

	private boolean wLeftSet;
	
	private boolean bLeftSet;
	
	private int color;

	/**
	 * Remaining seconds stay 0 and unflagged here.
	 */
	public GameStop(int gameId, int result, int cause, int color) {
		this.gameId = gameId;
		this.result = result;
		this.cause = cause;
		this.color = color;
	}
	
	/**
	 * Sets the seconds without setting wLeftSet or bLeftSet, so is*LeftSet still returns false.
	 */
	public GameStop(int result, int wLeftSec, int bLeftSec) {
		this.result = result;
		this.wLeftSec = wLeftSec;
		this.bLeftSec = bLeftSec;
	}
	
	@Override
	public String toString() {
		// Text comes from the result code only.
		return Util.gameResultToString(this.result);
	}

	/**
	 * @return the bLeftSec
	 */
	public int getBLeftSec() {
		return bLeftSec;
	}

	/**
	 * @return the cause
	 */
	public int getCause() {
		return cause;
	}

	public int getColor() {
		return color;
	}

	/**
	 * @return the gameId
	 */
	public int getGameId() {
		return gameId;
	}

	/**
	 * @return the result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @return the wLeftSec
	 */
	public int getWLeftSec() {
		return wLeftSec;
	}

	/**
	 * @return the bLeftSet
	 */
	public boolean isBLeftSet() {
		return bLeftSet;
	}

	/**
	 * @return the wLeftSet
	 */
	public boolean iswLeftSet() {
		return wLeftSet;
	}

	/**
	 * @param bLeftSec
	 *            the bLeftSec to set
	 */
	public void setBleftSec(int bLeftSec) {
		this.bLeftSec = bLeftSec;
		// Marks the value as supplied, as distinct from the default 0.
		this.bLeftSet = true;
	}

	/**
	 * @param cause
	 *            the cause to set
	 */
	public void setCause(int cause) {
		this.cause = cause;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(int result) {
		this.result = result;
	}

	/**
	 * @param wLeftSec
	 *            the wLeftSec to set
	 */
	public void setWleftSec(int wLeftSec) {
		this.wLeftSec = wLeftSec;
		this.wLeftSet = true;
	}
}
