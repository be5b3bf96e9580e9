/*
 * Runs a chess-server connection on its own thread. It opens a TCP socket to the configured host
 * and port, sends a protocol-version message and waits for a sync sequence, then reads messages
 * through Proto and posts each non-empty event to the event controller. When reading ends while
 * not stopped, it closes the line and restores the session with a repair request carrying the
 * member id, credentials and game number, retrying until the server answers or stop is called.
 * Other threads send through processEvent and processTimerEvent, which share proto, sent,
 * connected and repFlag with the reader thread. Counters for lines, connections, repairs and
 * message types are reported by debug.
 */
package ru.valsatro.achess.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.Credentials;
import ru.valsatro.achess.control.EventController;
import ru.valsatro.achess.control.IApplicationContext;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.dchess.R;

public final class NCWorker implements Runnable
{
    private static final String TAG = "NCW";
    private static final int BUF_LEN = 2048;

    /**
     * Five minutes in ms (300000): if a send happens more than this long after the last received
     * message, the line is closed and repaired.
     */
    public static final long SERVER_SILENCE = 5 * 60000;
    private static final long LOG_INTERVAL = 60000;
    private static final int TIMEOUT = 10000;
    /**
     * Reuses the connect timeout: a repair answer is awaited for up to 10000 ms, and repair
     * attempts are spaced by REP_WAIT / 10 = 1000 ms.
     */
    public static final long REP_WAIT = TIMEOUT;
    /**
     * 15000 ms without any send before the timer sends a ping.
     */
    public static final long DELTA_PING = 1500 * 10;

    /**
     * Volatile because stop() sets it from another thread while the reader, connect and repair
     * loops poll it.
     */
    private volatile boolean stopFlag;
    /**
     * Set by rClose so only the first path that notices a failure closes the line; while set,
     * processEvent sends nothing. Cleared by run before reading and by a successful repair.
     */
    private boolean repFlag;

    private IProtoExtension protoExtension;

    public boolean connected; //TODO опасно туда-сюда, заменить на volatile
    private EventController ec;
    private HallController hc;
    private Config config;
    private Socket socket;
    private boolean reading;
    private InputStream tis;
    private OutputStream tos;
    private Proto proto;
    private ChessEvent ev = new ChessEvent();
    private IApplicationContext ctx;

    // tmp vars
    private long sent;
    /**
     * Time of the last received message; 0 after a repair request is sent, which turns off the
     * silence check until a message arrives.
     */
    private long got;
    /**
     * Next time a connecting message may be shown; together with numCon this limits that message
     * to one per LOG_INTERVAL.
     */
    private long toLog;
    private int numCon;
    private long inMsgs, outMsgs;
    private int conOk;
    private int conErr;
    private int lineOk;
    private int lineErr;
    private int repOk;
    private int repErr;

    // buffers
    private byte[] buf;
    private StringBuilder sbuf;

    private boolean transLiterate;

    /**
     * Received-message count per event type 0..127, cleared entry by entry when debug reports it.
     */
    private int[] packs;

    public NCWorker(IApplicationContext ctx, IProtoExtension protoExtension)
    {
        this.ctx = ctx;
        this.protoExtension = protoExtension;
        ec = ctx.getEventController();
        hc = ctx.getHallController();
        config = ctx.getConfig();

        // These buffers are handed to every Proto made on reconnect, so they are allocated once
        // per worker.
        buf = new byte[BUF_LEN];
        sbuf = new StringBuilder(128);
        transLiterate = ctx.toBeTransliterated();
        packs = new int[128];
    }

    @Override
    public void run()
    {
        int conResult;
        String errMsg = null;
        // With a known member id and a pending repair request from the application the session is
        // restored instead of opened anew; otherwise connect retries until the line is up or stop
        // is called, and the result is posted as a CON-class event.
        if(hc.getMemID() > 0 && ApplicationContext.getInstance().needToRepair())
        {
            repair(false, null); //TODO проверить ситуацию
        }
        else
        {
            conResult = connect();
            ec.putEvent((byte) conResult, ProtoConsts.CON, true);
        }

        repFlag = false;

        // The loop ends only through stopFlag; each read failure while running leads to a repair,
        // after which reading starts again.
        while(!stopFlag)
        {
            try
            {
                errMsg = readMsgs();
                if(!stopFlag)
                {
                    repair(true, errMsg);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Tries initSocket once per second until it returns CON_ON; if stop comes first the last
     * failing code, or CON_ERR when no attempt was made, is returned.
     */
    private int connect()
    {
        int conResult = ProtoConsts.CON_ERR;
        while(!stopFlag)
        {
            conResult = initSocket();
            if(conResult == ProtoConsts.CON_ON)
            {
                conOk++;
            }
            else
            {
                conErr++;
            }

            if(conResult == ProtoConsts.CON_ON)
            {
                break;
            }

            try
            {
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        }
        return conResult;
    }


    /**
     * Returns the read error from Proto, or the exception text with the last packet number
     * appended, or null when stopped. The field ev is cleared and refilled on every pass, and got
     * is updated after every successful read, NONE included.
     */
    private String readMsgs()
    {
        String errMsg = null;
        reading = true;
        try
        {
            while(!stopFlag)
            {
                ev.clear();
                if(!proto.readMsg(ev))
                {
                    errMsg = proto.getReadError();
                    break;
                }
                else
                {
                    byte evType = ev.type;
                    if(evType != ProtoConsts.NONE)
                    {
                        ec.putEvent(ev);
                        // Negative local codes and values above 127 are posted but not counted,
                        // since packs has 128 slots.
                        if(ev.type >= 0 && ev.type < 128)
                        {
                            packs[ev.type]++;
                        }
                        ++inMsgs;
                    }

                    // A DISC from the server stops the worker, so run does not repair afterwards.
                    if(evType == ProtoConsts.DISC)
                    {
                        stop();
                    }
                    got = time();
                }
            }
        }
        catch (Exception e)
        {
            int lp = 0; // last packet
            if(proto != null)
            {
                lp = proto.getLastPacket();
            }
            errMsg = e.getMessage() + ", lp=" + lp;
        }
        reading = false;
        return errMsg;
    }

    private long time()
    {
        return ctx.util().currentTimeMs();
    }

    /**
     * Calls rClose first so a sending thread that hits the same failure does not close the line
     * again. REP_OK and REP_NEW count as success and are posted as a REPAIR event carrying the
     * result; REP_NO (also returned on stop) closes the line and posts CON_OFF.
     */
    private boolean repair(boolean wait, String errMsg)
    {
        int result;
        rClose();
        // Passes the shared ev as the read buffer; this runs on the reader thread between reads,
        // so nothing else is filling it.
        result = repair(wait, ev, errMsg);
        if(result == ProtoConsts.REP_NO || result == ProtoConsts.REP_ERR)
        {
            close();
            ec.putEvent(ProtoConsts.CON_OFF, ProtoConsts.CON, true);
            repErr++;
            return false;
        }
        else
        {
            repOk++;
            repFlag = false;
            ec.putEvent(ProtoConsts.REPAIR, ProtoConsts.CON, false, result, null, 0);
            return true;
        }
    }

    /**
     * Retries until a line is up and the repair request gets any answer other than REP_ERR. Every
     * attempt except the first waits 1000 ms; the first waits too when wait is true, as after a
     * read failure. Returns REP_NO as soon as stopFlag is seen.
     */
    private int repair(boolean wait, ChessEvent ev, String errMsg)
    {
        int conResult;
        int cnt = 0;
        int repResult;
        while(true)
        {
            close();
            if(stopFlag)
            {
                return ProtoConsts.REP_NO;
            }
            if(wait || cnt > 0)
            {
                try
                {
                    Thread.sleep((REP_WAIT / 10));
                }
                catch (InterruptedException e)
                {
                }
            }
            if(stopFlag)
            {
                return ProtoConsts.REP_NO;
            }
            cnt++;
            conResult = initSocket();
            if(conResult != ProtoConsts.CON_ON)
            {
                continue;
            }
            repResult = repLine(ev, errMsg);
            if(repResult != ProtoConsts.REP_ERR)
            {
                break;
            }
        }
        return repResult;
    }

    /**
     * Scans at most 1024 bytes for the three-byte sequence: c1 holds the byte two back and c0 the
     * previous one. For input 0x10 0xa5 0x77 0x5a the match comes at the fourth byte; end of
     * stream or a 1025th byte gives CON_ERR.
     */
    private int readSync(InputStream tis) throws IOException
    {
        int c;
        int c0 = 0, c1 = 0;
        int len = 0;
        // wait for the sync sequence 0xa5 0x77 0x5a
        while(true)
        {
            c = tis.read();
            if(c < 0)
            {
                return ProtoConsts.CON_ERR;
            }
            if(++len > 1024)
            {
                return ProtoConsts.CON_ERR;
            }
            if(c == 0x5a && c0 == 0x77 && c1 == 0xa5)
            {
                return ProtoConsts.CON_ON;
            }
            c1 = c0;
            c0 = c;
        }
    }

    /**
     * On success sent is set to now, so the ping interval counts from the moment the line came up.
     */
    private int initSocket()
    {
        closeSocket();

        int result = initPlainSocket();

        if(result == ProtoConsts.CON_ON)
        {
            connected = true;
            ++lineOk;
            sent = time();
        }
        else
        {
            ++lineErr;
            closeSocket();
        }
        return result;
    }

    /**
     * The version message, and an extension-conflict log message if versions differ, are written
     * before readSync, and failures of these writes are ignored, so readSync alone decides the
     * result. Any IOException during connect or sync leaves CON_ERR.
     */
    private int initPlainSocket()
    {
        if(stopFlag)
        {
            return ProtoConsts.CON_ERR;
        }
        int result = ProtoConsts.CON_ERR;
        try
        {
            InetSocketAddress sa;
            sa = new InetSocketAddress(config.getHost(), config.getPort());
            long curTime = System.currentTimeMillis();
            // Example: the first attempt logs the address and sets the next log time 60000 ms
            // ahead; five quiet attempts raise numCon to 5, and the next logged message gets
            // ++numCon = 6 appended to the text.
            if(curTime >= toLog)
            {
                String s = ApplicationContext.getInstance().getString(R.string.connecting);
                if(++numCon > 1)
                {
                    s += numCon;
                }
                debug(s + sa);
                numCon = 0;
                toLog = curTime + LOG_INTERVAL;
            }
            else
            {
                ++numCon;
            }
            socket = new Socket();
            socket.connect(sa, TIMEOUT);
            tis = socket.getInputStream();
            tos = socket.getOutputStream();
            // Proto receives the local IP address bytes of this socket together with the shared
            // buffers.
            proto = new Proto(tis, tos, config.getZone(), socket.getLocalAddress().getAddress(), buf, sbuf, transLiterate, protoExtension);

            ChessEvent ev = ec.getFreeEvent();
            ev.type = ProtoConsts.PROTO_VER;
            ev.eclass = ProtoConsts.SEND;
            ev.priority = true;

            try
            {
                proto.writeMsg(ev);
            }
            catch (IOException e)
            {
            }
            // The event comes from the controller's pool and goes back there right after the
            // write.
            ec.release(ev);

            if(protoExtension != null)
            {
                if(protoExtension.getVersion() != proto.getVersion())
                {
                    ev = ec.getFreeEvent();
                    ev.type = ProtoConsts.LOG;
                    ev.obj = "Proto extension conflict: proto.ver=" + proto.getVersion()
                            + ", ext.ver=" + protoExtension.getVersion()
                            + ", app=" + config.getAppName()
                            + ", app.ver=" + config.getVersion();
                    try
                    {
                        proto.writeMsg(ev);
                    }
                    catch (IOException e)
                    {
                    }
                    ec.release(ev);
                }
            }
            result = readSync(tis);
        }
        catch (IOException e)
        {
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the flag before anything else so loops stop retrying; the DISC message uses a new event
     * rather than a pooled one and any write error is ignored before close.
     */
    public void stop()
    {
        stopFlag = true;
        if(proto != null)
        {
            ChessEvent ev = new ChessEvent();
            ev.type = ProtoConsts.DISC;
            ev.eclass = ProtoConsts.SEND;
            ev.priority = true;
            try
            {
                proto.writeMsg(ev);
            }
            catch (Exception e)
            {
            }
        }
        close();
    }

    /**
     * Closing the socket makes a read blocked on it fail, which ends readMsgs on the reader
     * thread.
     */
    public void close()
    {
        connected = false;
        sent = 0;
        try
        {
            if(proto != null)
            {
                proto.close();
            }
            if(socket != null)
            {
                socket.close();
            }
        }
        catch (Exception e)
        {
        }
        proto = null;
        socket = null;
    }

    /**
     * Does nothing while a failure is already being handled or after stop; otherwise closes once
     * and blocks sending until repair succeeds.
     */
    private void rClose()
    {
        if(!repFlag && !stopFlag)
        {
            close();
            repFlag = true;
        }
    }

    /**
     * A due server-time request, per proto.serverTimeReqToSend, takes precedence over a ping in
     * the same tick; both go through processEvent and so obey its send conditions.
     */
    public void processTimerEvent()
    {
        long curTime;
        if(!connected)
        {
            return;
        }
        curTime = time();
        // Local copy for the same reason as in processEvent.
        final Proto proto = this.proto;
        // ask for server time
        if(proto != null && curTime >= proto.serverTimeReqToSend)
        {
            ChessEvent evp = ec.getFreeEvent();
            evp.type = ProtoConsts.SERVER_TIME_REQ;
            evp.eclass = ProtoConsts.SEND;
            evp.priority = false;
            evp.id = 0;
            evp.obj = null;
            evp.code = 0;
            processEvent(evp);
            ec.release(evp);
        }
        else
        {
            if(sent > 0 && curTime - sent > DELTA_PING)
            {
                ChessEvent evp = ec.getFreeEvent();
                evp.type = ProtoConsts.PING;
                evp.eclass = ProtoConsts.SEND;
                evp.priority = false;
                evp.id = 0;
                evp.obj = null;
                evp.code = 0;
                processEvent(evp);
                ec.release(evp);
            }
        }
    }

    /**
     * Sends only SEND-class events while connected, not stopping and not repairing. Pings are
     * dropped unless at least DELTA_PING has passed since the last send: with sent = 100000 a ping
     * at 110000 returns, since 10000 < 15000.
     */
    public void processEvent(ChessEvent ev)
    {
        long curTime;
        // The reader thread may clear proto at any time, so this call keeps its own copy.
        final Proto proto = this.proto;
        if(!repFlag
           && proto != null
           && !stopFlag
           && ev.eclass == ProtoConsts.SEND
           && connected)
        {

            curTime = time();

            if(ev.type == ProtoConsts.PING)
            {
                if(sent <= 0 || curTime - sent < DELTA_PING)
                {
                    return;
                }
            }
            try
            {
                // Locks the Proto instance so writes from the timer and other callers don't
                // interleave on the stream.
                synchronized (proto)
                {
                    proto.writeMsg(ev);
                }
                sent = curTime;
                ++outMsgs;
                // Writing succeeded but nothing has arrived for more than SERVER_SILENCE, so the
                // line is closed for the reader to repair.
                if(got > 0 && curTime - got > SERVER_SILENCE)
                {
                    rClose();
                }
            }
            catch (IOException e)
            {
                rClose();
            }
        }
    }

    /**
     * Sends the repair request, then reads for up to REP_WAIT ms until a REPAIR message arrives;
     * other messages read meanwhile are not posted. The reply code masked with 3 yields 0..3, the
     * REP_ codes. A write failure, read exception or timeout gives REP_ERR, which makes the caller
     * retry.
     */
    private int repLine(ChessEvent ev, String errMsg)
    {
        if(stopFlag)
        {
            return ProtoConsts.REP_NO;
        }

        got = 0;

        try
        {
            Credentials cred = config.getCredentials();
            proto.writeRepair(hc.getMemID(), cred.getLogin(), cred.getPassword(), hc.gnum, errMsg);
        }
        catch (Exception e)
        {
            return ProtoConsts.REP_ERR;
        }

        long start = time();
        try
        {
            do
            {
                if(proto.readMsg(ev)
                   && ev.type == ProtoConsts.REPAIR)
                {
                    return (int) (ev.code & 3);
                }
            }
            while(time() - start <= REP_WAIT);
            //TODO Читать пока не истечёт время.
            // Данный код не способен выяснить неуспешность
            // при поступлении ProtoConsts.TIMER
        }
        catch (Exception e)
        {
        }
        return ProtoConsts.REP_ERR;
    }

    /**
     * Unlike close, drops proto without closing it and leaves repFlag alone; used between connect
     * attempts.
     */
    private void closeSocket()
    {
        sent = 0;
        connected = false;
        proto = null;
        if(socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
            socket = null;
        }
    }

    /**
     * Closing the socket's input stream also closes the socket, so the pending read fails and the
     * reader goes into repair.
     */
    public void testRepair()
    {
        try
        {
            tis.close();
        }
        catch (Exception e)
        {
        }
    }

    public void testClose()
    {
        close();
    }

    private void debug(String msg)
    {
        ApplicationContext.getInstance().showMessage(msg);
    }

    /**
     * Appends flags, counters and per-type counts; each reported type count is reset, so the next
     * call shows only messages received since this one.
     */
    public void debug(StringBuilder sb)
    {
        if(sb.length() > 0)
        {
            sb.append(", ");
        }
        sb.append("NC: stop=").append(stopFlag)
                .append(" rep=").append(repFlag)
                .append(" read=").append(reading)
                .append(" in=").append(inMsgs)
                .append(" out=").append(outMsgs)
                .append(", line: ok=").append(lineOk).append(" err=").append(lineErr)
                .append(", con: ok=").append(conOk).append(" err=").append(conErr)
                .append(", rep: ok=").append(repOk).append(" err=").append(repErr);
        sb.append(", ec=#").append(ec.hashCode());
        sb.append(", ctx=#").append(ctx.hashCode());
        sb.append(", packs:");
        for(int i = 0; i < 128; i++)
        {
            if(packs[i] > 0)
            {
                sb.append(' ').append(i).append('=').append(packs[i]);
                packs[i] = 0;
            }
        }
    }

    public boolean isActive()
    {
        return !stopFlag;
    }
}
