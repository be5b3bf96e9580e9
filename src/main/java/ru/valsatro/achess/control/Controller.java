package ru.valsatro.achess.control;

public class Controller implements IService {

    private EventController eventController;

    public void processEvent(ChessEvent ce) {
        if (ce == null) {
            return;
        }

        if (ce.eclass == 3) {
            if (ce.type == 21) {
                eventController.putEvent((byte)21, 4, true);
            } else if (ce.type == 76) {
                eventController.putEvent((byte)76, 4, true, ce.id, null, 0);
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
