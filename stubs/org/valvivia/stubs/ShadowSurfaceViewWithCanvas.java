// Stands in for the display surface behind a SurfaceView (SurfaceFlinger's buffer):
// its holder locks a Canvas over a Bitmap of the view's size and tells the callbacks
// surfaceCreated / surfaceChanged when the view is attached to its window.
package org.valvivia.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithCanvas extends ShadowSurfaceView
{
	private final CanvasHolder canvasHolder = new CanvasHolder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder()
	{
		return canvasHolder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow()
	{
		Rect frame = canvasHolder.getSurfaceFrame();
		int format = canvasHolder.getRequestedFormat();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(canvasHolder.getCallbacks()))
		{
			callback.surfaceCreated(canvasHolder);
			callback.surfaceChanged(canvasHolder, format == 0 ? PixelFormat.RGB_565 : format,
					frame.width(), frame.height());
		}
	}

	/** A copy of what was last posted to the surface, or null if nothing was (or v is no SurfaceView under this shadow). */
	public static Bitmap getSurfaceBitmap(SurfaceView v)
	{
		Object shadow = Shadow.extract(v);
		return shadow instanceof ShadowSurfaceViewWithCanvas ? ((ShadowSurfaceViewWithCanvas) shadow).canvasHolder.copyBitmap() : null;
	}

	public class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		private final ReentrantLock lock = new ReentrantLock();
		private Bitmap bitmap;

		/** The view's size, or the display's while the view has not been laid out yet. */
		@Override
		public Rect getSurfaceFrame()
		{
			View view = realView;
			int w = view.getWidth();
			int h = view.getHeight();
			if (w <= 0 || h <= 0)
			{
				DisplayMetrics dm = view.getResources().getDisplayMetrics();
				w = dm.widthPixels;
				h = dm.heightPixels;
			}
			return new Rect(0, 0, w, h);
		}

		@Override
		public boolean isCreating()
		{
			// This holder always reports false, even while surfaceCreated and surfaceChanged run
			// from onAttachedToWindow; Android's SurfaceView reports true from its callbacks while
			// the surface is being created.
			return false;
		}

		@Override
		public Canvas lockCanvas()
		{
			return lockCanvas(null);
		}

		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			lock.lock();
			Rect frame = getSurfaceFrame();
			if (bitmap == null || bitmap.getWidth() != frame.width() || bitmap.getHeight() != frame.height())
			{
				Bitmap old = bitmap;
				bitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
				if (old != null)
				{
					new Canvas(bitmap).drawBitmap(old, 0, 0, null);
				}
			}
			Canvas canvas = new Canvas(bitmap);
			if (dirty != null)
			{
				canvas.clipRect(dirty);
			}
			return canvas;
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			if (lock.isHeldByCurrentThread())
			{
				lock.unlock();
			}
		}

		Bitmap copyBitmap()
		{
			try
			{
				if (!lock.tryLock(2, TimeUnit.SECONDS))
				{
					return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
				}
			}
			catch (InterruptedException e)
			{
				return null;
			}
			try
			{
				return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
			finally
			{
				lock.unlock();
			}
		}
	}
}
