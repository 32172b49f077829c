package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener{

	public static boolean isOritationChanged=false;
	private int mDeviceWidth=0;
	private int mDeviceHeight=0;
	
	private int mTotalpages=0;
	
	
	//difference of recording epub and pdf
	
	private int mCurrentFlipBmpIndex=1;
	
	private int mEpubRealEpubBmpIndex=1;
	
	private int mEpubFlipIndex=1;

	private int mEpubFirstLastFlag=0;
	//flag=-1:first page; flag=0:others; flag=1:last page; flag=-2:only one page  
	private int mOldEpubFirstLastFlag=0;
	
	private int mEpubJudgeOrZoom=0;
	
	private int mStatusBarHeight = 40;
	private int mDeviceOrientation = 0;
	
	private int mCurrentZoomIndex = 0;
	private int mDefaultZoomIndex = 1;
	
//record the current of zoom for pdf or epub
	private float mZoomArray[] = new float[5];

    private boolean isEnterFromBookMark = false;
	private String fileToOpen=null;
	
	public static String mCurrentBookMark;
	
    private PdfBookReader mPdfBookReader;

    private Bitmap mZoomBmp=null;
	private boolean isZoomBmpRecycle;
	
	private PdfFlipView mPdfFlipView;
	private boolean isGetSingleZoomBmpThreadOver=true;
	showRealZoomBmpThread mshowRealZoomBmpThread=null;

	// Decodes the current page at the current zoom level, stores it and refreshes the flip view.
	class GetSingleZoomBmpThread extends Thread {
		@Override
		public void run() {
			finishDecodeFlag=false;
			isGetSingleZoomBmpThreadOver=false;
			decodeEpubFlag=false;
			StorePdfIntData OneStorePdfIntData = null;
			Bitmap tZoomBmp=null;
			int targetWidth = (int) (mDeviceWidth * mZoomArray[mCurrentZoomIndex]);
			int targetHeight = (int) (mDeviceHeight * mZoomArray[mCurrentZoomIndex]);
			System.out.println("=========================GetSingleZoomBmpThread======================="+mCurrentZoomIndex);
			int mDeviceZoomWidth = mDeviceWidth/2;
			int targetZoomWidth = (int) (mDeviceZoomWidth * mZoomArray[mCurrentZoomIndex]);
			
			if(mCurrentZoomIndex == mDefaultZoomIndex)
			{
				targetWidth = (int)mDeviceWidth;
				targetHeight = (int)mDeviceHeight;
			}
			
			
			
			if (Paths.isPdfFile(fileToOpen)) {
				if(mCurrentZoomIndex > mDefaultZoomIndex)
				{
					decodeEpubFlag = false;
					if(isEnterFromBookMark)
					{
						isEnterFromBookMark = false;
						if(mDeviceOrientation==Configuration.ORIENTATION_PORTRAIT){
							OneStorePdfIntData = mPdfBookReader.decodeFlipPdf(mCurrentFlipBmpIndex,1,targetWidth,0,3,mDeviceWidth,mDeviceHeight-mStatusBarHeight,-1,-1,mCurrentBookMark);
						}else if(mCurrentZoomIndex == 4){
							OneStorePdfIntData = mPdfBookReader.decodeFlipPdf(mCurrentFlipBmpIndex,1,mDeviceWidth,0,3,mDeviceWidth,mDeviceHeight-mStatusBarHeight,-1,-1,mCurrentBookMark);
						}else{
							OneStorePdfIntData = mPdfBookReader.decodeFlipPdf(mCurrentFlipBmpIndex,1,targetZoomWidth,0,3,mDeviceWidth,mDeviceHeight-mStatusBarHeight,-1,-1,mCurrentBookMark);
						}
					
					mCurrentFlipBmpIndex=mPdfBookReader.getEpubPageIndex();
					OneStorePdfIntData.mPageIndex = mCurrentFlipBmpIndex;
					}else{
						if(mDeviceOrientation==Configuration.ORIENTATION_PORTRAIT){
							OneStorePdfIntData = mPdfBookReader.decodeFlipPdf(mCurrentFlipBmpIndex,1,targetWidth,0,0,mDeviceWidth,mDeviceHeight-mStatusBarHeight,-1,-1,"");
						}else if(mCurrentZoomIndex == 4){
							OneStorePdfIntData = mPdfBookReader.decodeFlipPdf(mCurrentFlipBmpIndex,1,mDeviceWidth,0,0,mDeviceWidth,mDeviceHeight-mStatusBarHeight,-1,-1,"");
						}else{
							OneStorePdfIntData = mPdfBookReader.decodeFlipPdf(mCurrentFlipBmpIndex,1,targetZoomWidth,0,0,mDeviceWidth,mDeviceHeight-mStatusBarHeight,-1,-1,"");
						}
					}
				}else{
					int zoomflag=(int)(mZoomArray[mCurrentZoomIndex]);
					if(isEnterFromBookMark)
					{
						isEnterFromBookMark=false;
						if(mDeviceOrientation==Configuration.ORIENTATION_PORTRAIT){
							OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mCurrentFlipBmpIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,3,-1,-1,-1,-1,mCurrentBookMark,mPdfFlipView.thread.pixels1);
						}
						else if(mCurrentZoomIndex ==4){
							OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mCurrentFlipBmpIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,3,-1,-1,-1,-1,mCurrentBookMark,mPdfFlipView.thread.pixels1);
						}else{
							OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mCurrentFlipBmpIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,3,-1,-1,-1,-1,mCurrentBookMark,mPdfFlipView.thread.pixels1);
						}
					    mCurrentFlipBmpIndex = mPdfBookReader.getEpubPageIndex();
						OneStorePdfIntData.mPageIndex = mCurrentFlipBmpIndex;
					}else{
						if(mDeviceOrientation==Configuration.ORIENTATION_PORTRAIT){
							OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mCurrentFlipBmpIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,0,-1,-1,-1,-1,"",mPdfFlipView.thread.pixels1);
						}
						else if(mCurrentZoomIndex ==4){
							OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mCurrentFlipBmpIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,0,-1,-1,-1,-1,"",mPdfFlipView.thread.pixels1);
						}else{
							OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mCurrentFlipBmpIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,0,-1,-1,-1,-1,"",mPdfFlipView.thread.pixels1);
						}
					}
				   
				}
				
			}
			if(!Paths.isPdfFile(fileToOpen)){
				if(isEnterFromBookMark)
				{
					isEnterFromBookMark=false;
					int zoomflag=(int)(mZoomArray[mCurrentZoomIndex]);
					
					if(mEpubJudgeOrZoom == 0){
					OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,3,-1,-1,-1,-1,mCurrentBookMark,mPdfFlipView.thread.pixels1);
					mEpubFlipIndex=mPdfBookReader.getEpubPageIndex();
					OneStorePdfIntData.mPageIndex = mEpubFlipIndex;
					mOldEpubFirstLastFlag = mEpubFirstLastFlag;
					mEpubFirstLastFlag=mPdfBookReader.getEpubPageflag();
					int oldlastfflag = mEpubFirstLastFlag;
					mEpubRealEpubBmpIndex = mPdfBookReader.getEpubPageIndex();
					bookmarkflag = true;
					synchronized(EpubRealPage){
						EpubRealPage.put(mEpubFlipIndex,mEpubRealEpubBmpIndex);
					}
					
					}//end if
					if(mEpubJudgeOrZoom == 1){
						OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,3,-1,-1,-1,-1,mCurrentBookMark,mPdfFlipView.thread.pixels1);
					mEpubFlipIndex=mPdfBookReader.getEpubPageIndex();
					OneStorePdfIntData.mPageIndex = mEpubFlipIndex;
					mOldEpubFirstLastFlag = mEpubFirstLastFlag;
					mEpubFirstLastFlag=mPdfBookReader.getEpubPageflag();
					
					mEpubRealEpubBmpIndex = mPdfBookReader.getEpubPageIndex();
					bookmarkflag = true;
					synchronized(EpubRealPage){
						EpubRealPage.put(mEpubFlipIndex,mEpubRealEpubBmpIndex);
					}
					}//end if
					
			}else{
				int zoomflag=(int)(mZoomArray[mCurrentZoomIndex]);
				if(mEpubJudgeOrZoom == 0){
				OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,1,-1,-1,-1,-1,"",mPdfFlipView.thread.pixels1);
				mOldEpubFirstLastFlag = mEpubFirstLastFlag;
				mEpubFirstLastFlag=mPdfBookReader.getEpubPageflag();
				int oldlastfflag = mEpubFirstLastFlag;
				mEpubRealEpubBmpIndex = mPdfBookReader.getEpubPageIndex();
				bookmarkflag = true;
				synchronized(EpubRealPage){
					EpubRealPage.put(mEpubFlipIndex,mEpubRealEpubBmpIndex);
				}
				}
				if(mEpubJudgeOrZoom == 1){
				OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,0,-1,-1,-1,-1,"",mPdfFlipView.thread.pixels1);
				mOldEpubFirstLastFlag = mEpubFirstLastFlag;
				mEpubFirstLastFlag=mPdfBookReader.getEpubPageflag();
				mEpubRealEpubBmpIndex = mPdfBookReader.getEpubPageIndex();
				synchronized(EpubRealPage){
					EpubRealPage.put(mEpubFlipIndex,mEpubRealEpubBmpIndex);
				}
				}//end if
				zoomleftflag = true;

			}
				if(PdfUtil.flowtype != 1){
					mTotalpages = mPdfBookReader.getPageCount();
				}
			}//end if
			
			if(null != OneStorePdfIntData)
			{
				mPdfFlipView.UnNoteFirstPage(mPdfFlipView.thread.bookAddr);
				mPdfFlipView.UnNoteEndPage(mPdfFlipView.thread.bookAddr);
				int tZoomBmpWidth =OneStorePdfIntData.getPdfWidth();
				int tZoomBmpHeight = OneStorePdfIntData.getPdfHeight();
				if(Paths.isPdfFile(fileToOpen) && mCurrentZoomIndex > mDefaultZoomIndex){
					if(null != OneStorePdfIntData.getPdfData())
					{
						tZoomBmp=Bitmap.createBitmap(OneStorePdfIntData.getPdfData(), tZoomBmpWidth, tZoomBmpHeight, Bitmap.Config.RGB_565);
					}
				}
				mZoomBmp=tZoomBmp;
				isZoomBmpRecycle=false;
				if(Paths.isPdfFile(fileToOpen) ){
				if(mCurrentZoomIndex == mDefaultZoomIndex){
				synchronized (PdfBmpBuf) {
					PdfBmpBuf.add(mPdfFlipView.mGlobalIndex, OneStorePdfIntData);
					mPdfFlipView.mGlobalIndex++;
				}//end synchronized
				mCurrentBookMark = mPdfFlipView.FormOnePdfEbookMark(mCurrentFlipBmpIndex);
					mEpubFlipIndex=OneStorePdfIntData.getPageIndex();
					mOldEpubFirstLastFlag=mEpubFirstLastFlag;
					mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();
					mPdfFlipView.changePics(mPdfFlipView.thread.bookAddr, mPdfFlipView.thread.pixels1, mPdfFlipView.thread.pixels2, mPdfFlipView.thread.pixels3);
				if(mCurrentFlipBmpIndex == 1){
					mPdfFlipView.NoteFirstPage(mPdfFlipView.thread.bookAddr);
				}
				if(mCurrentFlipBmpIndex == mTotalpages){
					mPdfFlipView.NoteEndPage(mPdfFlipView.thread.bookAddr);
				}
				}else{
				mEpubFlipIndex=OneStorePdfIntData.getPageIndex();
				mCurrentBookMark = OneStorePdfIntData.getEbookmark();
				
				}
				}
				
				if(!Paths.isPdfFile(fileToOpen)){
					synchronized (PdfBmpBuf) {
						PdfBmpBuf.add(mPdfFlipView.mGlobalIndex, OneStorePdfIntData);
						mPdfFlipView.mGlobalIndex++;
					}//end synchronized
					mCurrentBookMark = OneStorePdfIntData.getEbookmark();
				
				if(mEpubRealEpubBmpIndex == 1 && mEpubFirstLastFlag == -1){
					mPdfFlipView.NoteFirstPage(mPdfFlipView.thread.bookAddr);
				}
					if(mEpubRealEpubBmpIndex == mTotalpages && mEpubFirstLastFlag == 1){
						mPdfFlipView.NoteEndPage(mPdfFlipView.thread.bookAddr);
					}
				mPdfFlipView.changePics(mPdfFlipView.thread.bookAddr, mPdfFlipView.thread.pixels1, mPdfFlipView.thread.pixels2, mPdfFlipView.thread.pixels3);
				}
				
				if(Paths.isPdfFile(fileToOpen)){
				  if(mCurrentZoomIndex > mDefaultZoomIndex)
				  {
					  	if(null != mshowRealZoomBmpThread)
					  	{
						try {
							if(mshowRealZoomBmpThread.isAlive())
								{
									mshowRealZoomBmpThread.join();
								}
						}catch (InterruptedException e) {
							e.printStackTrace();
						}
						}//end if
						mshowRealZoomBmpThread=new showRealZoomBmpThread();
						mshowRealZoomBmpThread.start();
				  }else{
					  mPdfFlipView.invalidateFlipView(mPdfFlipView.thread.bookAddr);
				  }
			  }
				if(PdfUtil.mimetype==2 && (!Paths.isPdfFile(fileToOpen) || mCurrentZoomIndex <= mDefaultZoomIndex))
				{
					
					if(!isOritationChanged)
					{
						if(mEpubFirstLastFlag == 1)
						{
							
						}else if(mEpubFirstLastFlag == -2)
						{
							mPdfFlipView.NoteFirstPage(mPdfFlipView.thread.bookAddr);
							mPdfFlipView.NoteEndPage(mPdfFlipView.thread.bookAddr);
						}else{
							int zoomflag=(int)(mZoomArray[mCurrentZoomIndex]);
							OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex+1,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,0,-1,-1,-1,-1,"",mPdfFlipView.thread.pixels3);
							mOldEpubFirstLastFlag = mEpubFirstLastFlag;
							mEpubFirstLastFlag=mPdfBookReader.getEpubPageflag();
							mFlipNextRealIndex = mPdfBookReader.getEpubPageIndex();
							mpixels3BookMark = OneStorePdfIntData.getEbookmark();
						}
						
					}
					mPdfFlipView.changePics(mPdfFlipView.thread.bookAddr, mPdfFlipView.thread.pixels1, mPdfFlipView.thread.pixels2, mPdfFlipView.thread.pixels3);
					  mPdfFlipView.invalidateFlipView(mPdfFlipView.thread.bookAddr);
					}
			if(!Paths.isPdfFile(fileToOpen)){
				mCurrentFlipBmpIndex=mEpubRealEpubBmpIndex;
			}
			
			Message m1 = new Message();
			m1.what = 2;
			mMessageHandler.sendMessage(m1);
			LOG("In PDF_SHOW_PAGENUM01");

			Message m2 = new Message();
			m2.what = 9;
			mMessageHandler.sendMessage(m2);
			LOG("In PDF_SHOW_PAGENUM02");
			
			Message m3 = new Message();
			m3.what = 18;
			mMessageHandler.sendMessage(m3);
			LOG("In PDF_SHOW_PAGENUM03");
		}else{
			DismissProgressDialog();
			decodeEpubFlag = true; 
		}
		
	isGetSingleZoomBmpThreadOver = true;
	decodeEpubFlag = true;
  }//end run
 }//end thread
	private boolean bookmarkflag=false;
	private boolean zoomleftflag=false;
	private int mFlipNextRealIndex=0;
	private String mpixels3BookMark="";
	private boolean decodeEpubFlag=false;
	private boolean finishDecodeFlag=false;
private ArrayList<StorePdfIntData> PdfBmpBuf = new ArrayList<StorePdfIntData>();

	private HashMap<Integer, Integer> EpubRealPage = new HashMap<Integer, Integer>();

}
