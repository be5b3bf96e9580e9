/*
 * Starts the app against the local server and checks its first screen: the hall as a signed-in
 * guest, the hall's contents kept across a dropped connection, and the player count following a
 * second player's arrival and departure.
 */
package ru.valsatro.achess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import ru.valsatro.achess.chat.ChatModel;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.hall.HallFragment;
import ru.valsatro.dchess.AddChessApplication;
import ru.valsatro.dchess.R;
import standin.Start;

public class StartTest extends AppTestBase {

	@Test
	public void startsToItsHallSignedInAsGuest() throws Exception {
		launch();
		assertTrue(activity.getApplication() instanceof AddChessApplication);
		assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HallFragment);
		// The first line names the guest with a count of 1, and the backreference makes the second
		// line that same guest's row, as in "guest5 | 1\nguest5 -1 state 0\n".
		assertTrue(Start.hall(activity), Start.hall(activity).matches("(guest\\d+) \\| 1\n\\1 -1 state 0\n"));
	}

	@Test
	public void reconnectsByItselfWithItsHallKept() throws Exception {
		launch();
		String hall = Start.hall(activity);
		ChatModel chat = ApplicationContext.getInstance().getHallController().getChatModel();
		server.dropConnections();
		// A hall chat message can only arrive after the app has connected again, so an unread
		// message proves the reconnect.
		server.hallChat("back");
		waitFor(() -> chat.getUnreadMessages() > 0);
		assertEquals(hall, Start.hall(activity));
	}

	@Test
	public void showsPlayersWhoComeAndGo() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			assertTrue(Start.hall(activity).contains("guest" + bob.uid));
			// Bob's type-51 packet takes him out, and the count returns to 1.
			bob.send((byte) 51, 0, null, 0);
			waitFor(() -> Start.hall(activity).contains("| 1\n"));
		}
	}
}
