/*
 * ImageView that wobbles its bitmap back and forth. While visible, a handler redraws every 10 ms
 * and advances rotation by step, reversing direction once the absolute angle exceeds 20 degrees.
 * onDraw rotates around the bitmap centre and draws the bitmap directly. The constructor casts the
 * drawable, so it must be a BitmapDrawable.
 */
package org.privatia.android.shelves.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

public class DeleteImage extends ImageView
{
	private float rotation = 0;
	private float step = 0;
	private static final int DELAY = 10;
	private static final float MAX_ANGLE = 20.0f;
	private Bitmap mBitmap;
	
	/**
	 * dispatchMessage is overridden, so any message produces a tick and schedules the next one;
	 * removeMessages(0) stops the chain.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			DeleteImage.this.invalidate();
			rotation += step;
			if(Math.abs(rotation) > MAX_ANGLE)
				step = - step;
			sendEmptyMessageDelayed(0, DELAY);
		}
		
	};
	
	/**
	 * Both generators are static and seeded with 50, so instances take successive values from
	 * sequences that repeat across process starts.
	 */
	private static Random random = new Random(50);  
	private static Random randomstep = new Random(50);  
	public DeleteImage(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		rotation = random.nextFloat();
		// Rotation starts in [0,1), and step in [0,4) is raised to at least 2, giving 2 to 4
		// degrees per tick.
		step = randomstep.nextFloat() * 4;
		if(step < 2)
			step = 2;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		Paint mPaint = new Paint();  
		mPaint.setColor(Color.GREEN);
		int cx = mBitmap.getWidth() / 2;
		int cy = mBitmap.getHeight() / 2;
		canvas.rotate(rotation, cx, cy);
		canvas.drawBitmap(mBitmap, 0 ,0 ,mPaint);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if(visibility == View.VISIBLE)
		{
			// Clearing pending ticks first keeps repeated VISIBLE calls from running parallel
			// chains.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, DELAY);
		}
		else
			mHandler.removeMessages(0);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the wobble once the view leaves its window.
		mHandler.removeMessages(0);
	}
	

}
