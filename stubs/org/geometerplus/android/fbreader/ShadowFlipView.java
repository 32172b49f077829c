// Stands in for the page-flip library libflip.so (System.loadLibrary("flip")), the natives of FlipView:
// a plain renderer without the curl animation. It keeps the three page buffers (1 = shown page,
// 2 = previous, 3 = next) and draws the shown page into the view's canvasBitmap; a turn to the next
// page calls back flipToLeft(), to the previous page flipToRight(), as the library did; none past a page
// marked by NoteFirstPage / NoteEndPage (a turn away from the marked page clears its mark).
// FlipView is a SurfaceView: this shadow extends the surface stand-in, so its holder gives a canvas too.
package org.geometerplus.android.fbreader;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.valvivia.stubs.ShadowSurfaceViewWithCanvas;

@Implements(value = FlipView.class, isInAndroidSdk = false)
public class ShadowFlipView extends ShadowSurfaceViewWithCanvas
{
	private static final AtomicInteger handles = new AtomicInteger();

	@RealObject
	FlipView realView; // hides ShadowView's realView: the same object, typed as FlipView

	private final Object loopLock = new Object();
	private boolean stopped;

	private int handle;
	private int bufWidth, bufHeight;
	private int left, top, pageWidth, pageHeight;
	private int[] pixels1, pixels2, pixels3;
	private int[] bgPixels;
	private int pageColor, pageBorder, shadowWidth, layout;
	private boolean midShadow, firstPage, endPage;
	private int[] grad = new int[3];
	private int downX = -1, lastX;

	/** Arguments as DrawThread passes them: page rect, the canvas bitmap and its size, then each buffer with its size. */
	@Implementation
	protected int InitBook(int layout, int left, int top, int right, int bottom, int unused,
			Bitmap canvasBitmap, int bufWidth, int bufHeight,
			int[] pixels1, int width1, int height1,
			int[] pixels2, int width2, int height2,
			int[] pixels3, int width3, int height3)
	{
		synchronized (this)
		{
			this.layout = layout;
			this.bufWidth = bufWidth;
			this.bufHeight = bufHeight;
			setRect(left, top, right, bottom);
			this.pixels1 = pixels1;
			this.pixels2 = pixels2;
			this.pixels3 = pixels3;
			firstPage = false;
			endPage = false;
			handle = handles.incrementAndGet();
		}
		synchronized (loopLock)
		{
			stopped = false;
		}
		return handle;
	}

	private void setRect(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.pageWidth = right - left;
		this.pageHeight = bottom - top;
	}

	@Implementation
	protected void changePics(int bookAddr, int[] pixels1, int[] pixels2, int[] pixels3)
	{
		synchronized (this)
		{
			this.pixels1 = pixels1;
			this.pixels2 = pixels2;
			this.pixels3 = pixels3;
		}
	}

	/** Draws the shown page into canvasBitmap and posts it to the surface. */
	@Implementation
	protected void invalidateFlipView(int bookAddr)
	{
		Bitmap target = realView.canvasBitmap; // the bitmap InitBook was given
		synchronized (this)
		{
			if (target == null || target.isRecycled() || !target.isMutable())
			{
				return;
			}
			int w = target.getWidth();
			int h = target.getHeight();
			if (bgPixels != null && bgPixels.length >= w * h)
			{
				target.setPixels(bgPixels, 0, w, 0, 0, w, h);
			}
			else
			{
				target.eraseColor(Color.WHITE);
			}
			int[] page = pixels1;
			if (page != null && pageWidth > 0 && pageHeight > 0)
			{
				int x = Math.max(left, 0);
				int y = Math.max(top, 0);
				int offset = (y - top) * pageWidth + (x - left);
				int cw = Math.min(pageWidth - (x - left), w - x);
				int ch = Math.min(pageHeight - (y - top), h - y);
				ch = page.length < offset + cw ? 0 : Math.min(ch, (page.length - offset - cw) / pageWidth + 1);
				if (cw > 0 && ch > 0)
				{
					target.setPixels(page, offset, pageWidth, x, y, cw, ch);
				}
			}
		}
		realView.invalidateSuface(0, 0, target.getWidth(), target.getHeight());
	}

	/** Shows the page it was given, then blocks the draw thread until StopBookLoop. */
	@Implementation
	protected int runloop(int bookAddr)
	{
		invalidateFlipView(bookAddr);
		synchronized (loopLock)
		{
			while (!stopped)
			{
				try
				{
					loopLock.wait();
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		return 0;
	}

	@Implementation
	protected void StopBookLoop(int bookAddr)
	{
		synchronized (loopLock)
		{
			stopped = true;
			loopLock.notifyAll();
		}
	}

	@Implementation
	protected void DestroyBook(int bookAddr)
	{
		synchronized (this)
		{
			pixels1 = pixels2 = pixels3 = null;
			bgPixels = null;
		}
	}

	// FlipView.onKeyDown sends OnKeyLeft for DPAD_RIGHT/UP (next page), OnKeyRight for DPAD_LEFT/DOWN (previous page).
	@Implementation
	protected void OnKeyLeft(int bookAddr, int keyCode)
	{
		turnToNext();
	}

	@Implementation
	protected void OnKeyRight(int bookAddr, int keyCode)
	{
		turnToPrevious();
	}

	// A drag turns the page once it crosses the middle of the view: right to left = next, left to right = previous.
	// A tap, or a drag within one half, turns nothing here (PdfFlipView turns those through onKeyDown).
	@Implementation
	protected void OnDown(int bookAddr, int x, int y)
	{
		downX = x;
		lastX = x;
	}

	@Implementation
	protected void OnMove(int bookAddr, int x, int y)
	{
		lastX = x;
	}

	@Implementation
	protected void OnUp(int bookAddr, int x, int y)
	{
		int from = downX;
		downX = -1;
		lastX = x;
		if (from < 0)
		{
			return;
		}
		int middle = (bufWidth > 0 ? bufWidth : realView.getWidth()) / 2;
		if (from >= middle && x < middle)
		{
			turnToNext();
		}
		else if (from < middle && x >= middle)
		{
			turnToPrevious();
		}
	}

	private void turnToNext()
	{
		if (handle == 0 || endPage)
		{
			return;
		}
		firstPage = false; // the marks belong to the page shown: leaving it clears its mark
		realView.flipToLeft();
		invalidateFlipView(handle);
	}

	private void turnToPrevious()
	{
		if (handle == 0 || firstPage)
		{
			return;
		}
		endPage = false;
		realView.flipToRight();
		invalidateFlipView(handle);
	}

	@Implementation
	protected void NoteEndPage(int bookAddr)
	{
		endPage = true;
	}

	@Implementation
	protected void UnNoteEndPage(int bookAddr)
	{
		endPage = false;
	}

	@Implementation
	protected void NoteFirstPage(int bookAddr)
	{
		firstPage = true;
	}

	@Implementation
	protected void UnNoteFirstPage(int bookAddr)
	{
		firstPage = false;
	}

	@Implementation
	protected void enableMidShadow(int bookAddr, int bol)
	{
		midShadow = bol != 0;
	}

	@Implementation
	protected void setShadowWidth(int bookAddr, int middleWidth)
	{
		shadowWidth = middleWidth;
	}

	@Implementation
	protected void setDefaultGrad(int bookAddr, int right, int bottom, int top)
	{
		grad = new int[] { right, bottom, top };
	}

	@Implementation
	protected void setPageColor(int bookAddr, int pageColor, int pageBorder)
	{
		this.pageColor = pageColor;
		this.pageBorder = pageBorder;
	}

	@Implementation
	protected void setBgBmpBuf(int bookAddr, int[] buf, int width, int height)
	{
		bgPixels = buf;
	}

	/** Arguments as the caller passes them: the new page rect (left, top, right, bottom) and the buffer size. */
	@Implementation
	protected void setLayoutAndRect(int bookAddr, int layout, int left, int top, int right, int bottom,
			int bufWidth, int bufHeight)
	{
		synchronized (this)
		{
			this.layout = layout;
			setRect(left, top, right, bottom);
			this.bufWidth = bufWidth;
			this.bufHeight = bufHeight;
		}
	}
}
