/*
 * Checks the game logic without the server. RuleInspector's legality checks run on a starting
 * position, and a GameContext built straight from a GameOpen is used for premoves, the event list
 * after take-backs, clocks, timeouts and result messages. Most tests build the game with game(me),
 * where uid 10 plays White and a uid such as 30 only watches.
 */
package ru.valsatro.achess.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.R;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	/** A started 1+0 game between uids 10 and 20 as seen by uid me. */
	private static GameContext game(int me) {
		// uid 10 is White and 20 Black, each with 60000 on a 1+0 clock; state 2 makes the game a
		// started one.
		GameOpen open = new GameOpen(1, 10, 20, new TimeControl(1, 0), new TimeControl(1, 0), 60000, 60000, false, false);
		open.me = me;
		open.state = 2;
		open.wPremove = true;
		GameContext game = new GameContext("t", open, 0, ApplicationContext.getInstance());
		// The proxy answers every listener call with null, so the context runs with no screen
		// behind it.
		game.setGameListener((IGameListener) Proxy.newProxyInstance(IGameListener.class.getClassLoader(),
				new Class<?>[] { IGameListener.class }, (p, m, a) -> null));
		return game;
	}

	/** Black's reply e7-e5 as the server sends it. */
	private static Move e7e5() {
		Move move = new Move();
		move.color = 1;
		move.before = move.after = Move.PAWN;
		move.x0 = move.x1 = 4;
		move.y0 = 6;
		move.y1 = 4;
		return move;
	}

	@Test
	public void refusesIllegalMovesAndPromotesAPawn() {
		RuleInspector ruler = new RuleInspector();
		ruler.setPosition(new Position(true));
		assertNotNull(ruler.moveTo(4, 1, 4, 3));
		assertNotNull(ruler.moveTo(4, 6, 4, 4));
		// After e4 e5 the e-pawn is blocked, b1-b3 is not a knight's move and d1-d2 lands on
		// White's own pawn, while d1-h5 is legal because e2 is now empty.
		assertNull("pawn takes straight", ruler.moveTo(4, 3, 4, 4));
		assertNull("knight moves straight", ruler.moveTo(1, 0, 1, 2));
		assertNull("onto an own piece", ruler.moveTo(3, 0, 3, 1));
		assertNotNull(ruler.moveTo(3, 0, 7, 4));

		GameContext game = game(10);
		// A White pawn is put on a7 and a8 is emptied, so a7-a8 promotes, and with no piece chosen
		// it becomes a queen.
		game.ruler().position.cells[0][6].set(Move.PAWN, 0);
		game.ruler().position.cells[0][7].clear();
		Move move = game.moveTo(0, 6, 0, 7);
		assertEquals(Move.QUEEN, move.after);
		assertEquals(Move.QUEEN, game.ruler().position.cells[0][7].piece);
	}

	@Test
	public void keepsAPremoveOfAnOwnPieceAndPlaysItOnTheReply() {
		GameContext game = game(10);
		assertNotNull(game.moveTo(4, 1, 4, 3));
		// e7-e5 would move Black's pawn and g1-g3 is no knight's move, so neither is accepted;
		// g1-f3 is, and it is played as soon as Black's reply arrives, which leaves the turn with
		// Black again.
		assertNull("opponent's piece", game.premove(4, 6, 4, 4));
		assertNull("not a knight's move", game.premove(6, 0, 6, 2));
		game.setPremove(game.premove(6, 0, 5, 2));
		assertTrue(game.gameMove(e7e5()));
		assertNull(game.premove());
		assertEquals(Move.KNIGHT, game.ruler().position.cells[5][2].piece);
		assertFalse(game.isMoveEnabled());
	}

	@Test
	public void keepsTheEventListRightWithNoScreenAndOnATakeBack() {
		GameContext game = game(10);
		// With no listener the moves and the chat message must still be recorded as events.
		game.setGameListener(null);
		Move e4 = game.moveTo(4, 1, 4, 3);
		assertNotNull("a move made with no game screen open", e4);
		game.chatMsg("hi");
		Move e5 = e7e5();
		assertTrue(game.gameMove(e5));
		assertNotNull(game.moveTo(6, 0, 5, 2));
		// Going back to two half-moves drops Nf3, leaving five events with e5 last.
		game.liveBackTo(0, 2, false);
		assertEquals(5, game.eventsSize());
		assertEquals(e5, game.getEvent(4));

		NotationGridDataModel notation = new NotationGridDataModel(null);
		notation.set(game);
		// The first notation row can be selected up to cell 2 while e4 and e5 both stand, and only
		// up to 1 after going back to a single half-move.
		assertEquals(2, notation.getMaxSelectableCell(notation.getGridObject(0)));
		game.liveBackTo(0, 1, false);
		notation.set(game);
		assertEquals(1, notation.getMaxSelectableCell(notation.getGridObject(0)));
	}

	@Test
	public void runsTheClocksOfAGameInFollowMode() {
		ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
		try {
			host.get().setContentView(R.layout.game_board);
			ChessClock clock = new ChessClock(host.get());
			GameContext game = game(10);
			clock.set(game);
			// 30500 left shows as "00:00:30", with the half second cut off.
			game.setLeftTime(30500);
			clock.update();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("00:00:30", ((TextView) host.get().findViewById(R.id.board_clock_left)).getText().toString());
		} finally {
			// The started screen started the app's services too.
			host.close();
			ApplicationContext.getInstance().stop();
		}
	}

	@Test
	public void endsTheGameWhenTheClockRunsOut() {
		GameContext game = game(10);
		// The lamp is on because it is White's turn and uid 10 plays White.
		assertTrue(game.isLampOn());
		game.tick();
		assertFalse(game.isFinished());
		// A tick with time left does not end the game; a tick at zero ends it and puts the lamp
		// out.
		game.setLeftTime(0);
		game.tick();
		assertTrue(game.isFinished());
		assertFalse(game.isLampOn());
	}

	@Test
	public void namesTheResultForPlayersAndViewers() {
		GameContext white = game(10);
		// For White the same stop code 3 gives a win or a loss depending on the third argument, 0
		// for White and 1 for Black; a viewer gets a message naming the winning colour instead,
		// and -1 goes with the drawn result.
		assertEquals(R.string.refendWin, GameUtil.gameStopMsg(white, 3, 0));
		assertEquals(R.string.lost, GameUtil.gameStopMsg(white, 3, 1));
		assertEquals(R.string.timeLost, GameUtil.gameStopMsg(white, 5, 1));
		assertEquals(R.string.winBclose, GameUtil.gameStopMsg(white, 12, 0));
		GameContext viewer = game(30);
		assertEquals(R.string.blackWinRefend, GameUtil.gameStopMsg(viewer, 3, 1));
		assertEquals(R.string.drawAgr, GameUtil.gameStopMsg(viewer, 4, -1));
		assertEquals("Draw by agreement", GameUtil.gameMessage(8));
		assertNull(GameUtil.gameMessage(20));
	}
}
