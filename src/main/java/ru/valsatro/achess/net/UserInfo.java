/*
 * Keeps a user's profile counters and session results, mostly as public fields, for the uid given
 * to the constructor. Only the time-control limits and the inactive value go through setters with
 * extra logic; the other fields are read and written directly.
 */
package ru.valsatro.achess.net;

public class UserInfo {
	public int uid;
	public int dbId;
	public boolean ignoreComp;
	public boolean inBlackList;
	private long registered;
	public boolean inFriendsList;
	public boolean noPremoveOpp;
	public int win, lose, drow;
	public int cwin, close, cdrow;
	public int bwin, blose, bdrow;
	public int maxOppReit, minOppReit, maxOppBReit, minOppBReit;
	public int maxReit, maxCReit, maxBReit;
	public boolean follow;
	public int inactive;
	/**
	 * Set to true by setInactive, so a reader can tell a supplied 0 from a value that was never
	 * filled.
	 */
	public boolean inactiveSet;
	private int winTours;
	public int sessionWin, sessionLose, sessionDraw;
	public int sessionCWin, sessionCLose, sessionCDraw;
	public int sessionBWin, sessionBLose, sessionBDraw;
	public int sessionDeltaRating, sessionDeltaCRating, sessionDeltaBRating;
	public long sessionStarted;
	public int minTcSec;
	public int minTcMin;
	public int maxTcSec;
	public int maxTcMin;
	public int lagMs;
	
	public UserInfo(int uid) {
		this.uid = uid;
	}
	
	public long getRegistered() {
		return registered;
	}
	public int getWinTours() {
		return winTours;
	}
	public void setInactive(int inactive) {
		this.inactive = inactive;
		this.inactiveSet = true;
	}
	public void setMaxTcMin(int maxTcMin) {
		// Zero or negative becomes -1, so 0 is never stored for this limit; setMaxTcSec below
		// differs by keeping 0 and mapping only negatives to -1.
		this.maxTcMin = maxTcMin<=0 ? -1 : maxTcMin;
	}
	public void setMaxTcSec(int maxTcSec) {
		this.maxTcSec = maxTcSec<0 ? -1 : maxTcSec;
	}
	public void setMinTcMin(int minTcMin) {
		this.minTcMin = minTcMin<=0 ? -1 : minTcMin;
	}
	public void setMinTcSec(int minTcSec) {
		this.minTcSec = minTcSec<=0 ? -1 : minTcSec;
	}
	public void setRegistered(long registered) {
		this.registered = registered;
	}
	public void setWinTours(int winTours) {
		this.winTours = winTours;
	}
	
}
