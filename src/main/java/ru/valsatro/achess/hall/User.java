/*
 * Holds one hall player's state as received from the server, built from a UserAdd and refreshed
 * wholesale by another UserAdd or partially by a UserUpd. It also keeps a challenge flag and a lag
 * value whose setters report whether anything changed, so callers notify listeners only on a real
 * change.
 */
package ru.valsatro.achess.hall;

import ru.valsatro.achess.net.UserAdd;
import ru.valsatro.achess.net.UserUpd;
import ru.valsatro.achess.ui.GridDataObject;

public class User extends GridDataObject {
    /**
     * State codes that UserGridDataModel maps to state icons.
     */
    public static final int FREE =       0;
    public static final int CPLAY =      3;
    public static final int TSPLAY =     4;
    public static final int TPLAY =      2;
    public static final int OPLAY =      1;

    public static final int SOLO =     6;
    public static final int DUET =     5;

    public static final int MOVE_CLICK = 1;
    public static final int MOVE_DAD =   2;
    public static final int MOVE_BOTH =  3;

    public String name;
    public int state;
    public int gnum;
    public int category;
    public boolean tutor;
    public boolean dnd;
    public boolean gdnd;
    public boolean mark;
    public boolean friend;

    public int tsar;
    public boolean comp;
    public boolean premove;
    public boolean wildOrder;
    public int move;
    public boolean live;
    public boolean mobile;
    public boolean android;
    public boolean male;

    public int reiting;
    public int blitzReiting;

    /**
     * A negative lag from the server is stored as -1, so -250 becomes -1; move starts as
     * MOVE_CLICK and live and mark as false.
     */
    public User(UserAdd ua) {
       super(ua.id);
       this.reiting =   ua.reiting;
       this.blitzReiting =   ua.blitzReiting;
       this.state   =   ua.state;
       this.dnd = ua.dnd;
       this.gdnd = ua.gdnd;
       this.mark = false;
       this.tsar = ua.tsar;
       this.comp = ua.comp;
       this.name = ua.name;
       this.premove = ua.premove;
       this.gnum = ua.gnum;
       this.category = ua.category;
       this.tutor = ua.tutor;
       move = MOVE_CLICK;
       live = false;
       this.mobile = ua.mobile;
       this.android = ua.android;
       this.male = ua.male;
       this.lagMs = (ua.lagMs >= 0 ? ua.lagMs : -1);
    }

    /**
     * Leaves mark, move, friend and wildOrder as they were, but still resets live to false.
     */
    public void set(UserAdd ua) {
        this.reiting =   ua.reiting;
        this.blitzReiting =   ua.blitzReiting;
        this.state   =   ua.state;
        this.tsar = ua.tsar;
        this.live = false;
        this.premove = ua.premove;
        this.lagMs = (ua.lagMs >= 0 ? ua.lagMs : -1);
        this.mobile = ua.mobile;
        this.android = ua.android;
        this.name = ua.name;
        this.comp = ua.comp;
        this.gnum = ua.gnum;
        this.dnd = ua.dnd;
        this.gdnd = ua.gdnd;
        this.category = ua.category;
        this.tutor = ua.tutor;
        this.male = ua.male;

    }

    /**
     * Partial update: tsar and premove change only when their flags are set and a rating only when
     * positive, so a UserUpd with reiting 0 keeps the old value; state and lag are always
     * replaced.
     */
    public void set(UserUpd uu) {
        this.live = false;
        this.state   =   uu.state;
        if (uu.tsarUpdated) this.tsar = uu.tsar;
        if (uu.premoveUpdated) this.premove = uu.premove;
        this.lagMs = (uu.lagMs >= 0 ? uu.lagMs : -1);
        if (uu.reiting > 0) this.reiting = uu.reiting;
        if (uu.blitzReiting > 0) this.blitzReiting = uu.blitzReiting;
    }

    public User() {
       super(0);
    }

    public User(int id, String name) {
        super(id);
        this.name = name;
    }

    private boolean challenged;

    /**
     * Returns true only when the flag actually flips, e.g. false to true; setting the same value
     * again returns false.
     */
    public synchronized boolean setChallenged(boolean inChallenge) {
        if (challenged == inChallenge) return false;
        challenged = inChallenge;
        return true;
    }

    public synchronized boolean isChallenged() {
        return challenged;
    }

    @Override
    public String toString() {
        return "u." + id + " " + name + " r="+reiting;
    }

    private int lagMs;

    public int getLagMs() {
        return lagMs;
    }

    /**
     * Stores ms as given, without the -1 normalisation the constructor applies, and returns
     * whether it changed.
     */
    public boolean setLagMs(int ms) {
        if (ms == lagMs) return false;
        lagMs = ms;
        return true;
    }

}
