/*
 * Describes one user update. set fills the id, state and both ratings and clears the three updated
 * flags and lagMs, so those values from an earlier fill do not carry over.
 */
package ru.valsatro.achess.net;

public class UserUpd {
    public int id;
    public int state;
    public int reiting;
    public int blitzReiting;
	public boolean tsarUpdated;
    public int tsar;
    public boolean clubOrder;
    public boolean premove;
    public static final int ADD = 0;
    public static final int UPD = 1;
	public boolean premoveUpdated;

	public int lagMs;
	public boolean orderUpdated;

	public void set(int id, int state, int reiting, int blitzReiting) {
		this.id = id;
		this.state = state;
		this.reiting = reiting;
		this.blitzReiting = blitzReiting;
		tsarUpdated = false;
		premoveUpdated = false;
		orderUpdated = false;
		lagMs = 0;
	}
}
