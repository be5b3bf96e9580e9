// Stand-in for the chess game server, for running and testing the client on loopback; not the real server.
package standin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Game server on 127.0.0.1 speaking the client's wire protocol (see shared/protocol.md), with the
 * registration endpoint over HTTP on a second port. Everything is kept in memory; all state is
 * guarded by this object's lock, and packets go out through one queue and writer thread per
 * connection.
 */
public class StandInServer {

	private static final byte[] SYNC = { (byte) 0xa5, 0x77, 0x5a };

	private static final byte[] CLOSE = new byte[0];

	private static final int VERSION = 85;

	private static final long DAY_BASE = 1409515200114L;

	private static final long MS_IN_DAY = 86400000L;

	private static final boolean VERBOSE = System.getProperty("standin.verbose") != null;

	/**
	 * How long a session whose connection dropped without DISC waits for a repair, in ms.
	 */
	public volatile long lostSessionMs = 60000;

	/**
	 * How far the side to move may run over its time before the server ends the game, in ms.
	 */
	public volatile long flagGraceMs = 2000;

	private final int gamePort;

	private final int httpPort;

	private final long startTime = System.currentTimeMillis();

	private ServerSocket serverSocket;

	private HttpServer httpServer;

	private ScheduledExecutorService timer;

	private Thread acceptThread;

	private boolean stopped;

	private final List<Conn> conns = new ArrayList<>();

	private final Map<String, Account> accounts = new HashMap<>();

	private final TreeMap<Integer, Session> sessions = new TreeMap<>();

	private final Map<Integer, Chal> chals = new LinkedHashMap<>();

	private final TreeMap<Integer, Game> games = new TreeMap<>();

	private int lastUid;

	private int lastGnum;

	private int lastGid;

	private int lastDbId = 1000;

	private int lastPingId;

	public StandInServer(int gamePort, int httpPort) {
		this.gamePort = gamePort;
		this.httpPort = httpPort;
	}

	public static void main(String[] args) throws Exception {
		int gamePort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		StandInServer server = new StandInServer(gamePort, httpPort);
		server.start();
		System.out.println("Stand-in server: game 127.0.0.1:" + gamePort + ", registration http://127.0.0.1:"
				+ httpPort + "/chess/club/bin_reg; each stdin line goes out as hall chat");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			server.hallChat(line);
		}
		new CountDownLatch(1).await();
	}

	public void start() throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", gamePort), 50);
		HttpServer hs;
		try {
			hs = HttpServer.create();
			hs.bind(new InetSocketAddress("127.0.0.1", httpPort), 0);
		} catch (IOException e) {
			ss.close();
			throw e;
		}
		hs.createContext("/chess/club/bin_reg", this::register);
		synchronized (this) {
			serverSocket = ss;
			httpServer = hs;
			timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer"));
		}
		// The dispatcher thread takes its daemon flag from the thread that starts it.
		Thread t = daemon(hs::start, "standin-http-start");
		t.start();
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		timer.scheduleWithFixedDelay(this::tick, 250, 250, TimeUnit.MILLISECONDS);
		acceptThread = daemon(this::acceptLoop, "standin-accept");
		acceptThread.start();
	}

	public void stop() {
		List<Conn> list;
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;
			list = new ArrayList<>(conns);
			conns.clear();
		}
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			// The listening socket is released only once the accepting thread has left accept().
			if (acceptThread != null) {
				acceptThread.join(2000);
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for (Conn c : list) {
			c.close();
		}
		if (httpServer != null) {
			httpServer.stop(0);
		}
		if (timer != null) {
			timer.shutdownNow();
		}
	}

	/**
	 * Sends an operator line as CLUB_CHAT from uid 0 to every logged-in user.
	 */
	public synchronized void hallChat(String text) {
		sendAll(new Out().b(43).s16(0).str(text).bytes());
	}

	/**
	 * Closes every client socket without DISC; the sessions stay for repair.
	 */
	public void dropConnections() {
		List<Conn> list;
		synchronized (this) {
			list = new ArrayList<>(conns);
		}
		for (Conn c : list) {
			c.close();
		}
	}

	//
	// Connections
	//

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static void log(String msg) {
		if (VERBOSE) {
			System.out.println("standin: " + msg);
		}
	}

	private void acceptLoop() {
		while (true) {
			Socket s;
			try {
				s = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			Conn c = new Conn(s);
			synchronized (this) {
				if (stopped) {
					c.close();
					return;
				}
				conns.add(c);
			}
			daemon(() -> readLoop(c), "standin-read").start();
			daemon(c::writeLoop, "standin-write").start();
		}
	}

	private void readLoop(Conn c) {
		try {
			DataInputStream in = new DataInputStream(c.socket.getInputStream());
			int type = in.readUnsignedByte();
			int len = in.readUnsignedShort();
			int word = len == 2 ? in.readUnsignedShort() : -1;
			c.word = word;
			c.send(SYNC);
			if (type != 39 || (word & 0xff) != VERSION) {
				log("bad handshake " + type + " " + Integer.toHexString(word));
				c.send(new byte[] { 51, 1 });
				c.finish();
				return;
			}
			while (true) {
				type = in.read();
				if (type < 0) {
					break;
				}
				byte[] body = new byte[in.readUnsignedShort()];
				in.readFully(body);
				synchronized (this) {
					if (stopped || c.closed) {
						break;
					}
					log("conn " + c.id() + " type " + type + " len " + body.length);
					try {
						handle(c, type, new In(body));
					} catch (RuntimeException e) {
						log("bad packet " + type + ": " + e);
					}
				}
			}
		} catch (IOException e) {
		} finally {
			c.finish();
			synchronized (this) {
				lost(c);
			}
		}
	}

	private void lost(Conn c) {
		conns.remove(c);
		Session s = c.session;
		c.session = null;
		if (s != null && s.conn == c) {
			log("uid " + s.uid + " lost its connection");
			s.conn = null;
			s.lostAt = System.currentTimeMillis();
		}
	}

	private void handle(Conn c, int type, In in) {
		Session s = c.session;
		switch (type) {
			case 92:
				c.send(new Out().b(92).b(in.u8()).s64(System.currentTimeMillis()).s64(startTime).bytes());
				return;
			case 21:
				c.send(new byte[] { 21 });
				return;
			case 76:
				if (in.u8() == c.pingId && c.pingSent > 0) {
					c.lagMs = (int) (System.currentTimeMillis() - c.pingSent);
					c.pingSent = 0;
				}
				return;
			case 1:
				auth(c, in.str(), in.str());
				return;
			case 41:
				if (s == null) {
					repair(c, in);
				}
				return;
			case 49:
				if (s == null) {
					c.dnd = (in.u8() & 1) != 0;
				} else {
					s.dnd = (in.u8() & 1) != 0;
					sendAll(new Out().b(49).s16(s.uid).b(s.dnd ? 1 : 0).bytes());
				}
				return;
			case 53:
				byte[] cf = in.bytes(21);
				if (s == null) {
					c.config = cf;
				} else {
					setConfig(s, cf);
				}
				return;
			case 51:
				if (s != null) {
					endSession(s);
				}
				c.finish();
				return;
			case 102:
			case 42:
				return;
			case 81:
				log("client exception " + in.u8() + ": " + in.str());
				return;
			case 89:
				log("client log: " + in.str());
				return;
		}
		if (s == null) {
			return;
		}
		switch (type) {
			case 4:
				challenge(s, in.u16(), in.u8(), in.u8());
				break;
			case 3:
				accept(s, in.u16());
				break;
			case 7:
				decline(s, in.u16());
				break;
			case 23: {
				Chal ch = chals.get(in.u16());
				if (ch != null && ch.from == s.uid) {
					clearChal(ch);
				}
				break;
			}
			case 11:
				move(s, in);
				break;
			case 13:
				ready(s, in.u16());
				break;
			case 14:
			case 8:
			case 9:
			case 10:
			case 16:
			case 24:
			case 34:
				gameAction(s, type, in.u16(), in);
				break;
			case 31:
				chat(s, in.u16(), in.str());
				break;
			case 29:
				view(s, in.u16());
				break;
			case 86: {
				Session u = sessions.get(in.u16());
				if (u != null) {
					send(s, userInfo(s, u));
				}
				break;
			}
			case 75: {
				int uid = in.u16();
				Session u = sessions.get(uid);
				send(s, new Out().b(75).s16(uid).b(lagCode(u == null ? -1 : u.lagMs())).bytes());
				break;
			}
			case 93: {
				int uid = in.u16();
				mark(s.follow, uid, in.u8() != 0);
				break;
			}
			case 26: {
				int uid = in.u16();
				int f = in.u8();
				if ((f & 0x08) != 0) {
					mark(s.black, uid, (f & 0x04) != 0);
				}
				if ((f & 0x20) != 0) {
					mark(s.friends, uid, (f & 0x10) != 0);
				}
				break;
			}
			default:
				break;
		}
	}

	private static void mark(Set<Integer> set, int uid, boolean on) {
		if (on) {
			set.add(uid);
		} else {
			set.remove(uid);
		}
	}

	private void tick() {
		synchronized (this) {
			if (stopped) {
				return;
			}
			long now = System.currentTimeMillis();
			for (Session s : new ArrayList<>(sessions.values())) {
				if (s.conn == null && now - s.lostAt > lostSessionMs) {
					log("uid " + s.uid + " expired");
					endSession(s);
				}
			}
			for (Game g : new ArrayList<>(games.values())) {
				if (g.state == 2 && g.min > 0 && g.left(g.turn, now) < -flagGraceMs) {
					endGame(g, g.turn ^ 1, 5);
				}
			}
			for (Conn c : conns) {
				if (c.session != null && now - c.pingAt > 20000) {
					lastPingId = lastPingId % 127 + 1;
					c.pingId = lastPingId;
					c.pingSent = c.pingAt = now;
					c.send(new byte[] { 76, (byte) c.pingId });
				}
			}
		}
	}

	//
	// Sending
	//

	/**
	 * Sends to the session's connection; while the connection is lost, hall packets are kept and
	 * sent after a repair, and game packets are dropped (GAME_RESTORE covers them).
	 */
	private void send(Session s, byte[] p) {
		if (s.conn != null) {
			s.conn.send(p);
		} else if (!gamePacket(p[0]) && s.missed.size() < 1000) {
			s.missed.add(p);
		}
	}

	private static boolean gamePacket(int type) {
		switch (type) {
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 31:
			case 40:
			case 55:
				return true;
			default:
				return false;
		}
	}

	private void sendAll(byte[] p) {
		for (Session s : sessions.values()) {
			send(s, p);
		}
	}

	private void sendOthers(Session except, byte[] p) {
		for (Session s : sessions.values()) {
			if (s != except) {
				send(s, p);
			}
		}
	}

	private void sendUid(int uid, byte[] p) {
		Session s = sessions.get(uid);
		if (s != null) {
			send(s, p);
		}
	}

	/**
	 * To the players and viewers of the game that have not closed its board, except one uid.
	 */
	private void sendGame(Game g, byte[] p, int exceptUid) {
		for (int uid : g.audience()) {
			if (uid != exceptUid) {
				sendUid(uid, p);
			}
		}
	}

	private void popup(Session s, String text) {
		send(s, new Out().b(32).str(text).bytes());
	}

	//
	// Users
	//

	private void auth(Conn c, String login, String pwd) {
		Account acc = null;
		if (!isGuest(login)) {
			acc = accounts.get(login.toLowerCase(Locale.ROOT));
			if (acc == null || !acc.password.equals(pwd)) {
				c.send(new Out().b(2).b(acc == null ? 3 : 2).s32(0).b(0).bytes());
				return;
			}
		}
		Session s = c.session;
		if (s == null) {
			s = newSession(c, acc);
			authOk(s);
			sendList(s);
			sendOthers(s, userRecord(25, s));
		} else {
			login(s, acc);
			authOk(s);
			sendAll(userRecord(46, s));
		}
		sendConfig(s);
	}

	private static boolean isGuest(String login) {
		return login.isEmpty() || login.equalsIgnoreCase("guest");
	}

	private Session newSession(Conn c, Account acc) {
		if (lastUid >= 32767) {
			throw new IllegalStateException("out of user ids");
		}
		Session s = new Session(++lastUid);
		s.conn = c;
		s.android = (c.word & 0x4000) != 0;
		s.dnd = c.dnd;
		s.config = c.config;
		c.session = s;
		login(s, acc);
		sessions.put(s.uid, s);
		log("uid " + s.uid + " logged in as " + s.name());
		return s;
	}

	private void login(Session s, Account acc) {
		s.acc = acc;
		if (acc == null) {
			if (s.gnum == 0) {
				s.gnum = ++lastGnum;
			}
		} else if (acc.config != null) {
			s.config = acc.config;
		} else {
			acc.config = s.config;
		}
	}

	private void authOk(Session s) {
		send(s, new Out().b(2).b(0).s32(s.acc == null ? 0 : s.acc.dbId).b(1).b(1).bytes());
		send(s, new Out().b(39).s16(s.uid).bytes());
	}

	private void sendList(Session s) {
		for (Session u : sessions.values()) {
			send(s, userRecord(25, u));
		}
		send(s, new byte[] { 25, 0, 0 });
	}

	private void setConfig(Session s, byte[] cf) {
		s.config = cf;
		if (s.acc != null) {
			s.acc.config = cf;
		}
	}

	/**
	 * The stored 21-byte client form, sent back in the 22-byte server form.
	 */
	private void sendConfig(Session s) {
		byte[] cf = s.config;
		if (cf == null) {
			return;
		}
		Out o = new Out().b(53).b(s.uid).b(0).b(0).b(cf[0]).s32(0).s16(0);
		for (int i = 9; i < 21; i++) {
			o.b(cf[i]);
		}
		send(s, o.bytes());
	}

	/**
	 * USER_ADD (25) or USER_UPDN (46) record.
	 */
	private byte[] userRecord(int type, Session s) {
		int f = s.state();
		if (s.android) {
			f |= 0x8000 | 0x40;
		}
		if (s.acc == null) {
			f |= 0x2000;
		} else {
			f |= (s.acc.male ? 0x4000 : 0) | (s.acc.comp ? 0x10 : 0);
		}
		if (s.config != null && (s.config[0] & 0x10) != 0) {
			f |= 0x1000;
		}
		if (s.dnd) {
			f |= 0x100;
		}
		Out o = new Out().b(type).s16(s.uid).s16(f);
		if (s.acc == null) {
			o.s16(s.gnum);
		} else {
			o.s16(s.acc.rating).s16(s.acc.blitz).str(s.acc.login);
		}
		if (s.android) {
			o.b(0x20);
		}
		return o.b(lagCode(s.lagMs())).bytes();
	}

	private byte[] userUpd(Session s) {
		return new Out().b(26).s16(s.uid).b(s.state()).b(lagCode(s.lagMs())).bytes();
	}

	private byte[] userInfo(Session asker, Session u) {
		Account a = u.acc;
		byte[] cf = u.config;
		int f1 = a != null ? 1 : 0;
		f1 |= asker.follow.contains(u.uid) ? 0x08 : 0;
		f1 |= asker.black.contains(u.uid) ? 0x10 : 0;
		f1 |= asker.friends.contains(u.uid) ? 0x20 : 0;
		if (cf != null) {
			f1 |= (cf[0] & 0x20) != 0 ? 0x40 : 0;
			f1 |= (cf[0] & 0x40) != 0 ? 0x80 : 0;
		}
		Out o = new Out().b(86).s16(u.uid).b(f1);
		if (a != null) {
			o.num(a.win).num(a.lose).num(a.draw).num(a.rating);
			o.b(0x40).s32(a.dbId);
		} else {
			o.b(0);
		}
		o.b(lagCode(u.lagMs()));
		if (cf != null) {
			for (int i = 9; i < 21; i++) {
				o.b(cf[i]);
			}
		} else {
			o.s16(0).s16(3000).s16(0).s16(3000).b(-1).b(-1).b(-1).b(-1);
		}
		o.s32((int) ((u.started - DAY_BASE) / 60000));
		o.s16(0).s16(u.win).s16(u.draw).s16(u.lose);
		for (int i = 0; i < 8; i++) {
			o.s16(0);
		}
		o.s32((int) (((a != null ? a.created : u.started) - DAY_BASE) / MS_IN_DAY));
		return o.s16(0).bytes();
	}

	static int lagCode(int ms) {
		if (ms < 0) {
			return 255;
		}
		if (ms <= 1000) {
			return ms / 50;
		}
		if (ms <= 3000) {
			return 20 + (ms - 1000) / 100;
		}
		if (ms <= 20000) {
			return 40 + (ms - 3000) / 200;
		}
		return 126;
	}

	/**
	 * Removes the user at once: USER_DEL to all, its challenges cleared, its games ended by
	 * disconnect and its viewing stopped.
	 */
	private void endSession(Session s) {
		log("uid " + s.uid + " removed");
		sessions.remove(s.uid);
		for (Chal ch : new ArrayList<>(chals.values())) {
			dropFromChal(ch, s.uid);
		}
		for (Game g : games.values()) {
			int color = g.colorOf(s.uid);
			if (color >= 0 && g.state != 4) {
				endGame(g, color ^ 1, 10);
			} else if (g.viewers.remove((Integer) s.uid)) {
				sendGame(g, gamer(g, s.uid, 0), 0);
			}
		}
		sendAll(new Out().b(27).s16(s.uid).bytes());
		Conn c = s.conn;
		s.conn = null;
		if (c != null) {
			c.session = null;
			c.finish();
		}
	}

	//
	// Repair
	//

	private void repair(Conn c, In in) {
		int memId = in.u16();
		int mode = in.u8();
		String login = null;
		String pwd = null;
		int gnum = 0;
		if ((mode & 1) != 0) {
			login = in.str();
			pwd = in.str();
		} else {
			gnum = in.u16();
		}
		Session s = sessions.get(memId);
		boolean found;
		if (s == null) {
			found = false;
		} else if (login == null) {
			found = s.acc == null && s.gnum == gnum;
		} else if (isGuest(login)) {
			found = s.acc == null;
		} else {
			found = s.acc != null && s.acc.login.equalsIgnoreCase(login) && s.acc.password.equals(pwd);
		}
		if (found) {
			log("uid " + s.uid + " repaired");
			Conn old = s.conn;
			if (old != null && old != c) {
				old.session = null;
				old.close();
			}
			s.conn = c;
			s.android = (c.word & 0x4000) != 0;
			c.session = s;
			s.lostAt = 0;
			c.send(new byte[] { 41, 0 });
			for (byte[] p : s.missed) {
				c.send(p);
			}
			s.missed.clear();
		} else {
			Account acc = null;
			if (login != null && !isGuest(login)) {
				acc = accounts.get(login.toLowerCase(Locale.ROOT));
				if (acc != null && !acc.password.equals(pwd)) {
					acc = null;
				}
			}
			s = newSession(c, acc);
			c.send(new byte[] { 41, 2 });
			send(s, new byte[] { 27, 0, 0 });
			send(s, new Out().b(39).s16(s.uid).bytes());
			sendList(s);
			sendOthers(s, userRecord(25, s));
			sendConfig(s);
		}
		final Session rs = s;
		final boolean restore = found;
		timer.schedule(() -> {
			synchronized (this) {
				if (rs.conn == c) {
					if (restore) {
						restoreGames(rs);
					}
					c.send(new byte[] { 42, 0, 0 });
				}
			}
		}, 200, TimeUnit.MILLISECONDS);
	}

	private void restoreGames(Session s) {
		for (Game g : games.values()) {
			if (!g.audience().contains(s.uid)) {
				continue;
			}
			int color = g.colorOf(s.uid);
			Out o = new Out().b(42).s16(g.gid);
			if (color >= 0) {
				if (g.state == 4) {
					if (s.missedStops.remove((Integer) g.gid)) {
						send(s, g.stop);
					}
					o.s16(0x08 | 0x10);
				} else {
					int n = g.received[color] + (g.state == 2 && g.turn == color ? 1 : 0);
					Mv last = g.last[color ^ 1];
					int code = 0x08 | (g.state == 2 ? 0x20 : 0) | 0x01 | n << 6;
					o.s16(code | (last != null ? 0x02 : 0));
					if (last != null) {
						last.write(o);
					}
				}
			} else if (g.state == 2) {
				long now = System.currentTimeMillis();
				o.s16(0x22).s16(secs(g.left(0, now))).s16(secs(g.left(1, now)));
				g.writeEvents(o);
			} else {
				o.s16(g.state == 4 ? 0x12 : 0x02);
				g.writeEvents(o);
			}
			send(s, o.bytes());
		}
	}

	//
	// Challenges
	//

	private boolean available(Session s) {
		return s.conn != null && s.game == null && !s.dnd;
	}

	private byte[] chal(Session a, int to, int min, int add, int my, int lag) {
		return new Out().b(17).b(0).s16(a.uid).s16(to).b(min).b(add).b(my).b(lag).bytes();
	}

	private void challenge(Session a, int to, int min, int add) {
		if (a.game != null) {
			popup(a, "You are playing a game.");
			return;
		}
		Chal old = chals.get(a.uid);
		if (old != null) {
			clearChal(old);
		}
		Chal ch = new Chal(a.uid, to, min, add);
		if (to == 0) {
			for (Session b : sessions.values()) {
				if (b != a && available(b)) {
					ch.targets.add(b.uid);
					send(b, chal(a, b.uid, min, add, 0, lagCode(a.lagMs())));
				}
			}
			if (ch.targets.isEmpty()) {
				popup(a, "Nobody is free to play.");
				return;
			}
			chals.put(a.uid, ch);
			send(a, chal(a, 0, min, add, 1, 255));
			return;
		}
		Session b = sessions.get(to);
		if (b == a) {
			return;
		}
		if (b == null || b.conn == null) {
			popup(a, "The player is not online.");
		} else if (b.game != null) {
			popup(a, "The player is playing a game.");
		} else if (b.dnd) {
			popup(a, "The player does not accept challenges.");
		} else {
			ch.targets.add(b.uid);
			chals.put(a.uid, ch);
			send(b, chal(a, b.uid, min, add, 0, lagCode(a.lagMs())));
			send(a, chal(a, b.uid, min, add, 1, lagCode(b.lagMs())));
		}
	}

	private void clearChal(Chal ch) {
		chals.remove(ch.from);
		byte[] p = new Out().b(6).b(0).s16(ch.from).bytes();
		sendUid(ch.from, p);
		for (int uid : ch.targets) {
			sendUid(uid, p);
		}
	}

	/**
	 * Takes a user out of a challenge: a challenge from it, or aimed at it alone, goes away; from a
	 * challenge to everyone only that user is cleared.
	 */
	private void dropFromChal(Chal ch, int uid) {
		if (ch.from == uid || ch.to == uid) {
			clearChal(ch);
		} else if (ch.targets.remove((Integer) uid)) {
			sendUid(uid, new Out().b(6).b(0).s16(ch.from).bytes());
			if (ch.targets.isEmpty()) {
				clearChal(ch);
			}
		}
	}

	private void decline(Session s, int id) {
		Chal ch = chals.get(id);
		if (ch != null) {
			dropFromChal(ch, s.uid);
		}
	}

	private void accept(Session b, int id) {
		Chal ch = chals.get(id);
		if (ch == null || !ch.targets.contains(b.uid)) {
			return;
		}
		Session a = sessions.get(ch.from);
		if (a == null || a.conn == null || a.game != null || b.game != null) {
			clearChal(ch);
			return;
		}
		for (Chal other : new ArrayList<>(chals.values())) {
			dropFromChal(other, a.uid);
			if (chals.containsValue(other)) {
				dropFromChal(other, b.uid);
			}
		}
		openGame(a, b, ch.min, ch.add);
	}

	//
	// Games
	//

	private void openGame(Session w, Session b, int min, int add) {
		if (lastGid >= 32767) {
			throw new IllegalStateException("out of game ids");
		}
		Game g = new Game(++lastGid, w, b, min, add);
		games.put(g.gid, g);
		w.game = g;
		b.game = g;
		log("game " + g.gid + ": " + g.names[0] + " - " + g.names[1] + " " + min + "+" + add);
		int secs = Math.min(min * 60, 0x3fff) | 0x4000;
		int prem = (premove(w) ? 1 : 0) | (premove(b) ? 2 : 0);
		byte[] p = new Out().b(12).s16(g.gid).b(min).b(add).b(min).b(add).b(0).s16(secs).s16(secs)
				.s16(w.uid).s16(b.uid).b(0x01).b(0x03).str(g.names[0]).str(g.names[1]).b(prem).bytes();
		send(w, p);
		send(b, p);
		sendAll(userUpd(w));
		sendAll(userUpd(b));
	}

	private static boolean premove(Session s) {
		return s.config != null && (s.config[0] & 0x10) != 0;
	}

	private void startGame(Game g) {
		g.state = 2;
		g.turn = 0;
		g.turnStart = System.currentTimeMillis();
		byte[] p = new Out().b(15).s16(g.gid).bytes();
		sendUid(g.uids[0], p);
		sendUid(g.uids[1], p);
	}

	private void ready(Session s, int gid) {
		Game g = games.get(gid);
		int color = g == null ? -1 : g.colorOf(s.uid);
		if (color < 0 || g.state == 4) {
			return;
		}
		g.ready[color] = true;
		sendUid(g.uids[color ^ 1], new Out().b(13).s16(gid).s16(s.uid).bytes());
		if (g.state == 1 && g.ready[0] && g.ready[1]) {
			startGame(g);
		}
	}

	private void move(Session s, In in) {
		int gid = in.u16();
		int ts = in.u16();
		int secs = (ts & 0x7ffc) >> 1 | ts & 1;
		boolean castle = (ts & 0x8000) != 0;
		int[] m = new int[castle ? 1 : 3];
		int sum = 0;
		for (int i = 0; i < m.length; i++) {
			m[i] = in.u8();
			sum += i == 0 ? m[i] & 0x3f : m[i] & 0x7f;
		}
		int code = in.u8();
		if ((code & 0x80) != 0) {
			code = (code & 0x7f) << 8 | in.u8();
		}
		int msec = in.u8();
		Game g = games.get(gid);
		int color = g == null ? -1 : g.colorOf(s.uid);
		if (color < 0 || g.state != 2 || code <= g.received[color] || g.turn != color) {
			log("move dropped: game " + gid + " code " + code);
			return;
		}
		if ((sum & 3) != m[0] >> 6) {
			log("move dropped: bad checksum");
			return;
		}
		if ((ts & 2) != 0) {
			m[0] = (m[0] & 0x3f) ^ ((gid ^ secs) & 0x3f);
			if (!castle) {
				m[1] ^= (secs ^ 0x55) & 0xff;
				m[2] ^= (gid ^ secs) & 0xff;
			}
		} else {
			m[0] &= 0x3f;
		}
		Mv mv = new Mv();
		if (castle) {
			mv.castle = true;
			mv.color = m[0] & 1;
			mv.longCastle = (m[0] & 2) != 0;
		} else {
			mv.x0 = m[0] >> 3 & 7;
			mv.y0 = m[0] & 7;
			mv.color = m[1] >> 7;
			mv.before = m[1] >> 4 & 7;
			mv.x1 = m[1] >> 1 & 7;
			mv.y1 = (m[2] >> 6 & 3) | (m[1] & 1) << 2;
			mv.after = m[2] >> 3 & 7;
		}
		if (mv.color != color || !g.apply(mv)) {
			log("move dropped: does not fit the board");
			return;
		}
		long now = System.currentTimeMillis();
		long told = secs * 1000L + msec * 4L;
		long expected = g.left(color, now) + g.add * 1000L;
		while (expected - told > 4096000) {
			told += 8192000;
		}
		mv.secs = secs;
		g.clock[color] = told;
		g.received[color] = code;
		g.last[color] = mv;
		g.events.add(mv);
		g.turn = color ^ 1;
		g.turnStart = now;
		if (g.drawOffer == (color ^ 1)) {
			g.drawOffer = -1;
		}
		Out o = new Out().b(11).s16(gid);
		mv.write(o);
		sendGame(g, o.bytes(), s.uid);
	}

	private void gameAction(Session s, int type, int gid, In in) {
		Game g = games.get(gid);
		if (g == null) {
			return;
		}
		int color = g.colorOf(s.uid);
		if (type == 34) {
			if (color < 0) {
				if (g.viewers.remove((Integer) s.uid)) {
					sendGame(g, gamer(g, s.uid, 0), 0);
				}
			} else {
				g.closed.add(s.uid);
				if (g.state != 4) {
					endGame(g, color ^ 1, 12);
				}
			}
			return;
		}
		if (color < 0 || g.closed.contains(s.uid)) {
			return;
		}
		if (type == 16) {
			if (g.state == 4) {
				send(s, g.stop);
			} else {
				endGame(g, -1, 24);
			}
			return;
		}
		if (g.state == 4) {
			return;
		}
		int opp = g.uids[color ^ 1];
		switch (type) {
			case 14:
				endGame(g, color ^ 1, 3);
				break;
			case 24:
				int loser = in.u8() & 1;
				endGame(g, loser ^ 1, 5);
				break;
			case 8:
				if (g.state == 2 && g.drawOffer < 0) {
					g.drawOffer = color;
					g.events.add(color == 0 ? 21 : 22);
					sendUid(opp, new Out().b(8).s16(gid).s16(color).bytes());
				}
				break;
			case 9:
				if (g.drawOffer == (color ^ 1)) {
					endGame(g, -1, 4);
				}
				break;
			case 10:
				if (g.drawOffer == (color ^ 1)) {
					g.drawOffer = -1;
					sendUid(opp, new Out().b(10).s16(gid).bytes());
				}
				break;
		}
	}

	/**
	 * Ends a game: GAME_STOP to players and viewers, then USER_UPD state 0 for both players.
	 * winner is a colour, or -1 for a draw (or no result with cause 24).
	 */
	private void endGame(Game g, int winner, int cause) {
		long now = System.currentTimeMillis();
		if (g.state == 2) {
			g.clock[g.turn] = g.left(g.turn, now);
		}
		if (cause == 5) {
			g.clock[winner ^ 1] = 0;
		}
		g.state = 4;
		int result = cause == 24 ? 0 : winner < 0 ? 3 : winner + 1;
		int k = result << 6 | cause << 1 | Math.max(winner, 0);
		g.stop = new Out().b(16).s16(g.gid).b(k).s16(0x8000 | secs(g.clock[0])).s16(0x8000 | secs(g.clock[1]))
				.bytes();
		int line = resultLine(winner, cause);
		if (line > 0) {
			g.events.add(line);
		}
		log("game " + g.gid + " over: k=" + Integer.toHexString(k));
		sendGame(g, g.stop, 0);
		for (int color = 0; color < 2; color++) {
			Session p = sessions.get(g.uids[color]);
			if (p == null) {
				continue;
			}
			if (p.conn == null && !g.closed.contains(p.uid)) {
				p.missedStops.add(g.gid);
			}
			if (winner < 0) {
				p.draw += result == 3 ? 1 : 0;
			} else if (winner == color) {
				p.win++;
			} else {
				p.lose++;
			}
			if (p.acc != null && result != 0) {
				if (winner < 0) {
					p.acc.draw++;
				} else if (winner == color) {
					p.acc.win++;
				} else {
					p.acc.lose++;
				}
			}
			if (p.game == g) {
				p.game = null;
			}
		}
		for (int color = 0; color < 2; color++) {
			Session p = sessions.get(g.uids[color]);
			if (p != null) {
				sendAll(userUpd(p));
			}
		}
	}

	/**
	 * The result line for a view's event list (GameUtil.gameMessage codes), 0 if none fits.
	 */
	private static int resultLine(int winner, int cause) {
		switch (cause) {
			case 3:
				return winner == 0 ? 13 : 14;
			case 4:
				return 8;
			case 5:
				return winner == 0 ? 11 : 12;
			case 10:
			case 12:
				return winner == 0 ? 15 : 16;
			default:
				return 0;
		}
	}

	private static int secs(long ms) {
		return (int) Math.min(Math.max(ms, 0) / 1000, 0x3fff);
	}

	private void chat(Session s, int gid, String text) {
		Game g = games.get(gid);
		if (g == null || !g.audience().contains(s.uid) || text.isEmpty()) {
			return;
		}
		g.events.add(new String[] { s.name(), text });
		sendGame(g, new Out().b(31).s16(gid).s16(s.uid).str(text).bytes(), 0);
	}

	private byte[] gamer(Game g, int uid, int flags) {
		return new Out().b(40).s16(g.gid).s16(uid).b(flags).bytes();
	}

	private void view(Session s, int id) {
		Session u = sessions.get(id);
		Game g = u != null ? u.game : games.get(id);
		if (g == null || g.state == 4) {
			popup(s, "There is no game to watch.");
			return;
		}
		if (g.colorOf(s.uid) >= 0) {
			return;
		}
		boolean joined = !g.viewers.contains(s.uid);
		if (joined) {
			g.viewers.add(s.uid);
		}
		long now = System.currentTimeMillis();
		int flags = (g.state == 2 ? 0x80 | (g.turn == 0 ? 0x20 : 0) : 0) | 0x08 | 0x01;
		Session w = sessions.get(g.uids[0]);
		Session b = sessions.get(g.uids[1]);
		int prem = (w != null && premove(w) ? 1 : 0) | (b != null && premove(b) ? 2 : 0)
				| (s.follow.contains(g.uids[0]) ? 4 : 0) | (s.follow.contains(g.uids[1]) ? 8 : 0);
		Out o = new Out().b(55).s16(g.gid).b(g.min).b(g.add).b(g.min).b(g.add).b(0)
				.s16(0x4000 | secs(g.left(0, now))).s16(0x4000 | secs(g.left(1, now)))
				.s16(g.uids[0]).s16(g.uids[1]).b(flags).b(0x03).str(g.names[0]).str(g.names[1]);
		g.writeEvents(o);
		for (int v : g.viewers) {
			o.s16(v);
		}
		o.s16(0).b(prem);
		send(s, o.bytes());
		if (joined) {
			sendGame(g, gamer(g, s.uid, 1), s.uid);
		}
	}

	//
	// Registration
	//

	private void register(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Map<String, String> form = new HashMap<>();
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
			int result;
			synchronized (this) {
				String email = form.get("email");
				result = register(unhex(form.get("login")), unhex(form.get("pwd")),
						email == null ? null : URLDecoder.decode(email, StandardCharsets.UTF_8),
						"true".equals(form.get("male")), "true".equals(form.get("comp")));
			}
			byte[] answer = { (byte) (result >> 8), (byte) result };
			ex.sendResponseHeaders(200, answer.length);
			OutputStream out = ex.getResponseBody();
			out.write(answer);
			out.close();
		} finally {
			ex.close();
		}
	}

	private int register(String login, String pwd, String email, boolean male, boolean comp) {
		if (login == null || login.trim().isEmpty()) {
			return 21;
		}
		if (pwd == null || pwd.isEmpty()) {
			return 18;
		}
		if (email == null || email.trim().isEmpty()) {
			return 16;
		}
		if (pwd.length() < 4) {
			return 47;
		}
		login = login.trim();
		String key = login.toLowerCase(Locale.ROOT);
		if (isGuest(login) || accounts.containsKey(key)) {
			return 17;
		}
		Account a = new Account();
		a.login = login;
		a.password = pwd;
		a.email = email;
		a.male = male;
		a.comp = comp;
		a.dbId = ++lastDbId;
		a.created = System.currentTimeMillis();
		accounts.put(key, a);
		log("registered " + login);
		return 0;
	}

	/**
	 * Four hex digits per character; null if the text is missing or malformed.
	 */
	private static String unhex(String hex) {
		if (hex == null || hex.length() % 4 != 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < hex.length(); i += 4) {
				sb.append((char) Integer.parseInt(hex.substring(i, i + 4), 16));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return sb.toString();
	}

	//
	// State
	//

	private static class Account {

		String login;

		String password;

		String email;

		boolean male;

		boolean comp;

		int dbId;

		int rating = 1500;

		int blitz = 1500;

		long created;

		int win;

		int lose;

		int draw;

		byte[] config;
	}

	private static class Session {

		final int uid;

		final long started = System.currentTimeMillis();

		final Set<Integer> follow = new HashSet<>();

		final Set<Integer> friends = new HashSet<>();

		final Set<Integer> black = new HashSet<>();

		final List<byte[]> missed = new ArrayList<>();

		final List<Integer> missedStops = new ArrayList<>();

		Account acc;

		int gnum;

		Conn conn;

		long lostAt;

		boolean android;

		boolean dnd;

		byte[] config;

		Game game;

		int win;

		int lose;

		int draw;

		Session(int uid) {
			this.uid = uid;
		}

		String name() {
			return acc != null ? acc.login : "guest" + gnum;
		}

		int state() {
			return game != null ? 1 : 0;
		}

		int lagMs() {
			return conn != null ? conn.lagMs : -1;
		}
	}

	private static class Chal {

		final int from;

		final int to;

		final int min;

		final int add;

		final List<Integer> targets = new ArrayList<>();

		Chal(int from, int to, int min, int add) {
			this.from = from;
			this.to = to;
			this.min = min;
			this.add = add;
		}
	}

	/**
	 * One move as the server relays it (protocol.md 9.2); secs is the mover's clock.
	 */
	private static class Mv {

		int color;

		boolean castle;

		boolean longCastle;

		int x0;

		int y0;

		int x1;

		int y1;

		int before;

		int after;

		boolean ep;

		int secs;

		void write(Out o) {
			int ts = (secs << 1 & 0x3ffc) | (secs & 1);
			if (castle) {
				ts |= 0x8000;
				o.b(0).b(color | (longCastle ? 2 : 0)).b(ts).b(ts >> 8);
				return;
			}
			if (ep) {
				ts |= 0x4000;
			}
			o.b(0).b(x0 << 3 | y0).b(ts).b(ts >> 8);
			o.b(color << 7 | before << 4 | x1 << 1 | (y1 >= 4 ? 1 : 0));
			o.b((y1 & 3) << 6 | after << 3 | (ep ? 5 : 0));
			if (ep) {
				o.b(x1 << 3 | y0);
			}
		}
	}

	private static class Game {

		final int gid;

		final int[] uids = new int[2];

		final String[] names = new String[2];

		final int min;

		final int add;

		final long[] clock = new long[2];

		final int[] received = new int[2];

		final boolean[] ready = new boolean[2];

		final Mv[] last = new Mv[2];

		/**
		 * Square contents, -1 empty, else color << 3 | kind.
		 */
		final int[][] board = new int[8][8];

		/**
		 * Moves (Mv), chat lines (String[2]) and markers or result lines (Integer).
		 */
		final List<Object> events = new ArrayList<>();

		final List<Integer> viewers = new ArrayList<>();

		final Set<Integer> closed = new HashSet<>();

		int state = 1;

		int turn;

		long turnStart;

		int drawOffer = -1;

		byte[] stop;

		Game(int gid, Session w, Session b, int min, int add) {
			this.gid = gid;
			this.min = min;
			this.add = add;
			uids[0] = w.uid;
			uids[1] = b.uid;
			names[0] = w.name();
			names[1] = b.name();
			clock[0] = clock[1] = min * 60000L;
			int[] back = { 2, 4, 3, 1, 0, 3, 4, 2 };
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					board[x][y] = -1;
				}
				board[x][0] = back[x];
				board[x][1] = 5;
				board[x][6] = 8 | 5;
				board[x][7] = 8 | back[x];
			}
		}

		int colorOf(int uid) {
			return uid == uids[0] ? 0 : uid == uids[1] ? 1 : -1;
		}

		List<Integer> audience() {
			List<Integer> l = new ArrayList<>(viewers);
			for (int uid : uids) {
				if (!closed.contains(uid)) {
					l.add(uid);
				}
			}
			return l;
		}

		long left(int color, long now) {
			return state == 2 && turn == color ? clock[color] - (now - turnStart) : clock[color];
		}

		/**
		 * Applies the move to the board if the moved piece is there; a king moving two files is
		 * taken as castling.
		 */
		boolean apply(Mv mv) {
			int home = mv.color == 0 ? 0 : 7;
			if (!mv.castle && mv.before == 0 && mv.x0 == 4 && mv.y0 == home && mv.y1 == home
					&& Math.abs(mv.x1 - mv.x0) == 2) {
				mv.castle = true;
				mv.longCastle = mv.x1 == 2;
			}
			if (mv.castle) {
				int rook = mv.longCastle ? 0 : 7;
				if (board[4][home] != (mv.color << 3) || board[rook][home] != (mv.color << 3 | 2)) {
					return false;
				}
				board[4][home] = board[rook][home] = -1;
				board[mv.longCastle ? 2 : 6][home] = mv.color << 3;
				board[mv.longCastle ? 3 : 5][home] = mv.color << 3 | 2;
				return true;
			}
			if (board[mv.x0][mv.y0] != (mv.color << 3 | mv.before) || mv.x0 == mv.x1 && mv.y0 == mv.y1) {
				return false;
			}
			if (mv.after > 5) {
				mv.after = mv.before;
			}
			int target = board[mv.x1][mv.y1];
			if (target >= 0 && target >> 3 == mv.color) {
				return false;
			}
			mv.ep = mv.before == 5 && mv.x0 != mv.x1 && target < 0;
			if (mv.ep) {
				board[mv.x1][mv.y0] = -1;
			}
			board[mv.x0][mv.y0] = -1;
			board[mv.x1][mv.y1] = mv.color << 3 | mv.after;
			return true;
		}

		/**
		 * The GAME_VIEW event list, ended by 0.
		 */
		void writeEvents(Out o) {
			for (Object e : events) {
				if (e instanceof Mv) {
					o.b(100);
					((Mv) e).write(o);
				} else if (e instanceof String[]) {
					o.b(122).str(((String[]) e)[0]).str(((String[]) e)[1]);
				} else {
					o.b((Integer) e);
				}
			}
			o.b(0);
		}
	}

	private class Conn {

		final Socket socket;

		final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();

		volatile boolean closed;

		int word;

		Session session;

		boolean dnd;

		byte[] config;

		int pingId;

		long pingSent;

		long pingAt;

		int lagMs = -1;

		Conn(Socket socket) {
			this.socket = socket;
		}

		String id() {
			return session != null ? "uid " + session.uid : String.valueOf(socket.getPort());
		}

		void send(byte[] p) {
			if (!closed) {
				queue.add(p);
			}
		}

		void writeLoop() {
			try {
				OutputStream out = new BufferedOutputStream(socket.getOutputStream());
				while (true) {
					byte[] p = queue.take();
					if (p == CLOSE) {
						out.flush();
						break;
					}
					out.write(p);
					if (queue.isEmpty()) {
						out.flush();
					}
				}
			} catch (IOException | InterruptedException e) {
			}
			close();
		}

		/**
		 * Closes the socket once what is queued has been written.
		 */
		void finish() {
			queue.add(CLOSE);
		}

		void close() {
			closed = true;
			queue.add(CLOSE);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Packet builder; the first byte is the type.
	 */
	private static class Out {

		private byte[] buf = new byte[64];

		private int len;

		Out b(int v) {
			if (len == buf.length) {
				buf = java.util.Arrays.copyOf(buf, len * 2);
			}
			buf[len++] = (byte) v;
			return this;
		}

		Out s16(int v) {
			return b(v >> 8).b(v);
		}

		Out s32(int v) {
			return s16(v >> 16).s16(v);
		}

		Out s64(long v) {
			return s32((int) (v >> 32)).s32((int) v);
		}

		Out num(int v) {
			while (v >= 0x80) {
				b(v & 0x7f | 0x80);
				v >>>= 7;
			}
			return b(v);
		}

		/**
		 * The client's string form; characters whose low byte is 0 become '?'.
		 */
		Out str(String s) {
			StringBuilder sb = new StringBuilder(s == null ? "" : s.trim());
			for (int i = 0; i < sb.length(); i++) {
				int low = sb.charAt(i) & 0xff;
				if (low == 0) {
					sb.setCharAt(i, '?');
				}
			}
			int n = Math.min(sb.length(), 511);
			if (n <= 254) {
				b(n);
			} else {
				b(255).s16(n);
			}
			int page = 0x04;
			for (int i = 0; i < n; i++) {
				char ch = sb.charAt(i);
				if (ch >> 8 != page) {
					page = ch >> 8;
					b(0).b(page);
				}
				b(ch);
			}
			return this;
		}

		byte[] bytes() {
			return java.util.Arrays.copyOf(buf, len);
		}
	}

	/**
	 * Reader over one client packet body.
	 */
	private static class In {

		private final byte[] buf;

		private int pos;

		In(byte[] buf) {
			this.buf = buf;
		}

		int u8() {
			if (pos >= buf.length) {
				throw new IllegalStateException("packet too short");
			}
			return buf[pos++] & 0xff;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		byte[] bytes(int n) {
			byte[] b = new byte[n];
			for (int i = 0; i < n; i++) {
				b[i] = (byte) u8();
			}
			return b;
		}

		/**
		 * The client's string form, read with unsigned bytes.
		 */
		String str() {
			int n = u8();
			if (n == 255) {
				n = u16();
			}
			StringBuilder sb = new StringBuilder();
			int page = 0x04;
			while (sb.length() < n) {
				int b = u8();
				if (b == 0) {
					page = u8();
				} else {
					sb.append((char) (page << 8 | b));
				}
			}
			return sb.toString();
		}
	}
}
