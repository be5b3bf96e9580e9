// Starts the stand-in server and then the app as Android would, under Robolectric (the host here):
// the application class from the manifest, then the launcher activity from the launcher intent.
// The app runs for start.seconds seconds, then what its hall shows is printed.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import ru.valsatro.achess.MainActivity;
import ru.valsatro.achess.hall.User;
import ru.valsatro.achess.hall.UserGridDataModel;
import ru.valsatro.achess.ui.JSgrid;
import ru.valsatro.dchess.R;

public class Start {

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(8080, 8081);
		server.start();
		Result result = JUnitCore.runClasses(App.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Starts the launcher activity of the app, as Android does from its launcher. */
	public static ActivityController<MainActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper for the given time while the app's own threads work. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	/** What the hall shows: its own-name and count fields, then a line for each row of the user grid. */
	public static String hall(MainActivity activity) {
		StringBuilder sb = new StringBuilder();
		sb.append(((TextView) activity.findViewById(R.id.user)).getText()).append(" | ")
				.append(((TextView) activity.findViewById(R.id.usersCnt)).getText()).append('\n');
		UserGridDataModel model;
		try {
			Field field = JSgrid.class.getDeclaredField("dataModel");
			field.setAccessible(true);
			model = (UserGridDataModel) field.get(activity.findViewById(R.id.userGrid));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < model.getRowCount(); i++) {
			User u = model.getUser(i);
			sb.append(u.name).append(' ').append(u.reiting).append(" state ").append(u.state).append('\n');
		}
		return sb.toString();
	}

	@RunWith(RobolectricTestRunner.class)
	public static class App {
		@Test
		public void run() throws Exception {
			try (ActivityController<MainActivity> controller = launch()) {
				Start.run(Long.getLong("start.seconds", 20) * 1000);
				System.out.print(hall(controller.get()));
			}
		}
	}
}
