/*
 * Time-based interpolator that runs on the Handler of the thread creating it. start records a base
 * time and target deltas. Each tick reports deltas scaled by the elapsed fraction of mDuration,
 * capped at 1, and reschedules itself on frame boundaries until the duration passes; the final
 * tick then calls onTweenFinished.
 */
package org.privatia.android.shelves.view;

import android.os.Handler;
import android.os.SystemClock;

class AddViewTween {

	private static final int FPS = 30; // frames per second
	/**
	 * Integer division gives 33 ms frames.
	 */
	private static final int FRAME_TIME = 1000 / FPS; // milliseconds

	boolean mRunning;
	boolean mDirection;
	long mBase;
	int mDuration;
	TweenCallback mCallback;
	Handler mHandler;
	float mValue;
	private float mDeltaX;
	private float mDeltaY;

	public AddViewTween(int duration, TweenCallback callback) {
		mDuration = duration;
		mCallback = callback;
		mHandler = new Handler();
	}

	public void start(int deltaX, int deltaY) {
		start(SystemClock.uptimeMillis(), deltaX, deltaY);
	}

	public void start(long base, int deltaX, int deltaY) {
		mBase = base;
		mRunning = true;

		mCallback.onTweenStarted();

		mHandler.postAtTime(mTick, SystemClock.uptimeMillis());

		this.mDeltaX = deltaX;
		this.mDeltaY = deltaY;
	}

	Runnable mTick = new Runnable() {

		public void run() {
			long base = mBase;
			long currentTime = SystemClock.uptimeMillis();
			long diff = currentTime - base;

			int duration = mDuration;
			float value = Math.min((float) diff / duration, 1);

			float deltaX = value * mDeltaX;
			float deltaY = value * mDeltaY;
			mCallback.onTweenValueChanged(deltaX, deltaY);

			// Ticks snap to frame boundaries: at diff 70 the frame index is 2, so the next tick is
			// posted at base plus 99.
			int currentFrame = (int) (diff / FRAME_TIME);
			long nextFrameTime = base + (currentFrame + 1) * FRAME_TIME;
			if (diff < duration) {

				mHandler.postAtTime(mTick, nextFrameTime);
			}

			// The final tick has already reported the full deltas (value 1) before finishing.
			if (diff >= duration) {
				mCallback.onTweenFinished();
				mRunning = false;
			}

		}
	};
}
