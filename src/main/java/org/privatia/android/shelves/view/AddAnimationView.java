/*
 * Floating view that plays an add animation in its own window. show adds it to the WindowManager
 * and starts an AddViewTween; each tween tick moves the window by interpolated deltas, while
 * onDraw applies the supplied translate Animation to the drawable. When the tween finishes, onDraw
 * switches to a faded, shrinking phase lasting mAlphaDuration ms and then removes the window.
 * mAdded ensures the window is removed at most once.
 */
package org.privatia.android.shelves.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class AddAnimationView extends View implements TweenCallback {

	protected WindowManager mWindowManager;
	private WindowManager.LayoutParams mLayoutParams;
	private Bitmap mBitmap;
	private Drawable mDrawable;
	private Paint mPaint;
	private float mScale;
	private float mAnimationScale = 1.0f;
	private int mStartX;
	private int mStartY;
	private float mTop;
	private boolean isAnimating;
	private long startTime;
	/**
	 * Fade-phase length in ms, timed from the first frame drawn in that phase.
	 */
	private int mAlphaDuration = 150;
	private boolean mAlphaAnimation = false;
	private Transformation mTransformation = new Transformation();
	private Animation mAnimation;
	private Animation mAlphaAnim;
	private ScaleAnimation mScaleAnim;
	private boolean mAdded = false;

	/**
	 * Drives the window position over 500 ms and calls back into this view.
	 */
	AddViewTween mTween;

	public AddAnimationView(Context context) {
		super(context);
	}

	/**
	 * registrationX and registrationY are the base coordinates to which each tween update adds its
	 * deltas. The scale animation shrinks the drawable to half size over 200 ms.
	 */
	public AddAnimationView(Context context, Drawable drawable,
			int registrationX, int registrationY, Animation translateAnima) {
		super(context);
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mTween = new AddViewTween(500, this);
		mDrawable = drawable;
		mAnimation = translateAnima;

		mAlphaAnim = new AlphaAnimation(1, 0.3f);
		mAlphaAnim.setDuration(200);
		mScaleAnim = new ScaleAnimation(1f, 0.5f, 1f, 0.5f);
		mScaleAnim.setDuration(200);
		mStartX = registrationX;
		mStartY = registrationY;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size comes only from the drawable's intrinsic size; the measure specs are not consulted.
		this.setMeasuredDimension(mDrawable.getIntrinsicWidth(), mDrawable
				.getIntrinsicHeight());
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (mAlphaAnimation) {

			long duration;
			// A startTime of 0 marks the first fade frame, so timing starts there. The phase ends
			// once 150 ms have passed since that frame.
			if (startTime == 0) {
				duration = 0;
				startTime = SystemClock.uptimeMillis();
			} else {
				duration = (SystemClock.uptimeMillis() - startTime);
			}

			// Alpha is restored to opaque before the window is removed. startTime is reset so a
			// later fade phase starts timing afresh.
			if (duration >= mAlphaDuration) {

				mAlphaAnimation = false;
				mDrawable.setAlpha(255);
				remove();
				startTime = 0;
			} else {
				mDrawable.setAlpha(80);

				mScaleAnim.getTransformation(
						AnimationUtils.currentAnimationTimeMillis(),
						mTransformation);
				canvas.concat(mTransformation.getMatrix());

				mDrawable.draw(canvas);

				// Requests another frame so the fade keeps advancing until the duration is
				// reached.
				invalidate();
			}

		} else {

			mAnimation.getTransformation(AnimationUtils
					.currentAnimationTimeMillis(), mTransformation);
			canvas.concat(mTransformation.getMatrix());
			mDrawable.draw(canvas);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	void move(int touchX, int touchY) {
	}

	/**
	 * Removes the window only while it is added, and clears the flag so a repeat call does
	 * nothing.
	 */
	void remove() {
		if (mAdded) {
			mWindowManager.removeView(this);
			mAdded = false;
		}
	}

	/**
	 * Uses the params stored by show, so it must run after show. With mStartX at 100 and a deltaX
	 * of 20, the window moves to x 120.
	 */
	public void onTweenValueChanged(float deltaX, float deltaY) {

		WindowManager.LayoutParams lp = mLayoutParams;
		lp.x = (int) (mStartX + deltaX);
		lp.y = (int) (mStartY + deltaY);
		mWindowManager.updateViewLayout(this, lp);
	}

	public void onTweenStarted() {
	}

	protected void outLog(String msg) {
		Log.d("DragView", msg);
	}

	/**
	 * Enters the fade phase; the invalidate triggers onDraw to begin it.
	 */
	public void onTweenFinished() {
		mAlphaAnimation = true;
		invalidate();
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
		invalidate();
	}

	/**
	 * touchX and touchY only set the initial window position; the first tween tick replaces it
	 * with registrationX/Y plus the delta. Left/top gravity makes x and y offsets from the
	 * top-left corner.
	 */
	public void show(IBinder windowToken, int touchX, int touchY, int deltaX,
			int deltaY) {

		WindowManager.LayoutParams lp;

		lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, touchX, touchY,
				WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						, PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.token = windowToken;
        mLayoutParams = lp;
		mWindowManager.addView(this, lp);
		mAdded = true;

		// Started only after addView, because the tween callbacks update this view's window
		// layout.
		this.mTween.start(deltaX, deltaY);
	}
}
