/*
 * LinearLayout that fits the largest box of a fixed width-to-height ratio inside the space
 * offered, and forces its children to lay out in exactly that box.
 */
package org.fenrenex.trailblazer.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {

	/**
	 * Width divided by height; 1.0 gives a square.
	 */
	private double scale = 1.0;

	public SquareLayout(final Context context) {
		super(context);
	}

	public SquareLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public double getScale() {
		return scale;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int actualWidth;
		final int actualHeight;

		// With width 400, height 300 and scale 2, 600 is not below 400, so width stays 400 and
		// height becomes 200; with scale 1, width shrinks to 300. Adding 0.5 before the cast
		// rounds to nearest.
		if (widthSize > (int) (scale * heightSize + 0.5)) {
			actualWidth = (int) (scale * heightSize + 0.5);
			actualHeight = heightSize;
		} else {
			actualWidth = widthSize;
			actualHeight = (int) ((double) widthSize / scale + 0.5);
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(actualWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(actualHeight, MeasureSpec.EXACTLY));
	}
}
