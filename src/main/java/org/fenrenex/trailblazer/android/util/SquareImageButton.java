/*
 * Image button that always measures itself square, with both sides equal to the height it is
 * given.
 */
package org.fenrenex.trailblazer.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SquareImageButton extends ImageButton {

	public SquareImageButton(final Context context) {
		super(context);
	}

	public SquareImageButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageButton(final Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Passing the height spec for both dimensions makes the measurement depend only on height;
		// the result is then forced square from the measured height.
		super.onMeasure(heightMeasureSpec, heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int size = getMeasuredHeight();

		setMeasuredDimension(size, size);

	}

}
