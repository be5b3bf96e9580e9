/*
 * Data for one user added to the list, reused through ObjectCache. set fills the main fields and
 * resets category to 0 and blitzReiting and lagMs to -1; fields it does not touch, such as guest,
 * male, android or mobile, keep whatever they held before, including values from a previous use of
 * a pooled object.
 */
package ru.valsatro.achess.net;

public class UserAdd
{
    public int id;
    public String name;
    public int reiting;
    public int state;//status
    public boolean wildOrder;
    public boolean dnd;
    public int tsar;
    public boolean male;
    public boolean guest;
    public boolean tutor;
    public boolean comp;
    public boolean gdnd;
    public int rmark;
    public int gmark;
    public int category;
    public int blitzReiting;
    public boolean premove;
    public int gnum;
    public int lagMs;
    public boolean liver;
    public boolean clubForum;
    public boolean android;
    public boolean mobile;

    public void set(int id, String name, int reiting, int state,
                    boolean dnd, int tsar, boolean comp, boolean gdnd,
                    boolean premove,
                    int gnum)
    {
        this.id = id;
        this.name = name;
        this.reiting = reiting;
        this.state = state;
        this.dnd = dnd;
        this.tsar = tsar;
        this.comp = comp;
        this.gdnd = gdnd;
        this.premove = premove;
        this.gnum = gnum;
        this.category = 0;
        this.blitzReiting = -1;
        this.lagMs = -1;
    }
}
