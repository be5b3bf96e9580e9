/*
 * Lets the app watch a game between two other socket-connected players and checks what it shows.
 * The board follows their moves, the navigation buttons step through the game's events, and the
 * info, viewers and notation pages name the players and the result. A second test feeds fixed
 * bytes through Proto to check how two messages' codes are read and how one is written back.
 */
package ru.valsatro.achess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.hall.HallFragment;
import ru.valsatro.achess.net.GameOpen;
import ru.valsatro.achess.net.Proto;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.R;
import standin.Start;

public class GameWatchTest extends GameTestBase {

	@Test
	public void watchesAGameFromTheHallAndStepsThroughIt() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null); SecondPlayer carol = new SecondPlayer(null, null)) {
			// Bob challenges Carol and Carol accepts, so the game is theirs and the app, signed in
			// on its own, can only watch.
			bob.send((byte) 4, carol.uid, new TimeControl(1, 0), 1);
			carol.await((byte) 17);
			carol.send((byte) 3, bob.uid, null, 0);
			int gid = ((GameOpen) carol.await((byte) 12).obj).game_id;
			bob.send((byte) 13, gid, null, 0);
			carol.send((byte) 13, gid, null, 0);
			carol.await((byte) 15);
			// Bob moves with colour 0, so he plays White and opens with e2-e4.
			bob.send((byte) 11, gid, move(0, Move.PAWN, 4, 1, 4, 3), 1);
			carol.await((byte) 11);
			String bobRow = "guest" + bob.uid + " ";
			// The (?s) flag lets the pattern run across lines; the wait ends once Bob's hall row
			// shows a state from 1 to 9, after the game is under way.
			waitFor(() -> Start.hall(activity).matches("(?s).*\n" + bobRow + "-?\\d+ state [1-9].*"));

			String[] rows = Start.hall(activity).split("\n");
			int row = 0;
			// rows[0] is the hall's header line, so row counts user rows only, which is the index
			// swiped() is given.
			while (!rows[row + 1].startsWith(bobRow)) {
				row++;
			}
			((HallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)).swiped(row);
			showStartedGame();
			assertEquals(gid, screen.getGameId());
			assertFalse(game().isPlayer());
			waitFor(() -> text(R.id.not).contains("1.e4"));

			carol.send((byte) 11, gid, move(1, Move.PAWN, 4, 6, 4, 4), 1);
			waitFor(() -> text(R.id.not).contains("1.e4 e5"));
			// With two moves played the view is on event 2; first goes to 0, next twice and back
			// once lands on 1, and last returns to 2.
			assertEquals(2, game().getViewedEvent());
			screen.findViewById(R.id.board_nav_first).performClick();
			idle();
			assertEquals(0, game().getViewedEvent());
			screen.findViewById(R.id.board_nav_next).performClick();
			screen.findViewById(R.id.board_nav_next).performClick();
			screen.findViewById(R.id.board_nav_prev).performClick();
			idle();
			assertEquals(1, game().getViewedEvent());
			assertTrue(screen.findViewById(R.id.board_nav_first).isEnabled());
			screen.findViewById(R.id.board_nav_last).performClick();
			idle();
			assertEquals(2, game().getViewedEvent());

			page(2);
			assertEquals("guest" + bob.uid, text(R.id.game_info_white));
			assertEquals("guest" + carol.uid, text(R.id.game_info_black));
			page(4);
			String viewers = grid(R.id.gamersGrid);
			assertTrue(viewers, viewers.contains("guest" + bob.uid) && viewers.contains("guest" + carol.uid));

			// Bob, who plays White, sends type 14, and the game ends with 0-1.
			bob.send((byte) 14, gid, null, 0);
			page(3);
			waitFor(() -> game().isFinished());
			// The extra idle lets the notation grid redraw after the finish before it is read.
			idle();
			assertTrue(grid(R.id.notGrid), grid(R.id.notGrid).contains("0-1"));
		}
	}

	@Test
	public void gamerAndLiveTimeKeepTheirHighBitsAndLiveTimeGoesBackAsItCame() throws Exception {
		byte[] in = { 40, 0, 9, (byte) 0x80, 1, 3, 71, 0, 9, (byte) 0x85, 1, 44 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Proto proto = new Proto(new ByteArrayInputStream(in), out, 2, new byte[4], new byte[2048], new StringBuilder(), false, null);
		ChessEvent ev = new ChessEvent();
		assertTrue(proto.readMsg(ev));
		assertEquals(0x038001, ev.code);
		assertTrue(proto.readMsg(ev));
		assertEquals(300 << 8 | 0x85, ev.code);
		// The event class is set to 4 before writing, and the written bytes must equal the
		// expected array exactly.
		ev.eclass = 4;
		proto.writeMsg(ev);
		assertArrayEquals(new byte[] { 71, 0, 5, 0, 9, (byte) 0x85, 1, 44 }, out.toByteArray());
	}
}
