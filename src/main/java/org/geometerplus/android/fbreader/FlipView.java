/*
 * Runs a native page-flip engine on a SurfaceView. The first surfaceCreated builds an RGB_565
 * canvasBitmap and starts a DrawThread, whose bookAddr is then passed as the book handle in every
 * JNI call. Touch events go to native OnDown/OnUp/OnMove once thread.initBook is set, and d-pad
 * keys go to OnKeyLeft/OnKeyRight. invalidateSuface copies a rectangle of canvasBitmap onto the
 * screen, sharing the canvas and dirtyRect fields with lockMCanvas. A later surfaceCreated only
 * redraws the existing book, and DestroySurface tears down in a fixed order: stop the native loop,
 * wait for the thread, free the native book, then recycle the bitmap.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Registers itself as the holder callback in the constructor, so the surface lifecycle methods
 * below create the thread and trigger redraws.
 */
public class FlipView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "FlipView";

	// 与JNI打交道的变量
	public SurfaceHolder holder;
	/**
	 * Last canvas locked from holder; lockCanvas returns null while the surface is not ready, so
	 * this can be null after a failed lock.
	 */
	public Canvas canvas = null;

	/**
	 * Off-screen paraw x parah frame that invalidateSuface copies to the surface; created in
	 * CreateSurface and recycled in DestroySurface.
	 */
	public Bitmap canvasBitmap = null;
	/**
	 * Reused for every partial lock, so locking allocates no new Rect.
	 */
	private Rect dirtyRect = new Rect();
	/**
	 * Null until CreateSurface succeeds and again after DestroySurface joins it; its bookAddr,
	 * pixel arrays and initBook are read by the input and flip methods.
	 */
	public DrawThread thread;

	public int mEbookWidth = 0;
	public int mEbookHeight = 0;

	public Context mContext = null;
	public Handler mHandler = null;

	/**
	 * Constructor arguments are held here until the first surface exists, then handed to the
	 * DrawThread; paraw and parah also size canvasBitmap.
	 */
	public Bitmap parabgBmp = null;
	public int paralayout;
	public int paraw;
	public int parah;
	public int parabgcolor;
	/**
	 * Cleared by surfaceDestroyed, so a later surfaceCreated repaints the existing book instead of
	 * building a second thread.
	 */
	public boolean isFirstCreated = true;

	/**
	 * Must be paired with unlockMCanvas, which posts only if this lock produced a canvas.
	 */
	protected void lockMCanvas(int left, int top, int right, int bottom)
	{
		dirtyRect.left = left;
		dirtyRect.top = top;
		dirtyRect.right = right;
		dirtyRect.bottom = bottom;
		canvas = holder.lockCanvas(dirtyRect);
	}

	protected void unlockMCanvas()
	{
		if (canvas != null)
		{
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * changePics is a synchronized native method, so concurrent flips on this view are serialized
	 * on its monitor.
	 */
	public void flipToLeft()
	{
		changePics(thread.bookAddr,thread.pixels1, thread.pixels2, thread.pixels3);
	}

	public void flipToRight()
	{
		changePics(thread.bookAddr,thread.pixels1, thread.pixels2, thread.pixels3);
	}

	public void flipToBack()
	{
	}

	/**
	 * Only stores parameters and registers the callback; the bitmap and draw thread do not exist
	 * until surfaceCreated runs.
	 */
	public FlipView(Handler activityHandler, Context context, int layout,
			int w, int h, int bgcolor,Bitmap bgBmp)
	{
		super(context);
		mHandler = activityHandler;
		mContext = context;
		holder = getHolder();
		holder.addCallback(this);
		paralayout = layout;
		paraw = w;
		parah = h;
		parabgcolor = bgcolor;
		parabgBmp = bgBmp;
		isFirstCreated = true;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.e(TAG, isFirstCreated+" Enter surfaceCreated "+canvas);
		// Retries lockCanvas until the surface hands out a canvas, blocking the calling thread
		// meanwhile.
		do
		{
			canvas = holder.lockCanvas();
		} while (canvas == null);

		canvas.drawColor(Color.WHITE);
		holder.unlockCanvasAndPost(canvas);

		//第一次打开的时候，才做此操作
		if(!isFirstCreated)
		{
			// Relies on the thread built during the first creation, whose native book is asked to
			// repaint onto the new surface.
			invalidateFlipView(thread.bookAddr);
			return;
		}
		
		CreateSurface();
	}
	
	/**
	 * Leaves the thread and native book running; it only marks the next surfaceCreated as a
	 * recreation.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		isFirstCreated = false;
	}

	/**
	 * An exception while allocating the bitmap or constructing the thread leaves thread null, so
	 * nothing is started and touch events are then ignored.
	 */
	public void CreateSurface()
	{
		try
		{
			// RGB_565 takes two bytes per pixel, so a 480 x 800 view needs 768,000 bytes.
			canvasBitmap = Bitmap.createBitmap(paraw, parah,
					Bitmap.Config.RGB_565);
			if (canvasBitmap == null)
			{
				Log.e("dd", "check this canvas bitmap is null.");
			}

			thread = new DrawThread(mContext, this, paralayout, paraw, parah,
					parabgcolor, parabgBmp);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			thread = null;
		}

		if (thread != null)
			thread.start();
	}

	private Bitmap drawBitmap(Bitmap bgDrawable)
	{
		Paint paint = new Paint();
		Bitmap dstBmp = Bitmap.createBitmap(paraw, parah,Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(dstBmp);
		canvas.translate(2, 2);
		
		Rect tmpRect = new Rect();                                            
		tmpRect.left = 0;
		tmpRect.top = 0; 
		tmpRect.right = paraw;
		tmpRect.bottom = parah;
		canvas.drawRect(tmpRect, paint);
		//开始画文字
		paint.setColor(Color.GRAY);                                                                   
		canvas.drawText("jjjjjjjjjjjjj", 5, 5, paint);
		//画图
		canvas.drawBitmap(bgDrawable,
				0, 0,
				paint);

		canvas.save( Canvas.ALL_SAVE_FLAG );
		canvas.restore();

		
		return dstBmp;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{
		
	}

	
	public void DestroySurface()
	{
		if (thread != null)
		{
			if(thread.bookAddr != 0)
			{
				// Tells the native loop to end so the wait below can finish.
				StopBookLoop(thread.bookAddr);
			}
			
			// wait for the draw thread to leave its loop
			while(thread.isAlive())
			{
				
			}
			
			//clear the native resource
			DestroyBook(thread.bookAddr);
			
			if (canvasBitmap !=null)
			{
				
				// Freed only after the thread has stopped running and the native book is
				// destroyed.
				canvasBitmap.recycle();
				canvasBitmap = null;
			}

			thread.ClearDrawThreadResource();
			
			if (thread != null)
			{
				try
				{
					// The thread has already exited, so join returns at once; if it is
					// interrupted, thread stays non-null.
					thread.join();
					thread = null;

					System.gc();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies a rectangle of canvasBitmap to the same place on the surface, e.g. (0,0,240,800)
	 * refreshes the left half of a 480-wide frame; if the lock fails the update is dropped without
	 * retrying.
	 */
	protected void invalidateSuface(int left, int top, int right, int bottom)
	{
		dirtyRect.left = left;
		dirtyRect.top = top;
		dirtyRect.right = right;
		dirtyRect.bottom = bottom;
		canvas = holder.lockCanvas(dirtyRect);
		if (canvas != null)
		{
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(canvasBitmap, dirtyRect, dirtyRect, mPaint);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled = true;
		
		// Returning false on ACTION_DOWN means the gesture is not consumed, so its later MOVE and
		// UP events are not delivered here.
		if(thread == null || !thread.initBook)
		{
			return false;
		}
		
		// Coordinates are truncated to whole pixels, e.g. 120.7 becomes 120, before reaching
		// native code.
		int finishX = (int) event.getX();
		int finishY = (int) event.getY();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			OnDown(thread.bookAddr,finishX,finishY);
			break;
		case MotionEvent.ACTION_UP:
			OnUp(thread.bookAddr,finishX,finishY);
			break;
		case MotionEvent.ACTION_MOVE:
			OnMove(thread.bookAddr,finishX,finishY);
			break;
		// Other actions such as ACTION_CANCEL reach the default handler, not the native book.
		default:
			handled = super.onTouchEvent(event);
			break;
		}
		return handled;
	}
	
	/**
	 * Needs only a non-null thread, unlike touch handling, and returns the superclass result on
	 * every path.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.v(TAG,"onKeyDown:"+ keyCode);
		
		if (thread == null)
		{
			return super.onKeyDown(keyCode, event);
		}
		// UP and RIGHT both call OnKeyLeft with code 1, DOWN and LEFT call OnKeyRight with code 2,
		// and any other key reaches only the superclass.
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				OnKeyLeft(thread.bookAddr,1);
				break;
			}

			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				OnKeyRight(thread.bookAddr,2);
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public int[] GetDefaultPageEbook()
	{
		return null;
	}

	public int[] GetDefaultEpubPageEbook()
	{
		return null;
	}
	
	public void GetDefaultEpubPageEbookFromBuffer(int[] epubBitmapBuf)
	{
		
	}
	
	public int GetEpubBufLen()
	{
		return 0;
	}
	
	public void setBooleanFlag()
	{
		
	}
	
	public int GetCurrentFlipPageNo()
	{
		return 0;
	}
	
	public boolean GetTotalFlipPageNo()
	{
		return false;
	}
	
	public boolean GetConfigurationChange()
	{
		return false;
	}
	
	
	public void GetFirstPageEbook()
	{
	}

	
	// --------------------------------FlipView 的JNI函数---------------------------
	// 初始化book的cpp参数变量
	public native int InitBook(int bookAddr,int flipViewWidth,int flipViewHeight,
			                   int layout,int left,int top,
			                   Bitmap bgBmp,
			                   int resId,int resid2,int[] pixels2,
			                   int width,int height,int[] pixels1,
			                   int resId1,int heightToLayout,int[] pixels3,int second_resId,int third_resId);
	
	//更新领域的图片
	public synchronized native void changePics(int bookAddr,int[] pixels1,
			int[] pixels2, int[] pixels3);

	public native int runloop(int bookAddr);

	public native void StopBookLoop(int bookAddr);

	public native void DestroyBook(int bookAddr);

	public native void enableFlipOver(int bookAddr,int bol);

	public native void OnDown(int bookAddr, int mouse_x, int mouse_y);

	public native void OnUp(int bookAddr, int mouse_x, int mouse_y);

	public native void OnMove(int bookAddr, int mouse_x, int mouse_y);
	
	public native void OnKeyLeft(int bookAddr,int keyCode);
	
	public native void OnKeyRight(int bookAddr,int keyCode);

	public native void enableMidShadow(int bookAddr, int bol);

	/**
	 * Called by surfaceCreated on recreation to repaint the existing book.
	 */
	public native void invalidateFlipView(int bookAddr);

	//初始化最左边和最右边的图片
	public native void SetPic(int bookAddr, int[] pixelsFront, int handlerright,int heightToLayout,int[] pixelsLeft,
							int handlerleft, int defaulthandlerTop,int[] pixelsRight,int left_1,int handlerTop);

	//init the config 
	public native void setDefaultGrad(int bookAddr, int right_num, int bottom_num, int top_num);

	//end flipper action for the next page
	public native void NoteEndPage(int bookAddr);
	
	//un end flipper action for the next page
	public native void UnNoteEndPage(int bookAddr);
	
	//first flipper action for the previous page
	public native void NoteFirstPage(int bookAddr);
	
	//un first flipper action for the previous page
	public native void UnNoteFirstPage(int bookAddr);

	//set New layout and rect
	public native void setLayoutAndRect(int bookAddr, int layout_to, int left_to,int right_to, int top_to, 
			int bottom_to, int widthf, int heightf);

	//set bgbmp buff
	public native void setBgBmpBuf(int bookAddr, int[] defaultbuf, int flipViewWidth,
			int flipViewHeight);

	//set bg color
	public native void setBgColor(int bookAddr, int r, int g, int b);

	//set shadow width
	public native void setShadowWidth(int bookAddr, int middleWidth);

	public native void setPageColor(int bookAddr, int pageColor, int pageBd);

	public native void setRespondRect(int bookAddr, int left, int top, int right, int bottom);

	
	static
	{
		// Loads libflip.so when the class is initialised, before any native method can run; if the
		// library is missing, an UnsatisfiedLinkError is thrown at that point.
		System.loadLibrary("flip");
	}
}
