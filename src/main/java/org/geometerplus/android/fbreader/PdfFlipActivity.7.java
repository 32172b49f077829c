package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi") 
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	
	private int                         mDeviceWidth = 0;
	private int                         mDeviceHeight = 0;
	private ArrayList<StorePdfIntData>  PdfBmpBuf = new ArrayList<>();
	private HashMap<Integer, Integer>   EpubRealPage = new HashMap<>();
	private boolean                     isConfigurerationChanged = false;
	private Thread                      mGetCurPageWorkerThread;
	private Bitmap                      mZoomBmp = null;
	
	
	private boolean                    isZoomBmpRecycle;
	
	public class PDFDocInfo {
		static final public int PDF_DOC_INFO_TITLE = 0;
		static final public int PDF_DOC_INFO_SUBJECT = 1;
		static final public int PDF_DOC_INFO_KEYWORDS = 2;
		static final public int PDF_DOC_INFO_AUTHOR = 3;
		static final public int PDF_DOC_INFO_CREATOR = 4;
		static final public int PDF_DOC_INFO_PRODUCER = 5;
		static final public int PDF_DOC_INFO_CREATIONDATE = 6;
		static final public int PDF_DOC_INFO_MODDATE = 7;
	}
	
	
	/**
     * @note flip view customize
     */
	public class PdfFlipView extends FlipView {
		
		private Thread   mGetCurPageWorkerThread = null;
		
		public final  int CacheImgNum = 4;
		public final  int CacheForwardImgNum = 2;
		public final  int CacheBackwardImgNum = 2;
		public boolean  mStartSignal = true;// 创建了线程获取当前页面的第一个页面
		public boolean  mStopSignal = false;
		public boolean  mNonStopDecode = false;
		public int      mGlobalIndex = 1;
		public int      mGlobalCounter = 0;
		public int[]    mDefaultBmp = null;
		private Bitmap  mDefaultPageBook = null;
		public boolean  isEnterGetTargetThreeBmp = true;
		public boolean  isFirstPage = false;
		public boolean  isLastPage = false;
		public int      mPreCachePageIndex = 0;
		public int      mPreIndex = 0;
		public int      mPrecacheIndex = 0;
		private int     mStartPointX = 0;
		private int     mStartPointY = 0;
		private int     mPreStartPointX = 0;
		private int     mPreStartPointY = 0;
		private int     mFirstPointX = 0;
		private int     mFirstPointY = 0;
		private int     mLastPointX = 0;
		private int     mLastPointY = 0;
		private long    mFirstTouchTime = 0;
		private long    mLastTouchTime = 0;
		private boolean isCacheFirst = false;
		private boolean isCacheSecond = false;
		private boolean isCacheThird = false;
		private String                             strSynchronizedIntBuffer = "SynchronizedIntBuffer";
		private HashMap<Integer,int[]>             mCacheResultArray = new HashMap<Integer,int[]>();
		private HandlerThread                      mThread; 
		private LocalHandler                       mLocalHandler;
		private int                                mEpubBufferLen = 0;
		private boolean                            mEnterOnZoomTouch = true;
		private int                                xdown = 0;
		private int                                xup = 0;
		
		
		public PdfFlipView(Handler acitivityHandler, Context context, int layout, int w, int h, int bgcolor, Bitmap bgBmp)
	    {
	            super(acitivityHandler, context, layout, w, h, bgcolor, bgBmp);

	            this.mContext = context;
	            initFlipParameters();
	    }
		
		private void initFlipParameters() {
			mStartSignal = true; 
			mStopSignal = false;
			mNonStopDecode = false;
			mEpubBufferLen = mDeviceWidth * mDeviceHeight;
		}
		
		@Override
		public int GetEpubBufLen() { 
			return mEpubBufferLen;
		}
		
		private void ChangeFlipParameter() {
			PdfFlipActivity.this.isConfigurerationChanged = false;
			if(PdfUtil.mimetype == 2) {// EPUB
				if (thread == null
						|| thread.pixels1 == null
						|| thread.pixels2 == null
						|| thread.pixels3 == null) {
					return;
				}
				
				FormOneDefaultBmpNew(thread.pixels1);
				System.arraycopy(thread.pixels1, 0, thread.pixels2, 0,
						thread.pixels1.length);
				System.arraycopy(thread.pixels1, 0, thread.pixels3, 0,
						thread.pixels1.length);
				changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
			}
			
			if(mGetCurPageWorkerThread != null) {
				try {
					mGetCurPageWorkerThread.join();
					mGetCurPageWorkerThread = null;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			synchronized (PdfFlipActivity.this.PdfBmpBuf) {
				if (PdfFlipActivity.this.PdfBmpBuf != null)
					PdfFlipActivity.this.PdfBmpBuf.clear();
			}
			synchronized (mCacheResultArray) {
				if (mCacheResultArray != null)
					mCacheResultArray.clear();
			}
			
			if (PdfUtil.mimetype == 2) {
				synchronized (PdfFlipActivity.this.EpubRealPage) {
					if (PdfFlipActivity.this.EpubRealPage != null)
						PdfFlipActivity.this.EpubRealPage.clear();
				}
			}
			
			if(mThread != null) {
				Handler hd = mLocalHandler;
				hd.removeMessages(1);
				if (hd != null) {
					System.out.println("-------------------------------------------send message 2 ");
					hd.sendEmptyMessage(2);
				}
				mThread = null;
			}
			
			if(mZoomBmp != null) {
				mZoomBmp.recycle();
				mZoomBmp = null;
				isZoomBmpRecycle = true;
			}
			System.gc();
			
			mStartSignal = true;// 创建了线程获取当前页面的第一个页面
			mStopSignal = false;
			mNonStopDecode = false;
			
			mGlobalIndex = 0;
			mGlobalCounter = 0;
			mStartPointX = 0;
			mStartPointY = 0;
			
			mEnterOnZoomTouch = true;
		}
	}
}
