/*
 * Shows a Timer's time in a TextView as hh:mm:ss and writes the label only when the whole-second
 * value changes. update reads the timer and does nothing while stopped, so stop freezes the last
 * shown time, while start and setTimer refresh it at once.
 */
package ru.valsatro.achess.ui;

import android.widget.TextView;

import ru.valsatro.achess.util.Timer;

public class Clock {
	private Timer timer;
	private StringBuilder sbuf;
	private TextView timeLabel;
	private boolean stop;
	private int sec;
	private int gameLag;
	private int playerLag;
	
	public Clock(TextView tl) {
		this.timeLabel = tl;
		sbuf = new StringBuilder();
		// Starts at -1 so the first set with a non-negative time always writes the label.
		this.sec = -1;
		this.gameLag = -1;
		this.playerLag = -1;
	}
	
	public void stop() {
		this.stop = true;
		update();
	}
	
	public void start() {
		this.stop = false;
		update();
	}
	
	public void setTimer(Timer time) {
		this.timer = time;
		update();
	}

	public void update() {
		if (stop)
			return;
		Timer t = this.timer;
		if (t != null)
			set(t.getTimeMs());
	}

	public void setLag(int gameLag, int playerLag) {
		if (this.gameLag == gameLag && this.playerLag == playerLag)
			return;
		this.gameLag = gameLag;
		this.playerLag = playerLag;
		updateLag();
	}

	public void setPlayerLag(int playerLag) {
		if (this.playerLag == playerLag)
			return;
		this.playerLag = playerLag;
		updateLag();
	}

	private void updateLag() {
	}

	private String timeToString(int sec_) {
		// For 3725 s this gives 01:02:05; for -65 s it gives -00:01:05.
		int sec = Math.abs(sec_);
		int s = sec%60;
		int m0 = sec/60;
		int m = m0%60;
		int h = m0/60;
		sbuf.setLength(0);
		if (sec_<0)
			sbuf.append('-');
		sbuf.append(h/10).append(h%10);
		sbuf.append(":");
		sbuf.append(m/10).append(m%10);
		sbuf.append(":");
		sbuf.append(s/10).append(s%10);
		return this.sbuf.toString();
	}

	public void set(long ms) {
		// Division truncates toward zero, so -999 ms shows as 00:00:00.
		int sec = (int) (ms/ 1000);
		if (sec == this.sec)
			return;
		this.sec = sec;
		UiDispatcher.setViewText(timeLabel, timeToString(sec));
	}
}
