/*
 * Wraps a native rendering library loaded when the class initialises, keeping the open document as
 * an int handle that every native call receives. `open` sets that handle and a status code. The
 * decode methods turn a page or slice into an int pixel array and wrap it with the page size and
 * current bookmark. `decodeImage` also keeps a small page cache guarded by synchronizing on the
 * list. `close` releases the handle, empties the cache and drops the page-count buffer, while the
 * static `mIsReading` flag, shared by all instances, tells other code whether a document is open.
 */
package org.geometerplus.fbreader.formats.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.nio.IntBuffer;
import java.util.ArrayList;

import org.geometerplus.android.fbreader.PdfFlipActivity;
import org.geometerplus.android.fbreader.PdfUtil;
import org.geometerplus.android.fbreader.StorePdfIntData;
import org.valvivia.zlibrary.ui.android.R;

public final class PdfBookReader {
	private static final boolean DEBUG = true;
	private static final String TAG = "PdfBookReader";
	/**
	 * Static, so shared by every instance; `open` and `close` set it and `checkIsReading` reports
	 * it.
	 */
	private static boolean mIsReading = false;
	
	static {
		// A load failure is only logged, so the first native call afterwards throws
		// `UnsatisfiedLinkError` instead.
		try {
			System.loadLibrary("adobe_rmsdk");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Could not load adobe_rmsdk natives" + ule);
		}
	}

	/**
	 * Zero means no open document; every native wrapper below passes this value through unchanged.
	 */
	private int nativeDoc = 0;
	/**
	 * Holds 100 after a successful open, the native error code after a failed one, and 0 after
	 * `close`.
	 */
	private int mIsOpen = 0;
	private String fileNameStr;
	/**
	 * Decoded pages are appended at the end, so index 0 always holds the oldest entry; lookups
	 * match on `mPageIndex`.
	 */
	private volatile ArrayList<StorePdfIntData> PdfDataBuf = new ArrayList<StorePdfIntData>();
	private int mCurrentPdfPageIndex = 0;
	private int MAX_STORE_PDFNUM = 6;
	/**
	 * False only while a native slice decode runs; a decode call that finds it false skips
	 * decoding and returns null.
	 */
	private boolean isDecodeOver = true;

	private int mLastEpubPageIndex = 1;
	private int mTotalPagesForOneEpub = 0;
	private int mSecondPageForOneEpub = 0;
	private Context mContext;
	/**
	 * Passed to the native page-count call; it is allocated once and reused, and `close` drops it.
	 */
	private int[] intBuff = null;

	public PdfBookReader() {

	}
	
	public PdfBookReader(Context context) {
		mContext = context;
	}

	private static void LOG(String str) {
		if (DEBUG)
			Log.d(TAG, str);
	}
	
	/**
	 * Only forgets the handle; the native document itself is released through `pdfClose` in
	 * `close`.
	 */
	public void clearNativeDoc() {
		nativeDoc = 0;
	}

	public boolean readBook() {
		return true;
	}
	
	public int isOpen() {
		return mIsOpen;
	}
	
	/**
	 * The second native argument is a fixed path given as the `uuid` parameter; a non-zero handle
	 * counts as success.
	 */
	public int open(String filename) {
		fileNameStr = filename;
		nativeDoc = pdfOpen(filename, "/data/media");
		LOG("native open " + filename + " open result:nativeDoc = " + nativeDoc);
		if (nativeDoc != 0) {
			mIsOpen = 100;
			mIsReading = true;
		} else {
			mIsOpen = pdfGetDocErrCode();
			mIsReading = false;
			
		}
		Log.w("", "mIsOpen=" + mIsOpen);
		return mIsOpen;
	}
	
	/**
	 * Returns the open status while a handle is held, otherwise 0.
	 */
	public int getNativeDocValue() {
		if (nativeDoc != 0)
			return mIsOpen;
		else
			return nativeDoc;
	}

	/**
	 * The extension check ignores case; for any other extension `intBuff` stays as it was,
	 * possibly null, before being passed to native.
	 */
	public int getPageCount() {
		LOG("fileNameStr=" + fileNameStr);
		if ((fileNameStr.toLowerCase().endsWith(".pdf")) || (fileNameStr.toLowerCase().endsWith(".rpdf")) ) {	
			if( intBuff == null)
			  intBuff = new int[1843200];
		}	
		return callpdfGetPageCountExt(intBuff);
	}

	public String decodeText(int pageIndex, int flags) {
		return pdfDecodeText(nativeDoc, pageIndex, flags);
	}
	
	public String getpdfinfo(int index) {
		return pdfGetInfo(nativeDoc, index);
	}

	/**
	 * Returns the cached entry when the page was already decoded, else decodes and caches it. The
	 * result is null when the document is not open, the page is outside 1..page count, another
	 * decode is running, or native returns no pixels.
	 */
	public StorePdfIntData decodeImage(int pageIndex, int flags, int screen_width, int screen_heigth, int rotate, int sliceX, int sliceY, int sliceW, int sliceH ,String strBookMark) {
		int[] data = null;
		int curPdfWidth = 0;	
		int curPdfHeight = 0;		
		String strGetBookMark = null;
		StorePdfIntData oneStorePdfIntData = null;
        
		if(mIsOpen == PdfUtil.OPEN_SUCCESS && pageIndex <= getPageCount() && pageIndex > 0){
			if (DEBUG)
			Log.d(TAG, "decodeImage");
			if (PdfDataBuf != null) {				
				synchronized (PdfDataBuf) {
					// Linear scan; the first entry with a matching page index wins.
					for (int i = 0;i < PdfDataBuf.size();i ++) {
						if(PdfDataBuf.get(i).mPageIndex == pageIndex)
						{
							data = PdfDataBuf.get(i).mPdfData;
							mCurrentPdfPageIndex = pageIndex;
							oneStorePdfIntData = PdfDataBuf.get(i);
							break;
						}
					}	
				}
			}

			// Cache miss: only here is native decoding attempted.
			if (data == null) {
				//如果上个解码未解完，不进行下一次解码。
					if( isDecodeOver)
					{
						isDecodeOver = false;  
						data = pdfDecodeImageSlice(nativeDoc, pageIndex, flags,
								screen_width, screen_heigth, rotate, sliceX,sliceY,sliceW,sliceH ,strBookMark);					
						isDecodeOver = true;
					}
					if (data == null) {
						oneStorePdfIntData = null;
					} else {
						// Width and height are read back from native after the decode, so they
						// describe the page just rendered.
						curPdfWidth = this.getpdfwidth(nativeDoc);
						curPdfHeight = this.getpdfheigth(nativeDoc);
						strGetBookMark = GetCurLocBookmark();
						if (PdfDataBuf != null) {
							synchronized (PdfDataBuf) {
								// With the cap of 6, a full list loses its three oldest entries
								// before the add, leaving 4; it then grows back to 6 before the
								// next trim.
								if (PdfDataBuf.size() >= MAX_STORE_PDFNUM) {
									//缓冲区已满时移除三个缓存页面
							            	for (int i = 0;i < 3; i++){
												PdfDataBuf.remove(0);
											}
							    } 
								mCurrentPdfPageIndex = pageIndex;
								oneStorePdfIntData = new StorePdfIntData(pageIndex, data, curPdfWidth, curPdfHeight, 0, strGetBookMark);
								PdfDataBuf.add(oneStorePdfIntData);
								LOG("PdfDataBuf size is " + PdfDataBuf.size());
							}
						}						        
					}
			}
		}
		return oneStorePdfIntData;
	}
	
	/**
	 * Applies the same open and page-range checks but bypasses the cache and returns the raw pixel
	 * array, or null.
	 */
	public int[] decodeZoomImage(int pageIndex, int flags, int screen_width, int screen_heigth, int rotate, int sliceX, int sliceY, int sliceW, int sliceH ,String strBookMark) {
		// Locking on a string literal uses the interned instance, so this, `decodeFlipPdf` and
		// `decodeFlipEpubNew` are serialized across all instances; `decodeImage` does not take
		// this lock.
		synchronized("PdfBookReader") {
            
			int[] data = null;
	        
			if(mIsOpen == PdfUtil.OPEN_SUCCESS && pageIndex <= getPageCount() && pageIndex > 0){
				if (data == null) {
					//如果上个解码未解完，不进行下一次解码。
						if( isDecodeOver)
						{
							isDecodeOver = false;  
							data = pdfDecodeImageSlice(nativeDoc, pageIndex, flags,
												screen_width, screen_heigth, rotate, sliceX,sliceY,sliceW,sliceH ,strBookMark);		 
							isDecodeOver = true;
						}
				}
			}
			return data;
		}
	}

	/**
	 * Decodes one page without caching and calls `pdfRelease` afterwards whether the decode
	 * succeeded or failed.
	 */
	public StorePdfIntData decodeFlipPdf(int pageIndex, int flags, int screen_width, int screen_heigth, int rotate,int sliceX, int sliceY, int sliceW, int sliceH ,String strBookMark) {
		synchronized("PdfBookReader"){
		int[] data = null;
		int curPdfWidth = 0;	
		int curPdfHeight = 0;		
		String strGetBookMark = null;
		StorePdfIntData oneStorePdfIntData = null;
        
		if(mIsOpen == PdfUtil.OPEN_SUCCESS && pageIndex <= getPageCount() && pageIndex > 0){
			if (data == null) {
				//如果上个解码未解完，不进行下一次解码。
					if( isDecodeOver)
					{
						isDecodeOver = false;  
						data = pdfDecodeImageSlice(nativeDoc, pageIndex, flags,screen_width, screen_heigth, rotate, sliceX,sliceY,sliceW,sliceH ,strBookMark);					
						isDecodeOver = true;
					}
					if (data == null) {
						Log.e(TAG, "decodeImage failed");
						pdfRelease(nativeDoc);
						oneStorePdfIntData = null;
					} else {
						curPdfWidth = this.getpdfwidth(nativeDoc);
						curPdfHeight = this.getpdfheigth(nativeDoc);
						strGetBookMark = GetCurLocBookmark();
						oneStorePdfIntData = new StorePdfIntData(pageIndex, data, curPdfWidth, curPdfHeight, 0, strGetBookMark);	
						pdfRelease(nativeDoc);
					}
			}
		}

		return oneStorePdfIntData;
		}
	}

	/**
	 * Checks only the open status, not the page range; `flipbuffer` goes to native, and the
	 * returned entry carries null pixel data because `data` is never assigned.
	 */
	public StorePdfIntData decodeFlipEpubNew(int pageIndex, int flags, int screen_width, int screen_heigth, int rotate,int sliceX, int sliceY, int sliceW, int sliceH ,String strBookMark,int[] flipbuffer) {
		synchronized("PdfBookReader"){
		int[] data = null;
		int curPdfWidth = 0;	
		int curPdfHeight = 0;		
		String strGetBookMark = null;
		StorePdfIntData oneStorePdfIntData = null;
        
		if(mIsOpen == PdfUtil.OPEN_SUCCESS){
			// Resets a static flag on `PdfFlipActivity` before each decode attempt.
			PdfFlipActivity.homeExitDecodeFlag=false;
			if (data == null) {
				int rtn = -1;
				//如果上个解码未解完，不进行下一次解码。
					if( isDecodeOver)
					{
						isDecodeOver = false;  
						rtn = epubDecodeImageSlice(nativeDoc, pageIndex, flags,screen_width, screen_heigth, rotate, sliceX,sliceY,sliceW,sliceH ,strBookMark,flipbuffer);
						isDecodeOver = true;
					}
					// `rtn` stays -1 when a decode is already running, so that case returns null
					// just like a native failure.
					if (rtn != 0) {
						Log.e(TAG, "decode epub new failed,may be refresh cursor!");
						oneStorePdfIntData = null;
					} else {
						curPdfWidth = this.getpdfwidth(nativeDoc);
						curPdfHeight = this.getpdfheigth(nativeDoc);
						strGetBookMark = GetCurLocBookmark();
						oneStorePdfIntData = new StorePdfIntData(pageIndex, data, curPdfWidth, curPdfHeight, 0, strGetBookMark);
						LOG("decode epub new success  " + curPdfHeight);
					}
			}
		}

		return oneStorePdfIntData;
		}
	}
	
    /**
     * Uses `RGB_565` only when the drawable reports itself opaque, otherwise `ARGB_8888`, at the
     * requested size.
     */
    private Bitmap drawableToBitmap(Drawable drawable,int mEbookWidth,int mEbookHeight) {
    	LOG(mEbookHeight+"decode epub new========================================   "+mEbookWidth);
    	Bitmap bitmap = Bitmap.createBitmap(mEbookWidth, mEbookHeight, drawable
    	              .getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
    	              : Bitmap.Config.RGB_565);
    	      Canvas canvas = new Canvas(bitmap);
    	      drawable.setBounds(0, 0, mEbookWidth, mEbookHeight);
    	      drawable.draw(canvas);
    	return bitmap;
    }
	
	/**
	 * Renders the background drawable at the given size and returns its pixels as an int array of
	 * width times height, for example 600 by 800 gives 480000 entries.
	 */
	private int[] FormOneBmp( int mEbookWidth, int mEbookHeight) {	
		int[] ResultArray = null;
		Bitmap defaultBmp = drawableToBitmap(mContext.getResources().getDrawable(R.drawable.book_reader_bg),mEbookWidth,mEbookHeight);
		int[] ttBmpBuf = null;
		IntBuffer  mBmpBuf = null;
		if (0 == 0) {
			int newSize = mEbookWidth * mEbookHeight;
			mBmpBuf = IntBuffer.allocate(newSize);
			mBmpBuf.limit(newSize);
		}
		try {
			mBmpBuf.position(0);
			// A copy failure is only logged; the array is still built from whatever the buffer
			// holds.
			defaultBmp.copyPixelsToBuffer(mBmpBuf);		
		} catch (Exception ex) {
			Log.e(TAG, "defaultBmp.copyPixelsToBuffer error " + ex.toString());
		}
		if (mBmpBuf != null) {
			 int newSize = mEbookWidth * mEbookHeight;
			 ttBmpBuf = new int[newSize];
			 // `clear` rewinds the position to 0 so `get` reads from the start of the buffer.
			 mBmpBuf.clear();
			 mBmpBuf.get(ttBmpBuf,0,newSize);
			 ResultArray = ttBmpBuf;
		}
		if (defaultBmp != null) {
			defaultBmp.recycle();
		}
		if (mBmpBuf != null) {
			mBmpBuf.clear();
		}
		
		return ResultArray;
	}

	/**
	 * Holds the list's lock so `decodeImage` cannot scan or insert while the cache is emptied.
	 */
	public void clearPdfDataBuf() {
		if (PdfDataBuf != null) {
			synchronized (PdfDataBuf) {
				LOG("PdfDataBuf size is " + PdfDataBuf.size());
				PdfDataBuf.clear();
				System.gc();
			}
		}
	}

	/**
	 * Acts only when the status equals `OPEN_SUCCESS`; otherwise the handle and cache are left
	 * untouched.
	 */
	public void close() {
		if (mIsOpen == PdfUtil.OPEN_SUCCESS) {
			mIsOpen = 0;
			mIsReading = false;
			pdfClose(nativeDoc);
			nativeDoc = 0;
			clearPdfDataBuf();
			if(intBuff!=null)
			{
			intBuff = null;
			LOG("intBuff free success!");
			}
		}
	}
	
	/**
	 * Static and handle-free, so it can be called before any document is opened.
	 */
	public static boolean isPdf(String fileName) {
		return pdfIsPdf(fileName);
	}
	
	public static boolean checkIsReading() {
		return mIsReading;
	}
	
	public int getpdf_heigth() {
		return getpdfheigth(nativeDoc);
	}

	public int getpdf_width() {
		return getpdfwidth(nativeDoc);
	}
	
	public int getpdf_decode_heigth() {
		return this.getpdfDecodeheigth(nativeDoc);
	}

	public int getpdf_decode_width() {
		return this.getpdfDecodewidth(nativeDoc);
	}
	
	public int getEpubPageIndex() {
		return this.getpdfpageindex(nativeDoc);
	}
	
	public int getEpubPageflag() {
		return this.getpdfpageflag(nativeDoc);
	}
	
	/**
	 * Asks native code to cancel work on this document's handle.
	 */
	public void CancelAdobeDecode() {
		pdfCancal(nativeDoc);
	}
	
	private native void pdfCancal(int nativeDoc);
	private native int getpdfheigth(int nativeDoc);
	private native int getpdfwidth(int nativeDoc);
	private native int getpdfDecodeheigth(int nativeDoc);
	private native int getpdfDecodewidth(int nativeDoc);
	private native int getpdfpageindex(int nativeDoc);
	private native int getpdfpageflag(int nativeDoc);
	
	private native int pdfOpen(String pdfPath, String uuid);
	private native int[] pdfDecodeImage(int nativeDoc, int pageIndex, int flags, int screen_width, int screen_heigth, int rotate);
	private native int[] pdfDecodeImageSlice(int nativeDoc, int pageIndex, int flags, int screen_width, int screen_heigth, int rotate, int sliceX, int sliceY, int sliceW, int sliceH,String strBookMark);
	private native int epubDecodeImageSlice(int nativeDoc, int pageIndex, int flags, int screen_width, int screen_heigth, int rotate, int sliceX, int sliceY, int sliceW, int sliceH,String strBookMark,int[] flipbuffer);
	private native String pdfDecodeText(int nativeDoc, int pageIndex, int flags);
	private native static boolean pdfIsPdf(String pdfPath);
	private native static boolean isReading();
	private native void pdfClose(int nativeDoc);
	private native int pdfGetPageCount(int nativeDoc);
	private native String pdfGetInfo(int nativeDoc, int index);
	private native String pdfGetCurLocBookmark(int nativeDoc);
	private native void setpdfMargins(int nativeDoc,int top,int right,int bottom,int left);
	private native void pdfSetBackgroundAndFontsColor(int nativeDoc, int r,int g,int b,int f_r,int f_g,int f_b);
	private native int JNI_getParentofChildItemNum(int nativeDoc, int parentItem);
	private native int JNI_PdfGetOutLineItem(int nativeDoc, int parentItem, int itemIndex);
	private native String JNI_PdfGetOutLineItemContent(int nativeDoc, int itemHandle);
	private native int JNI_PdfGetPageNumOfOutlineItem(int nativeDoc, int itemHandle);	
	private native String JNI_PdfGetBookmarkOfOutlineItem(int nativeDoc, int itemHandle);
	private native void pdfRelease(int nativeDoc);
	private native int pdfGetDocErrCode(int nativeDoc);
	private native int JNI_pdfdecodejpg(int nativeDoc, int pageIndex, String pPicPathUTF8, int quality, int width,int height, int trueScale);
	private native String drmActivation(String id,String password,String error);
	private native String drmFulfillment(String acsm,String error);
	private native double drmReportProgress();
	private native int pdfEnableCutWhiteEdge(int nativeDoc,int enable,int left,int right,int top,int bottom);
	private native int pdfGetPageCountExt(int nativeDoc,int [] colorArray);
	
	public String GetCurLocBookmark()
	{
		return pdfGetCurLocBookmark(nativeDoc);
	}
	
	public void SetpdfMargins(int top, int right, int bottom, int left) //image margins
	{
		setpdfMargins(nativeDoc,top, right,bottom, left);
	}
	/**
	 * `docPtr` is ignored; the colours always apply to this instance's handle.
	 */
	public void PdfSetBackgroundAndFontsColor(int docPtr, int b_r,int b_g,int b_b,int f_r,int f_g,int f_b)
	{
		pdfSetBackgroundAndFontsColor(nativeDoc, b_r,b_g,b_b, f_r,f_g,f_b);
	}
	
	/**
	 * Outline navigation: item handles returned by `PdfGetOutLineItem` are passed back into the
	 * content, page-number and bookmark queries below.
	 */
	public int getParentofChildItemNum(int itemCur){
		return JNI_getParentofChildItemNum(nativeDoc, itemCur);
	}
	public int PdfGetOutLineItem(int itemCur, int itemIndex){
		return JNI_PdfGetOutLineItem(nativeDoc,itemCur,itemIndex);
	}
	public String PdfGetOutLineItemContent(int item){
		return JNI_PdfGetOutLineItemContent(nativeDoc,item);
	}
	public int PdfGetPageNumOfOutlineItem(int item){
		return JNI_PdfGetPageNumOfOutlineItem(nativeDoc,item);
	}
	public String PdfGetBookmarkOfOutlineItem(int item){
		return JNI_PdfGetBookmarkOfOutlineItem(nativeDoc,item);
	}
	public int pdfGetDocErrCode()
	{
		return pdfGetDocErrCode(nativeDoc);
	}
	public int PdfDecodeToJpg(int pageIndex, String pPicPathUTF8,int quality, int width,int height, int trueScale)
	{
		return JNI_pdfdecodejpg( nativeDoc,pageIndex,  pPicPathUTF8, quality,  width, height,  trueScale);
	}
	
	/**
	 * The DRM wrappers take no document handle and work without an open document.
	 */
	public String calldrmActivation(String id,String password,String error)
	{
		return drmActivation( id,password,error);
	}
	
	public String calldrmFulfillment(String acsm,String error)
	{
		return drmFulfillment( acsm,error);
	}
	
	public double calldrmReportProgress()
	{
		return drmReportProgress();
	}
	public int callpdfEnableCutWhiteEdge(int enable,int left,int right,int top,int bottom)
	{
		return 	pdfEnableCutWhiteEdge(nativeDoc,enable,left,right,top,bottom);
	}
	public int callpdfGetPageCountExt(int [] colorArray)
	{
		return 	pdfGetPageCountExt(nativeDoc,colorArray);
	}
}
