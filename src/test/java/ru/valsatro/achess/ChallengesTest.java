/*
 * Drives the challenge flow end to end with the app signed in to the local server, while one or
 * two SecondPlayer connections act as the other side by sending numbered messages and awaiting the
 * app's answers. Challenges go out by swiping a user's row or from the hall menu. They come in as
 * a popup with a tone and a lit menu icon, unless the app declines them at once or holds the popup
 * back. The challenges screen is checked as it lists, withdraws and declines, and accepting on the
 * popup opens a game. Reflection reaches JSgrid's data model and row position, which have no
 * public access.
 */
package ru.valsatro.achess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToneGenerator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.valsatro.achess.chal.Challenge;
import ru.valsatro.achess.chal.ChallengeModel;
import ru.valsatro.achess.chal.ChallengesActivity;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.IUninterruptible;
import ru.valsatro.achess.control.ScreenService;
import ru.valsatro.achess.game.pager.GameActivity;
import ru.valsatro.achess.hall.HallController;
import ru.valsatro.achess.hall.ImageCode;
import ru.valsatro.achess.hall.UserGridDataModel;
import ru.valsatro.achess.ui.JSgrid;
import ru.valsatro.achess.util.TimeControl;
import ru.valsatro.dchess.R;
import standin.Start;

public class ChallengesTest extends AppTestBase {

	@Test
	public void swipingAFreePlayersRowChallengesHim() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			// Nothing is sent to bob until the hall text shows this state, so the app knows him
			// when his row is swiped.
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			JSgrid grid = activity.findViewById(R.id.userGrid);
			UserGridDataModel model = gridModel(grid);
			// The grid's row order is not fixed, so the row is picked by comparing user 0's id
			// with bob's.
			swipe(grid, model.getUser(0).id == bob.uid ? 0 : 1);
			// Bob receives the app's challenge: it carries the app's member id and the "5+0" time
			// control, since a swipe sets none of its own.
			Challenge got = (Challenge) bob.await((byte) 17).obj;
			assertEquals(hc().getMemID(), got.uid);
			assertEquals("5+0", got.tc.toString());
			waitFor(() -> hc().getOutChallengeModel().hasChallenges());
			assertEquals(bob.uid, hc().getOutChallengeModel().getChallenges().get(0).uid);
			// The row is looked up again rather than reused, so the check still targets bob's row
			// if the order changed after the challenge.
			int row = model.getUser(0).id == bob.uid ? 0 : 1;
			// Polls until cell 4 of bob's row holds ImageCode 23, set once the outgoing challenge
			// is recorded.
			waitFor(() -> model.getRow(row)[4] == ImageCode.valueOf(23));
		}
	}

	@Test
	public void challengesEveryoneFromTheHallMenu() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			shadowOf(activity).clickMenuItem(R.id.action_hall_chal_all);
			Challenge got = (Challenge) bob.await((byte) 17).obj;
			assertEquals(hc().getMemID(), got.uid);
			// Seen from bob's side, the challenge the app sent to everyone is incoming.
			assertEquals(Challenge.INCOMING, got.type);
		}
	}

	@Test
	public void beingChallengedBeepsLightsTheIconAndOpensThePopup() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			bob.send((byte) 4, hc().getMemID(), new TimeControl(3, 2), 1);
			// The popup is an activity start, so the test waits until the shadow records one.
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent popup = shadowOf(activity).getNextStartedActivity();
			assertEquals(ChallengesActivity.class.getName(), popup.getComponent().getClassName());
			assertTrue(popup.getBooleanExtra("popup", false));
			assertEquals(bob.uid, hc().getInChallengeModel().getChallenges().get(0).uid);
			assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
			// The menu icon may change after the popup starts, so it is polled until it is built
			// from chals_on.
			waitFor(() -> shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.action_hall_all_chals)
					.getIcon()).getCreatedFromResId() == R.drawable.chals_on);
		}
	}

	@Test
	public void declinesAtOnceWhileDndFromAnUnknownPlayerOrWhileHidden() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			// Each of the three cases must end in an immediate decline: do-not-disturb on, the
			// challenger removed from the user model, and the hall paused and stopped.
			Config.getInstance().setDnd(true);
			assertDeclined(bob);
			Config.getInstance().setDnd(false);
			hc().getUserModel().removeUser(bob.uid);
			assertDeclined(bob);
			controller.pause().stop();
			assertDeclined(bob);
		}
	}

	@Test
	public void noPopupOverADialogAndNoneUntilTheAppsOwnScreenIsUp() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			AtomicBoolean heard = new AtomicBoolean();
			// The Listener added here runs after the app's own listeners, so when heard is set the
			// app has already handled the challenge.
			hc().addInChallengeListener(new Listener(() -> heard.set(true)));
			activity.setDialogActive(true);
			bob.send((byte) 4, hc().getMemID(), new TimeControl(), 1);
			waitFor(heard::get);
			// With a dialog marked active, the challenge is recorded but no popup starts and no
			// tone plays.
			assertNull(shadowOf(activity).peekNextStartedActivity());
			assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		}
		// After the players have closed, ScreenService is driven directly: a challenge arriving
		// while an IUninterruptible screen is up is held.
		ScreenService screen = ApplicationContext.getInstance().getScreenService();
		screen.onActivityResumed(new Uninterruptible());
		screen.onChallenge();
		screen.onActivityResumed(new Activity());
		// A resumed activity that is not the app's own still does not release the popup.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		screen.onActivityResumed(activity);
		// Resuming the app's activity finally starts the held popup with the popup extra set.
		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChallengesActivity.class.getName(), popup.getComponent().getClassName());
		assertTrue(popup.getBooleanExtra("popup", false));
	}

	@Test
	public void theScreenFollowsTheChallengesAndDeclinesAndWithdraws() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null); SecondPlayer carol = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 3\n"));
			shadowOf(activity).clickMenuItem(R.id.action_hall_all_chals);
			// The screen is built from the intent the menu click started, as the system would have
			// done.
			ChallengesActivity screen = Robolectric.buildActivity(ChallengesActivity.class,
					shadowOf(activity).getNextStartedActivity()).setup().get();
			ListView list = screen.findViewById(R.id.chal_list);
			bob.send((byte) 4, hc().getMemID(), new TimeControl(3, 2), 1);
			// The app challenges carol itself through the event controller, so the list holds one
			// incoming and one outgoing row.
			ApplicationContext.getInstance().getEventController().putEvent((byte) 4, 4, true, carol.uid,
					new TimeControl(), 1);
			waitFor(() -> list.getAdapter().getCount() == 2);
			// Rows read "From" or "To", then the other player's guest name and the time control;
			// carol's row shows the default "5+0".
			assertEquals("From guest" + bob.uid + " 3+2", text(row(list, 0)));
			assertEquals("To guest" + carol.uid + " 5+0", text(row(list, 1)));
			// Withdrawing on row 1 sends carol message 6 and drops that row; declining on row 0
			// does the same for bob.
			row(list, 1).findViewById(R.id.chal_withdraw).performClick();
			carol.await((byte) 6);
			waitFor(() -> list.getAdapter().getCount() == 1);
			row(list, 0).findViewById(R.id.chal_decline).performClick();
			bob.await((byte) 6);
			waitFor(() -> list.getAdapter().getCount() == 0);
			// Unlike the popup, the full screen stays open when its list becomes empty.
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void acceptingOnThePopupOpensTheGameAndClosesIt() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			waitFor(() -> Start.hall(activity).contains("| 2\n"));
			bob.send((byte) 4, hc().getMemID(), new TimeControl(3, 2), 1);
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			ChallengesActivity popup = Robolectric.buildActivity(ChallengesActivity.class,
					shadowOf(activity).getNextStartedActivity()).setup().get();
			ListView list = popup.findViewById(R.id.chal_list);
			row(list, 0).findViewById(R.id.chal_accept).performClick();
			bob.await((byte) 12);
			// Accepting sends bob message 12, finishes the popup, opens GameActivity and leaves
			// exactly one game on the board controller.
			waitFor(popup::isFinishing);
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			assertEquals(GameActivity.class.getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertEquals(1, ApplicationContext.getInstance().getBoardController().getGames().size());
		}
	}

	private static HallController hc() {
		return ApplicationContext.getInstance().getHallController();
	}

	private static void assertDeclined(SecondPlayer bob) throws Exception {
		bob.send((byte) 4, hc().getMemID(), new TimeControl(), 1);
		// The filter waits for a message 6 about bob's id, so an unrelated message 6 is not taken
		// as the decline.
		bob.await((byte) 6, e -> e.id == bob.uid);
		assertFalse(hc().getInChallengeModel().hasChallenges());
	}

	private static UserGridDataModel gridModel(JSgrid grid) throws ReflectiveOperationException {
		Field field = JSgrid.class.getDeclaredField("dataModel");
		field.setAccessible(true);
		// Throws ClassCastException if the grid holds another model type.
		return (UserGridDataModel) field.get(grid);
	}

	/** Drags a finger from the right along the row to the middle of the grid. */
	private static void swipe(JSgrid grid, int row) throws ReflectiveOperationException {
		// getYbyLogicalRowNumber is private; adding 2 to its y moves the touch inside the row
		// instead of onto its edge.
		Method rowY = JSgrid.class.getDeclaredMethod("getYbyLogicalRowNumber", int.class);
		rowY.setAccessible(true);
		float y = (int) rowY.invoke(grid, row) + 2;
		// The drag starts 2 px inside the right edge and ends at half the width, with events 50 ms
		// apart.
		float x = grid.getWidth() - 2;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x / 2, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x / 2, y, 0));
	}

	private static View row(ListView list, int i) {
		// With no view to reuse, getView builds a new row view for item i each call; clicks on it
		// act on that item.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.chal_text)).getText().toString();
	}

	/**
	 * A plain Activity marked IUninterruptible, so ScreenService treats it as a screen the popup
	 * must not cover.
	 */
	static class Uninterruptible extends Activity implements IUninterruptible {
	}

	/** Tells when a challenge came in, after the app's own listeners. */
	private static class Listener implements ChallengeModel.IChallengeModelListener {
		/**
		 * Only challengeAdded acts; removals and clears are ignored.
		 */
		private final Runnable added;

		Listener(Runnable added) {
			this.added = added;
		}

		public void challengeAdded(Challenge chal) {
			added.run();
		}

		public void challengeRemoved(Challenge chal) {
		}

		public void challengesCleared() {
		}
	}
}
