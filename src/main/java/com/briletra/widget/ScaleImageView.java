/*
 * Displays the image with its height set from the image's own height-to-width ratio. setImageWidth
 * and setImageHeight store the image size and each one requests a new layout, so the next measure
 * pass uses the ratio.
 */
package com.briletra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按图片宽高比显示的ImageView（瀑布流）
 */
public class ScaleImageView extends ImageView {

	private int imageWidth;
	private int imageHeight;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int w) {
		imageWidth = w;
		requestLayout();
	}

	public void setImageHeight(int h) {
		imageHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until both sizes are above zero, measuring is left to ImageView. This also keeps the
		// division below from dividing by zero.
		if (imageWidth <= 0 || imageHeight <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height is width * imageHeight / imageWidth in int arithmetic. For example, a 300 px
		// width with a 400x600 image gives 300*600/400 = 450.
		setMeasuredDimension(width, width * imageHeight / imageWidth);
	}
}
