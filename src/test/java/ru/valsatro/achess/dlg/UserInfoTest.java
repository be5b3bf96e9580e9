/*
 * Opens a user's info page from the hall context menu and checks what it shows and what it sends.
 * Each test first has the second player answer the server's ping; the page counts as loaded once a
 * lag in seconds appears. The tests then read the page's fields, the ping button, and the follow,
 * friend and ignore boxes. Changes to those boxes reach the server when the page closes and show
 * on the next page opened.
 */
package ru.valsatro.achess.dlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.valsatro.achess.AppTestBase;
import ru.valsatro.achess.SecondPlayer;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Credentials;
import ru.valsatro.achess.control.IContextMenuProvider;
import ru.valsatro.achess.control.PlayerConfig;
import ru.valsatro.achess.hall.ContextMenuImpl;
import ru.valsatro.achess.hall.HallFragment;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.hall.UserModel;
import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.dchess.R;
import standin.Start;

public class UserInfoTest extends AppTestBase {

	/**
	 * Matches a lag with three decimals, such as "1.234 sec".
	 */
	private static final String SECONDS = "\\d+\\.\\d{3} sec";

	@Test
	public void pagesShowWhatUserInfoAnswered() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			PlayerConfig limits = new PlayerConfig();
			limits.setMinimalOpponentRating(1200);
			limits.setMaximalOpponentRating(2000);
			limits.setMinimalOpponentBlitzRating(1100);
			limits.setMaximalOpponentBlitzRating(2900);
			limits.setMinTcMin(3);
			limits.setMaxTcMin(30);
			limits.setMinTcAdd(2);
			limits.setMaxTcAdd(10);
			limits.setIgnoreComps(true);
			limits.setNoPremove(true);
			// Bob sends his own limits as a type-53 packet, so the server's user info about him
			// carries them back to the app.
			bob.send((byte) 53, 0, limits, 0);
			answerPing(bob);
			UserInfoActivity info = openInfo(bob.uid).get();

			// The ping field filling in is the sign that the server's answer arrived.
			waitFor(() -> text(info, R.id.user_info_ping).matches(SECONDS));
			assertTrue(((CheckBox) info.findViewById(R.id.user_info_follow)).isEnabled());
			assertFalse(((CheckBox) info.findViewById(R.id.user_info_friend)).isEnabled());
			assertEquals("1200 2000 1100 2900", text(info, R.id.user_info_min_rating) + " "
					+ text(info, R.id.user_info_max_rating) + " " + text(info, R.id.user_info_min_blitz_rating) + " "
					+ text(info, R.id.user_info_max_blitz_rating));
			assertTrue(((CheckBox) info.findViewById(R.id.user_info_no_comp)).isChecked());
			assertTrue(((CheckBox) info.findViewById(R.id.user_info_no_premove)).isChecked());

			// The last page is made only now, after the answer came.
			((ViewPager) info.findViewById(R.id.user_info_pager)).setCurrentItem(2);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("3 30 2 10", text(info, R.id.user_info_min_time) + " " + text(info, R.id.user_info_max_time)
					+ " " + text(info, R.id.user_info_min_add) + " " + text(info, R.id.user_info_max_add));
		}
	}

	@Test
	public void pingShowsTheAnswerInSecondsForItsUserOnly() throws Exception {
		launch();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			answerPing(bob);
			UserInfoActivity info = openInfo(bob.uid).get();
			waitFor(() -> text(info, R.id.user_info_ping).matches(SECONDS));

			View button = info.findViewById(R.id.user_info_ping_button);
			button.performClick();
			// A new ping clears the field and hides the button until its answer comes.
			assertEquals("", text(info, R.id.user_info_ping));
			assertEquals(View.GONE, button.getVisibility());
			waitFor(() -> text(info, R.id.user_info_ping).matches(SECONDS));
			assertEquals(View.VISIBLE, button.getVisibility());

			// Answers about another user, as HallController hands them to the model, leave the page alone.
			UserModel model = ApplicationContext.getInstance().getHallController().getUserModel();
			String shown = text(info, R.id.user_info_ping);
			// Info and lag for the uid one above Bob's belong to another user, so the shown text
			// must not change.
			UserInfo other = new UserInfo(bob.uid + 1);
			other.lagMs = 5000;
			model.processUserInfo(other);
			model.setLagMs(bob.uid + 1, 5000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown, text(info, R.id.user_info_ping));
			// 1234 for Bob himself shows as "1.234 sec".
			model.setLagMs(bob.uid, 1234);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("1.234 sec", text(info, R.id.user_info_ping));
		}
	}

	@Test
	public void followFriendAndIgnoreAreSentWhenThePageCloses() throws Exception {
		register("alice");
		register("bob");
		launch();
		// The app starts as a guest and signs in as alice through the login dialog's result, then
		// waits until the hall header carries her name.
		activity.onDialogComplete(1, true, new Credentials("alice", "pass"));
		waitFor(() -> Start.hall(activity).startsWith("alice | "));
		try (SecondPlayer bob = new SecondPlayer("bob", "pass")) {
			answerPing(bob);

			ActivityController<UserInfoActivity> controller = openInfo(bob.uid);
			assertEquals("", checks(controller.get()));
			click(controller.get(), R.id.user_info_follow);
			click(controller.get(), R.id.user_info_friend);
			// Destroying the page sends the two checks, so the next page built for Bob must show
			// both.
			controller.pause().stop().destroy();

			controller = openInfo(bob.uid);
			assertEquals("follow friend", checks(controller.get()));
			click(controller.get(), R.id.user_info_follow);
			click(controller.get(), R.id.user_info_friend);
			click(controller.get(), R.id.user_info_ignore);
			controller.pause().stop().destroy();

			// Unchecking both and checking ignore replaces them, so only ignore remains.
			assertEquals("ignore", checks(openInfo(bob.uid).get()));
		}
	}

	/** Picks action_info in the hall's context menu of the user's row, and starts what it asks for. */
	private ActivityController<UserInfoActivity> openInfo(int uid) throws InterruptedException {
		HallFragment hall = (HallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		IContextMenuProvider.IContextMenu[] row = new IContextMenuProvider.IContextMenu[1];
		// The lambda may run several times, and the one-cell array carries out the menu of the row
		// it stopped on; the count of rows leaves out the hall header line.
		waitFor(() -> {
			int rows = Start.hall(activity).split("\n").length - 1;
			for (int i = 0; i < rows; i++) {
				row[0] = hall.getContextMenu(i);
				if (((User) ((ContextMenuImpl) row[0]).getMenuContext()).id == uid) {
					return true;
				}
			}
			return false;
		});
		hall.contextMenuSelected(row[0], new RoboMenuItem(R.id.action_info));
		// Selecting action_info only asks Android to start the page; Robolectric records the
		// intent, and the page is built from it here.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
	}

	/** Waits until the answer to USER_INFO is shown, then names the checked boxes of the info page. */
	private static String checks(UserInfoActivity info) throws InterruptedException {
		waitFor(() -> text(info, R.id.user_info_ping).matches(SECONDS));
		StringBuilder sb = new StringBuilder();
		int[] ids = { R.id.user_info_follow, R.id.user_info_friend, R.id.user_info_ignore };
		String[] names = { "follow", "friend", "ignore" };
		for (int i = 0; i < ids.length; i++) {
			CheckBox box = info.findViewById(ids[i]);
			// Each box must be enabled once the answer has come; the checked ones are joined with
			// single spaces, giving "" when none is checked.
			assertTrue(names[i], box.isEnabled());
			if (box.isChecked()) {
				sb.append(sb.length() > 0 ? " " : "").append(names[i]);
			}
		}
		return sb.toString();
	}

	private static void click(UserInfoActivity info, int id) {
		info.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(UserInfoActivity info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	/** Echoes the server's PING_T, so that it knows the player's lag, and waits until it has it. */
	private static void answerPing(SecondPlayer p) throws IOException, InterruptedException {
		p.send((byte) 76, p.await((byte) 76).id, null, 0);
		p.send((byte) 21, 0, null, 0);
		p.await((byte) 21);
	}

	/** Registers an account with the password "pass" at the stand-in's registration endpoint. */
	private static void register(String login) throws IOException {
		StringBuilder hex = new StringBuilder();
		for (char c : login.toCharArray()) {
			// Each character becomes four hex digits, so "bob" is sent as "0062006f0062".
			hex.append(String.format("%04x", (int) c));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/chess/club/bin_reg").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("login=" + hex + "&pwd=0070006100730073&email=a@b").getBytes(StandardCharsets.ISO_8859_1));
		}
		try (InputStream in = c.getInputStream()) {
			// The first two reply bytes, read as a big-endian number, must be 0.
			assertEquals(0, in.read() << 8 | in.read());
		}
	}
}
