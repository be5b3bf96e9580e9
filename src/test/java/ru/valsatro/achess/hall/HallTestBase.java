package ru.valsatro.achess.hall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.valsatro.achess.AppTestBase;
import ru.valsatro.dchess.R;

/**
 * What a user does on the hall screen: menu items, the drawer, dialogs, registration and sign-in.
 */
public abstract class HallTestBase extends AppTestBase {

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Picks a shown item of the options menu, which reaches the activity and its fragments. */
	protected void menu(int id) {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
		assertTrue(item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** Robolectric draws no frames: the drawer's slide is run to its end here as frames would. */
	protected void settleDrawer() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.drawer_layout).computeScroll();
		idle();
	}

	protected void drawer(int position) {
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(position);
		settleDrawer();
	}

	protected Fragment screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected AlertDialog dialog(String tag) {
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	protected static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Fills the registration form reached from the sign-in dialog, sends it and waits for the toast. */
	protected void register(String login, String password, int result) throws InterruptedException {
		menu(R.id.action_reg);
		press(dialog(RegDialog.TAG), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog form = dialog(NewRegDialog.TAG);
		((TextView) form.findViewById(R.id.reg_login)).setText(login);
		((TextView) form.findViewById(R.id.reg_password)).setText(password);
		((TextView) form.findViewById(R.id.reg_email)).setText(login + "@example.org");
		((CheckBox) form.findViewById(R.id.reg_male)).setChecked(true);
		ShadowToast.reset();
		press(form, DialogInterface.BUTTON_POSITIVE);
		String toast = activity.getString(result);
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}
}
