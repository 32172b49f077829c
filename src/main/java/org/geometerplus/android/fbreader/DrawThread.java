/*
 * Background thread that prepares page pixel buffers from a FlipView, passes them with an optional
 * background to the view's page-flip setup, and then runs the view's loop on this thread. The
 * constructor only validates and copies the background. run calls InitThread, then initMyBook
 * unless initBook is already true, and enters runloop only when a nonzero bookAddr was obtained.
 * Behaviour branches on static flags it shares with other classes:
 * PdfFlipActivity.isOrientationChanged, PdfUtil.mimetype and PdfUtil.PdfTag. Progress is reported
 * by posting EBookMessage codes to myView.mHandler.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;

import java.nio.IntBuffer;

public class DrawThread extends Thread 
{

	/**
	 * Source of page pixels, the canvas bitmap and the handler; every page-flip call goes through
	 * this view.
	 */
	private FlipView myView;
	public int vbufWidth;
	public int vbufHeight;
	/**
	 * Handle returned by InitBook. It stays 0 until setup succeeds, and run skips the loop while
	 * it is 0.
	 */
	public int bookAddr;	

	private Context mContext;
	private static final String TAG="DrawThread";
	
	/**
	 * The three page buffers passed to InitBook; several of them may reference the same array.
	 */
	public int[] pixels1=null;
	public int[] pixels2=null;
	public int[] pixels3=null;
	private int	 bkLayout;
	public int bgColor;
	private IntBuffer bgBuf;	

	/**
	 * Background pixels copied from the constructor's bitmap, or null when none was given.
	 */
	public int[] bgPixels = null;
	/**
	 * Set only after a successful setup; if it is already true, run skips initMyBook.
	 */
	public boolean initBook = false;
	
	/**
	 * Buffers that may be assigned before start; when pixelsInitial1 is non-null, initMyBook uses
	 * these instead of default pages.
	 */
	public int[] pixelsInitial1 = null;
	public int[] pixelsInitial3 = null;
	
	/**
	 * Throws if bgBmp is neither ARGB_8888 nor RGB_565, or if its size differs from viewWidth by
	 * viewHeight.
	 */
	public DrawThread(Context context, FlipView flipView, int layout_mode,
						int viewWidth, int viewHeight, int bg_clr, Bitmap bgBmp) throws Exception
	{
		bkLayout = layout_mode;
		mContext = context;
		myView = flipView;
		vbufWidth = viewWidth;
		vbufHeight = viewHeight;

		Log.e(TAG,"Enter DrawThread:");
		
		bgColor = bg_clr;
		
		if(null != bgBmp)
		{
			if((Bitmap.Config.ARGB_8888 != bgBmp.getConfig()) && (Bitmap.Config.RGB_565 != bgBmp.getConfig()))
			{
				throw new Exception("Error bitmap format.");
			}
			
			if((bgBmp.getWidth() != vbufWidth) || (bgBmp.getHeight() != vbufHeight))
			{
				throw new Exception("Error size about the background bitmap.");
			}
			
			// RGB_565 packs two pixels into each int
			int bkSize = (bgBmp.getWidth() * bgBmp.getHeight())
							/ ((Bitmap.Config.ARGB_8888 == bgBmp.getConfig()) ? 1 : 2);
			// For example, a 480x800 ARGB_8888 bitmap needs 384000 ints, while RGB_565 needs
			// 192000.
			bgBuf = IntBuffer.allocate(bkSize);
			bgPixels = bgBuf.array();

			// Raw pixel data is copied in the bitmap's own format, so RGB_565 data stays packed in
			// bgPixels.
			bgBmp.copyPixelsToBuffer(bgBuf);	
		}
		else
		{
			bgPixels = null;
		}
	}

	
	/**
	 * The bitmap is sized to the ebook page; it is ARGB_8888 unless the drawable is opaque. The
	 * drawable is drawn at its intrinsic size, so any part beyond the page is cut off.
	 */
	Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap
                .createBitmap(
                		myView.mEbookWidth,
                		myView.mEbookHeight,
                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                                : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable
                .getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }	
	
	private void initMyBook()
	{
		int bmp1_w, bmp1_h;
		int bmp2_w, bmp2_h;
		int bmp3_w, bmp3_h;


		// Page 1 comes from pixelsInitial1. For mimetype 2, page 2 is a fresh buffer of
		// GetEpubBufLen ints filled from the view when orientation changed, and otherwise shares
		// page 1. Other mimetypes take GetDefaultPageEbook.
		if (pixelsInitial1!=null) {

			pixels1=pixelsInitial1;
			if(PdfUtil.mimetype == 2){
				if(PdfFlipActivity.isOrientationChanged){
					int buflen=myView.GetEpubBufLen();
					pixels2 = new int[buflen];
					myView.GetDefaultEpubPageEbookFromBuffer(pixels2);
				}
				else{
					pixels2=pixels1;
				}
			}
			else{
				pixels2=myView.GetDefaultPageEbook();

			}
			// Page 3 prefers pixelsInitial3. Otherwise mimetype 1 reuses page 2, and mimetype 2
			// follows the same rule as page 2.
			if (pixelsInitial3!=null) {
				pixels3=pixelsInitial3;
			} else {
				if(PdfUtil.mimetype == 1){
					pixels3=pixels2;
				}
				if(PdfUtil.mimetype == 2){
					if(PdfFlipActivity.isOrientationChanged){
						int buflen=myView.GetEpubBufLen();
						pixels3 = new int[buflen];
						myView.GetDefaultEpubPageEbookFromBuffer(pixels3);
					}
					else{
						pixels3=pixels1;
					}
				}
			}

			bmp1_w = myView.mEbookWidth;
			bmp2_w = myView.mEbookWidth;
			bmp3_w = myView.mEbookWidth;

			bmp1_h = myView.mEbookHeight;
			bmp2_h = myView.mEbookHeight;
			bmp3_h = myView.mEbookHeight;
			Log.d("initMyBook", "if bmp1_w:"+bmp1_w+",bufheight:"+bmp1_h);
		} else {

			// With no supplied buffer, all three slots share a single default page array.
			pixels1=myView.GetDefaultPageEbook();
			pixels2=pixels1;
			pixels3=pixels1;

			bmp1_w = myView.mEbookWidth;
			bmp2_w = myView.mEbookWidth;
			bmp3_w = myView.mEbookWidth;

			bmp1_h = myView.mEbookHeight;
			bmp2_h = myView.mEbookHeight;
			bmp3_h = myView.mEbookHeight;
			Log.d("initMyBook", "else bmp1_w:"+bmp1_w+",bufheight:"+bmp1_h);
		}
		
		Log.e(TAG, "Before InitBookflip bitmap:" + myView.canvasBitmap);
		// Without a canvas bitmap, InitBook is skipped and EBOOK_CANVAS_NULL is posted; bookAddr
		// keeps its old value, which is 0 on a first start.
		if(myView.canvasBitmap == null)
		{
			Log.e(TAG, "Init Canvas null,how can I try recreate?");
			Message m=new Message();
			m.what=EBookMessage.EBOOK_CANVAS_NULL;
			myView.mHandler.sendMessage(m);
		}
		else
		{
			// page area is centered in the view buffer
			bookAddr = myView.InitBook(bkLayout, (vbufWidth - bmp1_w)/2,
					(vbufHeight - bmp1_h)/2, (vbufWidth - bmp1_w)/2+bmp1_w,
					(vbufHeight - bmp1_h)/2+bmp1_h, 0, 
	        		myView.canvasBitmap, vbufWidth, vbufHeight, 
	        		pixels1, bmp1_w, bmp1_h, 
	        		pixels2, bmp2_w, bmp2_h, 
	        		pixels3, bmp3_w, bmp3_h);
			
			Log.e(TAG, "After InitBook");
			// A zero handle ends setup with initBook still false. For the centring above, a
			// 720x1280 buffer and a 600x1000 page give the rectangle 60,140 to 660,1140.
			if (0 == bookAddr)
			{
				Log.e(TAG, "initMyBook return ");
				return;
			}
			
			if(bgPixels != null)
			{
				myView.setBgBmpBuf(bookAddr, bgPixels, vbufWidth, vbufHeight);
			}

			if (0 != bookAddr)
			{
					myView.setPageColor(bookAddr, 0, 24);
					
					// Mid shadow and gradient are applied only in layout mode 0 and when PdfTag is
					// not 3.
					if(0 == bkLayout)
					{
						if(PdfUtil.PdfTag!=3){
							myView.enableMidShadow(bookAddr, 1);
							myView.setShadowWidth(bookAddr, 20);
							myView.setDefaultGrad(bookAddr, 160, 80, 176);
						}
					}
			}
			
			initBook = true;
			Log.e(TAG, "bookAddr is " + bookAddr);
			
			// Marks the first page when the current flip page is 1, and the end page when
			// GetTotalFlipPageNo reports true.
			if(myView.GetCurrentFlipPageNo()==1)
			{
				myView.NoteFirstPage(bookAddr);				
			}
			
			if(myView.GetTotalFlipPageNo())
			{	
				myView.NoteEndPage(bookAddr);
			}

			// The page-number display message is posted only for mimetype 1.
			if(PdfUtil.mimetype==1){
				Message m=new Message();
				m.what=EBookMessage.PDF_SHOW_PAGENUM;
				myView.mHandler.sendMessage(m);
			}
		}				
	}
	
	/**
	 * Runs the first-page fetch, then setup, then the loop. On a fresh start it sets the flag and
	 * posts RESOLVENT_NEXT_PAGE before runloop. After an orientation change it posts
	 * first-show-finished and key/touch messages, then sets the flag and enters runloop.
	 */
	public void run() 
	{
		Log.e(TAG, bookAddr + "Enter run");

		{

			// Called even when initBook is already true, so the first page is fetched on every
			// start.
			InitThread();
			
			if (!initBook)
				initMyBook();

			if(0 != bookAddr)
			{
				Log.e(TAG, "Finish DrawThread Init  :"+PdfFlipActivity.isOrientationChanged);
				PdfFlipActivity.homeExitDecodeFlag=true;

				if(!PdfFlipActivity.isOrientationChanged)
					myView.setBooleanFlag();
				if(!PdfFlipActivity.isOrientationChanged){
					Message mm1 = new Message();
					mm1.what = EBookMessage.RESOLVENT_NEXT_PAGE;
					myView.mHandler.sendMessage(mm1);
					myView.runloop(bookAddr);
				}
				else{
					Message mm=new Message();
					mm.what=EBookMessage.EBOOK_FIRST_SHOW_FINISHED;
					myView.mHandler.sendMessage(mm);
					Message m1=new Message();
					m1.what=EBookMessage.EBOOK_RESPONSE_KEYANDTOUCH;
					myView.mHandler.sendMessage(m1);
					myView.setBooleanFlag();
					myView.runloop(bookAddr);

				}
			}
		}
	}	
	
	/**
	 * Posts PDF_START_GET_FIRSTPAGE only when orientation is unchanged, then fetches the first
	 * page on this thread.
	 */
	private void InitThread()
	{
		if(!PdfFlipActivity.isOrientationChanged)
		{
			Message m=new Message();
			m.what=EBookMessage.PDF_START_GET_FIRSTPAGE;
			myView.mHandler.sendMessage(m);
		}

		myView.GetFirstPageEbook();
	}
	
	/**
	 * Drops the five page-buffer references and requests garbage collection; bgPixels, bookAddr
	 * and initBook keep their values.
	 */
	public void ClearDrawThreadResource()
	{
		if(pixels1 != null)
		{
			pixels1 = null;
		}
		if(pixels2 != null)
		{
			pixels2 = null;
		}
		if(pixels3 != null)
		{
			pixels3 = null;
		}
		if(pixelsInitial1 != null)
		{
			pixelsInitial1 = null;
		}
		if(pixelsInitial3 != null)
		{
			pixelsInitial3 = null;
		}
		System.gc();

	}
	
}
