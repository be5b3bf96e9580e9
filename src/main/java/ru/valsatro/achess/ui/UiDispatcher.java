/*
 * Static helpers that move UI work onto the Android main thread. View updates go through
 * View.post, and toasts and other jobs go through the last activity's runOnUiThread. Activity
 * launches use the Android context held by ApplicationContext. Launches, toasts and jobs are
 * dropped silently while ApplicationContext reports itself inactive, and toasts and jobs are also
 * dropped when there is no last activity.
 */
package ru.valsatro.achess.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.valsatro.achess.control.ApplicationContext;

/**
 * Ui thread dispatcher. Makes sure that UI actions are always invoke by Ui thread
 *
 */
public final class UiDispatcher {
    private static final String TAG = "UID";
    public static void setViewText(final TextView tv, final String t) {
        tv.post(() -> tv.setText(t));
    }

    public static void enableView(final View vw, final boolean on) {
        vw.post(() -> vw.setEnabled(on));
    }

    public static void setVisibility(final View vw, final boolean on) {
        // INVISIBLE keeps the view's layout space; a false flag never yields GONE.
        vw.post(() -> vw.setVisibility(on ? View.VISIBLE : View.INVISIBLE));
    }

    public static void repaintView(final View vw) {
        vw.post(vw::invalidate);
    }

    public static void repaintView(final View vw, final int l, final int t, final int r, final int b) {
        vw.post(() -> vw.invalidate(l, t, r, b));
    }

    /**
     * Passes a null extra name, so the 0L value is never added to the intent.
     */
    public static void startActivity(final Class<?> c){
        startActivity(c, null, 0L);
    }

    public static synchronized void startActivity(final Class<?> c, final String par, final long val){
        ApplicationContext ctx = ApplicationContext.getInstance();
        if (!ctx.isActive()) return;
        Context context = ctx.getAndroidContext();
        Intent i = new Intent(context, c);
        // Android requires NEW_TASK when an activity is started from a context that is not an
        // Activity; the flag lets any context from getAndroidContext be used.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(par != null) {
            i.putExtra(par, val);
        }
        context.startActivity(i);
    }

    /**
     * Same as the long overload, except that the extra is stored as a boolean.
     */
    public static synchronized void startActivity(final Class<?> c, final String par, final boolean val){
        ApplicationContext ctx = ApplicationContext.getInstance();
        if (!ctx.isActive()) return;
        Context context = ctx.getAndroidContext();
        Intent i = new Intent(context, c);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if(par != null) {
            i.putExtra(par, val);
        }
        context.startActivity(i);
    }

    public static synchronized void popup(final String text) {
        ApplicationContext ctx = ApplicationContext.getInstance();
        if (!ctx.isActive()) return;
        Activity activity = ctx.getLastActivity();
        if (activity != null) {
            // The toast is built with the Android context from ApplicationContext; the activity
            // only supplies the UI thread.
            activity.runOnUiThread(()->
                    Toast.makeText(ctx.getAndroidContext(), text, Toast.LENGTH_LONG).show()
            );
        }
    }

    /**
     * Trigger job on activity.
     * Runs job on activity thread ONLY if activity is active. Exits silently if activity is dead
     */
    public static void runOnUiThread(Runnable r) {
        ApplicationContext ctx = ApplicationContext.getInstance();
        if (!ctx.isActive()) return;
        Activity activity = ctx.getLastActivity();
        if (activity != null) {
            // Activity.runOnUiThread runs r at once when already on the UI thread, and otherwise
            // queues it.
            activity.runOnUiThread(r);
        }
    }

    /**
     * Check if running on UI thread.
     */
    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
