/*
 * Drives the hall settings screen through the menu and checks that changed preferences reach three
 * places: the live PlayerConfig once the screen is closed, the server as a second player's
 * user-info request sees it, and what a fresh Config load reads back. A second test turns on debug
 * mode and waits until the chat pane shows two periodic dumps.
 */
package ru.valsatro.achess.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;

import ru.valsatro.achess.SecondPlayer;
import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.PlayerConfig;
import ru.valsatro.achess.control.ShowRatingType;
import ru.valsatro.achess.net.UserInfo;
import ru.valsatro.dchess.R;

public class HallSettingsTest extends HallTestBase {

	/**
	 * Opens settings through the menu and returns what the content frame shows; the cast fails if
	 * that is not a preference fragment.
	 */
	private PreferenceFragmentCompat openSettings() {
		menu(R.id.action_hall_settings);
		return (PreferenceFragmentCompat) screen();
	}

	/**
	 * performClick flips each preference as a tap would, so its listeners run; every key must name
	 * a TwoStatePreference or the cast throws.
	 */
	private static void toggle(PreferenceFragmentCompat prefs, String... keys) {
		for (String key : keys) {
			((TwoStatePreference) prefs.findPreference(key)).performClick();
		}
	}

	/** Sets list and text preferences from key, value pairs, as their dialogs do. */
	private static void set(PreferenceFragmentCompat prefs, String... pairs) {
		// Takes the arguments two at a time, as key then value; an odd count throws at pairs[i +
		// 1] for the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			Object pref = prefs.findPreference(pairs[i]);
			// Any preference that is not a ListPreference is taken as an EditTextPreference, so a
			// key of another kind fails the cast.
			if (pref instanceof ListPreference) {
				((ListPreference) pref).setValue(pairs[i + 1]);
			} else {
				((EditTextPreference) pref).setText(pairs[i + 1]);
			}
		}
	}

	@Test
	public void settingsAreStoredAppliedAndSentAsConfig() throws Exception {
		launch();
		// Taken before bob connects, so his wait below can match this user's event and his request
		// can be addressed to it.
		int me = ApplicationContext.getInstance().getHallController().getMemID();
		try (SecondPlayer bob = new SecondPlayer(null, null)) {
			PreferenceFragmentCompat prefs = openSettings();
			// Each key flips from its default; the asserts below expect premove, ignore-computers
			// and no-premove on, and sound and popup off.
			toggle(prefs, "pref_premove", "pref_no_comp", "pref_no_premove", "pref_sound", "pref_popup");
			set(prefs, "pref_ratingType", "super_blitz", "pref_chal_tcmin", "10", "pref_chal_tcadd", "2",
					"pref_min_opp_rating", "1200", "pref_max_opp_rating", "2000", "pref_min_opp_brating", "1100",
					"pref_max_opp_brating", "2100", "pref_tcmin_min", "3", "pref_tcmin_max", "30",
					"pref_tcadd_min", "1", "pref_tcadd_max", "10");
			menu(R.id.menu_close);
			PlayerConfig applied = Config.getInstance().getPlayerConfig();
			assertTrue(applied.isPremove());
			assertFalse(applied.isSound() || applied.isPopup());
			// "10+2" comes from pref_chal_tcmin 10 and pref_chal_tcadd 2.
			assertEquals("10+2", applied.getTimeControl().toString());
			// CONFIG goes out before this DND, and bob's request reaches the server after it.
			menu(R.id.action_hall_dnd);
			bob.await((byte) 49, ev -> ev.id == me);
			// Asks the server about this user; the answer of the same type carries a UserInfo.
			bob.send((byte) 86, me, null, 0);
			UserInfo info = (UserInfo) bob.await((byte) 86).obj;
			assertTrue(info.ignoreComp && info.noPremoveOpp);
			// The eight limits are joined into one string so that a failure shows all of them, in
			// the same order as the set call above.
			assertEquals("1200 2000 1100 2100 3 30 1 10", info.minOppReit + " " + info.maxOppReit + " " + info.minOppBReit
					+ " " + info.maxOppBReit + " " + info.minTcMin + " " + info.maxTcMin + " " + info.minTcSec + " " + info.maxTcSec);
			// What the next start loads.
			PlayerConfig loaded = Config.getInstance(activity).getPlayerConfig();
			// pref_ratingType was set to super_blitz, and the next start reads it back as
			// ShowRatingType.BLITZ.
			assertEquals(ShowRatingType.BLITZ, loaded.getShowRating());
			assertTrue(loaded.isPremove() && loaded.isIgnoreComps() && loaded.isNoPremove());
			assertFalse(loaded.isSound() || loaded.isPopup());
			assertEquals("10+2", loaded.getTimeControl().toString());
		}
	}

	@Test
	public void debugModeWritesTheStateOfTheServicesIntoTheChatEveryFewSeconds() throws Exception {
		launch();
		// Closing settings and opening drawer item 1 shows the chat pane, where the dumps are
		// written.
		toggle(openSettings(), "pref_debug");
		menu(R.id.menu_close);
		drawer(1);
		TextView pane = activity.findViewById(R.id.chat);
		// DebugTask sleeps 10 s between two dumps on its own thread.
		long end = System.currentTimeMillis() + 15000;
		// With limit -1, split keeps trailing empty parts, so n occurrences of the marker give n +
		// 1 parts; fewer than 3 parts means fewer than two dumps.
		while (pane.getText().toString().split("HC: users=1", -1).length < 3) {
			// The 15 s limit leaves 5 s beyond the 10 s pause between two dumps.
			assertTrue("one dump only", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Lets queued main-looper work run, so pending chat text reaches the pane before the
			// next check.
			idle();
		}
	}
}
