package ru.valsatro.achess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.IUninterruptible;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.AdApplicationContext;
import ru.valsatro.dchess.AdService;
import ru.valsatro.dchess.net.ProtoExtension;
import standin.Start;

/**
 * The free build: its ads through the stand-in SDK and its protocol extension. AdService reads
 * System.currentTimeMillis, which Robolectric turns into its own clock once the class is
 * instrumented, so the tests make its time pass with the main looper's idleFor.
 */
@Config(instrumentedPackages = "ru.valsatro.dchess.AdService")
public class FreeBuildTest extends AppTestBase {

	/** A screen that must not be interrupted, as the game will be. */
	public static class GameScreen extends Activity implements IUninterruptible {
	}

	/** AdService counts from the saved time of the last ad, 0 when none, so its clock shows today. */
	@Before
	public void clockAtToday() {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	@Test
	public void showsAnAdOnTheNextScreenAfterThreeGames() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			play(bob);
			play(bob);
			idleFor(Duration.ofMinutes(2));
			assertFalse(adOnResume());
			play(bob);
			assertTrue(adOnResume());
			assertEquals(3, config().loadInt("ad_games_to_show", 0));
			StringBuilder sb = new StringBuilder();
			adService().debug(sb);
			assertTrue(sb.toString(), sb.toString().endsWith("initialized=true,READY, requesting=false, waitingToLoad=false, loaded=true"));
		}
	}

	@Test
	public void adsWaitForTimeGamesAndAFreeScreenAcrossRestarts() throws Exception {
		launch();
		opened(3);
		idleFor(Duration.ofSeconds(119));
		assertFalse("within 2 min of start", adOnResume());
		idleFor(Duration.ofSeconds(1));
		Robolectric.buildActivity(GameScreen.class).setup().pause();
		assertEquals("over the game", 0, config().loadLong("ad_showed", 0));
		assertTrue("on the next app screen", adOnResume());

		opened(2);
		idleFor(Duration.ofMinutes(1));
		ApplicationContext.getInstance().stop();
		ApplicationContext.getInstance().start();
		idleFor(Duration.ofSeconds(239));
		opened(1);
		assertFalse("within 5 min of the last ad", adOnResume());
		idleFor(Duration.ofSeconds(1));
		assertTrue("3 games kept across the restart", adOnResume());
	}

	@Test
	public void joinsItsProtocolExtensionToTheConnection() throws Exception {
		launch();
		ApplicationContext ctx = ApplicationContext.getInstance();
		Object proto = field(field(ctx.getNetworkController(), "worker"), "proto");
		assertTrue(field(proto, "protoExtension") instanceof ProtoExtension);
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			ctx.getEventController().putEvent((byte) 104, 4, true, 3, null, 1);
			ctx.getEventController().putEvent((byte) 4, 4, true, bob.uid, new TimeControl(5, 0), 1);
			bob.await((byte) 17);
		}
		assertSame(proto, field(field(ctx.getNetworkController(), "worker"), "proto"));
	}

	/** The app challenges bob, bob accepts and resigns; the app has opened the board. */
	private void play(SecondPlayer bob) throws Exception {
		ApplicationContext ctx = ApplicationContext.getInstance();
		int toShow = config().loadInt("ad_games_to_show", 3);
		ctx.getEventController().putEvent((byte) 4, 4, true, bob.uid, new TimeControl(5, 0), 1);
		bob.await((byte) 17);
		bob.send((byte) 3, ctx.getHallController().getMemID(), null, 0);
		int gid = ((GameOpen) bob.await((byte) 12).obj).game_id;
		bob.send((byte) 14, gid, null, 0);
		bob.await((byte) 16);
		// The board's listeners are told after the game is listed.
		waitFor(() -> config().loadInt("ad_games_to_show", 3) < toShow);
	}

	/** Boards opened as BoardController tells its listeners. */
	private void opened(int boards) {
		for (int i = 0; i < boards; i++) {
			adService().boardOpened(i + 1, "game");
		}
	}

	/** Resumes the hall; true when an ad was shown then, its time saved. */
	private boolean adOnResume() {
		long before = SystemClock.uptimeMillis();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		long shown = config().loadLong("ad_showed", 0);
		return shown >= before && shown <= SystemClock.uptimeMillis();
	}

	private static void idleFor(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	private static ru.valsatro.achess.control.Config config() {
		return ApplicationContext.getInstance().getConfig();
	}

	private static AdService adService() {
		return ((AdApplicationContext) ApplicationContext.getInstance()).getAdService();
	}

	private static Object field(Object obj, String name) throws ReflectiveOperationException {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}
}
