/*
 * Binds two on-screen clocks and a lamp view found in a layout and drives them together. set with
 * a game attaches its left and right timers and lamp provider. It starts them in follow mode and
 * stops them otherwise, and a null game detaches all three. The other methods start, stop, refresh
 * or load raw times into both clocks, and each one also refreshes the lamp.
 */
package ru.valsatro.achess.board;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import ru.valsatro.achess.ui.Clock;
import ru.valsatro.achess.ui.Lamp;
import ru.valsatro.dchess.R;

public class ChessClock {

    private Clock rightClock;
    private Clock leftClock;
    private Lamp lamp;

    public ChessClock(View view) {
        TextView tv = (TextView) view.findViewById(R.id.board_clock_left);
        leftClock = new Clock(tv);
        tv = (TextView) view.findViewById(R.id.board_clock_right);
        rightClock = new Clock(tv);
        lamp = (Lamp) view.findViewById(R.id.board_clock_lamp);
        // The lamp starts hidden when the clock is built.
        lamp.setVisibility(View.INVISIBLE);
    }

    public ChessClock(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    public void start() {
        leftClock.start();
        rightClock.start();
        lamp.update();
    }

    /**
     * Follow mode starts the clocks; otherwise they are stopped.
     */
    public void set(IPlayedGame game) {
        // Whatever path is taken, the clocks end up either started (follow mode) or stopped.
        if (game != null) {
            leftClock.setTimer(game.getLeftTimer());
            rightClock.setTimer(game.getRightTimer());
            lamp.setLampProvider(game.getLampProvider());
            if (game.isFollowMode()) {
                start();
                return;
            }
        } else {
            leftClock.setTimer(null);
            rightClock.setTimer(null);
            lamp.setLampProvider(null);
        }
        stop();
    }

    public void update(IGameContext game) {
        leftClock.start();
        rightClock.start();
        lamp.update();
    }

    public void stop() {
        lamp.update();
        leftClock.stop();
        rightClock.stop();
    }

    /**
     * Both values go to the clocks as given, left first, and then the lamp is refreshed.
     */
    public void set(long left, long right) {
        leftClock.set(left);
        rightClock.set(right);
        lamp.update();
    }

    /**
     * Lag is set per side, so each clock can compensate for its own player.
     */
    public void setLeftPlayerLag(int lag) {
        leftClock.setPlayerLag(lag);
    }

    public void setRightPlayerLag(int lag) {
        rightClock.setPlayerLag(lag);
    }

    public void update() {
        leftClock.update();
        rightClock.update();
        lamp.update();
    }
}
