package ru.valsatro.achess;

import static org.junit.Assert.assertNotNull;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.Credentials;
import ru.valsatro.achess.net.Proto;

/**
 * A second player for tests: a plain socket client of the stand-in server, built on the project's own Proto.
 */
public class SecondPlayer implements Closeable {
	private final Socket socket;
	private final Proto proto;
	private final BlockingQueue<ChessEvent> events = new LinkedBlockingQueue<>();
	public volatile int uid;

	/** Connects and signs in; a null login signs in as a guest. */
	public SecondPlayer(String login, String password) throws IOException, InterruptedException {
		socket = new Socket("127.0.0.1", 8080);
		InputStream in = socket.getInputStream();
		proto = new Proto(in, socket.getOutputStream(), 2, new byte[4], new byte[2048], new StringBuilder(), false, null);
		send((byte) 39, 0, null, 0);
		for (int c0 = 0, c1 = 0, c = 0; c1 != 0xa5 || c0 != 0x77 || c != 0x5a; c = in.read()) {
			c1 = c0;
			c0 = c;
		}
		Thread reader = new Thread(() -> {
			try {
				ChessEvent ev = new ChessEvent();
				while (proto.readMsg(ev)) {
					ChessEvent copy = new ChessEvent();
					copy.set(ev);
					events.add(copy);
				}
			} catch (IOException e) {
				// closed
			}
		});
		reader.setDaemon(true);
		reader.start();
		send((byte) 1, 0, login == null ? Credentials.GUEST : new Credentials(login, password), 0);
		uid = (int) await((byte) 39).id;
	}

	/** Sends a packet as the app's EventController would queue it. */
	public synchronized void send(byte type, long id, Object obj, long code) throws IOException {
		ChessEvent ev = new ChessEvent(4, type, true);
		ev.id = id;
		ev.obj = obj;
		ev.code = code;
		proto.writeMsg(ev);
	}

	/** Waits up to 10 s for the next packet of the type, skipping others. */
	public ChessEvent await(byte type) throws InterruptedException {
		return await(type, ev -> true);
	}

	public ChessEvent await(byte type, java.util.function.Predicate<ChessEvent> test) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		ChessEvent ev;
		do {
			ev = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			assertNotNull("no packet " + type, ev);
		} while (ev.type != type || !test.test(ev));
		return ev;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
