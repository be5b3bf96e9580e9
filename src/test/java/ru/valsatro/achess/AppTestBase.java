package ru.valsatro.achess;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import ru.valsatro.achess.control.ApplicationContext;
import standin.StandInServer;
import standin.Start;

/**
 * Starts the stand-in server on loopback before each test and stops it and the app's services after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startServer() throws IOException {
		server = new StandInServer(8080, 8081);
		server.start();
	}

	@After
	public void stopAll() {
		if (controller != null) {
			controller.close();
		}
		ApplicationContext.getInstance().stop();
		server.stop();
	}

	/** Starts the app from its launcher intent and waits until it is signed in and its hall filled. */
	protected MainActivity launch() throws InterruptedException {
		controller = Start.launch();
		activity = controller.get();
		waitFor(() -> !Start.hall(activity).startsWith(" | "));
		return activity;
	}

	/** Runs the main looper until the condition holds, for at most 30 s (a first connection may need a retry). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() >= end) {
				StringBuilder sb = new StringBuilder("timed out: ");
				ApplicationContext.getInstance().debug(sb);
				Thread.getAllStackTraces().forEach((t, st) -> sb.append('\n').append(t.getName()).append(' ').append(java.util.Arrays.toString(st).substring(0, Math.min(600, java.util.Arrays.toString(st).length()))));
				throw new AssertionError(sb.toString());
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
