package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.zlibrary.ui.android.R;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	
	private boolean bookmarkflag = false;
	private boolean firstflag = false;
	private PdfBookReader mPdfBookReader;
	public static String mCurrentBookMark;
	private boolean decodeEpubFlag = false;
	private boolean decodePdfFlag = false;
	private boolean destroyAllDataFlag = false;
	private boolean decodeErrorFlag = false;
	
	private boolean finishDecodeFlag = false;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	private int mTotalpages = 0;
	private int mCurrentFlipBmpIndex = 1;
	private int mEpubRealEpubBmpIndex = 1;
	private int mEpubFlipIndex = 1;
	private int mFlipCurrentRealIndex;
	private int mEpubFirstLastFlag = 0;
	private int mOldEpubFirstLastFlag = 0;
	private boolean mEpubZoomState = false;
	private int mStatusBarHeight = 40;
	private int mDeviceOrientation = 0;
	private int mCurrentZoomIndex = 0;
	private int mDefaultZoomIndex = 1;
	private float[] mZoomArray = new float[5];
	private boolean isFullScreen;
	private boolean isExitSaveBookMark = false;
	public boolean isResponseKeyAndTouch = false;

	private Runnable mDelayLoadingDialogRunnable = new Runnable() {
		public void run() {
			ShowProgressDialog(R.string.wait_message);
		}
	};
	private ArrayList<StorePdfIntData> PdfBmpBuf = new ArrayList<StorePdfIntData>();
	public static boolean isOritationChanged = false;
	private HashMap<Integer, Integer> EpubRealPage = new HashMap<Integer, Integer>();
	private String mpixels1BookMark = "";

	public class PdfFlipView extends FlipView {

		private String strSynchronizedIntBuffer;
		private int mEpubBufferLen;
		public int[] mDefaultBmp;

		// 获取当前加载的页面.
		@Override
		public void GetFirstPageEbook() {
			finishDecodeFlag = false;
			StorePdfIntData CurbmpData = null;

			System.out.println("======================GetFirstPageEbook==================="
							+ mCurrentZoomIndex);
			int tempZoomWidth = (int) (mDeviceWidth * mZoomArray[mCurrentZoomIndex]);
			int tempZoomHeight = (int) (mDeviceHeight * mZoomArray[mCurrentZoomIndex]);

			mStatusBarHeight = isFullScreen ? 0 : 40;

			if (mCurrentZoomIndex == mDefaultZoomIndex) {
				tempZoomWidth = mDeviceWidth;
				tempZoomHeight = mDeviceHeight;
			}
			if (PdfUtil.mimetype == 1) {
				if (!isOritationChanged) {
					jumpExitSaveBookMarks();
					if(isExitSaveBookMark)
					{
						isExitSaveBookMark = false;
						if (mDeviceOrientation == 1) {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, tempZoomWidth,
									0, 3, -1, -1, -1, -1,mCurrentBookMark);
						} else {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, 0, tempZoomHeight
									- mStatusBarHeight, 3, -1, -1, -1,
								-1,mCurrentBookMark);
						}
						// 获取真正的页面

						mCurrentFlipBmpIndex = mPdfBookReader
								.getEpubPageIndex();
						CurbmpData.mPageIndex = mCurrentFlipBmpIndex;


					}
					else{
						if (mDeviceOrientation == 1) {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, tempZoomWidth,
									0, 0, -1, -1, -1, -1,"");
						} else {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, 0, tempZoomHeight
									- mStatusBarHeight, 0, -1, -1, -1,
									-1,"");
						}
					}

				} else {
					if (!mCurrentBookMark.equals("")) {
						if (mDeviceOrientation == 1) {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, tempZoomWidth,
									0, 3, -1, -1, -1, -1,mCurrentBookMark);
						} else {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, 0, tempZoomHeight
									- mStatusBarHeight, 3, -1, -1, -1,
									-1,mCurrentBookMark);
						}
					} else {
						if (mDeviceOrientation == 1) {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, tempZoomWidth,
									0, 0, -1, -1, -1, -1,"");
						} else {

							CurbmpData = mPdfBookReader.decodeFlipPdf(
									mCurrentFlipBmpIndex, 0, 0, tempZoomHeight
									- mStatusBarHeight, 0, -1, -1, -1,
									-1,"");
						}
					}
					// 获取真正的页面

					mCurrentFlipBmpIndex = mPdfBookReader
							.getEpubPageIndex();
					CurbmpData.mPageIndex = mCurrentFlipBmpIndex;
				}
				mCurrentBookMark = CurbmpData.getEbookmark();
			}

			if (mEbookWidth > mDeviceWidth) {
				mEbookWidth = mDeviceWidth;
			}
			if (mEookHeight > mDeviceHeight - mStatusBarHeight)
				mEookHeight = mDeviceHeight - mStatusBarHeight;

			if (PdfUtil.mimetype == 2) {

				thread.pixelsInitial1 = new int[mEpubBufferLen];
				if (!isOritationChanged) {
					jumpExitSaveBookMarks();
					if(isExitSaveBookMark)
					{
						isExitSaveBookMark = false;
						mEpubZoomState = true;
						int zoomflag=(int) mZoomArray[mCurrentZoomIndex];
						CurbmpData = mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,
								zoomflag, mDeviceWidth,
								mDeviceHeight - mStatusBarHeight, 3,
								-1, -1, -1, -1,
								mCurrentBookMark,thread.pixelsInitial1);
						if(CurbmpData!=null)
						{
							mEbookWidth = CurbmpData.getPdfWidth();
							mEookHeight = CurbmpData.getPdfHeight();

							mEpubFlipIndex = mPdfBookReader.getEpubPageIndex();	
							CurbmpData.mPageIndex = mEpubFlipIndex;
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;			
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();

							mFlipCurrentRealIndex = mPdfBookReader.getEpubPageIndex();
							mpixels1BookMark = CurbmpData.getEbookmark();
							mCurrentBookMark = mpixels1BookMark;
							bookmarkflag = true;
						}
						
					}
					else{
						int zoomflag=(int) mZoomArray[mCurrentZoomIndex];
						CurbmpData = mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,
								zoomflag, mDeviceWidth,
								mDeviceHeight-mStatusBarHeight,0,
								-1, -1, -1, -1,
								"", thread.pixelsInitial1);
						if (CurbmpData != null) {

							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();													
							mEbookWidth = CurbmpData.getPdfWidth();
							mEookHeight = CurbmpData.getPdfHeight();
							mEpubFlipIndex = mPdfBookReader.getEpubPageIndex();
							CurbmpData.mPageIndex = mEpubFlipIndex;	
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
							
							mFlipCurrentRealIndex = mPdfBookReader.getEpubPageIndex();
							mpixels1BookMark = CurbmpData.getEbookmark();
							mCurrentBookMark = mpixels1BookMark;
							firstflag = true;

						}
					}
				}
				if (isOritationChanged) {
					mEpubZoomState = true;
					bookmarkflag = false;
					firstflag = false;
					int zoomflag=(int) mZoomArray[mCurrentZoomIndex];
					if (!mCurrentBookMark.equals(""))
					{
						CurbmpData = mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,
							zoomflag, mDeviceWidth,
							mDeviceHeight - mStatusBarHeight, 3,
							-1, -1, -1, -1,
							mCurrentBookMark,thread.pixelsInitial1);
					}
					else{
						CurbmpData = mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,
							zoomflag, mDeviceWidth,
							mDeviceHeight - mStatusBarHeight, 0,
							-1, -1, -1, -1,
							"",thread.pixelsInitial1);
					}
					
					if (CurbmpData != null) {					
					    
					    mEpubFlipIndex = mPdfBookReader.getEpubPageIndex();		    
					    CurbmpData.mPageIndex = mEpubFlipIndex;

						mOldEpubFirstLastFlag = mEpubFirstLastFlag;
						mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
					}
				}
				if (PdfUtil.flowtype != 1) {
					mTotalpages = mPdfBookReader.getPageCount();
				}
				if (mEpubFirstLastFlag == 1) {		
				  mEpubRealEpubBmpIndex = mTotalpages;
				} else {
				  mEpubRealEpubBmpIndex = mPdfBookReader.getEpubPageIndex();
				}

				mCurrentFlipBmpIndex = mEpubRealEpubBmpIndex;
				Message m = new Message();
				m.what = 9;
				mMessageHandler.sendMessage(m);

				synchronized (EpubRealPage) {
					EpubRealPage.put(mEpubFlipIndex, mEpubRealEpubBmpIndex);
				}
				mCurrentBookMark = mPdfBookReader.GetCurLocBookmark();
			}

			if (CurbmpData != null) {
				if (CurbmpData != null) {
					synchronized (PdfBmpBuf) {
						PdfBmpBuf.add(0, CurbmpData);
					}
				}

				mEbookWidth = CurbmpData.getPdfWidth();
				mEookHeight = CurbmpData.getPdfHeight();
				
				if (mEbookWidth > mDeviceWidth) {
					mEbookWidth = mDeviceWidth;
				}
				if (mEookHeight > mDeviceHeight - mStatusBarHeight)
					mEookHeight = mDeviceHeight - mStatusBarHeight;

				if (PdfUtil.mimetype == 1) {
					thread.pixelsInitial1 = FormOnePdfBmp(mCurrentFlipBmpIndex);
				}

				if (PdfUtil.mimetype == 2) {
				}
			} else {
				decodeErrorFlag = true;
				destroyAllDataFlag = true;
				finish();
			}
			if (!isOritationChanged) {
				DismissProgressDialog();
				mMessageHandler.removeCallbacks(mDelayLoadingDialogRunnable);
			}
			if (isOritationChanged) {
				decodePdfFlag = true;
				decodeEpubFlag = true;
			}
		}

		@Override
		public void setBooleanFlag() {
			LOG("in setBooleanFlag");
			isResponseKeyAndTouch = true;
		}

		//设置默认的view. 包括Pdf和Epub.
		@Override
		public int[] GetDefaultPageEbook() {
			int[] ResultArray;
			if (mDefaultBmp != null) {
				ResultArray = mDefaultBmp;
			} else {
				ResultArray = FormOneDefaultBmp();
			}
			return ResultArray;
		}

		@Override
		public int[] GetDefaultEpubPageEbook() {
			int[] ResultArray;
			if (mDefaultBmp != null) {
				ResultArray = mDefaultBmp;
			} else {

				ResultArray = FormOneEpubDefaultBmp();
			}
			return ResultArray;
		}

		@Override
		public void GetDefaultEpubPageEbookFromBuffer(int[] outbuffer) {

			FormOneDefaultBmpNew(outbuffer);

		}

		private int[] FormOneEpubDefaultBmp() {
			synchronized (strSynchronizedIntBuffer) {
				int[] ResultArray = new int[mEpubBufferLen];
				for (int i = 0; i < ResultArray.length; i++) {
					ResultArray[i] = 0xffffffff;
				}
				return ResultArray;
			}
		}

	};
	
}
