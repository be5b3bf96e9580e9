/*
 * Mutable event record carrying a class, type, priority flag, id, code and payload object. set
 * copies every field from another event and shares its payload reference. clear restores all
 * fields to their defaults, so one instance can be reused.
 */
package ru.valsatro.achess.control;

public class ChessEvent {

    public int eclass;
    public byte type;
    public boolean priority;
    public long id;
    public long code;
    public Object obj;

    public ChessEvent() {
    }

    public ChessEvent(int eclass, byte type, boolean priority) {
        super();
        this.eclass = eclass;
        this.type= type;
        this.priority= priority;
    }

    public void set(ChessEvent s) {
        this.type= s.type;
        this.eclass= s.eclass;
        this.priority= s.priority;
        this.id= s.id;
        this.code= s.code;
        this.obj= s.obj;
    }

    public void clear() {
        this.type= 0;
        this.eclass= 0;
        this.priority= false;
        this.id= 0;
        this.code= 0;
        this.obj= null;
    }
}
