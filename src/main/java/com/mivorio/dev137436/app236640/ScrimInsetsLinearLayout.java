/*
 * Same scrim painting as the frame variant, on a LinearLayout. Inset strips recorded in
 * fitSystemWindows are filled with the insetForeground drawable after the children are drawn. The
 * view is the drawable's callback only while attached to a window.
 */
package com.mivorio.dev137436.app236640;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * This is a custom Layout to show scrim-ing on it's child Views.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Drawable taken from the insetForeground attribute; null means no scrim is drawn.
	 */
	private Drawable scrim;
	private Rect insets;
	private OnInsetsCallback insetsCallback;
	private Rect scrimBounds = new Rect();

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Reads the ScrimInsetsFrameLayout attributes, so all three scrim layouts share one
		// insetForeground attribute. Drawing stays off until insets are known.
		final TypedArray array = context.obtainStyledAttributes(
			attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (array == null) {
			return;
		}
		scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();
		// nothing to draw until insets are known
		this.setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets == null || scrim == null) {
			return;
		}
		// Translating by the scroll offset pins the strips to the visible edges. Example: with
		// width 1080, height 1920, top 63, bottom 126 and left 48, the left strip is
		// (0,63,48,1794), fitting between the top and bottom strips.
		int sc = canvas.save();
		canvas.translate(getScrollX(), getScrollY());
		// Top
		scrimBounds.set(0, 0, width, insets.top);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);
		// Bottom
		scrimBounds.set(0, height - insets.bottom, width, height);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);
		// Left
		scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);
		// Right
		scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
		scrim.setBounds(scrimBounds);
		scrim.draw(canvas);
		canvas.restoreToCount(sc);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stores a copy of the insets. It enables drawing only when a scrim exists, then asks for
		// a redraw on the next animation frame; returning true consumes the insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		// schedule call to onDraw();
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {
	}
}
