package ru.valsatro.achess.chal;

import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.util.TimeControl;

/**
 * A challenge to a game: incoming (type 0) from the user uid, or outgoing (type 1) to it. Its id is
 * the challenger's user id, the number that CLEAR_CHAL, ACC_CHAL, DEC_CHAL and STOP_CHAL carry.
 */
public class Challenge {
	public static final int INCOMING = 0;
	public static final int OUTGOING = 1;

	public long id;
	public int type;
	public int uid;
	public User user;
	public int gameKind;
	public TimeControl tc;
	public boolean colorSeek;
	public boolean rated;
	public boolean restore;
	public boolean duet;
	public boolean blitz;
	public int fromLagMs;

	public Challenge(int gameKind, short from, short to, TimeControl tc, boolean colorSeek,
			boolean rated, boolean my) {
		this.gameKind = gameKind;
		this.id = from;
		this.type = my ? OUTGOING : INCOMING;
		this.uid = my ? to : from;
		this.tc = tc;
		this.colorSeek = colorSeek;
		this.rated = rated;
	}
}
