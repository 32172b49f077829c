package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.valvivia.fbreader.Paths;
import org.valvivia.zlibrary.ui.android.R;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	private static String mSharedPreferencesName = "android.rk.PdfFlipActivity";
    private static String mZoomIndexKey = "SelectZoomIndexKey";
    public static String mCurrentBookMark;//书签的值
    private PdfFlipView mPdfFlipView;
    private boolean isFullScreen;
    public static boolean isOritationChanged = false;
    private static long zoomButtonClock;


    public static int mBackUpCurrentFlipBmpIndex = 1;
    public static int mBackUpEpubFlipIndex = 1;
    public static String mSaveBookMark="";
    private AlertDialog alert1;
    ImageView bookMarkImageView;

    private List<String> filePathList = new ArrayList<>();
    private boolean lastflag = false;
    private int mTotalpages = 0;
    private int mCurrentFlipBmpIndex = 1;
    private int mEpubFlipIndex = 1;
    private int mEpubJudgeOrZoom = 0;
    private boolean mEpubZoomState = false;
    private int mCurrentZoomIndex = 0;
    private int mDefaultZoomIndex = 1;
    private int mSelectZoomIndex = 0;
    private int mLastZoomIndex = 0;
    private String fileToOpen = null;
    int mCount = 1;
    private ArrayList<StorePdfIntData> PdfBmpBuf = new ArrayList<>();
    private HashMap<Integer, Integer> EpubRealPage = new HashMap<>();

	private boolean saveBookMark(String bookName, String bookMarkName)
    {
        initBookMarks();
        String xmlStr= XMLUtilities.writeXml(bookName, bookMarkName, mCurrentBookMark, mCurrentZoomIndex);
        String myfilepathStr="";
        for (int i=0;i<filePathList.size();i++)
        {
            String str=filePathList.get(i);
            if (myfilepathStr.trim().length()>0)
            {
                myfilepathStr=myfilepathStr+"/"+str;
            }
            else
            {
                myfilepathStr="/"+str;
            }
        }
        boolean returnFlat=XMLUtilities.WriteFile(Paths.BookMarksDirectory()+ myfilepathStr+"/"+bookName+".annot", Paths.BookMarksDirectory(), Paths.BookMarksDEDirectory(), xmlStr, filePathList);
        return returnFlat;
    }
    /**
     * 退出时保存书签
     * @param bookName
     * @param bookMarkName
     * @return
     */
    private boolean saveExitBookMark(String bookName, String bookMarkName)
    {
        mSaveBookMark=mCurrentBookMark;
        String xmlStr= XMLUtilities.writeXml(bookName, bookMarkName,  mCurrentBookMark, mCurrentZoomIndex);
        String myfilepathStr="";
        for (int i=0;i<filePathList.size();i++)
        {
            String str=filePathList.get(i);
            if (myfilepathStr.trim().length()>0)
            {
                myfilepathStr=myfilepathStr+"/"+str;
            }
            else
            {
                myfilepathStr="/"+str;
            }
        }
        boolean returnFlat=XMLUtilities.WriteFile(Paths.BookExitMarksDirectory()+ myfilepathStr+"/"+bookName+".annot", Paths.BookExitMarksDirectory(), Paths.BookExitMarksDEDirectory(), xmlStr, filePathList);
        return returnFlat;
    }



    private void ShowSelectZoomIndexDialog()
    {
        SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, Activity.MODE_PRIVATE);
        final int lastZoomIndex = settings.getInt(mZoomIndexKey, mDefaultZoomIndex);

        mSelectZoomIndex = mCurrentZoomIndex;
        mLastZoomIndex = lastZoomIndex;
        int resId; 
        int zoomId;
		if (Paths.isPdfFile(fileToOpen)) {
	    	resId = R.array.array_zoom;
	    	zoomId =R.string.str_zoom;
		}else {
			resId = R.array.array_epub_zoom;
			zoomId = R.string.str_font_size;
		}
    	AlertDialog.Builder alert = 
        	new AlertDialog.Builder(this)
        			.setIcon(null)
        			.setTitle(zoomId)
                    .setSingleChoiceItems(
                    		resId, 
                    		lastZoomIndex,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	mSelectZoomIndex = whichButton;
                                }
                            }
                     )
                     .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog, int whichButton) {
		                        mCurrentZoomIndex = mSelectZoomIndex;
		                       
		                        SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, Activity.MODE_PRIVATE);
		                        SharedPreferences.Editor editor = settings.edit();
		                        editor.putInt(mZoomIndexKey, mCurrentZoomIndex);
		                        editor.commit();
		                        
		                        if( mLastZoomIndex != mCurrentZoomIndex){
		                        	if(PdfUtil.mimetype==2){
		                        		mEpubZoomState = true;
			                        	mEpubJudgeOrZoom = 1;
		                        	}
		                        	Message m = new Message();
			                        m.what = 5;
			                		mMessageHandler.sendMessage(m);
		                        	
		                        	zoom_button.setBackgroundResource(2130837561+mCurrentZoomIndex);
		                        }
	                     }
	                 });
     	alert1 = alert.create();
     	alert1.show();
    }

    /**
     * 跳转至指定页
     */
    private void ShowJumpPageDialog() {		
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.pdf_jump_page, null);
		final TextView txtTotalPageNum = (TextView) textEntryView.findViewById(R.id.pdf_jumppage_totalnum_id);
		
		txtTotalPageNum.setTextColor(Color.RED);
		txtTotalPageNum.setText(" /"+ mTotalpages);
		final EditText judgePageText = (EditText) textEntryView.findViewById(R.id.pdf_jumppage_edit);
		judgePageText.setHint(""+mCurrentFlipBmpIndex);
		
		AlertDialog.Builder alert = 
			new AlertDialog.Builder(this).setIcon(null)
			.setTitle(R.string.pdf_jumppage_title)
		    .setView(textEntryView)
		    .setPositiveButton(R.string.alert_dialog_ok,
		            new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        	CharSequence judgePagecontent = judgePageText.getText();
	           		
		        	String strjudgePage = new String(judgePagecontent.toString());
	           		if(strjudgePage.equals("")){
	           			showtoast(R.string.inputempty);
	           		}else {
		        		 try {		        			
		                     int inputpage=Integer.valueOf(strjudgePage);
		                     if(inputpage > mTotalpages || inputpage <= 0) {
		                    	 showtoast(R.string.inputexceed);
		                     }else {		                    	 
		                     	 if(inputpage!=mCurrentFlipBmpIndex){
		                     		 if(Paths.isPdfFile(fileToOpen))
			                     		mCurrentFlipBmpIndex = inputpage;
		                     		 if(!Paths.isPdfFile(fileToOpen)){
		                     			 mEpubJudgeOrZoom = 0;
		                     			 mEpubFlipIndex = inputpage;
		                     		 }
		     						 Message m = new Message();
		     						 m.what = 5;
		     						 mMessageHandler.sendMessage(m);
		                     	 	}
		                     	judgePageText.setText("");
		                     }
		                }catch(Exception ex) {
		                		showtoast(R.string.jump_page_number_invalid);
								LOG("inputpage number error:" + ex.toString());
		                }
	           		} 
		        }
		    })
		    .setNegativeButton(R.string.alert_dialog_cancel,
		            new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    });
		    alert1 = alert.create();
		    alert1.show();
    }
    
    /**
     * 改变屏幕方向: 横屏改竖屏/竖屏改横屏
     */
	private void ChangeScreenOrientation(){
		if(mPdfFlipView.mGetCurPageWorkerThread!=null)
        {
			try {
			mPdfFlipView.mGetCurPageWorkerThread.join();
			mPdfFlipView.mGetCurPageWorkerThread=null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		synchronized(PdfBmpBuf) {
			if (PdfBmpBuf != null) {
			 PdfBmpBuf.clear();
			}
		}
		if(PdfUtil.mimetype==2){
			
			synchronized(EpubRealPage){
				if(EpubRealPage != null){
					EpubRealPage.clear();
				}
			}
		}
		if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    		
    	}else if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);    		
    	}    	
		isOritationChanged = true;
		Log.e("PdfFlipActivity", "mCurrentBookMark = "+mCurrentBookMark);
		mBackUpCurrentFlipBmpIndex = mCurrentFlipBmpIndex;
		mBackUpEpubFlipIndex = mEpubFlipIndex;
		if(PdfUtil.mimetype==2 && mBackUpCurrentFlipBmpIndex >= mTotalpages){
			mBackUpEpubFlipIndex = mTotalpages;
		}
		ExitPdfFlipActivity();
		
	}
	
	/**
	 * 点击menu键时，出现的界面
	 */
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu)
	 {
		 final int idGroup1 = Menu.NONE;
		 final int ZoomInOutitem = Menu.NONE;
		 final int JumpPageitem = 1;
		 final int BookMarkItem = 2;
		 final int BookTocItem = 3;
		 final int BookInfoItem = 4;
		 final int AutoNextPageItem = 5;
		 
		 Log.d( "PdfFlipActivity", "the onCreateOptionsMenu is now");
		 if (Paths.isPdfFile(fileToOpen))
		 {
			 menu.add(idGroup1, Menu.FIRST + 1, ZoomInOutitem, R.string.str_zoom)
	                .setIcon(R.drawable.ic_list_plus);
		 }else {
			 menu.add(idGroup1, Menu.FIRST + 1, ZoomInOutitem, R.string.str_font_size).setIcon(R.drawable.ic_list_plus);
		 }
		 
		 menu.add(idGroup1, Menu.FIRST + 2, JumpPageitem, R.string.str_jumppage)
	                .setIcon(R.drawable.ic_menu_jumppage).setVisible(true);
		 menu.add(idGroup1, Menu.FIRST + 4, BookMarkItem, R.string.book_mark)
	                .setIcon(R.drawable.ic_menu_bookmarks);			 
		 if (PdfUtil.flowtype == 1)
		 menu.add(idGroup1, Menu.FIRST + 5, BookTocItem, R.string.book_toc)
	                .setIcon(R.drawable.ic_menu_toc);
		 menu.add(idGroup1, Menu.FIRST + 3, BookInfoItem, R.string.str_bookinifo)
                .setIcon(R.drawable.ic_menu_bookinfo);
		 
		 menu.add(idGroup1, Menu.FIRST + 6, AutoNextPageItem, R.string.auto_nextpage_title)
         		.setIcon(R.drawable.ic_tab_selected_library_recent);		 
		  return true;
	  }
	 
	 /**
	  * 选择菜单具体项 
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
		 Message m = new Message();
		 switch(item.getItemId())
		 {
		 case Menu.FIRST + 1:
			 m.what = 6;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 2:
			 m.what = 7;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 3:
			 m.what = 19;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 4:
			 m.what = 16;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 5:
			 m.what = 17;
			 mMessageHandler.sendMessage(m);
			 break;
		case Menu.FIRST + 6:
			m.what = 24;
			mMessageHandler.sendMessage(m);
			break;
		 }
		 
		 if (item.getItemId() != Menu.NONE) lastflag = false;
	
		 return true;
	 }
	 
	private void showtoast(int stingid){
		Toast.makeText(this, stingid, Toast.LENGTH_SHORT).show();
	}

	private TextView mPageNum = null;//显示页数

	/**
	 * 设置页数信息
	 */
	private void ShowPageNum(){
		mPageNum.setText("");
		if (mCurrentZoomIndex > mDefaultZoomIndex && Paths.isPdfFile(fileToOpen)) {
			pdfZoomLeft.setVisibility(View.VISIBLE);
			pdfZoomRight.setVisibility(View.VISIBLE);
		}else {
			pdfZoomLeft.setVisibility(View.INVISIBLE);
			pdfZoomRight.setVisibility(View.INVISIBLE);
		}
		
		StringBuilder sb = new StringBuilder();
		if (mCurrentFlipBmpIndex > mTotalpages || mCurrentFlipBmpIndex < 0)
			mCurrentFlipBmpIndex = 1;
		sb.append(mCurrentFlipBmpIndex + "/");
		sb.append("" + mTotalpages);
		mPageNum.setText(sb.toString() +" ");
	}

	/**
	 * 显示缩放提醒对话框
	 * @param isMax
	 */
	private void ShowZoomWarningDialog(boolean isMax) {
		
		int textId;
		if (isMax)
			textId = R.string.notice_max;
		else 
			textId = R.string.notice_min;
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
    	.setIcon(null)
    	.setTitle(R.string.notice)
        .setMessage(textId)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
   
            }
        });
		alert.show();		
	}

	ImageView light_button, zoom_button, pdfZoomLeft,
			pdfZoomRight;

	@Override
	public void onClick(View v) {
		SharedPreferences settings = getSharedPreferences(mSharedPreferencesName,
				Activity.MODE_PRIVATE);
		final int lastZoomIndex = settings.getInt(mZoomIndexKey, mDefaultZoomIndex);

		mSelectZoomIndex = mCurrentZoomIndex;
		mLastZoomIndex = lastZoomIndex;

		switch (v.getId()) {

		case R.id.bookfav:// 点击书签标志后，加入书签的场景
			Message m = mMessageHandler.obtainMessage(16);
			m.what = 16;
			mMessageHandler.sendMessage(m);
			break;
			
			
		case R.id.bookmark_imageview://点击书签看书签详细的场景
			if( bookMarkImageView.isShown() )
				mMessageHandler.sendEmptyMessage( 32 );
			
			break;
			
			
		case R.id.bookback: {// 全屏操作
				long currentThreadTimeMillis = System.currentTimeMillis();
				if (zoomButtonClock > 0
						&& (currentThreadTimeMillis - zoomButtonClock < 1500)) {
					return;
				}
				zoomButtonClock = currentThreadTimeMillis;

				isFullScreen = !isFullScreen;
				Window win = getWindow();
				WindowManager.LayoutParams winParams = win.getAttributes();
				if (isFullScreen)
					winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				else
					winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				win.setAttributes(winParams);
				initConfigurationChange();
			}
			break;
			
			
		case R.id.light_button:// 点击调节屏幕亮度按钮的场景
			if (light_button == null) {
				Log.d("PdfFlipActivity",
						"  ______ light_button = null ____ error~~~~~");
			}
			mCount++;
			if (mCount > 5) {
				mCount = 1;
			}
			BitmapDrawable lightb = (BitmapDrawable) light_button
					.getBackground();
			lightb.getBitmap().recycle();
			lightb.setCallback(null);// 回收内存
			Bitmap lightbm = BitmapFactory.decodeResource(getResources(),
					2130837616 + (mCount - 1));
			BitmapDrawable lightbd = new BitmapDrawable(getResources(), lightbm);
			light_button.setBackgroundDrawable(lightbd);
			
			brightnessMax(mCount * 0.2F);
			
			SharedPreferences.Editor edit = getSharedPreferences(
					"SP_light", MODE_WORLD_WRITEABLE).edit();
			edit.putFloat("mscreen", mCount * 0.2F);
			edit.commit();
			break;
			
		case R.id.zoom_button: // 每次点击时更改放大倍数
		{
			long currentThreadTimeMillis = System.currentTimeMillis();
			if (zoomButtonClock > 0
					&& (currentThreadTimeMillis - zoomButtonClock < 1500)) {
				return;
			}
			zoomButtonClock = currentThreadTimeMillis;

			if (zoom_button == null) {
				Log.d("PdfFlipActivity",
						"___ zoom_button = null__error---------");
			}
			
			int zoomImaged;
			if (mCurrentZoomIndex >= 3){
				mCurrentZoomIndex = 0;
				zoomImaged = 2130837561 + mCurrentZoomIndex;	
			}else{
				zoomImaged = 2130837561 + ++mCurrentZoomIndex;	
			}				
			
			Bitmap zoombm = BitmapFactory.decodeResource(getResources(),
					zoomImaged);
			BitmapDrawable zoombd = new BitmapDrawable(getResources(), zoombm);
			zoom_button.setBackgroundDrawable(zoombd);
		}
			break;
			
		case R.id.pdfZoomLeft:// 左拖
			if (mCurrentZoomIndex > mDefaultZoomIndex)
				mPdfFlipView.DecodePrePage();
			break;

		case R.id.pdfZoomRight:// 右拖
			if (mCurrentZoomIndex > mDefaultZoomIndex)
				mPdfFlipView.DecodeNextPage();
			break;
			
		case R.id.zoomOut:// 点击缩小按钮的场景
			Log.d("PdfFlipActivity", "content is now \n");
			if (mCurrentZoomIndex > 0)
				--mCurrentZoomIndex;
			else 
				ShowZoomWarningDialog(false);
			break;

		case R.id.zoomIn:// 点击放大按钮的场景
			if (mCurrentZoomIndex < 4)
				++mCurrentZoomIndex;
			else 
				ShowZoomWarningDialog(true);
			break;

		default:
			break;
		}
		

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(mZoomIndexKey, mCurrentZoomIndex);
		editor.commit();
		if (mLastZoomIndex != mCurrentZoomIndex) {
			if(PdfUtil.mimetype==2){
				mEpubZoomState = true;
				mEpubJudgeOrZoom = 1;
			}
			Message m = new Message();
			m.what = 5;
			mMessageHandler.sendMessage(m);
		}
	}
	private void brightnessMax(float lightness){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = lightness;
		getWindow().setAttributes(lp);
	}
	
	
}
