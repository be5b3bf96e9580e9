/*
 * User settings: sound, popups, queen, premove and draw confirmation flags, a default game of 5
 * minutes with no addition, opponent rating bounds, time-control bounds and rating display order.
 * The time-control setters store -1, the value of UNDEFINED, for inputs they reject.
 */
package ru.valsatro.achess.net;

import ru.valsatro.achess.control.ShowRatingType;

public class Uconfig
{
    public static final int UNDEFINED = -1;
    public boolean sound;
    public boolean queen;
    public boolean popup;
    public boolean premove;
    public boolean drawConfirmation;
    public int gameTimeMin = 5;
    public int gameTimeAdditionSec = 0;
    public int minimalOpponentRating;
    public int maximalOpponentRating;
    public int minimalOpponentBlitzRating;
    public int maximalOpponentBlitzRating;
    public int minTcAdd;
    public int maxTcAdd;
    public int minTcMin;
    public int maxTcMin;
    public boolean ignoreComps;
    public boolean noPremove;
    public ShowRatingType showOrder;

    /**
     * Unlike the other three setters, zero is kept here: setMaxTcAdd(0) stores 0, while
     * setMinTcAdd(0) stores -1.
     */
    public void setMaxTcAdd(int val)
	{
		maxTcAdd = val < 0 ? -1 : val;
	}

	public void setMaxTcMin(int val)
	{
		maxTcMin = val <= 0 ? -1 : val;
	}

	public void setMinTcAdd(int val)
	{
		minTcAdd = val <= 0 ? -1 : val;
	}

	public void setMinTcMin(int val)
	{
		minTcMin = val <= 0 ? -1 : val;
	}
}
