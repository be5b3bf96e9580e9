/*
 * Robolectric tests of the hall screen: the user grid with its sort order, selection and
 * scrolling, the drawer and menu moving between hall, chat, settings, about and help, the chat
 * pane's length, scroll position and characters, do-not-disturb, row size and server popups. Most
 * tests launch the activity, often connect a second player that speaks the wire protocol, and poll
 * with waitFor until the main looper has applied what arrived. One test uses UserModel alone,
 * without the activity.
 */
package ru.valsatro.achess.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ru.valsatro.achess.AboutFragment;
import ru.valsatro.achess.SecondPlayer;
import ru.valsatro.achess.chat.ChatFragment;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.ui.JSgrid;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.R;
import standin.Start;

public class HallTest extends HallTestBase {

	private HallController hall() {
		return ApplicationContext.getInstance().getHallController();
	}

	private MenuItem item(int id) {
		// Reads the options menu Robolectric built for the activity, so isVisible reflects the
		// screen shown now.
		return shadowOf(activity).getOptionsMenu().findItem(id);
	}

	private String shown() {
		// The visible text of the current content fragment's view, as the shadow collects it.
		return shadowOf(screen().getView()).innerText();
	}

	private UserGridDataModel grid() throws ReflectiveOperationException {
		// The grid keeps its model in JSgrid's private dataModel field, which is read by
		// reflection; renaming that field breaks these tests.
		Field field = JSgrid.class.getDeclaredField("dataModel");
		field.setAccessible(true);
		return (UserGridDataModel) field.get(activity.findViewById(R.id.userGrid));
	}

	/** The state cell of the player's row. */
	private static Object state(UserGridDataModel grid, int uid) {
		for (int i = 0; i < grid.getRowCount(); i++) {
			if (grid.getUser(i).id == uid) {
				// Index 4 of a row is the state cell; the first row with a matching uid wins.
				return grid.getRow(i)[4];
			}
		}
		// Throwing instead of returning null keeps a missing row apart from an empty state cell.
		throw new AssertionError("no row " + uid);
	}

	@Test
	public void showsItsOwnNameAndAPlayerWhoChangesState() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			// The hall text begins with the own name and a user count, so waiting for 2 makes sure
			// bob's row has arrived before the grid is read.
			waitFor(() -> Start.hall(activity).startsWith(hall().getMainUser().name + " | 2\n"));
			UserGridDataModel grid = grid();
			// Before bob changes state, his state cell is empty.
			assertEquals(null, state(grid, bob.uid));
			bob.send((byte) 49, 1, null, 0);
			waitFor(() -> state(grid, bob.uid) == ImageCode.valueOf(7));
		}
	}

	@Test
	public void aRowUpdatedBelowTheNextOneMovesDown() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).startsWith(hall().getMainUser().name + " | 2\n"));
			UserGridDataModel grid = grid();
			User top = grid.getUser(0);
			// The updater sets the top user's gnum to 100 and returns true; updateRow is expected
			// to report the change and move that user one place down, to index 1.
			assertTrue(grid.updateRow(0, (obj, value, color) -> {
				((User) obj).gnum = 100;
				return true;
			}, null, 0));
			assertEquals(top, grid.getUser(1));
		}
	}

	@Test
	public void prevSelectsTheRowAboveAndAShorterGridScrollsSooner() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).startsWith(hall().getMainUser().name + " | 2\n"));
			JSgrid grid = activity.findViewById(R.id.userGrid);
			// With two rows, last selects index 1 and prev moves back to index 0.
			assertTrue(grid.last());
			assertTrue(grid.prev());
			assertEquals(0, grid.getSelectionIndex());
			// A keyboard leaves the same width and room for the header and one row: the last row goes to the top.
			int rowHeight = Math.round(grid.getRowHeightInches() * Config.getInstance().getYdpi() / 10000f);
			// Measuring at exactly three row heights replaces the layout height, as a keyboard
			// taking the lower part of the screen would.
			grid.measure(MeasureSpec.makeMeasureSpec(grid.getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(3 * rowHeight, MeasureSpec.EXACTLY));
			grid.last();
			// After last has scrolled the grid, a touch just below one row height hits the first
			// visible data row, which must now be index 1, the last row.
			grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, rowHeight + 1, 0));
			assertEquals(1, grid.getSelectionIndex());
		}
	}

	@Test
	public void drawerAndHomeButtonSwitchScreensAndCloseGoesBack() throws Exception {
		launch();
		DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
		// The home button opens the drawer; settleDrawer runs its slide to the end before the
		// drawer state is checked.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		settleDrawer();
		assertTrue(layout.isDrawerOpen(GravityCompat.START));
		// The DND item is not shown while the drawer is open.
		assertFalse(item(R.id.action_hall_dnd).isVisible());
		drawer(1);
		assertTrue(screen() instanceof ChatFragment);
		assertFalse(layout.isDrawerOpen(GravityCompat.START));
		menu(R.id.action_hall_settings);
		assertTrue(screen() instanceof HallSettingsFragment);
		// Close goes back to the screen shown before settings, here the chat, not to the hall.
		menu(R.id.menu_close);
		assertTrue(screen() instanceof ChatFragment);
		drawer(2);
		assertTrue(screen() instanceof AboutFragment);
		drawer(0);
		assertTrue(screen() instanceof HallFragment);
	}

	@Test
	public void chatPaneShowsTheLastLinesNewestAtTheBottom() throws Exception {
		launch();
		// The count may already be above zero, so the wait below compares against the value before
		// the three new lines.
		int unread = hall().getChatModel().getUnreadMessages();
		for (int i = 1; i <= 3; i++) {
			server.hallChat("line " + i);
		}
		waitFor(() -> hall().getChatModel().getUnreadMessages() == unread + 3);
		drawer(1);
		for (int i = 4; i <= 42; i++) {
			server.hallChat("line " + i);
		}
		TextView pane = activity.findViewById(R.id.chat);
		waitFor(() -> pane.getText().toString().endsWith("\nline 42\n"));
		assertTrue(pane.getText().toString().startsWith("line 3\nline 4\n"));
		// The pane has scrolled away from the top, and the bottom of its last line lies inside the
		// visible height, so the newest line is on screen.
		assertTrue(pane.getScrollY() > 0);
		assertTrue(pane.getLayout().getLineBottom(pane.getLineCount() - 1) <= pane.getScrollY() + pane.getHeight());
	}

	@Test
	public void chatKeepsLettersBeyondAscii() throws Exception {
		launch();
		drawer(1);
		// The é is outside ASCII and the € is outside Latin-1 as well; the plain "end" line that
		// follows shows that both lines have arrived.
		server.hallChat("café 5€");
		server.hallChat("end");
		TextView pane = activity.findViewById(R.id.chat);
		waitFor(() -> pane.getText().toString().endsWith("\nend\n"));
		// The pane text is the failure message, so a broken line shows as it was drawn.
		assertTrue(pane.getText().toString(), pane.getText().toString().contains("café 5€\n"));
	}

	@Test
	public void userListFindsAndKeepsOnceUsersThatArriveOutOfOrder() {
		UserModel users = new UserModel();
		users.addUser(new User(150, "a"));
		users.addUser(new User(160, "b"));
		// Users 150 and 160 come before the end of the list; 155 arrives after it and out of
		// order, and 160 must still be found.
		users.onListEnd();
		users.addUser(new User(155, "c"));
		assertEquals("b", users.getUser(160).name);
		// More than 100 below: the others move to the older array, and come back as updates.
		users.addUser(new User(20, "d"));
		// Adding 160 again is an update, not a new entry, so the count stays at four: a, b, c and
		// d.
		users.addUser(new User(160, "b"));
		assertEquals(4, users.count());
	}

	@Test
	public void doNotDisturbSwapsTheIconAndKeepsChallengesAway() throws Exception {
		launch();
		int me = hall().getMemID();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			// The first tap turns DND on: Config, the menu icon and the event bob waits for, with
			// code 1, all follow from it.
			menu(R.id.action_hall_dnd);
			assertTrue(Config.getInstance().isDnd());
			assertEquals(R.drawable.dnd_on, shadowOf(item(R.id.action_hall_dnd).getIcon()).getCreatedFromResId());
			bob.await((byte) 49, ev -> ev.id == me && ev.code == 1);
			// While DND is on, a challenge from bob gets back the text the next line expects, not
			// a challenge.
			bob.send((byte) 4, me, new TimeControl(), 1);
			assertEquals("The player does not accept challenges.", bob.await((byte) 32).obj);
			menu(R.id.action_hall_dnd);
			assertEquals(R.drawable.dnd_off, shadowOf(item(R.id.action_hall_dnd).getIcon()).getCreatedFromResId());
			// Turning DND off sends bob the same event with code 0.
			bob.await((byte) 49, ev -> ev.id == me && ev.code == 0);
		}
	}

	@Test
	public void aChallengeThatMeetsDoNotDisturbOnTheWayIsDeclined() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> hall().getUser(bob.uid) != null);
			// On here only, as when the challenge crossed the DND packet.
			Config.getInstance().setDnd(true);
			bob.send((byte) 4, hall().getMemID(), new TimeControl(), 1);
			// Waiting for bob's type 6 answer and then finding no incoming challenge shows the
			// client turned it down itself.
			bob.await((byte) 6);
			assertFalse(hall().getInChallengeModel().hasChallenges());
		}
	}

	@Test
	public void aboutAndHelpShowTheirTextAndCloseGoesBack() throws Exception {
		launch();
		menu(R.id.action_about);
		assertTrue(shown().contains(activity.getString(R.string.about_text)));
		// The about item is hidden while its screen is shown; menu() asserts visibility, so it
		// cannot pick that item twice.
		assertFalse(item(R.id.action_about).isVisible());
		menu(R.id.menu_close);
		assertTrue(screen() instanceof HallFragment);
		menu(R.id.hall_help);
		assertTrue(shown().contains(activity.getString(R.string.help_text)));
		assertFalse(item(R.id.hall_help).isVisible());
		menu(R.id.menu_close);
		assertTrue(screen() instanceof HallFragment);
	}

	@Test
	public void rowSizeScalesTheGridAndIsKeptForTheNextStart() throws Exception {
		launch();
		JSgrid grid = activity.findViewById(R.id.userGrid);
		int start = grid.getRowHeightInches();
		menu(R.id.action_hall_increase);
		assertTrue(grid.getRowHeightInches() > start);
		menu(R.id.action_hall_decrease);
		menu(R.id.action_hall_decrease);
		int smaller = grid.getRowHeightInches();
		// One step up and two down end one step below the start, so the height is smaller than at
		// the start.
		assertTrue(smaller < start);
		// What the next start loads.
		assertEquals(smaller, Config.getInstance(activity).getRowHeightInches());
	}

	@Test
	public void aServerPopupShowsAsAToast() throws Exception {
		launch();
		// With nobody else signed in, a challenge to everyone gets the server's popup, which is
		// shown as a toast.
		menu(R.id.action_hall_chal_all);
		waitFor(() -> "Nobody is free to play.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
