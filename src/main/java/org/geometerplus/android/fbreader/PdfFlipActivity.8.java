package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Message;
import android.util.Log;
import android.view.View;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	public static String mCurrentBookMark;
	public static String mSaveBookMark = "";
	private int mFlipCurrentIndex;
	private int mFlipCurrentRealIndex;
	private int mFlipPrevIndex;
	private int mFlipPrevRealIndex;
	private PdfBookReader mPdfBookReader;
	private boolean bookmarkflag = false;
	private boolean firstflag = false;
	private boolean lastflag = false;
	private boolean decodeEpubFlag = false;
	private boolean decodePdfFlag = false;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	private int mTotalpages = 0;
	private int mCurrentFlipBmpIndex = 1;
	private int mDerection = 0;
	private int mLastDerection = 0;
	private int mEpubFlipIndex = 1;
	private int mEpubFirstLastFlag = 0;
	private int mOldEpubFirstLastFlag = 0;
	private boolean mChangeEnterEpubFlag = false;
	private boolean mEpubZoomState = false;
	private int mStatusBarHeight = 40;
	private int mCurrentZoomIndex = 0;
	private int mDefaultZoomIndex = 1;
	private float[] mZoomArray = new float[5];
	private boolean isEnterinitConfigurationChange = false;
	private String fileToOpen = null;
	private int mFlipNextIndex = 0;
	private int mFlipNextRealIndex = 0;
	private String mpixels1BookMark = "";
	private String mpixels2BookMark = "";
	private String mpixels3BookMark = "";

	public class PdfFlipView extends FlipView {
		@Override
		public void flipToLeft() {
			decodePdfFlag = false;
			decodeEpubFlag = false;
			Log.d("decodeEpubFlag","flipToLeft decodeEpubFlag = "+String.valueOf(decodeEpubFlag));
			mDerection = 0;
			if (mDerection != mLastDerection){
				mChangeEnterEpubFlag = true;
			}
			
			mLastDerection = mDerection;
			
			if (Paths.isPdfFile(fileToOpen)){
				if (mCurrentZoomIndex > mDefaultZoomIndex){
					return;
				}
				LOG("ZoomIn = 100%");
			}
			if ((PdfUtil.mimetype == 2)&&((!Paths.isPdfFile(fileToOpen))||(mCurrentZoomIndex <= mDefaultZoomIndex))){
				if (isEnterinitConfigurationChange){
					return;
				}	
				mEpubFlipIndex++;
				int firstpage1 = 0;
				int firstpage2 = 0;
				Log.e("PdfFlipActivity", "mEpubFlipIndex = "+String.valueOf(mEpubFlipIndex));
				

				
				if (mEpubFirstLastFlag == 1) { 
					int[] temp = thread.pixels1;
					thread.pixels1 = thread.pixels3;
					thread.pixels3 = thread.pixels2;
					thread.pixels2 = temp;

					changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
					
					NoteEndPage(thread.bookAddr);					
				
					mCurrentFlipBmpIndex = mTotalpages;
					Message msg = new Message();
					msg.what = 9;
					mMessageHandler.sendMessage(msg);					
					
					decodeEpubFlag = true;
					return;
				}
				if (mEpubZoomState){
				
					mFlipPrevIndex = -8888;
					mFlipNextIndex = -8888;
					
					mEpubZoomState = false;
					
					mChangeEnterEpubFlag = false;
				}					
				
				
				
				if ((mFlipNextIndex == -8888)&&(mEpubFlipIndex - mFlipPrevIndex == 2)){
					int size  = (int) mZoomArray[mCurrentZoomIndex];
				
					StorePdfIntData mStorePdfIntData = mPdfBookReader.decodeFlipEpubNew((mFlipPrevIndex+1),
							size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "", null);					
					mOldEpubFirstLastFlag = mEpubFirstLastFlag;
					mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();			
				}
				
				if (mEpubFlipIndex == mFlipNextIndex){
					int[] temp = thread.pixels1;
					mFlipCurrentIndex = mFlipNextIndex;
					mFlipCurrentRealIndex = mFlipNextRealIndex;
					thread.pixels1 = thread.pixels3;	
					mpixels1BookMark = mpixels3BookMark;
					mCurrentBookMark = mpixels1BookMark;
					thread.pixels3 = thread.pixels2;
					thread.pixels2 = temp;
					
					mFlipPrevIndex = mFlipCurrentIndex;
					mFlipPrevRealIndex = mFlipCurrentRealIndex;						

					
					if (mChangeEnterEpubFlag){						
						mChangeEnterEpubFlag = false;
						int size  = (int) mZoomArray[mCurrentZoomIndex];

						//decode prev page
						StorePdfIntData mStorePdfIntData = mPdfBookReader.decodeFlipEpubNew(mFlipPrevIndex,
								size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "", null);
						mOldEpubFirstLastFlag = mEpubFirstLastFlag;
						mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						
						//decode current page
						mPdfBookReader.decodeFlipEpubNew(mFlipCurrentIndex,
								size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "", null);
						mOldEpubFirstLastFlag = mEpubFirstLastFlag;
						mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
						
						firstpage1 = mEpubFirstLastFlag;						
						
											
					}
					
				}else if ((!bookmarkflag)&&(!firstflag)&&(!lastflag)){						
					
					if (mEpubFlipIndex - mFlipPrevIndex == 2){
						int size  = (int) mZoomArray[mCurrentZoomIndex];
						StorePdfIntData mStorePdfIntData = mPdfBookReader.decodeFlipEpubNew((mFlipPrevIndex+1),
								size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "", null);						
						mOldEpubFirstLastFlag = mEpubFirstLastFlag;
						mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
					}						

					mFlipCurrentIndex = mEpubFlipIndex;							
					
							
										
					int size  = (int) mZoomArray[mCurrentZoomIndex];
					StorePdfIntData mStorePdfIntData = mPdfBookReader.decodeFlipEpubNew((mEpubFlipIndex),
							size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 0, -1, -1, -1, -1, "", thread.pixels1);
					mOldEpubFirstLastFlag = mEpubFirstLastFlag;
					mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
					mFlipCurrentRealIndex = mPdfBookReader.getEpubPageIndex();
					mpixels1BookMark = mStorePdfIntData.getEbookmark();	
					mCurrentBookMark = mpixels1BookMark;
					if (mFlipCurrentRealIndex !=2){	
						FormOneDefaultBmpNew(thread.pixels2);
					}					
				}else{
					bookmarkflag = false;
					firstflag = false;
					
					int[] temp = thread.pixels1;
					mFlipCurrentIndex = mFlipNextIndex;
					mFlipCurrentRealIndex = mFlipNextRealIndex;
					thread.pixels1 = thread.pixels3;		
					mpixels1BookMark = mpixels3BookMark;
					mCurrentBookMark = mpixels1BookMark;
					thread.pixels3 = thread.pixels2;
					thread.pixels2 = temp;
					
					mFlipPrevIndex = mFlipCurrentIndex;
					mFlipPrevRealIndex = mFlipCurrentRealIndex;					
				}
				
				if ((firstpage1 == 1)&&(firstpage2 == 1)){							
					mEpubFlipIndex++;

					
					mCurrentFlipBmpIndex = mTotalpages;	
					Message msg = new Message();
					msg.what = 9;
					mMessageHandler.sendMessage(msg);	
					return;					
				}
				
				if ((mFlipCurrentRealIndex == mTotalpages)&&(firstpage2 == 1)){					
					mEpubFlipIndex++;
					
					mCurrentFlipBmpIndex = mTotalpages;	
					
					Message msg = new Message();
					msg.what = 9;
					mMessageHandler.sendMessage(msg);	
					return;
				}
					
				if (mEpubFirstLastFlag == 1){
					mCurrentFlipBmpIndex = mTotalpages;
				}else{
					mCurrentFlipBmpIndex = mFlipCurrentRealIndex;
				}
				
				
				
				if (lastflag == true){
					mCurrentFlipBmpIndex = mTotalpages;
				}
				Message msg = new Message();
				msg.what = 9;
				mMessageHandler.sendMessage(msg);
				

				
				if (isEnterinitConfigurationChange){
					return;
				}
				if ((mEpubFirstLastFlag == 1)||(lastflag == true)){
					lastflag = false;
					mFlipPrevIndex = mEpubFlipIndex - 1;
					int size  = (int) mZoomArray[mCurrentZoomIndex];
					StorePdfIntData mStorePdfIntData = mPdfBookReader.decodeFlipEpubNew(mFlipPrevIndex,
							size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 0, -1, -1, -1, -1, "", thread.pixels2);	
					mOldEpubFirstLastFlag = mEpubFirstLastFlag;
					mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
					mFlipPrevRealIndex = mPdfBookReader.getEpubPageIndex();
					mFlipPrevRealIndex = mPdfBookReader.getEpubPageIndex();
					mpixels2BookMark = mStorePdfIntData.getEbookmark();
					decodeEpubFlag = true;
					Log.d("in flipToLeft:",String.valueOf(decodeEpubFlag));
					if (!isEnterinitConfigurationChange){
						NoteEndPage(thread.bookAddr);
					}
					
				}	
				else{				
					//set next index			
					mFlipNextIndex = mEpubFlipIndex + 1;
					int size  = (int) mZoomArray[mCurrentZoomIndex];
					//decode next page to pixels3	
					StorePdfIntData mStorePdfIntData = mPdfBookReader.decodeFlipEpubNew(mFlipNextIndex,
							size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 0, -1, -1, -1, -1, "", thread.pixels3);							
					mOldEpubFirstLastFlag = mEpubFirstLastFlag;
					mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();						
					firstpage2 = mEpubFirstLastFlag;
					mFlipNextRealIndex =  mPdfBookReader.getEpubPageIndex();
					
					mpixels3BookMark = mStorePdfIntData.getEbookmark();
					decodeEpubFlag = true;			
					Log.d("in flipToLeft:",String.valueOf(decodeEpubFlag));
				}
				
				if (!isEnterinitConfigurationChange){
					changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);	
					invalidateFlipView(thread.bookAddr);
				}
				Message mm = new Message();
				mm.what = 18;
				mMessageHandler.sendMessage(mm);
				
			}								
			Message m = (Message) mMessageHandler.obtainMessage(32);
			{
				if((!"".equals(mSaveBookMark))&&(mCurrentBookMark.equals(mSaveBookMark)))
				{
					m.arg1 = 1;
				}
				else
				{
					m.arg1 = 2;
				}
				mMessageHandler.sendMessage(m);
			}	
		}
		
		
		
	}
	
}
