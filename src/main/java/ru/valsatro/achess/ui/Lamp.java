package ru.valsatro.achess.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ru.valsatro.achess.board.ILampProvider;
import ru.valsatro.achess.control.Config;

/**
 * Move lamp: the board's lamp image, shown while the provider says the lamp is on and invisible
 * otherwise. update() may be called from any thread.
 */
public class Lamp extends View {
	private volatile ILampProvider lampProvider;
	/**
	 * Last visibility posted; the owner hides the view at start, so it begins as off.
	 */
	private boolean on;
	
	public Lamp(Context context) {
		this(context, null);
	}
	
	public Lamp(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setLampProvider(ILampProvider lampProvider) {
		this.lampProvider = lampProvider;
	}
	
	/**
	 * Posts a visibility change only when the lamp state differs from the last one posted.
	 */
	public synchronized void update() {
		ILampProvider provider = this.lampProvider;
		boolean lit = provider != null && provider.isLampOn();
		if (lit == on)
			return;
		on = lit;
		UiDispatcher.setVisibility(this, lit);
	}
	
	private Drawable getLamp() {
		return Config.getInstance().getBoardImages().getLamp();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable lamp = getLamp();
		setMeasuredDimension(resolveSize(lamp.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(lamp.getIntrinsicHeight(), heightMeasureSpec));
	}
	
	/**
	 * The image keeps its own size, reduced to fit the view if needed, and is centered.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable lamp = getLamp();
		int w = lamp.getIntrinsicWidth();
		int h = lamp.getIntrinsicHeight();
		if (w <= 0 || h <= 0)
			return;
		double scale = Math.min(1.0, Math.min((double)getWidth()/w, (double)getHeight()/h));
		w = (int)(w*scale);
		h = (int)(h*scale);
		int x = (getWidth() - w)/2;
		int y = (getHeight() - h)/2;
		lamp.setBounds(x, y, x + w, y + h);
		lamp.draw(canvas);
	}
}
