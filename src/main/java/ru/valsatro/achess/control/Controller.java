/*
 * Answers control-class ping events by queuing a priority reply for the network: PING gets a plain
 * PING back, and PING_T is echoed with the incoming event's id. Null events and other classes or
 * types are ignored. initService must run first to supply the event controller.
 */
package ru.valsatro.achess.control;

import ru.valsatro.achess.net.ProtoConsts;

public class Controller implements IService {

    private EventController eventController;

    public void processEvent(ChessEvent ce) {
        if (ce == null) {
            return;
        }

        if (ce.eclass == ProtoConsts.CONTROL) {
            if (ce.type == ProtoConsts.PING) {
                eventController.putEvent(ProtoConsts.PING, ProtoConsts.SEND, true);
            } else if (ce.type == ProtoConsts.PING_T) {
                eventController.putEvent(ProtoConsts.PING_T, ProtoConsts.SEND, true, ce.id, null, 0);
            }
        }
    }

    public static final int REGISTRATION_REDIRECT = 1;
    public static final int ACTIVATION_REDIRECT   = 2;

    @Override
    public void initService(IApplicationContext ctx) {
        eventController = ctx.getEventController();
    }
}
