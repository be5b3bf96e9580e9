/*
 * Drives whole games on the game screen against a socket-connected second player. The app
 * challenges and plays White, both sides press Ready, and moves go in by taps on the board. Each
 * move comes back to the second player as a type-11 packet whose obj is a Move. The tests read the
 * pages as the game runs: board and clocks on page 0, chat on 1, info on 2, the notation grid on 3
 * and the viewers grid on 4.
 */
package ru.valsatro.achess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import ru.valsatro.achess.board.Move;
import ru.valsatro.achess.control.ChessEvent;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.game.pager.GamersFragment;
import ru.valsatro.achess.hall.ContextMenuImpl;
import ru.valsatro.achess.hall.User;
import ru.valsatro.dchess.R;

public class GamePlayTest extends GameTestBase {

	@Test
	public void playsByTouchWithPremoveAndEndsByResignation() throws Exception {
		launch();
		// Premoves are switched on and saved before the game opens, so the bishop move tapped
		// during Black's turn below is kept rather than refused.
		Config.getInstance().getPlayerConfig().setPremove(true);
		Config.getInstance().save();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			int gid = challengeAccepted(bob);
			page(1);
			assertTrue(text(R.id.chat), text(R.id.chat).contains("Press Ready"));
			assertFalse(menuShows(R.id.game_resign));
			ready(bob, gid);
			waitFor(() -> text(R.id.chat).contains(" is ready\nThe game has started"));
			page(0);
			waitFor(() -> screen.findViewById(R.id.board_clock_lamp).getVisibility() == View.VISIBLE);
			// The app's clock has only just started, so it reads either the full minute or a
			// second or so less, as "00:01:00" or "00:00:5x".
			assertTrue(text(R.id.board_clock_left).matches("00:0(1:00|0:5.)"));

			// Each move is a tap on the from-square and then the to-square; e2-e4 is file 4 from
			// rank 1 to rank 3, and Bob must receive the same squares.
			tap(4, 1);
			tap(4, 3);
			assertTrue(is((Move) bob.await((byte) 11).obj, 4, 1, 4, 3));
			// Once the move is sent the lamp goes out, because the turn has passed to Bob.
			waitFor(() -> screen.findViewById(R.id.board_clock_lamp).getVisibility() == View.INVISIBLE);
			bob.send((byte) 11, gid, move(1, Move.PAWN, 4, 6, 4, 4), 1);
			waitFor(() -> game().isMoveEnabled());
			// e4-e5 is blocked by Black's pawn on e5, so the move is refused and it stays the
			// app's turn.
			tap(4, 3);
			tap(4, 4);
			assertTrue("a pawn does not take straight ahead", game().isMoveEnabled());
			tap(6, 0);
			tap(5, 2);
			assertTrue(is((Move) bob.await((byte) 11).obj, 6, 0, 5, 2));

			// Bob has not answered yet, so f1-c4 is kept as a premove and is sent by itself as
			// soon as his Nc6 arrives.
			tap(5, 0);
			tap(2, 3);
			assertNotNull("premove kept while bob thinks", game().premove());
			bob.send((byte) 11, gid, move(1, Move.KNIGHT, 1, 7, 2, 5), 2);
			assertTrue(is((Move) bob.await((byte) 11).obj, 5, 0, 2, 3));
			waitFor(() -> text(R.id.not).contains("1.e4 e5 2.Nf3 Nc6 3.Bc4"));

			// Resigning as White makes the result 0-1, which the board, chat, info page and
			// notation must all show.
			menu(R.id.game_resign);
			waitFor(() -> "0-1".equals(text(R.id.board_res)));
			page(1);
			assertTrue(text(R.id.chat), text(R.id.chat).endsWith("You lose\n"));
			page(2);
			assertEquals("0-1", text(R.id.game_info_result));
			assertEquals("1", text(R.id.game_info_tc).substring(0, 1));
			page(3);
			assertTrue(grid(R.id.notGrid), grid(R.id.notGrid).endsWith("3. Bf1-c4 0-1 \n"));
		}
	}

	@Test
	public void notationPageKeptOpenListsBothSidesMovesAsTheyArePlayed() throws Exception {
		launch();
		Config.getInstance().getPlayerConfig().setPremove(true);
		Config.getInstance().save();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			int gid = challengeAccepted(bob);
			ready(bob, gid);
			page(0);
			tap(4, 1);
			tap(4, 3);
			bob.await((byte) 11);
			// Bob has not answered e4 yet, so Nf3 becomes a premove; it is played when e5 arrives
			// while the notation page is the one open.
			tap(6, 0);
			tap(5, 2);
			page(3);
			bob.send((byte) 11, gid, move(1, Move.PAWN, 4, 6, 4, 4), 1);
			assertTrue(is((Move) bob.await((byte) 11).obj, 6, 0, 5, 2));
			bob.send((byte) 11, gid, move(1, Move.KNIGHT, 1, 7, 2, 5), 2);
			waitFor(() -> grid(R.id.notGrid).endsWith("1. e2-e4 e7-e5 \n2. Ng1-f3 Nb8-c6 \n"));
		}
	}

	@Test
	public void pingOnAViewersRowShowsTheViewersLag() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			// The server's first ping is taken now but answered only later, so the delay shows up
			// as Bob's lag.
			ChessEvent serverPing = bob.await((byte) 76);
			challengeAccepted(bob);
			page(4);
			GamersFragment gamers = null;
			for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
				if (f instanceof GamersFragment) gamers = (GamersFragment) f;
			}
			int row = 0;
			// Rows are matched by the user behind each row's context menu, because the test does
			// not fix the order of players in the grid.
			while (((User) ((ContextMenuImpl) gamers.getContextMenu(row)).getMenuContext()).id != bob.uid) {
				row++;
			}
			String bobRow = grid(R.id.gamersGrid).split("\n")[row];
			// Before any ping the lag column is empty, and grid() prints it as " null ".
			assertTrue(bobRow, bobRow.endsWith(" null "));
			// Bob answers the server's ping late, so the server has a lag for him to give; the echo
			// of 21 tells that the answer was taken.
			bob.send((byte) 76, serverPing.id, null, 0);
			bob.send((byte) 21, 0, null, 0);
			bob.await((byte) 21);
			gamers.contextMenuSelected(gamers.getContextMenu(row), new RoboMenuItem(R.id.action_ping));
			// row changes in the loop above, so the lambda needs this copy; the lag must then show
			// as digits with one decimal.
			int shown = row;
			waitFor(() -> grid(R.id.gamersGrid).split("\n")[shown].matches(".* \\d+\\.\\d "));
		}
	}
}
