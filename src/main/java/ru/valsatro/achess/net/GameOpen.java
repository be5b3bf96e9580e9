/*
 * Holds the state of one opened game as public mutable fields that callers read and assign
 * directly. A constructor sets only its own arguments, and every other field keeps its Java
 * default until assigned.
 */
package ru.valsatro.achess.net;

import java.util.List;

import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.util.TimeControl;

public class GameOpen {
	
	public int me;
	/** Признак блица */
	public boolean blitz;
	public boolean tsar;
	public boolean solo;
	/** Признак seance */
	public boolean seance;
	/** Признак duet */
	public boolean duet;
	/** Признак common tour */
	public boolean commonTour;
	/**
	 * Starts at -1 rather than the int default of 0.
	 */
	public int tsarLevel = -1;
	/** Идентификатор игры на сервере */
	public int game_id;
	/** Идентификатор белых */
	public int wuid;
	/** Идентификатор черных */
	public int buid;
	/** Данные белых */
	public User white;
	/** Данные черных */
	public User black;
	/** Зрители */
	public List<Integer> viewers;
	/** События */
	public List<Object> events;

	public int wMatchPoints;
	public int bMatchPoints;

	public int state;
	public TimeControl tcw;
	public TimeControl tcb;
	public long wLeft;
	public long bLeft;
	public long begin;
	
	public int result;
	
	public String wname;
	public String bname;
	
	public boolean wPremove, bPremove;
	
	public boolean followWhite;
	public boolean followBlack;
	public String liveName;
	
	public int moveColor;

    public boolean tour;

	public boolean clubChat;

    /*
	 * Множитель компенсации лагов, -1 - по умолчанию
     */
	public int lagCompensation = -1;

    public int rmark;
    public int gmark;

    public int delay;

	public int tourMark;

	/**
	 * Sets the server id, both player ids, each side's time control and remaining time, and the
	 * tour and club-chat flags.
	 */
	public GameOpen(int gameId, int wuid, int buid,
					TimeControl tcw, TimeControl tcb,
					long wLeft, long bLeft,
					boolean tour, boolean clubChat) {
		this.game_id = gameId;
		this.wuid = wuid;
		this.buid = buid;
		this.tcw = tcw;
		this.tcb = tcb;
		this.wLeft = wLeft;
		this.bLeft = bLeft;
		this.tour = tour;
		this.clubChat = clubChat;
	}

	/**
	 * Short form holding only the remaining times and the result, so game_id and the player ids
	 * stay 0 and the time controls stay null.
	 */
	public GameOpen(long wLeft, long bLeft, int result) {
		this.wLeft = wLeft;
		this.bLeft = bLeft;
		this.result = result;
	}

}
