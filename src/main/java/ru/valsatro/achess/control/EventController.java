/*
 * Runs one worker thread that takes events from two bounded queues and passes each to the
 * controller for its class. Producers call putEvent, which copies the data into a pooled
 * ChessEvent under a single lock, queues it as priority or normal and wakes the worker. The worker
 * takes a timer tick first when one is due, then priority events, then normal ones. It returns
 * each queued event to the pool once processing is done. initService must run before startService,
 * since processing uses the controllers it fetches.
 */
package ru.valsatro.achess.control;

import java.util.ArrayDeque;
import java.util.Deque;

import ru.valsatro.achess.board.BoardController;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.achess.net.NetworkController;
import ru.valsatro.achess.net.ProtoConsts;

public class EventController implements IService {
    /**
     * Each queue holds at most this many events; put drops any extra event without notice.
     */
    private final static int QUEUE_MAX_SIZE = 1024;
    /**
     * Most spare events kept for reuse; release lets any beyond this go.
     */
    private final static int FREE_MAX_SIZE  = 128;
    /**
     * Period in ms of the TIMER2 tick; the TIMER tick comes every DELTA_TICKS_MS.
     */
    private final static long DELTA_TICKS_SEC    = 1000;
    private final static long DELTA_TICKS_MS     = 200;
    
    private Controller controller;
    private BoardController boardController;
    private HallController hall;
    private Thread worker;
    private volatile boolean active;
    private IApplicationContext ctx;
    /**
     * Timer events are shared fields, not pooled ones, which is why the worker never releases
     * timer-class events.
     */
    private ChessEvent timerEvent = new ChessEvent(ProtoConsts.TIMER_CLASS,
    		                           ProtoConsts.TIMER, true);
    private ChessEvent timer2Event = new ChessEvent(ProtoConsts.TIMER_CLASS,
                                               ProtoConsts.TIMER2, true);
    /**
     * Next due times in ms; both start at 0, so the first getEvent returns a TIMER2 tick at once.
     */
    private long timerSec;
    private long timerMs;
    /**
     * Counts put calls since debug last reset it, dropped events included.
     */
    private int put;
    
    private Object eventLock = new Object();
    private Deque<ChessEvent> events = new ArrayDeque<ChessEvent>(FREE_MAX_SIZE);
    private Deque<ChessEvent> pevents = new ArrayDeque<ChessEvent>(FREE_MAX_SIZE);
    private Deque<ChessEvent> free = new ArrayDeque<ChessEvent>(FREE_MAX_SIZE);
    private IEventProcessor subProcessor;

    /**
     * Takes a spare event under the lock, or makes a new one when the pool is empty.
     */
    public ChessEvent getFreeEvent() {
    	ChessEvent ce;
    	synchronized(eventLock) {
    		ce = free.poll();
    	}
    	return (ce == null) ? new ChessEvent() : ce;
    }

    /**
     * The caller must already hold eventLock.
     */
    private ChessEvent getFree() {
        ChessEvent ce = free.poll();
        return (ce == null) ? (new ChessEvent()) : ce;
    }
    
    /**
     * A null event is ignored. The event is cleared before pooling and may be handed out again, so
     * the caller must not use it after release.
     */
    public void release(ChessEvent ce) {
        if (ce == null) {
        	return;
        }
        synchronized(eventLock) {
        	if (free.size() < FREE_MAX_SIZE) {
        		ce.clear();
                free.add(ce);
            }
        }
    }

    public void putEvent(byte type, int clazz, boolean priority) {
        synchronized(eventLock) {
            ChessEvent ce = getFree();
            ce.type = type;
            ce.eclass = clazz;
            ce.priority = priority;
            put(ce);
            eventLock.notify();
        }
    }
    
    public void putEvent(byte type, int clazz, boolean priority, long id, Object obj, int code) {
        synchronized(eventLock) {
            ChessEvent ce = getFree();
            ce.type = type;
            ce.eclass = clazz;
            ce.priority = priority;
            ce.id = id;
            ce.obj = obj;
            ce.code = code;
            put(ce);
            eventLock.notify();
        }
    }
    
    /**
     * Copies the given event into a pooled one, so the caller keeps its own object.
     */
    public void putEvent(ChessEvent event) {
    	synchronized(eventLock) {
            ChessEvent ce = getFree();
            ce.set(event);
    		put(ce);
            eventLock.notify();
    	}
    }
    
    private void put(ChessEvent c) {
    	++put;
    	if (c.priority) {
            if (pevents.size() < QUEUE_MAX_SIZE) {
                pevents.add(c);
            }
    	} else if (events.size() < QUEUE_MAX_SIZE) {
            events.add(c);
        }
    }

    /**
     * Drops queued and spare events alike; the shared timer events are not in these queues.
     */
    private void clear() {
    	synchronized(eventLock) {
    		events.clear();
            pevents.clear();
            free.clear();
    	}
    }
    
    private void add(StringBuilder sb, Throwable e) {
        sb.append(e.toString()).append(": ");
        
        StackTraceElement[] trace = e.getStackTrace();
        if (trace != null) {
            for(StackTraceElement s : trace) {
                sb.append(s.getClassName()).append('.')
                .append(s.getMethodName()).append(':')
                .append(s.getLineNumber()).append(' ');
            }
        }      
    }
    
    /**
     * Builds one text from the exception, its stack frames and each cause, then queues it for the
     * network as non-priority EXCEPTION events of at most 512 chars, with ectx as the id. Example:
     * 1100 chars give parts 0-512, 512-1024 and the last 76; exactly 512 chars give one part.
     */
    public void sendException(int ectx, Throwable e) {
       if (e == null) {
            return;
        }
        StringBuilder sb = new StringBuilder(512);
        add(sb, e);
        
        Throwable cause = e.getCause();
        while(cause != null) {
            sb.append(". Caused by ");
            add(sb, cause);
            cause = cause.getCause();
        }
        
        int len = sb.length();
        int off = 0;
        while(len > 0) {
            String part;
            if (len < 512) {
                part = (off > 0) ? sb.substring(off) : sb.toString();
                len = 0;
            } else {
                int noff = off + 512;
                part = sb.substring(off, noff);
                len -= 512;
                off = noff;
            }
            putEvent(ProtoConsts.EXCEPTION, ProtoConsts.SEND, false, ectx, part, 0);
        }
    }

    /**
     * Blocks until an event is ready. A due tick wins over queued events: every 200 ms the TIMER
     * event is returned, but once a second has passed since the last TIMER2, TIMER2 is returned in
     * its place.
     */
    private ChessEvent getEvent() {
        synchronized(eventLock) {
            while(true) {
                long l = ctx.util().currentTimeMs();
                if (l >= timerMs) {
                    timerMs = l + DELTA_TICKS_MS;
                    ChessEvent t = timerEvent;
                    if (l >= timerSec) {
                        timerSec = l + DELTA_TICKS_SEC;
                        t = timer2Event;
                    }
                    return t;
                }

                ChessEvent c = pevents.poll();
                if (c != null) {
                    return c;
                }
                c = events.poll();
                if (c != null) {
                    return c;
                }

                // Waits only until the next tick is due, and a notify from putEvent wakes it
                // sooner; an interrupt is swallowed, so the loop goes on until it returns an
                // event.
                l = timerMs - l;
                try {
                    if (l > 0) {
                        eventLock.wait(l);
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Dispatches by event class. The worker releases the event after this returns, so no handler
     * may keep the object.
     */
    private void process(ChessEvent ce) {
        switch(ce.eclass) {
            // Connection events go to the hall first, then to the board.
            case ProtoConsts.CON:
            	if (isDebug())
            		debug("EC.process con " + ce.type);
                this.hall.processEvent(ce);
                this.boardController.processEvent(ce);
                break;
            case ProtoConsts.CONTROL:
                controller.processEvent(ce);
                break;
            case ProtoConsts.HALL:
                this.hall.processEvent(ce);
                break;
            case ProtoConsts.GAME:
                this.boardController.processEvent(ce);
                break;
	        // TIMER drives the board; TIMER2 goes to the network controller, when there is one,
	        // and then to the hall.
	        case ProtoConsts.TIMER_CLASS:
                if (ce.type == ProtoConsts.TIMER) {
                	boardController.processTimerEvent(ce);
                } else if (ce.type == ProtoConsts.TIMER2) {
                	NetworkController nc = ctx.getNetworkController();
                	if (nc != null) {
                		nc.processTimerEvent();
                	}
                	this.hall.processTimerEvent(ce);
                }
	            break;
            case ProtoConsts.USER_INFO_CLASS:
                this.hall.processEvent(ce);
                break;
            case 7:
                {
                    IEventProcessor processor = subProcessor;
                    if (processor != null) {
                        processor.processEvent(ce);
                    }
                }
                break;
            // Outgoing events go to the network controller; with none they are dropped, with a
            // message only in debug mode.
            case ProtoConsts.SEND:
                {
		        	NetworkController nw = ctx.getNetworkController();
		        	boolean debug = isDebug();
                    if (nw != null) {
                        if (debug)
                            debug("EC.send " + ce.type);
                        nw.processEvent(ce);
                    } else {
                        if (debug)
                            debug("EC.send no NC " + ce.type);
                    }
                }
                break;
            default:
                if (isDebug())
                    debug("EC.unknown c=" + ce.eclass + " t=" + ce.type);

        }
    }
    
    /**
     * Reads the setting on every call, so a change in the player config applies to the next event.
     */
    private boolean isDebug() {
    	return(ctx.getConfig().getPlayerConfig().isDebug());
    }
    
    private void debug(String s) {
    	ctx.showMessage(s);
    }
    
    public void serverLog(String msg) {
    	putEvent(ProtoConsts.LOG, ProtoConsts.SEND, false, 0, msg, 0);
    }
    
    /**
     * Loops until stopService clears active; getEvent returns a tick at least every 200 ms, so the
     * flag is seen soon after, though one more event may be processed.
     */
    private class Worker implements Runnable {
        @Override
        public void run() {
            while(active) {
            	Exception ee = null;
            	ChessEvent ce = null;
                try {
                    ce = getEvent();
                    process(ce);
                } catch(Exception e) {
                    ee = e;
                }
                // When getEvent itself throws, ce is null and type 0 is used as the report
                // context.
                if (ee != null) {
                    byte t = (ce != null) ? ce.type : 0;
                    if (t != ProtoConsts.EXCEPTION) { // dont create loop
                        sendException(t, ee);
                    }
                }
                if ((ce != null) && (ce.eclass != ProtoConsts.TIMER_CLASS)) {
                	release(ce);
                }
            }
        }
    }

    @Override
    public void initService(IApplicationContext ctx) {
        this.ctx = ctx;
        controller = ctx.getController();
        hall = ctx.getHallController();
        boardController = ctx.getBoardController();
    }

    /**
     * Does nothing while already running; otherwise queues and pool are emptied before the new
     * thread starts.
     */
    @Override
    public void startService() {
        if (active) {
            return;
        }
        clear();
        active = true;
        worker = new Thread(new Worker(), "EC.Worker");
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    @Override
    public void stopService() {
        active = false;
        clear();
        Thread w = worker;
        if (w != null) {
            w.interrupt();
            worker = null;
        }
    }

    /**
     * Reads the counts under the lock and resets the put counter, so each report shows puts since
     * the previous one.
     */
    @Override
    public void debug(final StringBuilder sb) {
    	int cnt;
    	int pcnt;
    	int p;
    	synchronized(eventLock) {
    		cnt = events.size();
    		pcnt = pevents.size();
    		p = put;
    		put = 0;
    	}

        if (sb.length() > 0) {
            sb.append(", ");
        }
       sb.append("EC.").append(hashCode()).append(": act=").append(active).
          append(", put=").append(p).
          append(" cnt=").append(cnt).
          append(" pcnt=").append(pcnt);
       sb.append(", ctx=#").append(ctx.hashCode()).append(", put=").append(p);
    }
    
    /**
     * Events that process sends to case 7 go to this processor; while it is null they are dropped.
     */
    public void setSubProcessor(IEventProcessor proc) {
        subProcessor = proc;
    }
}
