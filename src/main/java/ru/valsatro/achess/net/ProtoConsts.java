/*
 * Numeric codes shared by the network layer: message types carried in ChessEvent.type, local
 * connection and timer codes, event classes, user-data tags, authentication and repair results,
 * and move-trace codes. Message types are non-negative bytes, while the local codes are negative,
 * so they never collide with a server message type.
 */
package ru.valsatro.achess.net;

public interface ProtoConsts
{
	/**
	 * Message type codes; numbering has gaps (20, 28, 30 and more), so a code cannot be derived
	 * from its position.
	 */
	public static final byte NONE = 0;
	public static final byte AUTH_REQ = 1;
	public static final byte AUTH_RESP = 2;
	public static final byte ACC_CHAL = 3;
	public static final byte CHAL_REQ = 4;
	public static final byte CLEAR_ALL_CHAL = 5;
	public static final byte CLEAR_CHAL = 6;
	public static final byte DEC_CHAL = 7;
	public static final byte DRAW_REQ = 8;
	public static final byte DRAW_AGREE = 9;
	public static final byte DRAW_DEC = 10;
	public static final byte MOVE = 11;
	public static final byte GAME_OPEN = 12;
	public static final byte GAME_READY = 13;
	public static final byte REFEND = 14;
	public static final byte GAME_START = 15;
	public static final byte GAME_STOP = 16;
	public static final byte CHAL = 17;
	public static final byte MOVE_REQ = 18;
	public static final byte MOVE_ROLLBACK = 19;
	public static final byte PING = 21; // just network ping
	public static final byte SET_POS = 22;
	public static final byte STOP_CHAL = 23;
	public static final byte TIME_OVER = 24;
	public static final byte USER_ADD = 25;
	public static final byte USER_UPD = 26;
	public static final byte USER_DEL = 27;
	public static final byte VIEW_GAME = 29;
	public static final byte CHAT_MSG = 31;
	public static final byte POPUP_MSG = 32;
	public static final byte BOARD_CLOSED = 34;
	public static final byte REDIRECT = 35;
	public static final byte CHAT_CONTROL = 36;
	/**
	 * Written as the first message after every new line, before waiting for sync.
	 */
	public static final byte PROTO_VER = 39;
	public static final byte GAMER = 40;
	/**
	 * NCWorker waits for a message of this type as the answer to a repair request and posts its
	 * result under this type in class CON.
	 */
	public static final byte REPAIR = 41;
	public static final byte GAME_RESTORE = 42;
	public static final byte CLUB_CHAT = 43;
	public static final byte CLUB_CHAT_CONTROL = 44;
	public static final byte USER_UPDN = 46;
	public static final byte DND = 49;
	/**
	 * Sent by NCWorker.stop; when received, it stops the worker.
	 */
	public static final byte DISC = 51;
	public static final byte CONFIG = 53;
	public static final byte TRACE = 54;
	public static final byte GAME_VIEW = 55;
	public static final byte SOLO = 56;
	public static final byte GAME_CHECK = 57;
	public static final byte RGAME_CHECK = 58;
	public static final byte SERVER_TIME = 60;
	public static final byte SEEK_REQ = 63;
	public static final byte SEEK_STOP = 64;
	public static final byte SEEK_ACC = 65;
	public static final byte SEEK_ENABLE = 66;
	public static final byte SEEK_DISABLE = 67;
	public static final byte LIVE_ADD = 68;
	public static final byte LIVE_DEL = 69;
	public static final byte LIVE_BACK = 70;
	public static final byte LIVE_TIME = 71;
	public static final byte LIVE_RESULT = 72;
	public static final byte TOUR_INFO = 73;
	public static final byte PING_U = 75;
	public static final byte PING_T = 76;
	public static final byte MARK = 77;
	public static final byte KILL_USER = 79;
	public static final byte EXCEPTION = 81;
	public static final byte FRIEND = 85;
	public static final byte USER_INFO = 86;
	public static final byte CLUB_CHAT_CHANNEL = 87;
	public static final byte SET_CHAT_CHANNEL = 88;
	public static final byte LOG = 89;
	public static final byte CHECK_CONNECTION = 90;
	public static final byte LAG_COMPENSATION = 91;
	/**
	 * Sent by the worker's timer once proto.serverTimeReqToSend is reached.
	 */
	public static final byte SERVER_TIME_REQ = 92;
	public static final byte FOLLOW_USER = 93;
	public static final byte CHECK_CHAT_REQUEST = 99;
	public static final byte USER_DATA = 102;
	public static final byte NEW_VERSION_AVAILABLE = 103;
	public static final byte SUBSCRIPTION = 104;
	public static final byte GAME_TIME_LEFT = 105;

	/**
	 * Local codes: CON_ON and CON_ERR come from socket setup and readSync, and connection results
	 * are posted as the code of a CON-class event.
	 */
	public static final byte CON_ON = -1;
	public static final byte CON_OFF = -2;
	public static final byte CON_ERR = -3;
	public static final byte REG_REDIRECT = -4;
	public static final byte TIMER = -5;
	public static final byte TIMER2 = -6;

	/**
	 * Event classes for ChessEvent.eclass; FINISHED and SEND share 4, so the class alone cannot
	 * tell them apart.
	 */
	public static final int CON = 0;
	public static final int GAME = 1;
	public static final int HALL = 2;
	public static final int CONTROL = 3;
	public static final int FINISHED = 4;
	public static final int SEND = 4;
	public static final int TIMER_CLASS = 5;
	public static final int USER_INFO_CLASS = 6;
	public static final int SUBSCRIPTION_CLASS = 7;

	/**
	 * Tags for user data fields; 13 is not used in this list.
	 */
	public static final byte USER_DATA_NONE = 0;
	public static final byte USER_DATA_SOFTWARE_CODE = 1;
	public static final byte USER_DATA_SOFTWARE_VERSION = 2;
	public static final byte USER_DATA_JAVA_VERSION = 3;
	public static final byte USER_DATA_API_LEVEL = 4;
	public static final byte USER_DATA_MACS = 5;
	public static final byte USER_DATA_DEVICE_ID = 6;
	public static final byte USER_DATA_DPI = 7;
	public static final byte USER_DATA_DEVICE_HEIGHT = 8;
	public static final byte USER_DATA_IDENTITY = 9;
	public static final byte USER_DATA_AGENT = 10;
	public static final byte USER_DATA_DEVICE = 11;
	public static final byte USER_DATA_TIMEZONE = 12;
	public static final byte USER_DATA_APP_NAME = 14;
	public static final byte USER_DATA_LOCALE = 15;

	public static final int EX_STACK_DEPTH = 4;

	/**
	 * ONLINE and SUBSCRIBED share the value 2.
	 */
	public static final int ONLINE = 2;
	public static final int OFFLINE = 1;
	public static final int SUBSCRIBED = 2;

	public static final int ANDROID_DEVICE_CODE = 5;
	public static final int AD_SHOW = 3;

	/**
	 * Authentication results; 4 is not used in this list.
	 */
	public static final int AUTH_OK = 0;
	public static final int AUTH_INCR_STATE = 1;
	/** incorrect password */
	public static final int AUTH_PSW_ERR = 2;
	public static final int AUTH_DB_ERR = 3;
	public static final int AUTH_NOT_ACTIVATED = 5;
	public static final int AUTH_ERR_TO_UPDATE_REGISTRATION = 6;
	public static final int AUTH_OK_TO_UPDATE_REGISTRATION = 7;

	/**
	 * Two-bit repair results read as code & 3 from the server's REPAIR reply: REP_OK and REP_NEW
	 * count as success, REP_NO ends the session with CON_OFF, and REP_ERR makes the worker try
	 * again.
	 */
	public static final int REP_OK = 0;
	public static final int REP_NO = 1;
	public static final int REP_NEW = 2;
	public static final int REP_ERR = 3;

	/**
	 * Each MTRACE code is 16 * k + 1 for k from 1 to 7 (17 = 16 + 1, 113 = 112 + 1), so its low
	 * four bits equal MOVE_TRACE.
	 */
	public static final int MOVE_TRACE = 1;
	public static final int MTRACE_MOUSE_MVM = 17;
	public static final int MTRACE_MOUSE_DRG = 33;
	public static final int MTRACE_MOUSE_DN = 49;
	public static final int MTRACE_MOUSE_UP = 65;
	public static final int MTRACE_MY_MOVE = 81;
	public static final int MTRACE_OPP_MOVE = 97;
	public static final int MTRACE_GAME_START = 113;
	public static final int SUBSCRIPTION_REQUEST_TRIAL = 1;

}
