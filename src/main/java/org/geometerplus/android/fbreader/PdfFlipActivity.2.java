package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.MivaTra.MivaTra;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;
import org.valvivia.zlibrary.ui.android.R;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener{
	private static String mSharedPreferencesName = "android.rk.PdfFlipActivity";// 存放书籍的适应窗口的标志位
	private static String mZoomIndexKey = "SelectZoomIndexKey";	// 缩放索引关键字
	public static boolean isOritationChanged = false;// 设备旋转
	public static int mBackUpCurrentFlipBmpIndex = 1;// 备份的当前flip位图索引
	public static int mBackUpEpubFlipIndex = 1;// 备份的EPUB FlipView索引
	public static String mSaveBookMark = "";// 保存书签
	public static String mCurrentBookMark;
	private PdfBookReader mPdfBookReader;
	public static boolean homeExitDecodeFlag = false;

	private PdfFlipView mPdfFlipView;
	private BroadcastReceiver mReceiver;

	ImageView bookBack;
	ImageView bookMarkImageView;
	ImageView light_button;
	ImageView zoom_button;
	private boolean isFullScreen;

	private AlertDialog alert1;
	private autoNextPageThread autoNextPageThread;
	private boolean decodeEpubFlag = false;// 解码标志
	private boolean decodePdfFlag = false;	// 解码标志
	private boolean toastShowFlag = false;// toast 提示标志
	private boolean destroyAllDataFlag = false;	// 销毁所有数据
	private boolean onPauseNoDestroy = false;
	private returnBtThread returnBtThread = null;
	private Thread showBookTocThread = null;
	private boolean getOutLineFlag = false;
	private boolean returnBtFlag = true;							// 返回键标志
	private boolean finishDecodeFlag = false;
	private int mTotalpages = 0;
	private int mCurrentpage = 0;// 当前PDF页数
	private int mCurrentFlipBmpIndex = 1;// 当前FlipView索引
	private int mEpubFlipIndex = 1;// EPUB FlipView索引
	private int mEpubJudgeOrZoom = 0;	// 判断是否是缩放
	private boolean mEpubZoomState = false;// EPUB缩放标记
	private ProgressDialog pd = null;
	private int mDeviceOrientation = 0;// 当前的设备方向

	private int mCurrentZoomIndex = 0; // 当前缩放配置项的索引
	private int mDefaultZoomIndex = 1;
	private int mLastZoomIndex = 0;		// 上一次的索引对象
	private float[] mZoomArray = new float[5];	// 缩放级别数组
	private boolean isEnterinitConfigurationChange = false;
	public IntBuffer mBmpBuf = null;
	public Bitmap oneBitmap = null;
	public boolean isResponseKeyAndTouch = false;
	private Thread resolventNextPageThread = null;
	private boolean isZoomBmpRecycle;
	private String fileToOpen = null;
	int mCount = 1;
	private Bitmap mZoomBmp = null;
	private GetSingleZoomBmpThread mGetSingleZoomBmpThread = null;
	showRealZoomBmpThread mshowRealZoomBmpThread = null;
	private ArrayList<StorePdfIntData> PdfBmpBuf = new ArrayList<StorePdfIntData>();
	private HashMap<Integer, Integer> EpubRealPage = new HashMap<Integer, Integer>();

	class autoNextPageThread extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			autoNextPageHandlerMessageHandler.sendMessage(msg);
		}
	}

	class returnBtThread extends Thread
	{
		public void run()
		{
			Message msg = new Message();
			msg.what = 0;
			returnBtHandlerMessageHandler.sendMessage(msg);
		}
	}

	private void initBackground() {
		if (mCount > 5)
		{
			mCount = 1;
		}

		Bitmap lightbm = BitmapFactory.decodeResource(getResources(), 2130837616 + (mCount - 1));
		BitmapDrawable lightbd = new BitmapDrawable(getResources(), lightbm);
		light_button.setBackgroundDrawable(lightbd);

		Bitmap bookMarkImagebm = BitmapFactory.decodeResource(getResources(), R.drawable.readed_tips);
		BitmapDrawable bookMarkImagebd = new BitmapDrawable(getResources(), bookMarkImagebm);
		bookMarkImageView.setBackgroundDrawable(bookMarkImagebd);

		int bookbackId;

		if (isFullScreen)
		{
			bookbackId = R.drawable.fullscreen_button_on;
		}
		else
		{
			bookbackId = R.drawable.fullscreen_button_off;
		}

		Bitmap fullscreenbm = BitmapFactory.decodeResource(getResources(), bookbackId);
		BitmapDrawable fullscreenbd = new BitmapDrawable(getResources(), fullscreenbm);
		bookBack.setBackgroundDrawable(fullscreenbd);

		Bitmap zoombm = BitmapFactory.decodeResource(getApplication().getResources(), R.drawable.font_01);
		BitmapDrawable zoombd = new BitmapDrawable(getApplication().getResources(), zoombm);
		zoom_button.setBackgroundDrawable(zoombd);

		Message obtainMessage = mMessageHandler.obtainMessage(32);
		if (!"".equals(PdfFlipActivity.mSaveBookMark)
				&& PdfFlipActivity.mCurrentBookMark.equals(PdfFlipActivity.mSaveBookMark)) {
			obtainMessage.arg1 = 1;
		} else {
			obtainMessage.arg1 = 2;
		}
		mMessageHandler.sendMessage(obtainMessage);
	}

	private void initConfigure() {
		// 获取备份的显示模式的索引
		initZoomParameter();

		if (PdfFlipActivity.isOritationChanged) {
			mCurrentFlipBmpIndex = PdfFlipActivity.mBackUpCurrentFlipBmpIndex;
			mEpubFlipIndex = PdfFlipActivity.mBackUpEpubFlipIndex;
		}
	}

	// 清空书签数组链表
	private void clearBookMarks() {
		startList.clear();
		textList.clear();
		pSaveArray.clear();
		pPageMarkArray.clear();
		pPageArray.clear();
		if (alert1 != null) {
			alert1.dismiss();
		}
	}

	private ArrayList<String> pSaveArray = new ArrayList<String>();
	private ArrayList<Integer> pPageArray = new ArrayList<Integer>();
	private ArrayList<String> pPageMarkArray = new ArrayList<String>();
	final List<String> startList = new ArrayList<String>();
	final List<String> textList = new ArrayList<String>();

	private void ConfigurationChange()
	{
		if (resolventNextPageThread != null)
		{
			try
			{
				resolventNextPageThread.join();
				resolventNextPageThread = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (mPdfFlipView.mGetCurPageWorkerThread != null)
		{
			try
			{
				mPdfFlipView.mGetCurPageWorkerThread.join();
				mPdfFlipView.mGetCurPageWorkerThread = null;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		synchronized (PdfBmpBuf)
		{
			if (PdfBmpBuf != null)
			{
				PdfBmpBuf.clear();
			}

		}


		if (PdfUtil.mimetype == 2)
		{
			synchronized (EpubRealPage)
			{
				if (EpubRealPage != null)
				{
					EpubRealPage.clear();
				}

			}
		}

		// 设置旋转标记
		PdfFlipActivity.isOritationChanged = true;
		Log.e("PdfFlipActivity", "mCurrentBookMark = " + mCurrentBookMark);

		mBackUpCurrentFlipBmpIndex = mCurrentFlipBmpIndex;
		mBackUpEpubFlipIndex = mEpubFlipIndex;

		if (PdfUtil.mimetype == 2 && mBackUpCurrentFlipBmpIndex >= mTotalpages) {
			mBackUpEpubFlipIndex = mTotalpages;
		}

		if (null != mZoomBmp)
		{
			mZoomBmp.recycle();
			mZoomBmp = null;
			this.isZoomBmpRecycle = true;
		}

		if (mGetSingleZoomBmpThread != null)
		{
			try
			{
				mGetSingleZoomBmpThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (mshowRealZoomBmpThread != null)
		{
			try
			{
				mshowRealZoomBmpThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		Log.e("PdfFlipActivity", "Before CancleAdobeDecode");
		mPdfBookReader.CancleAdobeDecode();
		Log.e("PdfFlipActivity", "After CancleAdobeDecode");
		mPdfFlipView.FlipViewConfigurationChange();
	}

	// 初始化PDF解码器
	private void initPDFDecoder() {
		Log.d("in initPDFDecoder", "test");

		// 获取显示模式的配置信息
		initZoomParameter();

		if (null != PdfUtil.mpath) {
			mPdfBookReader = new PdfBookReader(this);
			Log.d("PdfFlipActivity", "initPDFDecoder PdfUtil.mpath = " + PdfUtil.mpath);

			int isOpenResult = this.mPdfBookReader.open(PdfUtil.mpath);
			if (isOpenResult != 100) {
				destroyAllDataFlag = true;
				onPauseNoDestroy = true;
				DismissProgressDialog();

				if (isOpenResult == 0) {
					Toast.makeText(this, R.string.open_book_error_message,
							Toast.LENGTH_SHORT).show();
				} else if (isOpenResult == 1) {
					Toast.makeText(this, R.string.book_expired,
							Toast.LENGTH_SHORT).show();
				} else if (isOpenResult == 2) {
					Toast.makeText(this, R.string.open_book_error_beyond_size,
							Toast.LENGTH_SHORT).show();
				}

				finish();

			} else {
				// EPUB格式时按设备方向设置页边距
				if (PdfUtil.mimetype == 2) {
					if (mDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						// 横屏时的边距
						mPdfBookReader.SetpdfMargins(80, 0, 80, 0);
					} else {
						mPdfBookReader.SetpdfMargins(100, 0, 70, 0);
					}
				}


				mTotalpages = this.mPdfBookReader.getPageCount();
				mCurrentpage = 1;
				mCurrentFlipBmpIndex = 1;

				if (PdfFlipActivity.isOritationChanged) {
					mCurrentFlipBmpIndex = PdfFlipActivity.mBackUpCurrentFlipBmpIndex;
					mEpubFlipIndex = PdfFlipActivity.mBackUpEpubFlipIndex;
				}
			}
		}
	}

	/**
	 * 初始化缩放参数
	 */
	private void initZoomParameter()
	{
		if (Paths.isPdfFile(fileToOpen)) {
			// PDF 缩放倍数
			mZoomArray[0] = 1.0f;
			mZoomArray[1] = 1.25f;
			mZoomArray[2] = 1.5f;
			mZoomArray[3] = 1.75f;
			mZoomArray[4] = 2.0f;
		}

		if (!Paths.isPdfFile(fileToOpen)) {
			// 非PDF的字号级别
			mZoomArray[0] = 12.0f;
			mZoomArray[1] = 14.0f;
			mZoomArray[2] = 16.0f;
			mZoomArray[3] = 18.0f;
			mZoomArray[4] = 20.0f;
		}

		if (Paths.isPdfFile(fileToOpen)) {
			SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(mZoomIndexKey, mDefaultZoomIndex);	// 默认存入1的缩放索引
			editor.commit();
			mCurrentZoomIndex = mDefaultZoomIndex;
			mLastZoomIndex = mCurrentZoomIndex;
		} else if (!Paths.isPdfFile(fileToOpen) && PdfFlipActivity.isOritationChanged) {
			SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, Activity.MODE_PRIVATE);
			mCurrentZoomIndex = settings.getInt(mZoomIndexKey, mDefaultZoomIndex);
			mLastZoomIndex = mCurrentZoomIndex;
		} else {
			SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			if (PdfUtil.mimetype == 1) {
				editor.putInt(mZoomIndexKey, mDefaultZoomIndex);	// 默认存入1的缩放索引

				editor.commit();
				mCurrentZoomIndex = mDefaultZoomIndex;
				mLastZoomIndex = mCurrentZoomIndex;
			}

			if (PdfUtil.mimetype == 2) {
				mCurrentZoomIndex = settings.getInt(mZoomIndexKey, mDefaultZoomIndex);
				mLastZoomIndex = mCurrentZoomIndex;
			}
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		boolean tmpfun = true;
		Log.e("PdfFlipActivity",
				"keycode = " + String.valueOf(keyCode) + "decodeEpubFlag=" + String.valueOf(decodeEpubFlag));

		getOutLineFlag = true;
		if (showBookTocThread != null)
		{
			try
			{
				showBookTocThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (keyCode == KeyEvent.KEYCODE_MENU && !decodeEpubFlag) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && !decodeEpubFlag && !finishDecodeFlag)
		{
			returnBtFlag = false;
			LOG("~~~returnBtFlag=" + String.valueOf(returnBtFlag));
			returnBtHandlerMessageHandler.removeMessages(0);
			if (returnBtThread != null)
			{
				try
				{
					returnBtThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			mPdfBookReader.CancleAdobeDecode();
			ShowProgressDialog(R.string.wait_title);
			returnBtThread = new returnBtThread();
			returnBtThread.start();
		}

		if(!isResponseKeyAndTouch){
			return true;
		}

		// 添加当前按键时设置当前进入onPause()中不销毁数据
		if(keyCode != KeyEvent.KEYCODE_DPAD_RIGHT &&
				keyCode != KeyEvent.KEYCODE_DPAD_LEFT &&
				keyCode != KeyEvent.KEYCODE_DPAD_DOWN &&
				keyCode != KeyEvent.KEYCODE_DPAD_UP &&
				keyCode != KeyEvent.KEYCODE_MENU)
		{
			LOG("onPauseNoDestroy=" + String.valueOf(onPauseNoDestroy));
			onPauseNoDestroy = true;
		}


		if (PdfUtil.mimetype == 1) {
			if (keyCode == KeyEvent.KEYCODE_BACK && !decodePdfFlag) {
				Log.d("in onKeyDown=", "4 decodePdfFlag =" + String.valueOf(decodePdfFlag));
				return false;
			}

			if (mCurrentFlipBmpIndex == mTotalpages) {
				decodePdfFlag = true;
			}

		}

		if (PdfUtil.mimetype == 2) {
			Log.d("PdfUtil.mimetype == 2", "decodeEpubFlag=" + String.valueOf(decodeEpubFlag));

			if (keyCode == KeyEvent.KEYCODE_BACK && !decodeEpubFlag) {
				Log.d("in onKeyDown=", "4 decodeEpubFlag =" + String.valueOf(decodeEpubFlag));
				return false;
			}

			if (mCurrentFlipBmpIndex == 1) {
				Log.d("mCurrentFlipBmpIndex", String.valueOf(mCurrentFlipBmpIndex));
				decodeEpubFlag = true;
			}

			if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP) && !decodeEpubFlag) {
				int tmpNum = 0;
				while (true) {
					if (decodeEpubFlag) {
						break;
					}


					if (!isEnterinitConfigurationChange) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (tmpNum == 2) {
						break;
					}
					tmpNum++;
				}

				if (!toastShowFlag) {
					if (!decodeEpubFlag) {
						toastShowFlag = true;
						Toast.makeText(this, R.string.load_pre_page,
								Toast.LENGTH_SHORT).show();
						toastShowFlag = false;
					}
				}

			}

			if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && !decodeEpubFlag) {
				int tmpNum = 0;
				while (true) {
					if (decodeEpubFlag) {
						break;
					}


					if (!isEnterinitConfigurationChange) {
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (tmpNum == 2) {
						break;
					}
					tmpNum++;
				}

				if (!toastShowFlag) {
					if (!decodeEpubFlag) {
						toastShowFlag = true;
						Toast.makeText(this, R.string.load_next_page,
								Toast.LENGTH_SHORT).show();
						toastShowFlag = false;
					}
				}
			}
		}

		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (!finishDecodeFlag)
			{
				return true;
			}
			destroyAllDataFlag = true;
		}

		tmpfun = super.onKeyDown(keyCode, event);

		return tmpfun;
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();

		// 重新绘制当前页
		if (mPdfFlipView.thread != null && Paths.isPdfFile(fileToOpen))// 说明SurfaceCreate执行完
		{
			SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt(mZoomIndexKey, mCurrentZoomIndex);
			editor.commit();

				if (PdfUtil.mimetype == 2)
				{
					mEpubZoomState = true;
					mEpubJudgeOrZoom = 1;
				}
				Message m = new Message();
				m.what = 5;
				mMessageHandler.sendMessage(m);
		}
	}

	private void FlipViewCanvasNull()
	{
		showtoast(R.string.flip_view_canvas_null);
		destroyAllDataFlag = true;
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();

		// 移除待处理的消息
		this.mMessageHandler.removeMessages(22);
		LOG("In onPause.destroyAllDataFlag=" + String.valueOf(destroyAllDataFlag));
		if (destroyAllDataFlag) {
			destroyAllDataFlag = false;

			onPauseNoDestroy = true;
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}

			if (null != PdfUtil.mpath)// 非空说明解码正确
			{
				if (mCurrentBookMark.trim().length() > 0) {
					exitSaveBookMarks();
					MivaTra.UpdateBookDataReadTime(this, fileToOpen);
				}
				clearBookMarks();
			}

			// 清除加载的bitmap对象
			if (null != mBmpBuf) {
				mBmpBuf.clear();
				mBmpBuf = null;
			}

			ExitPdfFlipActivity();
			returnBtHandlerMessageHandler.removeMessages(0);
			if (returnBtThread != null)
			{
				try
				{
					returnBtThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			autoNextPageHandlerMessageHandler.removeMessages(0);
			if (autoNextPageThread != null)
			{
				try
				{
					autoNextPageThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		LOG("********in onStop()***********");
		int tmpNum = 0;

		while (true)
		{

			if (homeExitDecodeFlag)
			{
				break;
			}

			if (finishDecodeFlag)
			{
				decodeEpubFlag = true;
				break;
			}
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if (tmpNum == 100)
			{
				break;
			}

			tmpNum++;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("ReadBook", "Enter onDestroy" + String.valueOf(onPauseNoDestroy));

		unregisterReceiver(mReceiver);

		returnBtHandlerMessageHandler.removeMessages(0);
		if (returnBtThread != null)
		{
			try
			{
				returnBtThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (!onPauseNoDestroy)
		{
			if (null != PdfUtil.mpath)// 非空说明解码正确
			{
				if (mCurrentBookMark.trim().length() > 0) {
					exitSaveBookMarks();
					MivaTra.UpdateBookDataReadTime(this, fileToOpen);
				}
				clearBookMarks();
			}

			// 清除加载的Bitmap
			if (null != mBmpBuf) {
				mBmpBuf.clear();
				mBmpBuf = null;
			}

			if (null != oneBitmap) {
				oneBitmap.recycle();
			}

			ExitPdfFlipActivity();

			returnBtHandlerMessageHandler.removeMessages(0);
			if (returnBtThread != null)
			{
				try
				{
					returnBtThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			autoNextPageHandlerMessageHandler.removeMessages(0);
			if (autoNextPageThread != null)
			{
				try
				{
					autoNextPageThread.join();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		PdfUtil.mpath = null;
		System.gc();
	}
}
