/*
 * Implements a binary client protocol over a pair of byte streams. readMsg takes one packet at a
 * time, decodes it by its leading type byte into a ChessEvent (class, priority, id, code, payload
 * object), and passes types it does not know to an optional IProtoExtension. writeMsg does the
 * reverse for events of class 4. It builds each packet in a caller-supplied buffer as a type byte,
 * a two-byte length placeholder and a body, and flush then patches the length and sends it.
 * Multi-byte numbers go most significant byte first, and strings use a length prefix plus in-band
 * high-byte switches. Moves are packed into a few bytes with flag bits, XOR masks in premove mode
 * and a 2-bit checksum. State shared across calls includes the write position, reused string and
 * move buffers, the last packet type, and server-time bookkeeping that pairs an outgoing request
 * number with its reply.
 */
package ru.valsatro.achess.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.board.Position;
import ru.valsatro.achess.chal.Challenge;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.Credentials;
import ru.valsatro.achess.control.PlayerConfig;
import ru.valsatro.achess.dlg.UserRequest;
import ru.valsatro.achess.ui.Mark;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.achess.util.Transliterate;

/**
 * Extensions are given this instance, so any bytes they read or write go through the same stream,
 * buffer and formats as the built-in cases.
 */
public class Proto implements IProto {

    private static final String TAG = "Proto";

    /**
     * Upper bound on characters wstr sends: a longer string is cut to MAX_STR - 1 = 511
     * characters, while up to 512 characters go out in full.
     */
    public static final int MAX_STR = 512;

    /**
     * Bit 14 (0x4000) of the handshake word written for packet type 39, combined with the zone,
     * the transliteration bit and PROTOCOL_VERSION.
     */
    private static final int ANDROID = 16384;

    /**
     * Sent in the low byte of the type 39 handshake word and reported by getVersion; 85 fits below
     * bit 8, so it leaves the zone and flag bits untouched.
     */
    private static final short PROTOCOL_VERSION = 85;

    /**
     * Prefix for the names readUserAdd builds for guest users, so guest number 57 becomes
     * "guest57".
     */
    private static final String GUEST = "guest";

    /**
     * Delay after a matching server-time answer before the next request is due: readMsg sets
     * serverTimeReqToSend to now plus this, which is 600000 ms.
     */
    public static long DELTA_SERVER_TIME_REQ = 10 * 60 * 1000L;

    /**
     * Next write index in buf. Index 0 holds the packet type and indexes 1–2 hold the length that
     * flush fills in, so every body starts at index 3.
     */
    private int bufPos;
    private InputStream reader;
    private OutputStream writer;
    /**
     * Caller-supplied packet buffer; one outgoing packet is assembled here at a time, from clear()
     * to flush().
     */
    private byte[] buf;
    /**
     * Scratch builder reused by every readString call; each call empties it before filling it
     * again.
     */
    private StringBuilder sbuf;
    /**
     * When set, received strings pass through Transliterate.process and bit 12 (4096) is set in
     * the handshake word.
     */
    private boolean transLiterate;
    /**
     * Placed in the handshake word shifted left by 8 bits.
     */
    private int zone;
    /**
     * Sent by writeLocalAddress after the login and repair packets as a length byte followed by
     * these bytes; null sends a single zero.
     */
    private byte[] localAddr;

    /**
     * Reason the last readMsg returned false, or null after a recognized packet; callers read it
     * through getReadError.
     */
    private String readError;
    /**
     * Type byte of the previous packet, recorded even when it was unknown, and quoted in the
     * unknown-packet error text.
     */
    private int last_packet;
    /**
     * Application-clock time at which the next server-time request is due. It is set to one minute
     * after a request is sent, or to DELTA_SERVER_TIME_REQ after a matching answer.
     */
    protected long serverTimeReqToSend;
    /**
     * Becomes true once an answer matching the latest request has been read; this class never
     * clears it.
     */
    protected boolean serverTimeGot;
    /**
     * Clock value at the moment the latest type 92 request was written; it goes into the
     * ServerTime built from the matching answer.
     */
    private long serverTimeReqSent;
    /**
     * Number carried by the latest request; a type 92 answer is accepted only when its first byte
     * equals this value.
     */
    private int serverTimeReqNum;

    /**
     * Number the next request will carry. It cycles through 1..7 and starts at 1, so the first
     * request sends 1.
     */
    private int serverTimeReqNextNum = 1;

    /**
     * Reused scratch for the packed move bytes writeMove builds: one byte for castling, three for
     * other moves.
     */
    private byte[] bmove;

    /**
     * Capacity of buf; any write that reaches it triggers flush.
     */
    private int bufLen;

    /**
     * Optional handler for packet types that the switches in readMsg and writeMsg do not cover; it
     * may be null.
     */
    private IProtoExtension protoExtension;

    /**
     * Base millisecond value to which readUserInfo adds a count of minutes (session start) or of
     * days (registration).
     */
    private static final long DAY_BASE = 1409515200114L;

    /**
     * 86400000 ms, the step applied to the registration day count.
     */
    private static final long MS_IN_DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Stores the streams and the caller's buffers as they are. With a null reader, readMsg reports
     * "No reader"; with a null writer, writeMsg and writeRepair return without sending.
     */
    public Proto(InputStream reader, OutputStream writer, int zone,
            byte[] localAddr, byte[] writeBuf, StringBuilder strBuf,
            boolean transLiterate, IProtoExtension protoExtension) {
        this.reader = reader;
        this.writer = writer;
        this.zone = zone;
        this.localAddr = localAddr;
        this.buf = writeBuf;
        this.sbuf = strBuf;
        this.transLiterate = transLiterate;
        this.protoExtension = protoExtension;
        this.bmove = new byte[4];
        this.bufLen = writeBuf.length;
    }

    /**
     * Sends the packet under construction. The length patched in after the type byte excludes the
     * three header bytes, so bufPos 8 gives length 5. Nothing is sent when bufPos is 0, and bufPos
     * returns to 0 afterwards.
     */
    private void flush() throws IOException {
        int len = bufPos;
        if (len > 0) {
            bufPos = 1; // packet length follows the type byte
            // Writing at index 1 moves bufPos temporarily; len, saved above, still marks where the
            // packet ends.
            writeShort((short) (len - 3));
            writer.write(buf, 0, len);
            writer.flush();
            bufPos = 0;
        }
    }

    /**
     * Reads one byte and returns it signed, so 0xFF comes back as -1. End of stream (-1 from read)
     * throws instead of being confused with that value. Every other read helper builds on this
     * one.
     */
    @Override
    public byte rb() throws IOException {
        int res = reader.read();
        if (res < 0)
            throw new IOException("Socket read error");
        if (res >= 128)
            res = res - 256;
        return (byte) res;
    }

    /**
     * Stores the low 8 bits of v. When the buffer fills up, flush is called at once with whatever
     * has been assembled so far.
     */
    @Override
    public void wb(int v) throws IOException {
        buf[bufPos++] = (byte) v;
        if (bufPos >= bufLen) {
            flush();
        }
    }

    /**
     * Return true if message was read
     *
     * @param event
     * @throws IOException
     */
    public boolean readMsg(ChessEvent event) throws IOException {
        // Blocks on the type byte, then reads exactly the fields that type carries and fills
        // event. Type and priority are reset first; id, code and obj keep their previous values in
        // any case that does not set them.
        boolean ok = true;
        event.type = 0;
        if (reader == null) {
            readError = "No reader";
            return false;
        }
        readError = null;
        byte type = rb();
        event.type = type;
        event.priority = false;
        switch (type) {
            // A count byte precedes the values. A count of zero or less (a byte above 127 is
            // negative) reads no values and leaves obj unchanged. Each value is a signed byte, so
            // 0xFF becomes -1.
            case ProtoConsts.AUTH_RESP: {
                event.eclass = ProtoConsts.HALL;
                event.priority = true;
                event.code = rb();
                event.id = ri();
                byte count = rb();
                if (count > 0) {
                    int[] values = new int[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = rb();
                    }
                    event.obj = values;
                }
                break;
            }

            case ProtoConsts.CLEAR_ALL_CHAL:
            case ProtoConsts.CHECK_CONNECTION:
            case ProtoConsts.NEW_VERSION_AVAILABLE:
                event.eclass = ProtoConsts.HALL;
                break;

            // An unsigned code byte 0..255 comes first, then a signed 16-bit id.
            case ProtoConsts.CLEAR_CHAL:
                event.eclass = ProtoConsts.HALL;
                event.code = rub();
                event.id = readShort();
                break;

            // In these types the id comes before the code, and each is a signed 16-bit value.
            case ProtoConsts.DRAW_REQ:
            case ProtoConsts.GAME_READY:
            case ProtoConsts.TIME_OVER:
            case ProtoConsts.LIVE_BACK:
            case ProtoConsts.MARK:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                event.code = readShort();
                break;

            case ProtoConsts.DRAW_DEC:
            case ProtoConsts.GAME_START:
            case ProtoConsts.MOVE_ROLLBACK:
            case ProtoConsts.RGAME_CHECK:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                break;

            case ProtoConsts.MOVE:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                event.obj = readMove();
                break;

            case ProtoConsts.GAME_OPEN:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.obj = readGameOpen();
                break;

            case ProtoConsts.GAME_STOP:
                readGameStop(event);
                break;

            case ProtoConsts.CHAL:
                event.eclass = ProtoConsts.HALL;
                event.obj = readChallenge();
                break;

            case ProtoConsts.PING:
                event.eclass = ProtoConsts.CONTROL;
                event.priority = true;
                break;

            case ProtoConsts.SET_POS:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                event.code = rb();
                event.obj = readPosition();
                break;

            // Types 25 and 46 share the user record layout read by readUserAdd.
            case ProtoConsts.USER_ADD:
            case ProtoConsts.USER_UPDN:
                event.eclass = ProtoConsts.HALL;
                event.obj = readUserAdd();
                break;

            case ProtoConsts.USER_UPD:
                event.eclass = ProtoConsts.HALL;
                event.obj = readUserUpdate();
                break;

            case ProtoConsts.USER_DEL:
            case ProtoConsts.SEEK_STOP:
            case ProtoConsts.LIVE_DEL:
            case ProtoConsts.KILL_USER:
            case ProtoConsts.FRIEND:
                event.eclass = ProtoConsts.HALL;
                event.id = readShort();
                break;

            case ProtoConsts.CHAT_MSG:
                event.eclass = ProtoConsts.GAME;
                event.id = readShort();
                event.code = readShort();
                event.obj = readString();
                break;

            case ProtoConsts.POPUP_MSG:
                event.eclass = ProtoConsts.HALL;
                event.obj = readString();
                break;

            case ProtoConsts.REDIRECT:
                event.eclass = ProtoConsts.CONTROL;
                event.priority = true;
                event.obj = readString();
                break;

            // code becomes a 24-bit value: the 16-bit value read first fills bits 0–15 and the
            // next unsigned byte fills bits 16–23, so 0x0102 followed by 0x03 gives 0x030102.
            case ProtoConsts.CHAT_CONTROL:
            case ProtoConsts.GAMER:
                event.eclass = ProtoConsts.GAME;
                event.id = readShort();
                event.code = readUnsignedShort();
                event.code |= (long) (rub() << 16);
                break;

            case ProtoConsts.PROTO_VER:
                event.eclass = ProtoConsts.HALL;
                event.priority = true;
                event.id = readShort();
                break;

            case ProtoConsts.REPAIR:
                event.eclass = ProtoConsts.CON;
                event.priority = true;
                event.code = rub();
                break;

            // An id of zero ends the packet. Otherwise the 8 bit of code picks the layout. When it
            // is clear, 0x20 adds two unsigned 16-bit values at bits 16 and 32, and 2 adds an
            // event list. When it is set, 2 adds a single move. For example, code 0x22 followed by
            // a and b gives 0x22 + (a << 16) + (b << 32), then the event list.
            case ProtoConsts.GAME_RESTORE:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                if (event.id != 0) {
                    event.code = readShort();
                    if ((event.code & 8) == 0) {
                        if ((event.code & 0x20) != 0) {
                            event.code += (long) readUnsignedShort() << 16;
                            event.code += (long) readUnsignedShort() << 32;
                        }
                        if ((event.code & 2) != 0) {
                            event.obj = readGameEvents();
                        }
                    } else if ((event.code & 2) != 0) {
                        event.obj = readMove(); // last move
                    }
                }
                break;

            case ProtoConsts.CLUB_CHAT:
                event.eclass = ProtoConsts.HALL;
                event.code = readShort();
                event.obj = readString();
                break;

            case ProtoConsts.CLUB_CHAT_CONTROL:
            case ProtoConsts.DND:
                event.eclass = ProtoConsts.HALL;
                event.id = readShort();
                event.code = rub();
                break;

            case ProtoConsts.DISC:
                event.eclass = ProtoConsts.HALL;
                event.priority = true;
                event.code = rb();
                break;

            case ProtoConsts.CONFIG:
                event.eclass = ProtoConsts.HALL;
                event.priority = true;
                event.obj = readConfig();
                break;

            case ProtoConsts.TRACE:
                event.eclass = ProtoConsts.HALL;
                event.id = rb();
                break;

            case ProtoConsts.GAME_VIEW:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.obj = readGameView();
                break;

            // Read unsigned so the 0x8000 test sees the top bit; move data follows only when that
            // bit is set, and otherwise obj becomes null.
            case ProtoConsts.GAME_CHECK:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                event.code = readUnsignedShort();
                event.obj = (event.code & 0x8000) == 0 ? null : readMove();
                break;

            case ProtoConsts.SERVER_TIME:
                event.eclass = ProtoConsts.HALL;
                event.code = ri();
                break;

            case ProtoConsts.SEEK_REQ:
                event.eclass = ProtoConsts.HALL;
                event.obj = readSeekReq();
                break;

            case ProtoConsts.LIVE_ADD:
                event.eclass = ProtoConsts.HALL;
                event.id = readShort();
                event.obj = readString();
                break;

            // code packs the flags byte in its low 8 bits and the 16-bit rid above it. Flags 5 and
            // rid 300 give 300 * 256 + 5 = 76805, which writeMsg case 71 splits back into 5 and
            // 300.
            case ProtoConsts.LIVE_TIME: {
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                int flags = rub();
                int rid = readUnsignedShort();
                event.code = (rid << 8) + flags;
                break;
            }

            case ProtoConsts.LIVE_RESULT:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                event.code = rub();
                break;

            // readTourInfo fills both id and obj itself.
            case ProtoConsts.TOUR_INFO:
                event.eclass = ProtoConsts.HALL;
                readTourInfo(event);
                break;

            // The lag byte is converted by codeToLagMs, so 30 becomes 2000 ms.
            case ProtoConsts.PING_U:
                event.eclass = ProtoConsts.HALL;
                event.id = readShort();
                event.code = codeToLagMs(rub());
                break;

            case ProtoConsts.PING_T:
                event.eclass = ProtoConsts.CONTROL;
                event.priority = true;
                event.id = rb();
                break;

            case ProtoConsts.USER_INFO:
                event.eclass = ProtoConsts.USER_INFO_CLASS;
                event.obj = readUserInfo();
                break;

            case ProtoConsts.LAG_COMPENSATION:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                event.code = rb();
                break;

            // Layout: a request number byte, then two 8-byte values. On a match, the time the
            // request left and both values go into a ServerTime, and the next request is
            // rescheduled. On a mismatch, type becomes 0 so the caller can drop the event, while
            // readMsg still returns true.
            case ProtoConsts.SERVER_TIME_REQ: {
                event.eclass = ProtoConsts.HALL;
                byte reqNum = rb();
                long server_time = readLong();
                long server_start_time = readLong();

                if (reqNum != serverTimeReqNum) {
                    // answer to an outdated request
                    event.type = ProtoConsts.NONE;
                } else {
                    event.obj = new ServerTime(serverTimeReqSent,
                            server_time, server_start_time);
                    serverTimeReqToSend = time() + DELTA_SERVER_TIME_REQ;
                    serverTimeGot = true;
                }
                break;
            }

            case ProtoConsts.GAME_TIME_LEFT:
                event.eclass = ProtoConsts.GAME;
                event.priority = true;
                event.id = readShort();
                event.code = readLong();
                break;

            // Unknown types go to the extension, which must read the body itself. With no
            // extension, or when it declines, false is returned and the stream is left just after
            // the type byte.
            default:
                IProtoExtension protoExtension = this.protoExtension;
                ok = protoExtension != null && protoExtension.readMsg(this, event);

                if (!ok)
                    readError = "Unknown packet: " + (int) type + " last="
                            + last_packet;
                break;
        }
        // Updated only after the switch, so an error text built above still names the type read
        // before this one.
        last_packet = type;
        return ok;
    }

    /**
     * Time stamps for the server-time exchange come from the application-wide clock obtained
     * through ApplicationContext.
     */
    private long time() {
        return ApplicationContext.getInstance().util().currentTimeMs();
    }

    /**
     * The flag byte splits into three parts. Bits 6–7 give type 1, 2 or 3 for 0x40, 0x80 or 0xc0,
     * and 0 otherwise. Bits 1–5 give a value 0..31, and bit 0 gives 0 or 1. For example, 0x8b
     * gives type 2, (0x8b >> 1) & 0x1f = 5, and 1.
     */
    private void readGameStop(ChessEvent event) throws IOException {
        event.eclass = ProtoConsts.GAME;
        event.priority = true;
        short id = readShort();
        short kflags = rub();
        int kind = kflags & 0xc0;
        int type = kind == 0x40 ? 1 : kind == 0x80 ? 2 : kind == 0xc0 ? 3 : 0;
        GameStop gameStop = new GameStop(id, type, kflags >> 1 & 0x1f,
                (kflags & 1) != 0 ? 1 : 0);
        event.obj = gameStop;
        event.id = id; // room id
        // Each clock is an unsigned 16-bit word whose top bit says the low 15 bits hold seconds.
        // 0x805a sets 90 seconds, while a word without that bit leaves the value unset.
        int wLeft = readUnsignedShort();
        if ((wLeft & 0x8000) != 0) {
            gameStop.setWleftSec(wLeft & 0x7fff);
        }
        int bLeft = readUnsignedShort();
        if ((bLeft & 0x8000) != 0) {
            gameStop.setBleftSec(bLeft & 0x7fff);
        }
    }

    // variable length number: 7 bits per byte, lowest group first, high bit set while more follow
    private int readNumber() throws IOException {
        // Example: bytes 0x96 0x01 give 0x16 = 22 from the first group and 1 << 7 = 128 from the
        // second, 150 in all.
        int res = 0;
        int i = 0;
        for (;;) {
            int b = rub();
            boolean end = (b & 0x80) == 0;
            b &= 0x7f;
            if (i == 0) {
                res = b;
            }
            else {
                res += b << i;
            }
            if (end) {
                return res;
            }
            i += 7;
        }
    }

    /**
     * Reads a profile: an id, then a flag byte whose bits 0–2 each enable a block of four
     * variable-length counters and whose bits 3–7 set booleans. A second flag byte follows, then
     * fixed fields that are always present. The order of the reads below is therefore the wire
     * order and must not change.
     */
    private UserInfo readUserInfo() throws IOException {
        short id = readShort();
        UserInfo v = new UserInfo(id);
        int flags = rub();
        if ((flags & 1) != 0) {
            v.win = readNumber();
            v.lose = readNumber();
            v.drow = readNumber();
            v.maxReit = readNumber();
        }
        if ((flags & 2) != 0) {
            v.bwin = readNumber();
            v.blose = readNumber();
            v.bdrow = readNumber();
            v.maxBReit = readNumber();
        }
        if ((flags & 4) != 0) {
            v.cwin = readNumber();
            v.close = readNumber();
            v.cdrow = readNumber();
            v.maxCReit = readNumber();
        }
        v.follow = (flags & 8) != 0;
        v.inBlackList = (flags & 16) != 0;
        v.inFriendsList = (flags & 32) != 0;
        v.ignoreComp = (flags & 64) != 0;
        v.noPremoveOpp = (flags & 128) != 0;
        flags = rub();
        // Bit 7 of the second flag byte marks an inactivity value held in its low 6 bits (0..63);
        // bit 6 says a 4-byte dbId follows.
        if ((flags & 128) != 0) {
            v.setInactive(flags & 63);
        }
        if ((flags & 64) != 0) {
            v.dbId = ri();
        }
        v.lagMs = codeToLagMs(rub());
        v.minOppReit = readShort();
        v.maxOppReit = readShort();
        v.minOppBReit = readShort();
        v.maxOppBReit = readShort();
        v.setMinTcMin(rb());
        v.setMaxTcMin(rb());
        v.setMinTcSec(rb());
        v.setMaxTcSec(rb());
        // Minutes added to DAY_BASE. The product is computed as a long, so 1440 minutes adds
        // 86400000 ms without overflowing an int.
        v.sessionStarted = DAY_BASE + ri() * 60000L;
        v.sessionDeltaRating = readShort();
        v.sessionWin = readShort();
        v.sessionDraw = readShort();
        v.sessionLose = readShort();
        v.sessionDeltaCRating = readShort();
        v.sessionCWin = readShort();
        v.sessionCDraw = readShort();
        v.sessionCLose = readShort();
        v.sessionDeltaBRating = readShort();
        v.sessionBWin = readShort();
        v.sessionBDraw = readShort();
        v.sessionBLose = readShort();
        // Days added to DAY_BASE, so 2 adds 172800000 ms.
        v.setRegistered(DAY_BASE + ri() * MS_IN_DAY);
        v.setWinTours(readShort());
        return v;
    }

    /**
     * Reads tagged entries. Each tag byte has bit 7 for "another entry follows", bit 6 for "a
     * format byte follows", and the kind in bits 0–5. Kinds 5, 7, 8 and 9 have fixed layouts, kind
     * 10 has no body, and every other kind reads only the fields whose format bits (0x80 down to
     * 0x08) are set.
     */
    private void readTourInfo(ChessEvent event) throws IOException {
        List<TourInfo> l = null;
        TourInfo single = null;
        boolean more = false;
        do {
            int tag = rub();
            // A zero tag stops the loop, leaving more as the previous entry set it.
            if (tag <= 0) {
                break;
            }
            more = (tag & 0x80) != 0;
            boolean short_tag = (tag & 0x40) != 0;
            int kind = tag & 0x3f;
            int format;
            if (short_tag) {
                format = rub();
            }
            else {
                format = 0;
            }
            TourInfo tour = new TourInfo(kind);
            if (kind == TourInfo.TOUR) {
                tour.rounds = rb();
                tour.scheme = rb();
                tour.min = rb();
                tour.add = rb();
                tour.stage = rb();
                tour.name = readString();
            }
            else if (kind == TourInfo.ANOUNCE) {
                tour.min = rub();
                tour.add = rub();
                tour.minLeft = rub();
                tour.name = readString();
            }
            else if (kind == TourInfo.TOUR_CANCELED) {
                tour.minBeg = readUnsignedShort();
                tour.min = rb();
                tour.add = rub();
            }
            else if (kind == TourInfo.ROUND_START) {
                tour.rounds = rub();
            }
            else if (kind != TourInfo.PAIRING) {
                if ((format & 0x80) != 0) {
                    tour.memId = readShort();
                }
                if ((format & 0x40) != 0) {
                    tour.name = readString();
                }
                if ((format & 0x20) != 0) {
                    tour.points = readShort();
                }
                if ((format & 0x10) != 0) {
                    tour.group = rb();
                }
                if ((format & 8) != 0) {
                    tour.place = rb();
                }
            }
            // a single entry is returned as is, several as a list
            if (l == null && single == null) {
                single = tour;
            }
            else {
                if (l == null) {
                    l = new ArrayList<>();
                    l.add(single);
                    single = null;
                }
                l.add(tour);
            }
        } while (more);
        // A loop that ended on a zero tag after an entry with bit 7 set reads one more signed byte
        // into id. A loop that ended on an entry with bit 7 clear, or on a zero first tag, sets id
        // to 0.
        event.id = more ? rb() : 0;
        // obj is null when the first tag was zero, the single TourInfo for one entry, or a list in
        // wire order for several.
        event.obj = l != null ? l : single;
    }

    /**
     * Consumes the body (id, two time-control bytes, flags, two ratings) so the stream stays
     * aligned for the next packet; none of the values are kept, and obj becomes null.
     */
    private Object readSeekReq() throws IOException {
        int id = readShort();
        int tc_min = rub();
        int tc_add = rub();
        int flags = rub();
        int min_rating = readShort();
        int max_rating = readShort();
        return null;
    }

    /**
     * Every field is read in wire order even when its value is dropped, so removing any read would
     * shift all later fields. Only bits 0x10, 0x20 and 0x40 of the fourth byte, the four rating
     * limits and the four time-control limits are kept.
     */
    private Uconfig readConfig() throws IOException {
        Uconfig v = new Uconfig();
        rb(); // user_id
        rub();// status
        rub();
        int flags_high = rub();
        v.premove = (flags_high & 0x10) != 0;
        v.ignoreComps = (flags_high & 0x20) != 0;
        v.noPremove = (flags_high & 0x40) != 0;
        ri();
        readShort();
        // Rating limits are read unsigned, 0..65535.
        v.minimalOpponentRating = readUnsignedShort();
        v.maximalOpponentRating = readUnsignedShort();
        v.minimalOpponentBlitzRating = readUnsignedShort();
        v.maximalOpponentBlitzRating = readUnsignedShort();
        v.setMinTcMin(rb());
        v.setMaxTcMin(rb());
        v.setMinTcAdd(rb());
        v.setMaxTcAdd(rb());
        return v;
    }

    /**
     * Builds a type 41 packet: a zero 16-bit value, the code, then a mode byte. Modes 1 and 3
     * carry the two strings and are chosen only when both are non-null; modes 0 and 2 carry the
     * 16-bit guest number instead. The higher mode of each pair means an email string ends the
     * packet, after the local address.
     */
    protected void writeRepair(int code, String login, String password, int gnum,
            String email) throws IOException {
        if (writer == null)
            return;
        // Discards any unsent bytes so the packet starts at index 0.
        clear();
        wb(ProtoConsts.REPAIR);
        // Length placeholder that flush overwrites.
        writeShort(0);
        writeShort(code);
        if (login != null && password != null) {
            if (email != null)
                wb(3);
            else
                wb(1);
            wstr(login);
            wstr(password);
        }
        else { // need to check
            if (email != null)
                wb(2);
            else
                wb(0);
            writeShort((short) gnum);
        }

        writeLocalAddress();

        if (email != null)
            wstr(email);

        flush();
    }

    /**
     * Sends only events of class 4; a null event, any other class or a missing writer returns
     * without writing. Each case writes that type's fixed body layout, and types with no case go
     * to the extension.
     */
    public void writeMsg(ChessEvent event) throws IOException {
        if (writer == null || event == null)
            return;
        if (event.eclass != ProtoConsts.SEND)
            return;
        clear();
        wb(event.type);
        writeShort(0); // dummy 'length after'
        switch (event.type) {
            case ProtoConsts.AUTH_REQ:
                // Login: two strings, then the local address.
                writeAuthRequest((Credentials) event.obj);
                writeLocalAddress();
                break;

            // All these types carry only the 16-bit id.
            case ProtoConsts.ACC_CHAL:
            case ProtoConsts.DEC_CHAL:
            case ProtoConsts.DRAW_REQ:
            case ProtoConsts.DRAW_AGREE:
            case ProtoConsts.DRAW_DEC:
            case ProtoConsts.GAME_READY:
            case ProtoConsts.REFEND:
            case ProtoConsts.GAME_STOP:
            case ProtoConsts.STOP_CHAL:
            case ProtoConsts.VIEW_GAME:
            case ProtoConsts.BOARD_CLOSED:
            case ProtoConsts.GAME_RESTORE:
            case ProtoConsts.SEEK_ACC:
            case ProtoConsts.PING_U:
            case ProtoConsts.USER_INFO:
            case ProtoConsts.CHECK_CHAT_REQUEST:
                writeShort((short) event.id);
                break;

            // The id, the time control as two bytes, then the low byte of code.
            case ProtoConsts.CHAL_REQ:
                writeShort((short) event.id);
                writeTc((TimeControl) event.obj);
                wb((byte) event.code);
                break;

            case ProtoConsts.MOVE:
                writeMove((short) event.id, (Move) event.obj, (int) event.code);
                break;

            // These types have an empty body, so flush sends just the 3-byte header.
            case ProtoConsts.PING:
            case ProtoConsts.DISC:
            case ProtoConsts.SOLO:
            case ProtoConsts.SEEK_STOP:
                break;

            case ProtoConsts.TIME_OVER:
            case ProtoConsts.CHAT_CONTROL:
            case ProtoConsts.LIVE_RESULT:
                writeShort((short) event.id);
                wb((byte) event.code);
                break;

            case ProtoConsts.USER_UPD:
                writeUserUpdate((UserRequest) event.obj);
                break;

            case ProtoConsts.CHAT_MSG:
                writeChatMsg((short) event.id, (String) event.obj);
                break;

            // Handshake word. For zone 2 with transliteration on it is 2 << 8 | 4096 | 16384 | 85
            // = 21077.
            case ProtoConsts.PROTO_VER: {
                int flags = transLiterate ? 4096 : 0;
                writeShort((short) (zone << 8 | flags | ANDROID | PROTOCOL_VERSION));
                break;
            }

            // Only the low byte of id is sent.
            case ProtoConsts.CLUB_CHAT_CONTROL:
            case ProtoConsts.DND:
            case ProtoConsts.PING_T:
                wb((byte) event.id);
                break;

            case ProtoConsts.CONFIG:
                writeConfig((PlayerConfig) event.obj);
                break;

            // One byte from code, then id as three 16-bit pieces, lowest first; bits of id above
            // 47 are not sent.
            case ProtoConsts.TRACE:
                wb((byte) (event.code & 255L));
                writeShort((short) (event.id & 0xffffL));
                writeShort((short) (event.id >> 16 & 0xffffL));
                writeShort((short) (event.id >> 32 & 0xffffL));
                break;

            case ProtoConsts.LIVE_BACK:
            case ProtoConsts.MARK:
                writeShort((short) event.id);
                writeShort((short) event.code);
                break;

            // Counterpart of the type 71 decoding in readMsg: the low byte of code, then bits 8–23
            // as a 16-bit value, so code 76805 sends 5 and then 300.
            case ProtoConsts.LIVE_TIME:
                writeShort((short) event.id);
                wb((byte) (event.code & 255L));
                writeShort((short) ((event.code & 0xffff00L) >> 8));
                break;

            case ProtoConsts.EXCEPTION:
                writeException(event.id, (String) event.obj);
                break;

            case ProtoConsts.LOG:
                wstr((String) event.obj);
                break;

            // Request numbers cycle through 1..7; after 7 is sent, the next number wraps to 1. The
            // number is kept so readMsg can match the answer, and the send time is kept for
            // ServerTime. The next request becomes due a minute later, until a matching answer
            // moves that to DELTA_SERVER_TIME_REQ.
            case ProtoConsts.SERVER_TIME_REQ: {
                int reqNum = serverTimeReqNextNum++;
                serverTimeReqNum = reqNum;
                if (serverTimeReqNextNum >= 8) {
                    serverTimeReqNextNum = 1;
                }
                wb((byte) reqNum);
                serverTimeReqSent = time();
                serverTimeReqToSend = serverTimeReqSent + 60000L;
                break;
            }

            case ProtoConsts.FOLLOW_USER:
                writeShort((short) event.id);
                wb((byte) (event.code & 255L));
                break;

            case ProtoConsts.USER_DATA:
                writeUserData((UserData) event.obj);
                break;

            // When no extension writes the body, a zero 16-bit value is sent in its place.
            default:
                IProtoExtension protoExtension = this.protoExtension;
                if (protoExtension == null
                        || !protoExtension.writeMsg(this, event)) {
                    writeShort(0);
                }
        }
        // Patches the length and sends; the packet is complete only at this point.
        flush();
    }

    /**
     * Sends 16 bytes: the most significant half first, and each half most significant byte first.
     */
    @Override
    public void writeUUID(UUID v) throws IOException {
        writeLong(v.getMostSignificantBits());
        writeLong(v.getLeastSignificantBits());
    }

    /**
     * Sends a tag/value list ended by tag 0. App name and version are sent only when present; the
     * API byte, DPI, height, model, time zone and locale always follow. Tag 6 carries only the low
     * 64 bits of the UUID.
     */
    private void writeUserData(UserData v) throws IOException {
        String appName = v.getAppName();
        if (appName != null) {
            wb(ProtoConsts.USER_DATA_APP_NAME);
            wstr(appName);
        }
        String appVer = v.getSoftVer();
        if (appVer != null) {
            wb(ProtoConsts.USER_DATA_SOFTWARE_VERSION);
            wstr(appVer);
        }
        wb(ProtoConsts.USER_DATA_API_LEVEL);
        wb((byte) v.getApi());
        UUID uuid = v.getUUID();
        if (uuid != null) {
            wb(ProtoConsts.USER_DATA_DEVICE_ID);
            writeLong(uuid.getLeastSignificantBits());
        }
        wb(ProtoConsts.USER_DATA_DPI);
        writeShort(v.getDpi());
        wb(ProtoConsts.USER_DATA_DEVICE_HEIGHT);
        writeShort(v.getHeight());
        wb(ProtoConsts.USER_DATA_AGENT);
        wstr(v.getModel());
        wb(ProtoConsts.USER_DATA_TIMEZONE);
        // Raw UTC offset in whole hours, truncated toward zero, so 10800000 ms gives 3 and a 5:30
        // offset gives 5.
        wb(v.getTimeZone().getRawOffset() / 1000 / 3600);
        wb(ProtoConsts.USER_DATA_LOCALE);
        wstr(Locale.getDefault().toString());
        wb(ProtoConsts.USER_DATA_NONE);
    }

    /**
     * Each of the three nullable choices uses a bit pair: the higher bit says the choice is sent
     * and the lower one gives its value. A null choice leaves both bits clear. For example, follow
     * true, blacklist false and friends null give 2 | 1 | 8 = 11.
     */
    private void writeUserUpdate(UserRequest r) throws IOException {
        writeShort((short) r.getUid());
        byte flags = 0;
        Boolean follow = r.getToFollow();
        if (follow != null) {
            flags = 2;
            if (follow.booleanValue()) {
                flags |= 1;
            }
        }
        Boolean inBlackList = r.getInBlackList();
        if (inBlackList != null) {
            flags |= 8;
            if (inBlackList.booleanValue()) {
                flags |= 4;
            }
        }
        Boolean inFriendsList = r.getInFriendsList();
        if (inFriendsList != null) {
            flags |= 0x20;
            if (inFriendsList.booleanValue()) {
                flags |= 0x10;
            }
        }
        wb(flags);
    }

    /**
     * The first byte gives the length in characters: 0 is empty, 1..127 are taken as is, 0xFF
     * means a 16-bit length follows, and 0x80..0xFE mean 128..254. The length counts characters
     * only, not the two-byte high-byte switches, which is why i advances only after an ordinary
     * byte.
     */
    private String readString() throws IOException {
        int len = rb();
        if (len == 0) {
            return "";
        }
        if (len == -1) {
            len = readShort();
        }
        else if (len < 0) {
            len = 256 + len;
        }
        sbuf.setLength(0);
        int i = 0;
        // Starts from high byte 0x04, the same starting value wstr uses, so the two sides agree
        // before the first switch.
        int encoding = 0x0400;
        while (i < len) {
            byte b = rb();
            if (b == 0) {
                // a zero byte switches the high byte of the following chars
                encoding = rub() << 8;
                continue;
            }
            i++;
            sbuf.append((char) (encoding + (b & 0xff)));
        }
        // With transliteration off, toString copies the shared builder, so the returned String is
        // not changed by the next read.
        return (transLiterate ? Transliterate.process(sbuf) : sbuf).toString();
    }

    /**
     * Writes the length prefix in the form readString reads, after trimming; null and empty
     * strings send a single 0. Length 2 sends 0x02, 200 sends 0xC8, and 300 sends 0xFF then
     * 0x012C. Before each character whose high byte differs from the current one, a 0 byte and the
     * new high byte are sent, so "Aб" sends 0, 0, 0x41, then 0, 4, 0x31.
     */
    @Override
    public void wstr(String str) throws IOException {
        if (str == null || str.isEmpty()) {
            wb(0);
            return;
        }
        // The emptiness test runs before trimming. An all-space string therefore gets here, trims
        // to length 0, and still sends a single 0.
        str = str.trim();

        char[] chars = str.toCharArray();
        int len = chars.length;
        if (len <= 127) {
            wb((byte) len);
        } else if (len <= 254) {
            wb((byte) (len - 256));
        } else {
            // A string over MAX_STR characters is cut to MAX_STR - 1 = 511 characters; 300
            // characters go out whole.
            if (len > MAX_STR) {
                len = str.substring(0, MAX_STR - 1).length();
            }
            wb((byte) 255);
            writeShort((short) len);
        }
        int encoding = 0x0400;
        for (int i = 0; i < len; i++) {
            int ch = chars[i];
            int enc = ch & 0xff00;
            if (encoding != enc) {
                wb((byte) 0);
                encoding = enc;
                wb((byte) (encoding >> 8));
            }
            wb((byte) (ch & 0xff));
        }
    }

    /**
     * Writes the high byte, then the low byte, checking for a full buffer after each; 300 becomes
     * 0x01 then 0x2C.
     */
    private void writeShort(int v) throws IOException {
        for (int i = 1; i >= 0; i--) {
            int q = i == 0 ? 255 : ~255;
            buf[bufPos++] = (byte) ((q & v) >> (i * 8));
            if (bufPos >= bufLen) {
                flush();
            }
        }
    }

    /**
     * Eight bytes, most significant first; the cast to byte keeps only the byte shifted down to
     * the bottom at each step.
     */
    private void writeLong(long l) throws IOException {
        long mask = 0xFF000000_00000000L;
        for (int i = 7; i >= 0; i--) {
            buf[bufPos++] = (byte) ((l & mask) >> (i * 8));
            mask >>= 8;
            if (bufPos >= bufLen) {
                flush();
            }
        }
    }

    private void writeException(long code, String text) throws IOException {
        wb((byte) code); // type bits + modificator
        wstr(text);
    }

    /**
     * The three option bits sit at 0x1000, 0x2000 and 0x4000 of the first 16-bit value. Three zero
     * 16-bit values and a zero byte follow, then the four rating limits and the four time-control
     * limits.
     */
    private void writeConfig(PlayerConfig p) throws IOException {
        int code = 0;
        if (p.isPremove()) {
            code = 4096;
        }
        if (p.isIgnoreComps()) {
            code |= 0x2000;
        }
        if (p.isNoPremove()) {
            code |= 0x4000;
        }

        writeShort((short) code);
        writeShort(0);
        writeShort(0);
        writeShort(0);

        wb(0);// reserved
        writeShort((short) p.getMinimalOpponentRating());
        writeShort((short) p.getMaximalOpponentRating());

        writeShort((short) p.getMinimalOpponentBlitzRating());
        writeShort((short) p.getMaximalOpponentBlitzRating());

        // -1 is sent unchanged as 0xFF; any other limit keeps only its low 7 bits, so 130 is sent
        // as 2.
        int t = p.getMinTcMin();
        wb((byte) (t == -1 ? -1 : t & 0x7f));
        t = p.getMaxTcMin();
        wb((byte) (t == -1 ? -1 : t & 0x7f));
        t = p.getMinTcAdd();
        wb((byte) (t == -1 ? -1 : t & 0x7f));
        t = p.getMaxTcAdd();
        wb((byte) (t == -1 ? -1 : t & 0x7f));
    }

    /**
     * The login string, then the password string, each in wstr format.
     */
    private void writeAuthRequest(Credentials auth) throws IOException {
        wstr(auth.getLogin());
        wstr(auth.getPassword());
    }

    /**
     * A length byte, then the address bytes; a null address sends only 0.
     */
    private void writeLocalAddress() throws IOException {
        if (localAddr == null) {
            wb(0);
        }
        else {
            wb((byte) localAddr.length);
            for (byte b : localAddr) {
                wb(b);
            }
        }
    }

    /**
     * Two unsigned bytes, minutes then increment, each 0..255.
     */
    private TimeControl readTc() throws IOException {
        short min = rub();
        short add = rub();
        return new TimeControl(min, add);
    }

    /**
     * Sends the low byte of each value, in the order readTc reads them.
     */
    private void writeTc(TimeControl tc) throws IOException {
        wb((byte) tc.getMin());
        wb((byte) tc.getAdd());
    }

    /**
     * Reads a lag byte and three packed bytes. Bit 0x80 of ba marks castling, which has no further
     * bytes. Otherwise two more bytes follow, plus a capture-square byte when ba has 0x40. When bf
     * has bit value 2, the bytes are returned raw as a byte array (lag, ba, bf, b0, then any
     * others) instead of a Move, so obj can hold either type.
     */
    private Object readMove() throws IOException {
        byte lagCompensation = rb();
        short b0 = rub();
        short bf = rub();
        short ba = rub();
        short p1;
        short p2;
        short cap = 0;
        boolean has_premove_ts = (bf & 2) != 0;
        if ((ba & 0x80) != 0) {
            if (has_premove_ts) {
                return new byte[] { lagCompensation, (byte) ba, (byte) bf, (byte) b0 };
            }
            p1 = 0;
            p2 = 0;
        }
        else {
            p1 = rub();
            p2 = rub();
            boolean hasCap = (ba & 0x40) != 0;
            if (hasCap) {
                cap = rub();
            }
            if (has_premove_ts) {
                byte[] premove_ts;
                if (hasCap) {
                    premove_ts = new byte[7];
                    premove_ts[6] = (byte) cap;
                }
                else {
                    premove_ts = new byte[6];
                }
                premove_ts[0] = lagCompensation;
                premove_ts[1] = (byte) ba;
                premove_ts[2] = (byte) bf;
                premove_ts[3] = (byte) b0;
                premove_ts[4] = (byte) p1;
                premove_ts[5] = (byte) p2;
                return premove_ts;
            }
        }
        Move move = decodeMove(b0, bf, ba, p1, p2,
                cap);
        // The lag byte is stored as read, a signed value.
        move.setLagCompensationSecondsLeft(lagCompensation);
        return move;
    }

    /**
     * Reads six bytes from off in the order b0, bf, ba, p1, p2, capture byte, each
     * widened to 0..255; the array must hold at least off + 6 bytes.
     */
    public static Move decodeMove(byte[] buf, int off) {
        return decodeMove(uint(buf[off]), uint(buf[off + 1]),
                uint(buf[off + 2]), uint(buf[off + 3]), uint(buf[off + 4]),
                uint(buf[off + 5]));
    }

    /**
     * ts joins bf (low byte) and ba (high byte). Bit 15 marks castling and bit 14 a capture. The
     * clock seconds are split between bit 0 (their lowest bit) and bits 2–13 (the rest). For
     * example, ts 601 gives (601 & 0x3ffc) >> 1 = 300, bit 0 adds 1, and timeLeft is 301000 ms.
     */
    public static Move decodeMove(int b0, int bf, int ba, int p1,
            int p2, int cap) {
        Move move = new Move();
        long ts = bf + (ba << 8);
        long timer = (ts & 0x3ffc) >> 1;
        if ((ts & 1) != 0) {
            timer++;
        }
        timer *= 1000L; // convert to milliseconds

        if ((ts & 0x8000) != 0) {
            // castling
            move.color = (byte) (b0 & 1);
            move.before = 8;
            move.after = 0;
            move.x0 = 4;
            if ((b0 & 2) == 0) {
                move.before |= 0x10;
                move.x1 = 6;
            }
            else {
                move.x1 = 2;
            }
            if (move.color == 0) {
                move.y0 = 0;
                move.y1 = 0;
            }
            else {
                move.y0 = 7;
                move.y1 = 7;
            }
            byte kind = (byte) ((b0 & 0xc) >> 2);
            if (kind == 1) {
                move.check = true;
            }
            else if (kind == 2) {
                move.mate = true;
            }
            else if (kind == 3) {
                move.pate = true;
            }
        }
        else { // normal move
            // b0 holds x0 in bits 3–5, y0 in bits 0–2 and the check/mate/pate kind in bits 6–7.
            // For example, p1 0x8D and p2 0x40 give color 1, before 0, x1 6 and y1 1 +
            // 4 = 5.
            move.x0 = (b0 & 0x38) >> 3;
            move.y0 = b0 & 7;
            byte kind = (byte) ((b0 & 0xc0) >> 6);
            if (kind == 1) {
                move.check = true;
            }
            else if (kind == 2) {
                move.mate = true;
            }
            else if (kind == 3) {
                move.pate = true;
            }

            move.color = (p1 & 0x80) != 0 ? (byte) 1 : (byte) 0;
            move.before = (byte) ((p1 & 0x70) >> 4);
            move.x1 = (p1 & 0xe) >> 1;
            move.y1 = (p2 & 0xc0) >> 6;
            if ((p1 & 1) != 0) {
                move.y1 += 4;
            }
            move.after = (byte) ((p2 & 0x38) >> 3);
            if ((ba & 0x40) != 0) {
                // captured piece square
                move.rx = (cap & 0x38) >> 3;
                move.ry = cap & 7;
                move.removed = (byte) (p2 & 7);
            }
            else {
                // 127 is stored when ba carries no capture flag.
                move.removed = 127;
            }
        }
        move.timeLeft = timer;
        return move;
    }

    /**
     * Packs a move: the room id, a 16-bit word holding clock seconds and flags, one or three move
     * bytes with a 2-bit checksum, the code, and the milliseconds divided by 4. For example,
     * timeLeft 12345 ms gives sec 12 and msec_2 345 >> 2 = 86; zero or negative time sends 0 for
     * both.
     */
    private void writeMove(short room_id, Move move, int code)
            throws IOException {
        writeShort(room_id);
        long curTime = move.timeLeft;
        int sec;
        byte msec_2;
        if (curTime <= 0) {
            sec = 0;
            msec_2 = 0;
        }
        else {
            sec = (int) (curTime / 1000);
            msec_2 = (byte) ((int) (curTime % 1000) >> 2);
        }

        // Only 13 bits of seconds fit, so values above 8191 wrap.
        sec &= 0x1fff;

        // Both masks depend on the room id and the seconds. They are applied only when bit 15 of
        // code is set, which also sets bit value 2 in the time word.
        byte ts_xor_mask = (byte) ((room_id ^ sec) & 255);
        byte code_addons_xor_mask = (byte) ((sec ^ 0x55) & 255);

        // Same split that decodeMove undoes: sec 301 gives 602 & 0x7ffc = 600, then bit 0 is set
        // for 601.
        short tsfield = (short) ((short) (sec << 1) & 0x7ffc);
        if ((sec & 1) != 0) {
            tsfield |= 1;
        }

        boolean premoves = ((code & 0x8000) != 0);
        if (premoves) {
            tsfield |= 2;
        }

        // min is the number of move bytes sent: 1 for castling, 3 otherwise.
        int min = 1;
        // The 8 bit of before selects castling, and the 0x10 bit decides whether bit 1 of the byte
        // stays clear, matching decodeMove.
        if ((move.before & 8) != 0) {
            // castling
            writeShort((short) (tsfield | 0x8000));
            this.bmove[0] = move.color == 0 ? (byte) 0 : (byte) 1;
            if ((move.before & 0x10) == 0) {
                this.bmove[0] |= 2;
            }
            if (premoves) {
                this.bmove[0] ^= ts_xor_mask;
            }
        }
        else {
            // normal move
            writeShort(tsfield);
            this.bmove[0] = (byte) (move.x0 << 3);
            this.bmove[0] |= (byte) move.y0;
            if (premoves) {
                this.bmove[0] ^= ts_xor_mask;
            }

            // Second byte: before in bits 4–6, x1 in bits 1–3, a flag for y1 >= 4 in bit 0 and the
            // color in bit 7. The third byte holds the low 2 bits of y1 and after.
            this.bmove[1] = (byte) (move.before << 4);
            this.bmove[1] |= (byte) (move.x1 << 1);
            if (move.y1 > 3) {
                this.bmove[1] |= 1;
            }
            if (move.color == 1) {
                this.bmove[1] |= 0x80;
            }
            if (premoves) {
                this.bmove[1] ^= code_addons_xor_mask;
            }

            int m2 = ((move.y1 & 3) << 6) + (move.after << 3);
            if (premoves) {
                m2 ^= ts_xor_mask;
            }
            this.bmove[2] = (byte) m2;
            min = 3;
        }

        // checksum of the move bytes goes into the two high bits of the first one
        this.bmove[0] &= 0x3f;
        // Runs after any masking, on the bytes exactly as sent. For example, 0x0C, 0x2D and 0x40
        // sum to 121, whose low bits 01 turn the first byte into 0x4C.
        int ch = 0;
        for (int i = 0; i < min; i++) {
            ch += this.bmove[i] & 127;
        }
        this.bmove[0] = (byte) ((byte) ((ch & 3) << 6) | this.bmove[0]);

        for (int i = 0; i < min; i++) {
            wb(this.bmove[i]);
        }

        // The code without its premove bit: values below 128 take one byte, and larger ones take
        // two with the first byte's top bit set, so 300 sends 0x81 0x2C.
        short code2 = (short) (code & 0x7fff);
        if (code2 < 128) {
            wb((byte) code2);
        }
        else {
            wb((byte) ((code2 & 0x7f00) >> 8 | 0x80));
            wb((byte) (code2 & 0xff));
        }

        wb(msec_2);
    }

    /**
     * Destination id, then the text in wstr format.
     */
    private void writeChatMsg(short dst, String text) throws IOException {
        writeShort(dst);
        wstr(text);
        wb(0); // format flags
    }

    /**
     * Reads a flag byte, then two bytes per piece until a byte with bit 7 set. In the first byte,
     * the kind is in bits 0–2 and bit 6 set means color 0 (clear means 1). In the second, the
     * column is in bits 0–2 and the line in bits 3–5. Flag bits 0–5 set the six moved markers, and
     * bit 6 adds a 16-bit duetMark.
     */
    private Position readPosition() throws IOException {
        Position p = new Position(false);
        byte flags = rb();
        for (;;) {
            byte b = rb();
            if ((b & 0x80) != 0) {
                break;
            }
            byte kind = (byte) (b & 7);
            int color = (b & 0x40) != 0 ? 0 : 1;
            b = rb();
            int col = b & 7;
            int line = (b >> 3) & 7;
            p.add(col, line, kind, color);
        }
        p.wkm = (flags & 1) != 0;
        p.wr0m = (flags & 2) != 0;
        p.wr7m = (flags & 4) != 0;
        p.bkm = (flags & 8) != 0;
        p.br0m = (flags & 0x10) != 0;
        p.br7m = (flags & 0x20) != 0;
        if ((flags & 0x40) != 0) {
            p.duetMark = readShort();
        }
        return p;
    }

    /**
     * Reads a game header: room id, two time controls, lag, two clock words, player ids and a flag
     * byte. Optional moves, names and tour data follow, and a premove byte that is always present
     * comes last.
     */
    private GameOpen readGameOpen() throws IOException {
        short id = readShort();

        TimeControl whiteTc = readTc();
        TimeControl blackTc = readTc();
        byte lagSec = rb();
        // In each clock word, bit 14 picks the unit for the low 14 bits: clear means tenths (×100
        // ms) and set means seconds (×1000 ms), so 0x404b gives 75000 ms and 0x004b gives 7500 ms.
        // Bit 15 of the white word announces the tour block, and bit 15 of the black word becomes
        // bFlag.
        long wTime = readUnsignedShort();
        boolean hasTour = (wTime & 0x8000) != 0;
        long lefts = (wTime & 0x4000) == 0 ? (wTime & 0x3fff) * 100L
                : (wTime & 0x3fff) * 1000L;
        long bTime = readUnsignedShort();
        boolean bFlag = (bTime & 0x8000) != 0;
        long leftb = (bTime & 0x4000) == 0 ? (bTime & 0x3fff) * 100L
                : (bTime & 0x3fff) * 1000L;
        short wid = readShort();
        short bid = readShort();
        int flags = rub();

        GameOpen gameOpen = new GameOpen(id, wid, bid, whiteTc, blackTc, lefts,
                leftb, hasTour, bFlag);
        gameOpen.lagCompensation = lagSec;
        // Bit 7 set means state 2, with bit 6 giving the side to move; bit 7 clear means state 4
        // if bit 6 is set, else 1.
        if ((flags & 0x80) != 0) {
            gameOpen.state = 2; // playing
            if ((flags & 0x40) != 0) {
                gameOpen.moveColor = 1;
            }
            else {
                gameOpen.moveColor = 0;
            }
        }
        else {
            if ((flags & 0x40) != 0) {
                gameOpen.state = 4;
            }
            else {
                gameOpen.state = 1;
            }
        }
        gameOpen.solo = (flags & 32) != 0;
        gameOpen.duet = (flags & 16) != 0;
        boolean hasMoves = (flags & 8) != 0;
        // The list runs until a zero code. Only code 100 carries data (a move); any other code has
        // no payload and is passed over.
        if (hasMoves) {
            gameOpen.events = new ArrayList<>(64);
            while (true) {
                byte theCode = rb(); // last code in pack is 0
                if (theCode == 0)
                    break;
                if (theCode == 100) {
                    gameOpen.events.add(readMove());
                }
            }
        }
        gameOpen.blitz = (flags & 2) != 0;
        boolean hasParams = (flags & 1) != 0;
        // Parameter bits: 2 for the white name, 1 for the black name, 8 for two match-point bytes,
        // 0x20 for a level byte. Names are read white first.
        if (hasParams) {
            int theCode = rub();
            if ((theCode & 2) != 0)
                gameOpen.wname = readString();
            if ((theCode & 1) != 0)
                gameOpen.bname = readString();
            boolean hasMatchPoints = (theCode & 8) != 0;
            if (hasMatchPoints) {
                gameOpen.wMatchPoints = rub();
                gameOpen.bMatchPoints = rub();
            }
            boolean hasTsar = (theCode & 0x20) != 0;
            if (hasTsar) {
                gameOpen.tsar = true;
                gameOpen.tsarLevel = rb();
            }
        }
        // Tour block: bit 15 is the common flag and the low 15 bits the delay, then two signed
        // bytes, then an unsigned mark whose bit 7 sets seance.
        if (hasTour) {
            int codes = readUnsignedShort();
            gameOpen.commonTour = (codes & 0x8000) != 0;
            gameOpen.delay = (codes & 0x7fff);
            gameOpen.rmark = rb();
            gameOpen.gmark = rb();
            gameOpen.tourMark = rub();
            gameOpen.seance = (gameOpen.tourMark & 0x80) != 0;
        }
        byte codes2 = rb();
        if ((codes2 & 0x01) != 0) {
            gameOpen.wPremove = true;
        }
        if ((codes2 & 0x02) != 0) {
            gameOpen.bPremove = true;
        }
        return gameOpen;
    }

    /**
     * Collects events until a zero code and returns null, not an empty list, when the first code
     * is zero. Dispatch uses the low 7 bits, but codes stored as Integer keep the full byte, so 21
     * and 149 both reach the first case and stay distinct.
     */
    private List<Object> readGameEvents() throws IOException {
        List<Object> ret = null;
        while (true) {
            int code = rub();
            if (code == 0) {
                break;
            }
            Object ev;
            switch (code & 0x7f) {
                case 21:
                case 22:
                    ev = Integer.valueOf(code);
                    break;

                case 121:
                    ev = readPosition();
                    break;

                case 23: {
                    // The 16-bit mark holds five fields; 0x1000 | 3 << 9 | 4 << 6 | 1 << 3 | 2
                    // gives Mark(4, 3, 2, 1, 1).
                    int mark = readUnsignedShort();
                    ev = new Mark((mark >> 6) & 0x7, (mark >> 9) & 0x7, mark & 0x7,
                            (mark >> 3) & 0x7, (mark & 0x1000) != 0 ? 1 : 0);
                    break;
                }

                case 100:
                    ev = readMove();
                    break;

                case 122:
                    ev = readChatEvent();
                    break;

                default:
                    ev = Integer.valueOf(code);
                    break;
            }

            if (ret == null)
                ret = new ArrayList<>(64);
            ret.add(ev);
        }
        return ret;
    }

    /**
     * Sender name, then text, both in readString format.
     */
    private ChatEvent readChatEvent() throws IOException {
        String name = readString();
        String text = readString();
        return new ChatEvent(name, text);
    }

    /**
     * Starts like readGameOpen but uses a different flag layout. Bits 7–6 give the state; bit 5
     * set gives moveColor 0 and clear gives 1. Bit 4 is solo, bit 3 viewers, bit 2 duet, bit 1
     * blitz and bit 0 params. The event list is always present and is read by readGameEvents.
     */
    private GameOpen readGameView() throws IOException {
        short id = readShort();
        TimeControl whiteTc = readTc();
        TimeControl blackTc = readTc();
        byte lagSec = rb();
        long wTime = readUnsignedShort();
        boolean hasTour = (wTime & 0x8000) != 0;
        long lefts = (wTime & 0x4000) == 0 ? (wTime & 0x3fff) * 100L
                : (wTime & 0x3fff) * 1000L;
        long bTime = readUnsignedShort();
        boolean bFlag = (bTime & 0x8000) != 0;
        long leftb = (bTime & 0x4000) == 0 ? (bTime & 0x3fff) * 100L
                : (bTime & 0x3fff) * 1000L;
        short wid = readShort();
        short bid = readShort();
        int flags = rub();
        int state = (flags & 0x80) != 0 ? 2 :
                (flags & 0x40) != 0 ? 4 : 1;
        int moveColor = (flags & 0x20) != 0 ? 0 : 1;
        GameOpen gameOpen = new GameOpen(id, wid, bid, whiteTc, blackTc, lefts, leftb, hasTour, bFlag);
        gameOpen.lagCompensation = lagSec;
        gameOpen.state = state;
        gameOpen.moveColor = moveColor;
        gameOpen.solo = (flags & 0x10) != 0;
        boolean hasViewers = (flags & 0x08) != 0;
        gameOpen.duet = (flags & 0x04) != 0;
        gameOpen.blitz = (flags & 0x02) != 0;
        boolean hasParams = (flags & 0x01) != 0;
        if (hasParams) {
            int code = rub();
            if ((code & 2) != 0) {
                gameOpen.wname = readString();
            }
            if ((code & 1) != 0) {
                gameOpen.bname = readString();
            }
            // Param bit value 4 adds an 8-byte begin value and a result byte. The result keeps its
            // low 2 bits, and its bit value 4 adds a name string.
            if ((code & 4) != 0) {
                gameOpen.begin = readLong();
                int result = rub();
                gameOpen.result = result & 3;
                if ((result & 4) != 0) {
                    gameOpen.liveName = readString();
                }
            }
            boolean hasMatchPoints = (code & 8) != 0;
            if (hasMatchPoints) {
                gameOpen.wMatchPoints = rub();
                gameOpen.bMatchPoints = rub();
            }
            boolean hasTsar = (code & 0x20) != 0;
            if (hasTsar) {
                gameOpen.tsar = true;
                gameOpen.tsarLevel = rb();
            }
        }
        // moves
        gameOpen.events = readGameEvents();
        // Viewer ids follow as 16-bit values until a zero id.
        if (hasViewers) {
            gameOpen.viewers = new ArrayList<>();
            while (true) {
                short viewer = readShort();
                if (viewer == 0)
                    break;
                gameOpen.viewers.add(Integer.valueOf(viewer));
            }
        }
        // tour
        if (hasTour) {
            int code = readUnsignedShort();
            gameOpen.commonTour = (code & 0x8000) != 0;
            gameOpen.delay = (code & 0x7fff);
            gameOpen.rmark = rb();
            gameOpen.gmark = rb();
            gameOpen.tourMark = rb();
            gameOpen.seance = (gameOpen.tourMark & 0x80) != 0;
        }
        // prem
        byte premove = rb();
        if ((premove & 0x01) != 0) {
            gameOpen.wPremove = true;
        }
        if ((premove & 0x02) != 0) {
            gameOpen.bPremove = true;
        }
        if ((premove & 0x04) != 0) {
            gameOpen.followWhite = true;
        }
        if ((premove & 0x08) != 0) {
            gameOpen.followBlack = true;
        }
        return gameOpen;
    }

    /**
     * regime bits: 0 is the game kind, 2 color seek, 3 visible (stored as restore), 4 rated, 6
     * duet and 7 blitz. The from and to ids follow, then the time control, a byte that sets "my"
     * when non-zero, and the sender's lag code.
     */
    private Challenge readChallenge() throws IOException {
        int regime = rub();
        boolean colorSeek = (regime & 0x0004) != 0;
        boolean visible = (regime & 0x0008) != 0;
        boolean rated = (regime & 0x0010) != 0;
        boolean duet = (regime & 0x0040) != 0;
        boolean blitz = (regime & 0x0080) != 0;
        int gamekind = regime & 0x0001;
        short from_id = readShort();
        short to_id = readShort();
        TimeControl tc = readTc();
        boolean my = rub() != 0;
        Challenge challenge = new Challenge(gamekind, from_id, to_id, tc, colorSeek, rated, my);
        challenge.restore = visible;
        challenge.duet = duet;
        challenge.blitz = blitz;
        challenge.fromLagMs = codeToLagMs(rub());
        return challenge;
    }

    private UserAdd readUserAdd() throws IOException {
        short id = readShort();

        // An id of zero ends the record at once, returning a UserAdd from ObjectCache without
        // reading or setting anything else.
        if (id == 0)
            return ObjectCache.getUserAdd();
        // Bits 15 down to 4 of flags1 are booleans; bits 0–3 hold a value 0..15 that is passed to
        // set as state.
        int flags1 = readUnsignedShort();
        boolean hasIcon = (flags1 & 0x8000) != 0;
        boolean male = (flags1 & 0x4000) != 0;
        boolean guest = (flags1 & 0x2000) != 0;
        boolean premove = (flags1 & 0x1000) != 0;
        boolean hasTsar = (flags1 & 0x0400) != 0;
        boolean gdnd = (flags1 & 0x200) != 0;
        boolean dnd = (flags1 & 0x100) != 0;
        boolean wildOrder = (flags1 & 0x80) != 0;
        boolean mobile = (flags1 & 0x40) != 0;
        boolean tutor_prev = (flags1 & 0x20) != 0;
        boolean comp = (flags1 & 0x10) != 0;
        int state = flags1 & 15;
        short rating;
        short blitzRating;
        short gnum;
        String name;
        // Guests send a guest number instead of ratings and a name: the name becomes GUEST
        // followed by that number, and both ratings are -1. Other users send two ratings, an extra
        // 16-bit value that is skipped when bit 5 is set, and the name.
        if (guest) {
            gnum = readShort();
            name = GUEST + gnum;
            rating = -1;
            blitzRating = -1;
        }
        else {
            rating = readShort();
            blitzRating = readShort();
            if (tutor_prev)
                readShort();
            name = readString();
            gnum = 0;
        }

        // A tsar byte is present only when bit 10 is set; otherwise tsar is -1.
        byte tsar = hasTsar ? rb() : (byte) -1;

        short memIcon = 0;
        boolean tutor = false, liver = false, android = false;
        // Icon byte: the low 5 bits are the category, bit 5 android, bit 6 liver and bit 7 tutor.
        // Without it, all four stay 0 or false.
        if (hasIcon) {
            int icon = rb();
            memIcon = (short) (icon & 31);
            liver = (icon & 0x40) != 0;
            tutor = (icon & 0x80) != 0;
            android = (icon & 0x20) != 0;
        }

        UserAdd userAdd = ObjectCache.getUserAdd();
        userAdd.set(id, name, rating, state, dnd, tsar, comp,
                gdnd, premove, gnum); // guest id

        userAdd.category = memIcon;
        userAdd.tutor = tutor;
        userAdd.liver = liver;

        userAdd.blitzReiting = blitzRating;
        userAdd.guest = guest;
        userAdd.mobile = mobile;
        userAdd.android = android;
        userAdd.male = male;

        // The lag byte always ends the record.
        int lag = rub();
        userAdd.lagMs = codeToLagMs(lag);

        userAdd.wildOrder = wildOrder;
        return userAdd;
    }

    /**
     * code bits: 0–2 are a status passed to set, 4 adds a rating, 5 a 16-bit value that is
     * skipped, 6 a blitz rating, and 7 an extension byte. In the extension byte, bits 0–2 each add
     * one byte (tsar level, club order, premove) and mark that field updated. Missing ratings are
     * -1, and the lag byte always comes last.
     */
    private UserUpd readUserUpdate() throws IOException {
        short user_id = readShort();
        int code = rub();
        short rating = (code & 0x10) != 0 ? readShort() : (short) -1;
        if ((code & 0x20) != 0)
            readShort();
        short blitzRating = (code & 0x40) != 0 ? readShort() : (short) -1;

        UserUpd userUpd = ObjectCache.getUserUpd();
        userUpd.set(user_id, code & 7, rating, blitzRating);
        if ((code & 0x80) != 0) {
            int ext = rub();
            if ((ext & 0x01) != 0) {
                userUpd.tsarUpdated = true;
                userUpd.tsar = rb();
            }
            if ((ext & 0x02) != 0) {
                userUpd.orderUpdated = true;
                userUpd.clubOrder = (rb() != 0);
            }
            if ((ext & 0x04) != 0) {
                userUpd.premoveUpdated = true;
                userUpd.premove = (rb() != 0);
            }
        }

        userUpd.lagMs = codeToLagMs(rub());
        return userUpd;
    }

    /**
     * Closes the input stream, then the output stream, skipping any that is null.
     */
    public void close() throws IOException {
        if (reader != null)
            reader.close();
        if (writer != null)
            writer.close();
    }

    /**
     * Eight bytes, most significant first, each widened to 0..255 before shifting so sign bits do
     * not spread into higher bytes.
     */
    private long readLong() throws IOException {
        long res = 0;
        for (int i = 7; i >= 0; i--) {
            long v = rb();
            if (v < 0) {
                v += 256;
            }
            res += v << (i * 8);
        }
        return res;
    }

    /**
     * Read integer server -> client, most significant byte first
     */
    @Override
    public int ri() throws IOException {
        // Each byte is widened to 0..255 before shifting; bytes 0xFF 0xFF 0xFF 0xFE give -2
        // because the sum wraps in an int.
        int res = 0;
        for (int i = 3; i >= 0; i--) {
            int v = rb();
            if (v < 0) {
                v += 256;
            }
            res += v << (i * 8);
        }
        return res;
    }

    /**
     * Bytes 0x01 0x2C give 300; bytes 0xFF 0xFE give -2 because the sum wraps in a short.
     */
    private short readShort() throws IOException {
        short res = 0;
        for (int i = 1; i >= 0; i--) {
            short v = (short) rb();
            if (v < 0) {
                v += 256;
            }
            res += (short) (v << (i * 8));
        }
        return res;
    }

    @Override
    public short rub() throws IOException {
        short res = (short) rb();
        if (res < 0) {
            res += 256;
        }
        return res;
    }

    private int readUnsignedShort() throws IOException {
        // Reinterprets the signed value as 0..65535, so -2 becomes 65534.
        int res = readShort();
        if (res < 0) {
            res += 65536;
        }
        return res;
    }

    private long readUnsignedInt() throws IOException {
        // Same widening for four bytes, so -2 becomes 4294967294.
        long l = ri();
        if (l < 0L) {
            l += 0x100000000L;
        }
        return l;
    }

    private void clear() {
        // Discards anything unsent; writeMsg and writeRepair call it so each packet starts at
        // index 0.
        bufPos = 0;
    }

    /**
     * Piecewise scale from a one-byte code to ms: 0–20 in 50 ms steps (up to 1000), 21–40 in 100
     * ms steps from 1000 (up to 3000), 41–125 in 200 ms steps from 3000 (up to 20000), 126–254
     * fixed at 21000, and 255 as -1. Each later test overrides the earlier ones, so code 30 gives
     * 2000 and code 100 gives 15000.
     */
    private int codeToLagMs(int code) {
        int msec = code * 50;
        if (code > 20)
            msec = 1000 + (code - 20) * 100;
        if (code > 40)
            msec = 3000 + (code - 40) * 200;
        if (code > 125)
            msec = 21000;
        if (code > 254)
            msec = -1;
        return msec;
    }

    /**
     * Widens a byte to 0..255 for decodeMove.
     */
    private static int uint(byte b) {
        int i = b;
        if (i < 0)
            i += 256;
        return i;
    }

    /**
     * Type of the last packet readMsg read, whether or not it was recognized.
     */
    public int getLastPacket() {
        return last_packet;
    }

    protected String getReadError() {
        return readError;
    }

    /**
     * Reports PROTOCOL_VERSION, the same number that goes into the handshake word.
     */
    @Override
    public int getVersion() {
        return PROTOCOL_VERSION;
    }

}
