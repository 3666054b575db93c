/*
 * A TextView that draws its own text and scrolls it horizontally. init measures the text and the
 * screen and sets the start position. startScroll raises the flag and asks for a draw. onDraw then
 * moves x left on each draw and requests the next one, so the motion continues for as long as the
 * view is drawn.
 */
package com.video.h264;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A one-line notice that runs from the right edge of the screen to the left and starts again.
 * init must come before startScroll.
 */
public class TextCor extends TextView {
	private float textLength = 0f;// 文字长度
	private float viewWidth = 0f;// 屏幕宽度
	private float x = 0f;// 文字的横坐标
	private float y = 0f;// 文字的纵坐标
	private float step = 1.5f;// 每次移动的距离
	private boolean isStarting = false;// 是否开始滚动
	private Paint paint = null;
	private String text = "";

	public TextCor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes the text set so far and the screen's width; the text starts just off the right edge.
	 */
	public void init(WindowManager windowManager) {
		// The paint is the view's own, so its size and typeface match what TextView would use.
		// Text set after init is not picked up.
		paint = getPaint();
		paint.setColor(getCurrentTextColor());
		text = getText().toString();
		textLength = paint.measureText(text);
		viewWidth = windowManager.getDefaultDisplay().getWidth();
		x = viewWidth;
		// The baseline is placed one text size below the top padding so that the glyphs sit inside
		// the view.
		y = getTextSize() + getPaddingTop();
	}

	public void startScroll() {
		isStarting = true;
		invalidate();
	}

	/**
	 * The text is drawn here instead of by TextView. While scrolling, each draw moves it by step
	 * and asks for the next one; once it has left on the left it comes back at the right edge.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawText(text, x, y, paint);
		if (!isStarting) {
			return;
		}
		x -= step;
		// The text is fully off the left edge once x drops below -textLength. For example, text
		// 300 px wide leaves at x = -300 and then restarts at the screen width.
		if (x < -textLength) {
			x = viewWidth;
		}
		invalidate();
	}
}
