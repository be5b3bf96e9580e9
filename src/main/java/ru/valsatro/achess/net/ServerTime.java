/*
 * Records one server-time exchange: when the request was sent, two server timestamps from the
 * reply, and reqGot taken from the application clock at construction, so it should be built when
 * the reply is handled.
 */
package ru.valsatro.achess.net;

import ru.valsatro.achess.control.ApplicationContext;

public class ServerTime
{
    public long reqSent;
    public long reqGot;
    public long serverTime1;
    public long serverTime2;

    public ServerTime(long reqSent, long serverTime1, long serverTime2)
    {
        this.reqSent = reqSent;
        this.reqGot = ApplicationContext.getInstance().util().currentTimeMs();
        this.serverTime1 = serverTime1;
        this.serverTime2 = serverTime2;
    }
}
