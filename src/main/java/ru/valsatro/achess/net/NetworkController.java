/*
 * Holds at most one NCWorker and the thread running it, created by startService and dropped by
 * stopService. initService and setProtoExtension need to come before startService, since the
 * worker takes the context and extension when built. Every other call forwards to the current
 * worker and does nothing when none is running.
 */
package ru.valsatro.achess.net;

import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.IApplicationContext;
import ru.valsatro.achess.control.IService;

public final class NetworkController implements IService
{
    private NCWorker worker;
    private Thread workerThread;
    private IApplicationContext ctx;
    private IProtoExtension protoExtension;

    @Override
    public void startService()
    {
        // A second start while a worker exists is ignored.
        if(worker == null)
        {
            worker = new NCWorker(ctx, protoExtension);
            workerThread = new Thread(worker, "NC.Worker");
            workerThread.setPriority(Thread.MAX_PRIORITY); // В случае проблем сменить приоритет
            workerThread.start();
        }
    }

    @Override
    public void stopService()
    {
        if(worker != null)
        {
            // stop sets the worker's flag and closes its socket; interrupt then wakes a thread
            // sleeping between connect or repair attempts.
            worker.stop();
            workerThread.interrupt();
            worker = null;
            workerThread = null;
        }
    }

    public void testRepair()
    {
        if(worker != null)
        {
            worker.testRepair();
        }
    }

    @Override
    protected void finalize()
    {
        stopService();
    }

    public void testClose()
    {
        if(worker != null)
        {
            worker.close();
        }
    }

    public boolean isActive()
    {
        return (worker != null) && worker.isActive();
    }

    @Override
    public void debug(StringBuilder sb)
    {
        //TODO Доделать отладку
        if(worker != null)
        {
            worker.debug(sb);
        }
    }

    public void processTimerEvent()
    {
        if(worker != null)
        {
            worker.processTimerEvent();
        }
    }

    public void processEvent(ChessEvent ev)
    {
        if(worker != null)
        {
            worker.processEvent(ev);
        }
    }

    @Override
    public void initService(IApplicationContext ctx)
    {
        this.ctx = ctx;
    }

    public void setProtoExtension(IProtoExtension protoExtension)
    {
        this.protoExtension = protoExtension;
    }
}
