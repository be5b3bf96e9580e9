/*
 * Builds the shared ApplicationContext when the process starts, publishes it as the singleton
 * instance, and routes activity lifecycle callbacks into it. A process-wide uncaught-exception
 * handler first hands the throwable to the event controller and then passes it on to the handler
 * that was installed before.
 */
package ru.valsatro.achess;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.valsatro.achess.control.ApplicationContext;

public class AChessApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static final String TAG = "AChessApp";

	private Thread.UncaughtExceptionHandler defaultHandler;
	private ApplicationContext ctx;

	@Override
	public void onCreate() {
		super.onCreate();

		// The context is created and published before the handler and the callbacks are
		// registered, because both of them reach it.
		ctx = createContext();
		ApplicationContext.setInstance(ctx);

		// Captured before it is replaced, so that after the exception is reported the crash still
		// goes through the earlier handling.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				ApplicationContext.getInstance().getEventController().sendException(0, e);
				defaultHandler.uncaughtException(t, e);

			}
		});
		registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Called from onCreate; the object it returns becomes the field that every lifecycle callback
	 * below uses.
	 */
	public ApplicationContext createContext() {
		return new ApplicationContext(getApplicationContext());
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, Bundle bundle) { }

	@Override
	public void onActivityStarted(@NonNull Activity activity) {
		ctx.onActivityStarted(activity);
	}

	@Override
	public void onActivityDestroyed(@NonNull Activity activity) {
		ctx.onActivityDestroyed(activity);
	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {
		// Resume and pause go straight to the screen service, while start, stop and destroy go
		// through the context itself.
		ctx.getScreenService().onActivityResumed(activity);
	}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {
		ctx.onActivityStopped(activity);
	}

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

	@Override
	public void onActivityPaused(@NonNull Activity activity) {
		ctx.getScreenService().onActivityPaused(activity);
	}
}
