/*
 * Does the same as the frame-layout version for a LinearLayout. fitSystemWindows records the
 * insets, and draw then paints the insetForeground drawable over the top, bottom, left and right
 * strips after the children, keeping the corners in the top and bottom strips only.
 */
package com.obrorix.planetmoney;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws a scrim drawable over the system window insets.
 *
 * Use {@link #setOnInsetsCallback(InsetsCallback)} to set an insets callback.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {
	/**
	 * Stays null until fitSystemWindows runs, and draw returns early while it is null.
	 */
	private Rect insets;
	private Rect scrimBounds = new Rect();

	private InsetsCallback insetsCallback;
	private Drawable scrimDrawable;

	public interface InsetsCallback {

	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// Reads the same styleable as the frame layout, so both take the scrim from its
		// insetForeground attribute.
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (array == null) return;
		scrimDrawable = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		array.recycle();

		// Drawing stays off until fitSystemWindows finds a drawable to paint.
		setWillNotDraw(true);
	}


	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();

		if (insets == null || scrimDrawable == null) return;

		final int sc = canvas.save();
		// The translation pins the strips to the visible edges of a scrolled view, and
		// restoreToCount below undoes it.
		canvas.translate(getScrollX(), getScrollY());
		// Top
		scrimBounds.set(0, 0, width, insets.top);
		scrimDrawable.setBounds(scrimBounds);
		scrimDrawable.draw(canvas);
		// Bottom
		scrimBounds.set(0, height - insets.bottom, width, height);
		scrimDrawable.setBounds(scrimBounds);
		scrimDrawable.draw(canvas);
		// Left
		scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
		scrimDrawable.setBounds(scrimBounds);
		scrimDrawable.draw(canvas);
		// Right
		scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
		scrimDrawable.setBounds(scrimBounds);
		scrimDrawable.draw(canvas);
		canvas.restoreToCount(sc);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A private copy of the insets is kept for later draw passes.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);

		// Reports the insets as consumed.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registering the callback lets the drawable request redraws of this view while it is
		// attached.
		if (scrimDrawable != null) scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (scrimDrawable != null) scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
