/*
 * Gives game tests the steps a user takes on the game screen. challengeAccepted opens a game
 * through the app's event controller and the second player's packets. showStartedGame builds
 * GameActivity from the intent Android was asked to start, or hands that intent to the screen
 * already open, and ready brings both sides to a started game. After that, tap, menu and page work
 * the screen while text and grid read it back; most of these end with idle, so work posted to the
 * main looper has run before the test looks.
 */
package ru.valsatro.achess;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;

import ru.valsatro.achess.board.GameContext;
import ru.valsatro.achess.board.JBoard;
import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.game.pager.GameActivity;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.achess.ui.GridDataModel;
import ru.valsatro.achess.ui.JSgrid;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.R;

/**
 * Opens games between the app and a second player and works the game screen as a user would.
 */
public abstract class GameTestBase extends AppTestBase {
	protected ActivityController<GameActivity> gameController;
	protected GameActivity screen;

	@After
	public void closeGameScreen() {
		// Null when the test never reached a game screen; otherwise the controller is torn down so
		// no GameActivity outlives its test.
		if (gameController != null) {
			gameController.pause().stop().destroy();
		}
	}

	protected static int appUid() {
		return ApplicationContext.getInstance().getHallController().getMemID();
	}

	/** The app challenges the player for 1+0, who accepts; the app plays white. Returns the game id. */
	protected int challengeAccepted(SecondPlayer bob) throws Exception {
		// Bob must first see a type-17 packet and then answer with a type-3 packet naming the
		// app's uid; the type-12 packet that follows carries the GameOpen with the game id.
		ApplicationContext.getInstance().getEventController().putEvent((byte) 4, 4, true, bob.uid, new TimeControl(1, 0), 1);
		bob.await((byte) 17);
		bob.send((byte) 3, appUid(), null, 0);
		int gid = ((GameOpen) bob.await((byte) 12).obj).game_id;
		showStartedGame();
		return gid;
	}

	/** Takes the game screen Android was asked to start: a new one, or the open one gets the intent. */
	protected void showStartedGame() throws InterruptedException {
		Intent[] intent = new Intent[1];
		// A one-cell array lets the lambda store the intent it found; waitFor retries until
		// Android has recorded a started activity.
		waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		if (gameController == null) {
			// The hall screen is paused and stopped first, as it would be when a new screen covers
			// it.
			controller.pause().stop();
			gameController = Robolectric.buildActivity(GameActivity.class, intent[0]).setup();
			screen = gameController.get();
		} else {
			// A second game reuses the open screen, which gets the intent as it would from the
			// system.
			gameController.newIntent(intent[0]);
		}
		idle();
	}

	protected GameContext game() {
		return (GameContext) screen.getGameContext();
	}

	/** Both sides press Ready and the game starts. */
	protected void ready(SecondPlayer bob, int gid) throws Exception {
		menu(R.id.game_ready);
		// The app's Ready reaches Bob as a type-13 packet, Bob answers with type 13 and the game
		// id, and type 15 reaches him once both are in.
		bob.await((byte) 13);
		bob.send((byte) 13, gid, null, 0);
		bob.await((byte) 15);
		waitFor(() -> game().isPlayed());
	}

	protected void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		idle();
	}

	protected boolean menuShows(int id) {
		// Rebuilding the menu first makes item visibility reflect the game's present state rather
		// than the last time the menu was built.
		screen.invalidateOptionsMenu();
		idle();
		return shadowOf(screen).getOptionsMenu().findItem(id).isVisible();
	}

	/** Taps a square of the board, files and ranks counted from 0 (a1 is 0,0). */
	protected void tap(int file, int rank) {
		JBoard board = screen.findViewById(R.id.board);
		// Each square is an eighth of the board width. On an 800-pixel board a cell is 100, so
		// tap(4, 1) with White below hits x 450 and y at height minus 150; with Black below the
		// file becomes 3, giving x 350.
		int cell = board.getBoardWidth() / 8;
		boolean flipped = !game().isWhiteBottom();
		int x = ((flipped ? 7 - file : file) * cell) + cell / 2;
		int y = board.getHeight() - ((flipped ? 7 - rank : rank) * cell) - cell / 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap; both go straight to the board
		// view.
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	protected static Move move(int color, int piece, int x0, int y0, int x1, int y1) {
		Move m = new Move();
		m.color = (byte) color;
		// before and after are the same piece, so a move built here never promotes.
		m.before = m.after = (byte) piece;
		m.x0 = x0;
		m.y0 = y0;
		m.x1 = x1;
		m.y1 = y1;
		m.timeLeft = 55000;
		return m;
	}

	protected static boolean is(Move m, int x0, int y0, int x1, int y1) {
		return m.x0 == x0 && m.y0 == y0 && m.x1 == x1 && m.y1 == y1;
	}

	protected void page(int item) {
		((ViewPager) screen.findViewById(R.id.game_pager)).setCurrentItem(item, false);
		idle();
	}

	protected String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The rows of a grid of the shown pages, one a line. */
	protected String grid(int id) {
		View view = screen.findViewById(id);
		GridDataModel model;
		try {
			// The grid keeps its model in a private field, read here by reflection.
			Field field = JSgrid.class.getDeclaredField("dataModel");
			field.setAccessible(true);
			model = (GridDataModel) field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < model.getRowCount(); i++) {
			for (Object o : model.getRow(i)) {
				// Each cell is followed by a space and each row by a newline, so a notation row
				// reads like "3. Bf1-c4 0-1 \n"; cells holding arrays print through
				// Arrays.toString.
				sb.append(o instanceof Object[] ? Arrays.toString((Object[]) o) : o).append(' ');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
