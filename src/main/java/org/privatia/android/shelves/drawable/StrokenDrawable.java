/*
 * Wraps another drawable and paints it at its intrinsic size, overlaid with two filled, jittered
 * blue polylines. One runs from the top-left corner to the bottom-right, the other from the
 * top-right to the bottom-left. Both paths are rebuilt with fresh Math.random offsets on every
 * draw, so each redraw differs. Intrinsic size is taken from the wrapped drawable.
 */
package org.privatia.android.shelves.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

public class StrokenDrawable extends Drawable {

	private final Drawable mDrawable;

	public StrokenDrawable(Drawable drawable) {
		mDrawable = drawable;
	}

	@Override
	public void draw(Canvas canvas) {
		int w = mDrawable.getIntrinsicWidth();
		int h = mDrawable.getIntrinsicHeight();

		Path path = new Path();
		path.moveTo(0, 0);
		// Loop count is h/10 with integer division: h of 95 gives 9 points, and h below 10 gives
		// none. For w of 120 and i of 2, x falls in [20,30) and y in [20,30).
		for (int i = 0; i < h / 10; i++) {
			float x = (float) (w / 12 + i * 5 + Math.random() * 10);
			float y = (float) (i * 10 + Math.random() * 10);
			path.lineTo(x, y);

		}
		path.lineTo(w, h);

		Paint mStrokePaint = new Paint();
		// FILL closes each open path implicitly, so the painted shape is the area between the
		// polyline and the chord back to its start.
		mStrokePaint.setStyle(Paint.Style.FILL);
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setColor(Color.BLUE);
		mStrokePaint.setAlpha(597);

		// The clip bounds both the wrapped drawable and the overlays to w by h, and restore
		// removes it. setBounds uses the intrinsic size rather than this drawable's own bounds.
		canvas.save();
		canvas.clipRect(0, 0, w, h);
		mDrawable.setBounds(0, 0, w, h);
		mDrawable.draw(canvas);
		canvas.drawPath(path, mStrokePaint);

		// 第二条折线

		Path path2 = new Path();
		path2.moveTo(w, 0);
		for (int i = 0; i < h / 10; i++) {
			// Mirrors the first line: starting from the right edge, x moves left by 5 per step
			// plus jitter in [0,10).
			float x = (float) (w - i * 5 + Math.random() * 10);
			float y = (float) (i * 10 + Math.random() * 10);
			path2.lineTo(x, y);

		}

		path2.lineTo(0, h);

		canvas.drawPath(path2, mStrokePaint);
		canvas.restore();

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		return mDrawable != null ? mDrawable.getIntrinsicWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight() {
		return mDrawable != null ? mDrawable.getIntrinsicHeight() : -1;
	}

	private static Shader makeSweep() {
		return new SweepGradient(150, 25,
				new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.RED },
				null);
	}

	private static Shader makeLinear() {
		return new LinearGradient(0, 0, 50, 50, new int[] { Color.RED,
				Color.GREEN, Color.BLUE }, null, Shader.TileMode.MIRROR);
	}

}
