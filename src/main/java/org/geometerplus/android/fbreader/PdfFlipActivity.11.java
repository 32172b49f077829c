package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
    private boolean isEnterinitConfigurationChange = false;

    private int mDeviceWidth = 0;
    private int mDeviceHeight = 0;
    private int mTotalpages = 0;
    private int mCurrentFlipBmpIndex = 1;
    private int mEpubFlipIndex = 1;
    public static String mCurrentBookMark;

    private int mStatusBarHeight = 40;
    private int mDeviceOrientation = 0;

    private int mCurrentZoomIndex = 0;
    private int mDefaultZoomIndex = 1;
    private float mZoomArray[] = new float[5];

    RelativeLayout lo = null;
    RelativeLayout contentRL = null;

    public IntBuffer mBmpBuf = null;
    
    private PdfBookReader mPdfBookReader;
    private Thread mGetCurPageWorkerThread;
    private ArrayList<StorePdfIntData> PdfBmpBuf = new ArrayList<StorePdfIntData>();
    private HashMap<Integer, Integer> EpubRealPage = new HashMap<Integer, Integer>();

    // Flip view that pre-decodes neighbouring pages and keeps them in a small cache.
    public class PdfFlipView extends FlipView {

        private Thread mGetCurPageWorkerThread = null;
        private boolean isCacheFirst = false;

        public int mPreIndex = 0;
        private HandlerThread mThread;
        private LocalHandler mLocalHandler;
        public boolean mStartSignal;
        public boolean mStopSignal;
        public int mGlobalIndex;
        public int mGlobalCounter;
        public int mDefaultBmp[];
        private Bitmap mDefaultPageBook;
        private int mStartPointX;
        private int mStartPointY;
        private HashMap<Integer, int[]> mCacheResultArray;     
        private boolean mEnterOnZoomTouch;

        
        private void PreCacheDecode(int tPreCacheIndex) {
        	if(isEnterinitConfigurationChange == false) {
	            Log.e("PdfFlipActivity", "Enter PreCacheDecode");
	            int frontindex = 0;
	            int tailIndex = 0;
	            
	            if (tPreCacheIndex - 2 < 1) {
	                frontindex = 1;
	            } else {
	                frontindex = tPreCacheIndex - 2;
	            }
	            
	            for (int j = tPreCacheIndex - 1; j >= frontindex; j--) {
	                if (mStopSignal) {
	                    break;
	                }
	                if (PdfUtil.mimetype == 1 && mCurrentFlipBmpIndex >= frontindex) {
	                }
	                if (PdfUtil.mimetype == 2){
	                	if (mEpubFlipIndex < frontindex || mEpubFlipIndex > tPreCacheIndex - 1) {
	                        break;
	                    }
	                }
	                if (!HitOneTargetBmp(j)) {
	                    loadImage(j);
	                    if (PdfUtil.mimetype == 1) {
	                    }
	                    if (PdfUtil.mimetype == 2) {
	                    }
	                }
	            }
	
	            if (tPreCacheIndex + 2 > mTotalpages) {
	                tailIndex = mTotalpages + 1;
	            } else {
	                tailIndex = tPreCacheIndex + 2;
	            }
	            
	            for (int i = tPreCacheIndex; i < tailIndex; i++) {
	                if (PdfUtil.mimetype == 1 && mCurrentFlipBmpIndex >= tPreCacheIndex) {
	                }
	                if (PdfUtil.mimetype == 2) {
	                    if (mEpubFlipIndex < tPreCacheIndex || mEpubFlipIndex > tailIndex) {
	                        break;
	                    }
	                }
	                if (mStopSignal) {
	                    break;
	                }
	                if (!HitOneTargetBmp(i)) {
	                    loadImage(i);
	                    if (PdfUtil.mimetype == 1) {
	                    }
	                    if (PdfUtil.mimetype == 2) {
	                    }
	                }
	            }
        	}
            return;
        }



        private void InvalidateSurface() {
	        if(isEnterinitConfigurationChange == false) {
	            Log.e("PdfFlipActivity", "InvalidateSurface mCurrentFlipBmpIndex = "
	                    + mCurrentFlipBmpIndex + " mPreIndex = " + mPreIndex);
	            int targetIndex = mCurrentFlipBmpIndex;
	            boolean isCache = HitOneTargetBmp(targetIndex);
	            if (isCache) {
	                Log.e("PdfFlipActivity", "InvalidateSurface Cache Hit");
	                if (thread != null) {
	                    thread.pixels1 = FormOnePdfBmp(targetIndex);
	                            PdfFlipActivity.mCurrentBookMark = FormOnePdfEbookMark(targetIndex);
	                    Log.e("PdfFlipActivity", "Cur=" + targetIndex + " thread.pixels1 is" + thread.pixels1);
	                    thread.pixels2 = FormOnePdfBmp(targetIndex - 1);
	                    thread.pixels3 = FormOnePdfBmp(targetIndex + 1);
	                    changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
	                    invalidateFlipView(thread.bookAddr);
	                }
	            } else {
	                Log.e("PdfFlipActivity", "InvalidateSurface Cache Lost");
	                Message m = new Message();
	                m.what = 3;
	                mMessageHandler.sendMessage(m);
	            }
	        }
        }

        
        private void InvalidatePreDecodeSurface2() {
            Log.e("PdfFlipActivity", "InvalidatePreDecodeSurface2 mCurrentFlipBmpIndex = "
                    + mCurrentFlipBmpIndex + " mPreIndex = " + mPreIndex);
            int targetIndex = 0;
            if (PdfUtil.mimetype == 1) {
                targetIndex = mCurrentFlipBmpIndex;
            }
            if (PdfUtil.mimetype == 2) {
                targetIndex = mEpubFlipIndex;
            }
            HitTargetThreeBmp(targetIndex);
            boolean isCache = isCacheFirst;
            if (isCache) {
                Log.e("PdfFlipActivity", "InvalidatePreDecodeSurface2 Cache Hit");
                if (thread != null) {
                    thread.pixels1 = FormOnePdfBmp(targetIndex);
                        PdfFlipActivity.mCurrentBookMark = FormOnePdfEbookMark(targetIndex);
                    thread.pixels2 = FormOnePdfBmp(targetIndex - 1);
                    thread.pixels3 = FormOnePdfBmp(targetIndex + 1);
                    changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
                    invalidateFlipView(thread.bookAddr);
                    if (PdfUtil.mimetype == 2) {
                        try {
                        		int epubpageno;
                        		synchronized(EpubRealPage) {
	                            if (isCacheFirst == false) {
	                                int temp = targetIndex - 1;
	                                if (temp < 1) {
	                                    temp = 1;
	                                }
	                                epubpageno = EpubRealPage.get(temp);
	                            } else {
	                                epubpageno = EpubRealPage.get(targetIndex);
	                            }
                        		}
                            mCurrentFlipBmpIndex = epubpageno;
                            Message m = new Message();
                            m.what = 9;
                            mMessageHandler.sendMessage(m);
                        } catch (Exception ex) {
                            Log.e("PdfFlipActivity", "Show epub pange no error:"+ex.toString());
                        }

                    }
                }
            }
        }

        
        private void InvalidatePreDecodeSurface() {
            if(isEnterinitConfigurationChange == false) {
	            Log.e("PdfFlipActivity", "InvalidatePreDecodeSurface mCurrentFlipBmpIndex = "
	                    + mCurrentFlipBmpIndex + " mPreIndex = " + mPreIndex);
	            int targetIndex = mCurrentFlipBmpIndex;
	            boolean isCache = HitOneTargetBmp(targetIndex);
	            if (isCache) {
	                Log.e("PdfFlipActivity", "InvalidatePreDecodeSurface Cache Hit");
	                if (thread != null) {				
	                    thread.pixels1 = FormOnePdfBmp(targetIndex);
	                            PdfFlipActivity.mCurrentBookMark = FormOnePdfEbookMark(targetIndex);
	                    thread.pixels2 = FormOnePdfBmp(targetIndex - 1);
	                    thread.pixels3 = FormOnePdfBmp(targetIndex + 1);
	                    changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
	                    invalidateFlipView(thread.bookAddr);
	                }           
	            }
            }
        }

        private void loadImage(int destIndex) {
            if(isEnterinitConfigurationChange == false) {
	            StorePdfIntData curStorePdfIntData = null;
	            int targetWidth = (int) (mDeviceWidth * mZoomArray[mCurrentZoomIndex]);
	            int targetHeight = (int) (mDeviceHeight * mZoomArray[mCurrentZoomIndex]);
	
	            if (mCurrentZoomIndex == mDefaultZoomIndex) {
	                targetWidth = mDeviceWidth;
	                targetHeight = mDeviceHeight;
	            }
	            if (PdfUtil.mimetype == 1) {
	                if (mDeviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
	                    curStorePdfIntData = mPdfBookReader.decodeFlipPdf(destIndex, 0, targetWidth,
	                            0,
	                            0, -1, -1, -1, -1, "");
	                } else {
	                    curStorePdfIntData = mPdfBookReader.decodeFlipPdf(destIndex, 0, 0,
	                            targetHeight - mStatusBarHeight, 0, -1, -1, -1, -1, "");
	                }
	            }
	            if (curStorePdfIntData != null) {
	                AddImageToPdfCacheBuffer(destIndex, curStorePdfIntData);
	            }
            }
        }

        public void AddImageToPdfCacheBuffer(int imgindex, StorePdfIntData curStorePdfIntData) {
        	
                if(isEnterinitConfigurationChange == false) {
	            synchronized (PdfBmpBuf) {
	                if (mGlobalIndex >= 4) {
	                    if (mGlobalCounter >= 4) {
	                        mGlobalCounter = 0;
	                    }
	                    try {
	                        Log.e("PdfFlipActivity", "Remove one bmp cache  from PdfBmpBuf");
	                        if (PdfUtil.mimetype == 2) {
	                            int removeEpubIndex = PdfBmpBuf.get(mGlobalCounter).getPageIndex();
	                            synchronized (EpubRealPage) {
	                            		  EpubRealPage.remove((Integer)removeEpubIndex);
	                            }
	                        }
	                        PdfBmpBuf.remove(mGlobalCounter);
	                    } catch(Exception e)
	                    {
	                        LOG("Remove One Image From ArrayList Error : " + e.toString());
	                        return;
	                    }
	                    try{
	                        PdfBmpBuf.add(mGlobalCounter, curStorePdfIntData);
	                    }catch(Exception e)
	                    {
	                        LOG("Add One Image To ArrayList Error :" + e.toString());
	                    }
	                    mGlobalCounter++;
	
	                } else {
	                    try{
	                        PdfBmpBuf.add(mGlobalIndex, curStorePdfIntData);
	                    }catch(Exception e)
	                    {
	                        LOG("Add One Image To ArrayList Error :" + e.toString());
	                    }
	                    mGlobalIndex++;
	                }
	                Log.e("PdfFlipActivity", "Cache PdfBmp index = " + imgindex);
	            }
            }
        }
        
        public void FlipViewConfigurationChange() {
        	
			mStopSignal = true;
			Log.e("PdfFlipActivity", "Enter FlipViewConfigurationChange");
            if (mGetCurPageWorkerThread != null) {
                try {
					mGetCurPageWorkerThread.join();
					mGetCurPageWorkerThread = null;
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
            }
			if (mBmpBuf != null) {
				mBmpBuf.clear();
			}

			synchronized(PdfBmpBuf) {
				if (PdfBmpBuf != null) {
					PdfBmpBuf.clear();
					
				}
			}
			synchronized(mCacheResultArray) {
				if (mCacheResultArray != null) {
					mCacheResultArray.clear();
					
				}
			}
			
			if (PdfUtil.mimetype == 2) {
				synchronized(EpubRealPage) {
					if (EpubRealPage != null) {
						EpubRealPage.clear();
					}
				}
			}
		
			if (mThread != null) {
				Handler hd = mLocalHandler;
				hd.removeMessages(1);
				if (hd != null) {
					hd.sendEmptyMessage(2);
				}
				mThread = null;
			}
			
			mStartSignal = true;
			mGlobalIndex = 1;
			mGlobalCounter = 0;
			mStartPointX = 0;
	        mStartPointY = 0;
			mEnterOnZoomTouch = true;
			mDefaultBmp = null;						
			
			if (mDefaultPageBook != null ) {
				mDefaultPageBook.recycle();
			}
			
			if(PdfUtil.mimetype == 2) {
				if(mBmpBuf != null) {
					mBmpBuf.clear();
					mBmpBuf = null;
				}
			}

            Log.e("PdfFlipActivity", "After FlipViewConfigurationChange");
        }

        public void StopPdfFilp() {

            mStopSignal = true;
            
            if (mGetCurPageWorkerThread != null) {
                try {
                    mGetCurPageWorkerThread.join();
                    mGetCurPageWorkerThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            if (mBmpBuf != null) {
                mBmpBuf.clear();
            }

            synchronized(PdfBmpBuf) {
                if (PdfBmpBuf != null) {
                    PdfBmpBuf.clear();
                }
            }

            synchronized(mCacheResultArray) {
				if (mCacheResultArray != null) {
					mCacheResultArray.clear();
				}
			}
			
            if (PdfUtil.mimetype == 2) {

                synchronized(EpubRealPage) {
					if (EpubRealPage != null) {
						EpubRealPage.clear();
					}
				}
				
            }
            
            if (mThread != null) {
                Handler hd = mLocalHandler;
                hd.removeMessages(1);
                if (hd != null) {
                    hd.sendEmptyMessage(2);
                }
                mThread = null;
            }
            
            recycleViewBackground();
            lo.removeAllViews();
            contentRL.removeAllViews();

            DestroySurface();
            
            mStartSignal = true;
            mGlobalIndex = 1;
            mGlobalCounter = 0;
            mStartPointX = 0;
            mStartPointY = 0;
            mEnterOnZoomTouch = true;
            mDefaultBmp = null;
            
            if (mDefaultPageBook != null ) {
                mDefaultPageBook.recycle();
                mDefaultPageBook = null;
            }

            if (PdfUtil.mimetype == 2) {
                
                if (mBmpBuf != null) {
                    mBmpBuf.clear();
                    mBmpBuf = null;
                }
            }
        }

    }

}
