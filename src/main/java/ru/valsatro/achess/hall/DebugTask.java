/*
 * Background loop that calls the application context's debug method and then sleeps ten seconds,
 * until stop is called. stop clears the volatile flag so the loop ends, and it cancels the task to
 * interrupt a sleep in progress.
 */
package ru.valsatro.achess.hall;

import android.os.AsyncTask;

import ru.valsatro.achess.control.ApplicationContext;

public class DebugTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "DT";
    private static final long TIMEOUT = 10000L;

    private volatile boolean active = true;

    @Override
    protected Void doInBackground(Void... params) {
        while (active) {
            ApplicationContext.getInstance().debug();
            try {
                // An interrupt from cancel lands here and is swallowed, so the loop re-checks
                // active and exits.
                Thread.sleep(TIMEOUT);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public void stop() {
        active = false;
        cancel(true);
    }
}
