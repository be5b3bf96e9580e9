/*
 * Tournament info record tagged with a message code. Some constants share a number (TOUR and
 * SEANCE_SCHEME are 5, BYE and ROUND_SCHEME are 1), so each group is read against its own field.
 */
package ru.valsatro.achess.net;

public class TourInfo
{
    public static final int ROUND_SCHEME = 1;
    public static final int SWISS_SCHEME = 2;
    public static final int TEAM = 3;
    public static final int PLACE = 4;
    public static final int TOUR = 5;
    public static final int SEANCE_SCHEME = 5;
    public static final int SPLACE = 6;
    public static final int TOUR_CANCELED = 7;
    public static final int ANOUNCE = 8;
    public static final int ROUND_START = 9;
    public static final int PAIRING = 10;
    public static final int BYE = 1;
    public static final int PLAYER = 2;

    public int memId;
    public int rounds;
    public int scheme;
    public int group;
    public int add;
    public int min;
    public String name;
    public int code;
    public int stage = 0;
    public int minLeft = 0;
    public int minBeg = 0;
    public int points;
    public int place;

    public TourInfo(int code)
    {
        this.code = code;
    }

	/**
	 * points holds twice the score: 7 gives "3" plus ".5", that is "3.5", and 8 gives "4".
	 */
	public String pointsToString()
	{
		// points are stored doubled to hold half points
		String p = String.valueOf(points / 2);
		if(0 != (points % 2))
		{
			p += ".5";
		}
		return p;
	}

}
