package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.View;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener{

	private int mFlipCurrentIndex;
	private int mFlipCurrentRealIndex;
	private int mFlipPrevIndex;
	private int mFlipPrevRealIndex;
	private PdfBookReader mPdfBookReader;
	private boolean bookmarkflag = false;
	private boolean zoomleftflag = false;
	private boolean lastflag = false;
	private boolean decodeEpubFlag = false;
	private boolean decodePdfFlag = false;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	private String mpixels1BookMark = "";
	private String mpixels2BookMark = "";
	private String mpixels3BookMark = "";
	private int mCurrentFlipBmpIndex = 1;
	private int mDerection = 0;
	private int mLastDerection = 0;
	private int mEpubFlipIndex = 1;
	private int mEpubFirstLastFlag = 0;
	private int mOldEpubFirstLastFlag = 0;
	private boolean mChangeEnterEpubFlag = false;
	private boolean mEpubZoomState = false;
	private boolean mFuckEpub = true;
	private int mStatusBarHeight = 40;
	private int mCurrentZoomIndex = 0;
	private int mDefaultZoomIndex = 1;
	private float mZoomArray[] = new float[5];
	private boolean isEnterinitConfigurationChange = false;
	private String fileToOpen = null;
	private int mFlipNextIndex = 0;
	private int mFlipNextRealIndex = 0;

	public static String mSaveBookMark = "";
	public static String mCurrentBookMark;

	public class PdfFlipView extends FlipView {

		/**
		 * Flips back one page: shifts the three page buffers, decodes the
		 * pages around the new position and updates the bookmark state.
		 */
		@Override
		public void flipToRight() {
			decodePdfFlag = false;
			decodeEpubFlag = false;
			Log.d("decodeEpubFlag", "flipToRight decodeEpubFlag = " + String.valueOf(decodeEpubFlag));			
			lastflag = false;
			mDerection = 1;
			
			if (mDerection != mLastDerection) {
				mChangeEnterEpubFlag  = true;
			}
			mLastDerection = mDerection;
			
			if(Paths.isPdfFile(fileToOpen))
			{
				if (mCurrentZoomIndex > mDefaultZoomIndex) {
					return;
				}
				PdfFlipActivity.LOG("ZoomIn = " + "100%" );
			}			
			if (PdfUtil.mimetype == 2) {
				if (Paths.isPdfFile(fileToOpen) && mCurrentZoomIndex > mDefaultZoomIndex) {					
				}else {
					
					if (isEnterinitConfigurationChange) {
						return;
					}
					
					mEpubFlipIndex = mEpubFlipIndex - 1;
					int i = 0;
					int l = 0;
					int iTemp = 0;
										
					int lastpageflag = mEpubFirstLastFlag;			
					
					if (lastpageflag == -1) {
						int[] temp  = thread.pixels1;
						thread.pixels1 = thread.pixels2;
						thread.pixels2 = thread.pixels3;
						thread.pixels3 = temp;
						
						changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
						
						NoteFirstPage(thread.bookAddr);
						
						mCurrentFlipBmpIndex = 1;
						Message message = new Message();
						message.what = 9;
						mMessageHandler.sendMessage(message);
						decodeEpubFlag = true;
						return;
					}
					
					if (mEpubZoomState) {
						mFlipPrevIndex = -8888;
						mFlipNextIndex = -8888;
						mFuckEpub = false;
						mEpubZoomState = false;
						mChangeEnterEpubFlag = false;
					}
					
					if (mFlipPrevIndex == -8888){
						if ((mEpubFlipIndex - mFlipNextIndex) == -2) {
							int zoom = (int) mZoomArray[mCurrentZoomIndex];
							mPdfBookReader.decodeFlipEpubNew(mFlipNextIndex -1, zoom, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "",null);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						}
					}
					
					if (mEpubFlipIndex == mFlipPrevIndex) {
						int[] temp  = thread.pixels1;
						thread.pixels1 = thread.pixels2;
						mFlipCurrentIndex = mFlipPrevIndex;
						mFlipCurrentRealIndex = mFlipPrevRealIndex;
						mpixels1BookMark = mpixels2BookMark;
						mCurrentBookMark = mpixels1BookMark;
						thread.pixels2 = thread.pixels3;
						thread.pixels3 = temp;
						mFlipNextIndex   =  mFlipCurrentIndex;
						mFlipNextRealIndex = mFlipCurrentRealIndex;
						if (mChangeEnterEpubFlag) {
							mChangeEnterEpubFlag = false;
							int zoom = (int) mZoomArray[mCurrentZoomIndex];
							mPdfBookReader.decodeFlipEpubNew(mFlipNextIndex, zoom, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "",null);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
							mPdfBookReader.decodeFlipEpubNew(mFlipCurrentIndex, zoom, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "",null);
							iTemp = mPdfBookReader.getEpubPageIndex();
							mOldEpubFirstLastFlag   = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						}
					}else {
						if (mFuckEpub) {
							int zoom = (int) mZoomArray[mCurrentZoomIndex];
							mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex + 1, zoom , mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "",null);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
							i = mEpubFirstLastFlag;
						}
						
						if ( (mEpubFlipIndex - mFlipNextIndex ) == -2)
						{
							int zoom = (int) mZoomArray[mCurrentZoomIndex];
							mPdfBookReader.decodeFlipEpubNew(mFlipNextIndex -1, zoom, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "",null);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						}
						
						if (bookmarkflag ||  zoomleftflag) {
							bookmarkflag = false;
							zoomleftflag = false;
							int zoom = (int) mZoomArray[mCurrentZoomIndex];
							mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex + 1, zoom , mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "",null);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						}
						
						mFlipCurrentIndex = mEpubFlipIndex;
						int zoom = (int) mZoomArray[mCurrentZoomIndex];
						StorePdfIntData oStorePdfIntData = mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex, zoom, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 0, -1, -1, -1, -1, "", thread.pixels1);
						mOldEpubFirstLastFlag   = mEpubFirstLastFlag;
						mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						mFlipCurrentRealIndex = mPdfBookReader.getEpubPageIndex();
						mpixels1BookMark = oStorePdfIntData.getEbookmark();
						mCurrentBookMark = mpixels1BookMark;
						if (i == 1) {
							int zoom2 = (int) mZoomArray[mCurrentZoomIndex];
							mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex + 1, zoom2, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 0, -1, -1, -1, -1, "", thread.pixels3);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
							int zoom23 = (int) mZoomArray[mCurrentZoomIndex];
							mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex, zoom23, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1 , "",null);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						} else {
							FormOneDefaultBmpNew(thread.pixels3);
						}
					}
					
					if (mEpubFirstLastFlag == -1 && iTemp == 1 && l == 1) {
						mEpubFlipIndex = mEpubFlipIndex - 1;
					} else if(mEpubFirstLastFlag == -1 && mFlipCurrentRealIndex==1 && l == 1){
						mEpubFlipIndex = mEpubFlipIndex - 1;
					}
					
					mCurrentFlipBmpIndex = mFlipCurrentRealIndex;
					Message message = new Message();
					message.what = 9;
					mMessageHandler.sendMessage(message);
					if (isEnterinitConfigurationChange) {
						return;
					}

					StorePdfIntData oStorePdfIntData = null;
					if (mEpubFirstLastFlag != -1)
					{
						mFlipPrevIndex = mEpubFlipIndex - 1;
						int zoom = (int) mZoomArray[mCurrentZoomIndex];
						oStorePdfIntData = mPdfBookReader.decodeFlipEpubNew(mFlipPrevIndex, zoom, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 0, -1, -1, -1, -1 , "", thread.pixels2);
						mOldEpubFirstLastFlag   = mEpubFirstLastFlag;
						mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						mFlipPrevRealIndex = mPdfBookReader.getEpubPageIndex();
						mPdfBookReader.getEpubPageIndex();
						mpixels2BookMark = oStorePdfIntData.getEbookmark();
						decodeEpubFlag = true;
						Log.d("in flipToRight:", String.valueOf(decodeEpubFlag));
					}else {
						mFlipNextIndex = mEpubFlipIndex + 1;
						int zoom = (int) mZoomArray[mCurrentZoomIndex];
						oStorePdfIntData = mPdfBookReader.decodeFlipEpubNew(mFlipNextIndex, zoom, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 0, -1, -1, -1, -1 , "", thread.pixels3);
						mOldEpubFirstLastFlag   = mEpubFirstLastFlag;
						mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						mFlipNextRealIndex = mPdfBookReader.getEpubPageIndex();
						mPdfBookReader.getEpubPageIndex();
						mpixels3BookMark = oStorePdfIntData.getEbookmark();
						decodeEpubFlag = true;	
						Log.d("in flipToRight:", String.valueOf(decodeEpubFlag));
						
						if (!isEnterinitConfigurationChange) {
							NoteFirstPage(thread.bookAddr);
						}
					}		
					
					if (!isEnterinitConfigurationChange) {
						Log.d("afger in flipToRight1:", "");						
						changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);		
						invalidateFlipView(thread.bookAddr);					
					}
					
					Message mm = new Message();
					mm.what = 18;
					mMessageHandler.sendMessage(mm);					
				}
			}
			Message m = mMessageHandler
					.obtainMessage(32);
			if (!"".equals(mSaveBookMark)
					&& mCurrentBookMark.equals(mSaveBookMark)) {
				m.arg1 = 1;
			} else {
				m.arg1 = 2;
			}
			mMessageHandler.sendMessage(m);
		}		

	}

}
