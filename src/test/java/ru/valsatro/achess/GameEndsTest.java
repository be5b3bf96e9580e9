/*
 * Plays three games against a second player and ends them in three ways: a draw offer that the
 * opponent declines, followed by one of his that is accepted, then the app's clock running out,
 * then the opponent closing the board. Each ending is checked in the chat text and the result
 * field. The drawer then takes the screen back to the first game, and closing that game shows the
 * second and removes one drawer entry. When the game screen is stopped and the hall restarted, the
 * next started intent carries the second game's id.
 */
package ru.valsatro.achess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.valsatro.achess.board.BoardController;
import ru.valsatro.dchess.R;

public class GameEndsTest extends GameTestBase {

	@Test
	public void endsByDrawTimeAndClosedBoardWithTheGamesInTheDrawer() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			int g1 = challengeAccepted(bob);
			ready(bob, g1);
			menu(R.id.game_draw);
			bob.await((byte) 8);
			bob.send((byte) 10, g1, null, 0);
			page(1);
			waitFor(() -> text(R.id.chat).endsWith("Draw offer declined\n"));
			assertFalse(menuShows(R.id.game_draw));
			bob.send((byte) 8, g1, null, 0);
			waitFor(() -> menuShows(R.id.game_draw_accept));
			menu(R.id.game_draw_accept);
			waitFor(() -> text(R.id.chat).endsWith("Draw\n"));
			page(0);
			assertEquals("1/2", text(R.id.board_res));

			int g2 = challengeAccepted(bob);
			assertEquals(g2, screen.getGameId());
			ready(bob, g2);
			// Left time is set to 200 so the app's clock runs out and the game ends 0-1.
			game().setLeftTime(200);
			waitFor(() -> "0-1".equals(text(R.id.board_res)));
			page(1);
			assertTrue(text(R.id.chat), text(R.id.chat).endsWith("You ran out of time. You lose\n"));

			int g3 = challengeAccepted(bob);
			ready(bob, g3);
			bob.send((byte) 34, g3, null, 0);
			waitFor(() -> text(R.id.chat).endsWith("Your opponent closed the board. You win\n"));
			page(0);
			assertEquals("1-0", text(R.id.board_res));

			ListView drawer = screen.findViewById(R.id.left_drawer);
			assertEquals(6, drawer.getCount());
			drawer.performItemClick(null, 3, 3);
			idle();
			assertEquals(g1, screen.getGameId());
			assertEquals("1/2", text(R.id.board_res));
			menu(R.id.game_close);
			assertEquals(g2, screen.getGameId());
			assertEquals("0-1", text(R.id.board_res));
			assertEquals(5, drawer.getCount());

			gameController.pause().stop();
			controller.restart();
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(g2, intent.getLongExtra(BoardController.GAME_ID, 0));
		}
	}
}
