/*
 * An ImageView that clips its drawing to a rounded rectangle with 8 dp corners, covering the whole
 * view.
 */
package net.it577.decorate.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片
 */
public class RoundAngleImageView extends ImageView {

	private Path path = new Path();

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = DipPx.dip2px(getContext(), 8);
		// The path is rebuilt on every draw from the current size, so a resized view keeps its
		// outline; save and restore limit the clip to this view's own drawing.
		path.reset();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), r, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
