/*
 * Registration and sign-in through the hall dialogs. A successful registration leads to the
 * sign-in dialog filled with the new account, whose OK signs in and saves the credentials; a
 * failed registration, a wrong password or an unreachable server reopens the form or the sign-in
 * with the reason and the values entered. Each test registers through register() and then finds
 * dialogs by their tags.
 */
package ru.valsatro.achess.hall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.Credentials;
import ru.valsatro.dchess.R;
import standin.Start;

public class RegTest extends HallTestBase {

	@Test
	public void registrationEndsInTheSignInWithTheNewAccountWhoseOkSignsInAndIsKept() throws Exception {
		launch();
		register("alice", "secret", R.string.success);
		AlertDialog dialog = dialog(RegDialog.TAG);
		assertEquals(activity.getString(R.string.activation_info, "alice@example.org"), shadowOf(dialog).getMessage());
		assertEquals("alice", text(dialog, R.id.username));
		assertEquals("secret", text(dialog, R.id.password));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The hall text starting with "alice | 1" and then "alice 1500" shows alice as the main
		// user, alone in the list, with 1500 after her name.
		waitFor(() -> Start.hall(activity).startsWith("alice | 1\nalice 1500 "));
		// What the next start loads.
		Credentials saved = Config.getInstance(activity).getCredentials();
		assertEquals("alice", saved.getLogin());
		assertEquals("secret", saved.getPassword());
	}

	@Test
	public void registrationThatFailsReopensTheFormWithTheReasonAndTheValues() throws Exception {
		launch();
		register("bob", "secret", R.string.success);
		// "Bob" differs from "bob" only in case, and it is still refused as not unique.
		register("Bob", "other", R.string.login_not_unique);
		AlertDialog form = dialog(NewRegDialog.TAG);
		assertEquals(activity.getString(R.string.login_not_unique), shadowOf(form).getMessage());
		assertEquals("Bob", text(form, R.id.reg_login));
		assertEquals("other", text(form, R.id.reg_password));
		assertEquals("Bob@example.org", text(form, R.id.reg_email));
		assertTrue(((CheckBox) form.findViewById(R.id.reg_male)).isChecked());
		// With the server stopped, a second send cannot get through, and the form is expected to
		// reopen with the generic error.
		server.stop();
		press(form, DialogInterface.BUTTON_POSITIVE);
		// The form reopens only after the failed send, so the test waits for it before reading its
		// message.
		waitFor(() -> dialog(NewRegDialog.TAG) != null);
		assertEquals(activity.getString(R.string.error), shadowOf(dialog(NewRegDialog.TAG)).getMessage());
	}

	@Test
	public void aRecreatedScreenKeepsTheSignInAndAloneAnswersTheNextRegistration() throws Exception {
		launch();
		register("dave", "secret", R.string.success);
		controller.recreate();
		// recreate builds a new activity, so the field must point at it before any dialog is
		// looked up.
		activity = controller.get();
		AlertDialog dialog = dialog(RegDialog.TAG);
		assertEquals(activity.getString(R.string.activation_info, "dave@example.org"), shadowOf(dialog).getMessage());
		assertEquals("dave", text(dialog, R.id.username));
		// Cancelling the restored dialog before registering again checks that only the new form
		// shows the answer.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		register("Dave", "other", R.string.login_not_unique);
		assertEquals(activity.getString(R.string.login_not_unique), shadowOf(dialog(NewRegDialog.TAG)).getMessage());
	}

	@Test
	public void wrongPasswordReopensTheSignInWithTheReasonAndABlankOneSendsNothing() throws Exception {
		launch();
		register("carol", "secret", R.string.success);
		AlertDialog dialog = dialog(RegDialog.TAG);
		((TextView) dialog.findViewById(R.id.password)).setText("wrong");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The failed sign-in reopens the dialog as a new one, so it must be found again by its
		// tag.
		waitFor(() -> dialog(RegDialog.TAG) != null);
		dialog = dialog(RegDialog.TAG);
		assertEquals(activity.getString(R.string.auth_pwd_err), shadowOf(dialog).getMessage());
		assertEquals("carol", text(dialog, R.id.username));
		// OK again on the reopened dialog; the checks below expect nothing to come of it.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// A DND round trip: an answer to a sign-in sent before it would have come first.
		menu(R.id.action_hall_dnd);
		HallController hall = ApplicationContext.getInstance().getHallController();
		waitFor(() -> hall.getMainUser().dnd);
		idle();
		// No reopened sign-in dialog and a hall that still starts with "guest" show that no
		// sign-in was answered.
		assertNull(dialog(RegDialog.TAG));
		assertTrue(Start.hall(activity).startsWith("guest"));
	}
}
