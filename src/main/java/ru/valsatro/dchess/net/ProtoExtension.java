/*
 * Adds the subscription message, type 104, to the network protocol. readMsg and writeMsg handle
 * that type and return false for any other, leaving it to the caller. Reading sets a fixed class
 * and priority, then the id and, for id 1, an optional code. Writing sends the id, the app name
 * and the UUID from Config, then extra fields for ids 2 and 3.
 */
package ru.valsatro.dchess.net;

import java.io.IOException;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.net.IProto;
import ru.valsatro.achess.net.IProtoExtension;

public class ProtoExtension implements IProtoExtension {
    private final static int PROTOCOL_VERSION = 85;

    public ProtoExtension() {
    }

    @Override
    public int getVersion() {
        return PROTOCOL_VERSION;
    }

    @Override
    public boolean readMsg(IProto proto, ChessEvent event) throws IOException {
        switch (event.type) {
            case 104: // subscription message
                readSubscription(proto, event);
                break;
            default:
                return false;
        }
        return true;
    }

    private void readSubscription(IProto proto, ChessEvent event) throws IOException {
        event.eclass = 7;
        event.priority = true;
        event.id = proto.rub();
        if ((int) event.id == 1) {
            int b = proto.rb();
            // A flag byte of 1 means an int code follows; any other flag leaves the code at 0.
            event.code = b == 1 ? proto.ri() : 0L;
        }
    }

    @Override
    public boolean writeMsg(IProto proto, ChessEvent event) throws IOException {
        switch (event.type) {
            case 104: // subscription message
                writeSubscription(proto, event);
                break;
            default:
                return false;
        }
        return true;
    }

    private void writeSubscription(IProto proto, ChessEvent event) throws IOException {
        proto.wb((byte) event.id);
        Config config = ApplicationContext.getInstance().getConfig();
        proto.wstr(config.getAppName());
        proto.writeUUID(config.getUUID());
        switch ((int)event.id) {
            case 2:
                proto.wstr("sku");
                proto.wstr("orderId");
                break;
            case 3:
                // For id 3 the code goes out as a single byte via wb.
                proto.wb((int) event.code);
                break;
        }
    }
}
