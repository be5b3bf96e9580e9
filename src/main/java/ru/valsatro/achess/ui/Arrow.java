/*
 * Builds an Android Path outlining an arrow: a narrow shaft from the start point that widens into
 * a head ending at the tip. The constructor only stores coordinates, and path stays null until set
 * is called.
 */
package ru.valsatro.achess.ui;

import android.graphics.Path;

public class Arrow {
	public int x0, y0, x1, y1;
	private static final int HEAD_LENGTH = 14;
	private static final int HEAD_WIDTH = 7;
	private static final int HEAD_SPREAD = 3;
	public Path path;
	
	public Arrow(int x0, int y0, int x1, int y1) {
		this.x0 = x0;
		this.x1 = x1;
		this.y0 = y0;
		this.y1 = y1;
	}
	
    public void set(int fx0, int fy0, int fx, int fy) {
		this.path = new Path();
		int w = Math.abs(fx-fx0);
		double dx = w;
		int h = Math.abs(fy-fy0);
		double dy = h;
		// The offsets are first worked out as magnitudes and then flipped by sign for direction. a
		// is the shaft half-width offset, b the head half-width offset, and e the point where the
		// shaft meets the head.
		int aY = HEAD_SPREAD, aX = 0, bX = 0, bY = HEAD_WIDTH, eX = 0, eY = 0;
		if (w == 0) {
			eY = h - HEAD_LENGTH;
			aY = 0;
			bY = 0;
			bX = HEAD_WIDTH;
			aX = HEAD_SPREAD;
		}
		else if (h == 0) {
			eX = w - HEAD_LENGTH;
		}
		else {
			// For (0,0) to (30,40): len is 50, a = (2,2), b = (6,4), e = (22,29).
			double len = Math.sqrt(dx*dx+dy*dy);
			aX = (int)Math.round(dy*HEAD_SPREAD/len);
			aY = (int)Math.round(dx*HEAD_SPREAD/len);
			bX = (int)Math.round(dy*HEAD_WIDTH/len);
			bY = (int)Math.round(dx*HEAD_WIDTH/len);
			eX = (int)Math.round(dx*(len-HEAD_LENGTH)/len);
			eY = (int)Math.round(dy*(len-HEAD_LENGTH)/len);
		}
		if (fy<fy0) {
			aY = -aY;
			bY = -bY;

			eY = -eY;
		}
		if (fx<fx0) {
			aX = -aX;
			bX = -bX;

			eX = -eX;
		}
		this.path.moveTo(fx0+aX, fy0-aY);
		this.path.lineTo(fx0+eX+aX, fy0+eY-aY);
		this.path.lineTo(fx0+eX+bX, fy0+eY-bY);
		this.path.lineTo(fx, fy);
		this.path.lineTo(fx0+eX-bX, fy0+eY+bY);
		this.path.lineTo(fx0+eX-aX, fy0+eY+aY);
		this.path.lineTo(fx0-aX, fy0+aY);
		this.path.lineTo(fx0+aX, fy0-aY);
		this.path.close();
	}
}
