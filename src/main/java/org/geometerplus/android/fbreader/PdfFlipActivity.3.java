package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;
import org.valvivia.zlibrary.ui.android.R;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener{

	private static String mSharedPreferencesName ="android.rk.PdfFlipActivity";
	private static String mZoomIndexKey = "SelectZoomIndexKey";
	private  PdfFlipView mPdfFlipView ;
    private  ArrayList<String> pSaveArray = new ArrayList<String>();
    private  ArrayList<Integer> pPageArray = new ArrayList<Integer>();
    private  ArrayList<String> pPageMarkArray = new ArrayList<String>();
    private List<String> filePathList = new ArrayList<String>();
    public static String mCurrentBookMark ; 
    private boolean lastflag = false; 
    private boolean decodeEpubFlag = false;
    private boolean  decodePdfFlag = false;
    private boolean decodeErrorFlag = false;
    private Thread  showBookTocThread = null;	
    private boolean getOutLineFlag= false;

    private final static int AutoNextPage = 7;		
    private boolean returnBtFlag = true;
    private autoNextPageThread autoNextPageThread;
    private AlertDialog alert1;
	private int autoTime = 0 ;  //  0, 15, 30, 60, 90, 120 
	private int selectAutoTime =0;
	private int autoTimeTemp = 0 ;    //  0, 15, 30, 60, 90, 120 
	private int selectAutoTimeTemp = 0;
	private  boolean firstInAutoFlip = true;
	private  boolean finishDecodeFlag = false;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	private int mEpubFlipIndex = 1;
	private int mEpubFirstLastFlag = 0;
	public static boolean isOritationChanged = false;
	public static String mSaveBookMark = "";
	private ProgressDialog pd = null; 	
	private int mStatusBarHeight = 40;
	private int mCurrentZoomIndex = 0;
	private int mLastZoomIndex = 0;
	private PdfBookReader mPdfBookReader;
	private float[] mZoomArray = new float[5];
	private boolean isExitSaveBookMark = false;
	private Thread resolventNextPageThread = null;
    private boolean resolventNextPageFlag = true;
    private String fileToOpen = null;
    private boolean isFullScreen = false;
    private Bitmap mZoomBmp =null;
    private GetSingleZoomBmpThread mGetSingleZoomBmpThread = null;
    showRealZoomBmpThread mshowRealZoomBmpThread= null;
    private int mFlipNextRealIndex = 0;
    private boolean isZoomBmpRecycle = false;
    private String mpixels3BookMark = "";
	
	class autoNextPageThread extends Thread {
		public  void run() { 
		     Message msg = new Message();
		     msg.what = 0 ;
		     autoNextPageHandlerMessageHandler.sendMessage(msg);		          		   
		}		 	     
	}

	private void resolventNextPage() {
		resolventNextPageThread = new Thread(new Runnable() {
			public void run() {
				if (!decodeErrorFlag) {
					resolventNextPageFlag = false;
					decodeEpubFlag = false;				
					mStatusBarHeight = isFullScreen?0:40;
					if (PdfUtil.mimetype == 2 && returnBtFlag) {
						finishDecodeFlag = false;
						if (!isOritationChanged) {
							if (mEpubFirstLastFlag == 1 || mEpubFirstLastFlag == -2) {
								mPdfFlipView.thread.pixels3 = new int[mPdfFlipView.mEpubBufferLen];
								mPdfFlipView.FormOneDefaultBmpNew(mPdfFlipView.thread.pixels3);
								mPdfFlipView.thread.pixels2 = new int[mPdfFlipView.mEpubBufferLen];
								System.arraycopy(mPdfFlipView.thread.pixels3, 0, mPdfFlipView.thread.pixels2, 0,mPdfFlipView.thread.pixels3.length);
							} else {
								mPdfFlipView.thread.pixels3 = new int[mPdfFlipView.mEpubBufferLen];	
							    int zoomflag = (int) mZoomArray[mCurrentZoomIndex];
								StorePdfIntData curStorePdfIntData = mPdfBookReader
										.decodeFlipEpubNew(mEpubFlipIndex + 1, zoomflag, mDeviceWidth, mDeviceHeight- mStatusBarHeight, 0, -1, -1, -1, -1, "", mPdfFlipView.thread.pixels3);
								if (curStorePdfIntData != null) {
									mPdfFlipView.mEbookWidth = curStorePdfIntData.getPdfWidth();
									mPdfFlipView.mEookHeight = curStorePdfIntData.getPdfHeight();
									mFlipNextRealIndex = mPdfBookReader.getEpubPageIndex();
									mpixels3BookMark = curStorePdfIntData.getEbookmark();
									mPdfFlipView.thread.pixels2= new int[mPdfFlipView.mEpubBufferLen];	
									mPdfFlipView.FormOneDefaultBmpNew(mPdfFlipView.thread.pixels2);
									if(mPdfBookReader.getEpubPageflag() == 1){
										lastflag  = true;
									}
									mPdfFlipView.changePics(mPdfFlipView.thread.bookAddr, mPdfFlipView.thread.pixels1, mPdfFlipView.thread.pixels2,
											mPdfFlipView.thread.pixels3);
								}

							}
						}
					}
					decodeEpubFlag = true;
					decodePdfFlag = true;
					resolventNextPageFlag = true;
					finishDecodeFlag = true;
			    	LOG("resolventNextPage");
					Message mm = new Message();
					mm.what = 18;
					mMessageHandler.sendMessage(mm);
					Message m = new Message();
					m.what = 21;
					mMessageHandler.sendMessage(m);
				}
			}
		});
		resolventNextPageThread.start();
	}

	private void ShowProgressDialog(int resid){
		 String Dilog_wait = getResources().getString(resid);  
		 pd = ProgressDialog.show(this, null, Dilog_wait, true, true);
	}

	private void DismissProgressDialog(){
		if(pd != null){
			pd.dismiss();
			pd = null;
		}
	}

	private void jumpExitSaveBookMarks() {

		List<String> startStrList = new ArrayList<String>();
		List<String> textStrList = new ArrayList<String>();
		List<String> zoomStrList = new ArrayList<String>();
		
		String fName = PdfUtil.mpath.trim();
		String fileName = fName.substring(fName.lastIndexOf("/")+1);
		
		String myfilepathStr ="";
		 for (int i = 0 ; i <filePathList.size();i++){
			 String str = filePathList.get(i);
				 if(myfilepathStr.trim().length() > 0){
					 myfilepathStr = myfilepathStr + "/"+str;
				 }else {
					 myfilepathStr = "/"+str;
				 }
		 }
		
       File myfilepath = new File(org.valvivia.fbreader.Paths.BookExitMarksDirectory() + myfilepathStr);
	   if(myfilepath.isDirectory()){
		     File [] list = myfilepath.listFiles();
		     for(int i=0 ;i <list.length;i++){
		    	   if(list[i].isFile()) {
		    		   String fileBookName = list[i].getName();		    		  
		    		   if((fileName+".annot").equals(fileBookName)){		    			   
		    			   XMLUtilities.resolveExitXML(startStrList, textStrList,zoomStrList,list[i]);
		    		  }		    				    		  
		      }	          
	    }
	}
	   
    if (startStrList.size() > 0) {
			for (int i = 0; i < startStrList.size(); i++) {
				String startStr = startStrList.get(i);
				String textStr = textStrList.get(i);
				String zoomStr = "0";
				if (zoomStrList.size() > 0) {
					try {
						zoomStr = zoomStrList.get(i);
					} catch (Exception e) {
						zoomStr = "0";	
						e.printStackTrace();
					}
				}
				if (textStr.equals("exit-bookmarks") && startStr.length() > 0) {					
					mCurrentBookMark = startStr;
					mSaveBookMark = startStr;
					try {
						if (!Paths.isPdfFile(fileToOpen)) {
							mCurrentZoomIndex = Integer.valueOf(zoomStr);
							SharedPreferences settings = getSharedPreferences(
									mSharedPreferencesName, 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt(mZoomIndexKey, mCurrentZoomIndex);
							editor.commit();
							mLastZoomIndex = mCurrentZoomIndex;
						}
						 mMessageHandler.sendEmptyMessageDelayed(25, 0);
					} catch (NumberFormatException e) {
						mCurrentZoomIndex = 0;
						e.printStackTrace();
					}
					System.out.println("===============mCurrentBookMark===================" + mCurrentZoomIndex);
					isExitSaveBookMark = true;
					break;
				}
			}
		}
		
	}
	
	private void AutoNextPage() { 
		final CharSequence[] items = { getText(R.string.manual),
				getText(R.string.seconds15), getText(R.string.seconds30),
				getText(R.string.seconds60), getText(R.string.seconds90),
				getText(R.string.seconds120) };

		int init = R.string.auto_nextpage_title;
		switch (selectAutoTime){  //  0, 15, 30, 60, 90, 120 
	     case 0:
		   	autoTime = 0;
		 	break;
	     case 1:
		     autoTime = 15;
		     break;
	     case 2:
		     autoTime = 30;
		    break;
	     case 3:
		     autoTime = 60;
		    break;
	     case 4:
		   	autoTime = 90;
		    break;
	     case 5:
		   	autoTime = 120;
		    break;
	   }
			
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setIcon(null)
				.setTitle(init)
				.setSingleChoiceItems(items, selectAutoTime,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								switch (whichButton) {
								case 0:
									autoTimeTemp = 0;
									selectAutoTimeTemp = 0;
									break;
								case 1:
									autoTimeTemp = 15;
									selectAutoTimeTemp = 1;
									break;
								case 2:
									autoTimeTemp = 30;
									selectAutoTimeTemp = 2;
									break;
								case 3:
									autoTimeTemp = 60;
									selectAutoTimeTemp = 3;
									break;
								case 4:
									autoTimeTemp = 90;
									selectAutoTimeTemp = 4;
									break;
								case 5:
									autoTimeTemp = 120;
									selectAutoTimeTemp = 5;
									break;
								}
							}
						})
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								autoTime = autoTimeTemp;
								selectAutoTime = selectAutoTimeTemp;
								LOG("select autoTime=" + String.valueOf(autoTime) + "==" + String.valueOf(whichButton));
								autoNextPageHandlerMessageHandler
										.removeMessages(0);
								if(autoNextPageThread!=null){
									try {
										autoNextPageThread.join();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								firstInAutoFlip = true; 
								if (autoTime != 0) {
									  autoNextPageThread = new autoNextPageThread(); 
								    	autoNextPageThread.start();
								} else {
									autoNextPageHandlerMessageHandler
											.removeMessages(0);
									if(autoNextPageThread !=null){
										try {
											autoNextPageThread.join();
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									selectAutoTime = 0;
									firstInAutoFlip = true;
								}
							}
						})

				.setNegativeButton(R.string.cancel_auto,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});

		alert1 = alert.create();
		alert1.show();
	}
	  
	  private void exitSaveBookMarks(){
		    
		    String fName = PdfUtil.mpath.trim();
			String fileName = fName.substring(fName.lastIndexOf("/")+1);
			boolean hasExitBookMarks = false;
			StringBuffer tembuff = new StringBuffer(); 				
			String myfilepathStr ="";
			for (int i = 0 ; i <filePathList.size();i++){
				 String str = filePathList.get(i);
					 if(myfilepathStr.trim().length() > 0){
						 myfilepathStr = myfilepathStr + "/"+str;
					 }else {
						 myfilepathStr = "/"+str;
					 }
			 }
		    File myfilepath = new File(org.valvivia.fbreader.Paths.BookExitMarksDirectory() + myfilepathStr);
		    File [] list = myfilepath.listFiles();		   
		    if(list !=null){
		    for(int i=0 ;i <list.length;i++){
		    	   if(list[i].isFile()) {
		    		   String fileBookName = list[i].getName();
		    		   if((fileName+".annot").equals(fileBookName)){		    		    			 		    			  			    			 
								try {
									FileReader  fr = new FileReader(list[i]);
									BufferedReader in = new BufferedReader(fr);
									while (true) {
										String str = in.readLine();
										if (str == null)
											break;
										tembuff.append(str.trim());
									}
									if(tembuff.toString().contains("exit-bookmarks")){
										hasExitBookMarks = true;
									}else{
										hasExitBookMarks = false;
									}
									in.close();							
								} catch (IOException e) {								
									e.getStackTrace();
								}							
		    		  }			    				    		  
		      }	          
	    }
	 }
		 if(hasExitBookMarks){
		    	String bookMarkName = org.valvivia.fbreader.Paths.BookExitMarksDirectory()+myfilepathStr+"/"+
					fileName+".annot";	
				XMLUtilities.updateXML(bookMarkName, "exit-bookmarks");
		 }
		 saveExitBookMark(fileName, "exit-bookmarks");			    	  
		 SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, 0);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putInt(mZoomIndexKey, mCurrentZoomIndex);
		 editor.commit();
	  }
	  
		private void showBookInfoDialog() {
			LayoutInflater factory = LayoutInflater.from(this);
			final View bookInfoView = factory.inflate(R.layout.book_info, null);
			TextView title = (TextView) bookInfoView.findViewById(R.id.book_info_title);
			title.setText((mPdfBookReader.getpdfinfo(0).trim().length() == 0 ? getString(R.string.str_unknown) : mPdfBookReader.getpdfinfo(0).trim()));
			TextView author = (TextView) bookInfoView.findViewById(R.id.book_info_author);
			author.setText((mPdfBookReader.getpdfinfo(3).trim().length() == 0 ? getString(R.string.str_unknown) : mPdfBookReader.getpdfinfo(3).trim()));
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setIcon(null);
			alert.setTitle(R.string.str_bookinifo);
			alert.setView(bookInfoView);
			alert.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert1 = alert.create();
			alert1.show();
		}
			  
		  private void showBookTocInfo(){
				showBookTocThread = new Thread(new Runnable() {				
					public void run() {	
					    Looper.prepare();
					    pPageArray.clear();
						pPageMarkArray.clear();
						pSaveArray.clear();
						getOutLineFlag = false;
						setUpOutLineItems(0);	
					 if(!getOutLineFlag){
					   Intent mBroadIntent=new Intent("action.showBookTocAction");
					   sendBroadcast(mBroadIntent);
					  }
				  }
			});
			showBookTocThread.start();		
		}
		
	
	private void ExitPdfFlipActivity() {
		if(mZoomBmp != null){
			mZoomBmp.recycle();
			mZoomBmp = null;
			isZoomBmpRecycle = true;
		}
		if(resolventNextPageThread != null){
			try {
				resolventNextPageThread.join();
				resolventNextPageThread =  null;
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}
		if(mGetSingleZoomBmpThread != null){
			try {				
				mGetSingleZoomBmpThread.join();
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}
		if(mshowRealZoomBmpThread != null){
			try {				
				mshowRealZoomBmpThread.join();
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
		}
		if (mPdfFlipView != null) {
			mPdfFlipView.StopPdfFilp();
		}

		if(mPdfBookReader !=null){
			mPdfBookReader.CancleAdobeDecode();
			mPdfBookReader.close();
		}
	}
}
