package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.File;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.zlibrary.ui.android.R;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	private boolean decodeEpubFlag = false;
	private boolean decodePdfFlag = false;
	private boolean destroyAllDataFlag = false;
	private Thread showBookTocThread = null;
	private boolean getOutLineFlag = false;

	private boolean returnBtFlag = true;
	private BroadcastReceiver mReceiver;
	private PdfBookReader mPdfBookReader;
	
	private AlertDialog alert1;// alert Dialog
	private PdfFlipView mPdfFlipView;
	private int mLayout = 0;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	private int mStatusBarHeight = 40;
	private int mShowHeightWithStarusBar = 0;
	private int mDeviceOrientation = 0;// 1 portrait, 2 landscape
	ImageView light_button, zoom_button, bookBack, bookMark,
			bookMarkImageView;
	ImageView pdfZoomLeft, pdfZoomRight;
	RelativeLayout lo = null;
	RelativeLayout contentRL = null;
	private boolean isConfigurerationChanged = false;
	private boolean isEnterinitConfigurationChange = false;
	private boolean isMissOrientationChanged = false;
	public boolean isResponseKeyAndTouch = false;
	private boolean isFullScreen;
	private TextView mPageNum = null;
	private autoNextPageThread autoNextPageThread;
	// shows the waiting dialog when posted with a delay
	private Runnable mDelayLoadingDialogRunnable = new Runnable() {
		public void run() {
			ShowProgressDialog(R.string.wait_message);
		}
	};

	class autoNextPageThread extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			autoNextPageHandlerMessageHandler.sendMessage(msg);
		}
	}

	private void getIntentMessage() {

		mReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals("android.intent.action.FINISHBOOKREADER")) {
					destroyAllDataFlag = true;
					finish();
				}
				if (action.equals("action.703HomeAction")) { // when home key
					LOG("receiver action.703HomeAction");
					returnBtFlag = false;
					mPdfBookReader.CancleAdobeDecode();
					autoNextPageHandlerMessageHandler.removeMessages(0);
					if(autoNextPageThread!=null){
						try {
							autoNextPageThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				
					if (decodeEpubFlag) {
						destroyAllDataFlag = true;
						finish();
					} else {
						Intent mBroadIntent = new Intent(
								"action.703HomeAction");
						context.sendBroadcast(mBroadIntent);
					}
				}
				if (action.equals("android.intent.action.MEDIA_EJECT")) {
					destroyAllDataFlag = true;
					LOG("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					finish();
				}
				if (action.equals("action.showBookTocAction")) {
					showBookTocDialog();
					Message m1 = new Message();
					m1.what = 2;
					mMessageHandler.sendMessage(m1);
					if(showBookTocThread!=null){
						try {
							showBookTocThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		Intent intent = new Intent();
		intent.setDataAndType(Uri.fromFile(new File("ebook")),
				"application/epub+zip");
		IntentFilter intentHomeFilter = new IntentFilter("action.703HomeAction");
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.FINISHBOOKREADER");
		intentFilter.addAction("android.intent.action.MEDIA_EJECT");
		intentHomeFilter.addAction("action.showBookTocAction");
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
		registerReceiver(mReceiver, intentHomeFilter);
	}

	public int getRequestedOrientation() {
		return super.getRequestedOrientation();
	}

	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getOutLineFlag = true;
		DismissProgressDialog();
		mMessageHandler.removeCallbacks(mDelayLoadingDialogRunnable);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLayout = 0;
			mDeviceOrientation = 2;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mLayout = 1;
			mDeviceOrientation = 1;
		}
		LOG(mDeviceOrientation
				+ "+++++ onConfigurationChanged Not Handle++++++++++++++          "
				+ isConfigurerationChanged);
		if (!isConfigurerationChanged) {
			isMissOrientationChanged = true;
			LOG("+++++ onConfigurationChanged Not Handle++++++++++++++");
		} else {
			Message m = new Message();
			m.what = 20;
			mMessageHandler.sendMessage(m);
			isMissOrientationChanged = false;
			isConfigurerationChanged = false;
			decodeEpubFlag = false;
			LOG("********onConfigurationChanged Already Handle*************");
		}
	}

	private void initConfigurationChange() {
		synchronized ("PdfFlipActivity") {
			LOG("********initConfigurationChange*************");
			isEnterinitConfigurationChange = true;
			decodeEpubFlag = false;
			decodePdfFlag = false;
			isResponseKeyAndTouch = false;
			ConfigurationChange();
			if (alert1 != null) {
				alert1.dismiss();
			}
			initConfigure();
			if (mPdfFlipView != null) {
				mPdfFlipView.DestroySurface();
				recycleViewBackground();
				contentRL.removeAllViews();
				lo.removeAllViews();
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			initConfigureLayout();

		}
	}

	Bitmap drawableToBitmap2(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap
				.createBitmap(
						mDeviceWidth,
						mShowHeightWithStarusBar,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	private void recycleViewBackground() {

		Drawable background = lo.getBackground();
		if (background instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) background;
			lo.setBackgroundResource(0);
			if (bd != null) {
				bd.setCallback(null);
				bd.getBitmap().recycle();
			}
		}
		background = contentRL.getBackground();
		BitmapDrawable bd = (BitmapDrawable) background;
		contentRL.setBackgroundResource(0);
		if (bd != null) {
			bd.setCallback(null);
			bd.getBitmap().recycle();
		}
		Drawable lightb = light_button.getBackground();
		BitmapDrawable bd1 = (BitmapDrawable) lightb;
		light_button.setBackgroundResource(0);
		bd1.setCallback(null);
		bd1.getBitmap().recycle();
		Drawable zoomb = zoom_button.getBackground();
		zoom_button.setBackgroundResource(0);
		((BitmapDrawable) zoomb).getBitmap().recycle();
		((BitmapDrawable) zoomb).setCallback(null);
		Drawable bookBackb = bookBack.getBackground();
		bookBack.setBackgroundResource(0);
		((BitmapDrawable) bookBackb).getBitmap().recycle();
		((BitmapDrawable) bookBackb).setCallback(null);
		Drawable bookMarkb = bookMark.getBackground();
		bookMark.setBackgroundResource(0);
		((BitmapDrawable) bookMarkb).getBitmap().recycle();
		((BitmapDrawable) bookMarkb).setCallback(null);
		Drawable bookMarkImageViewb = bookMarkImageView.getBackground();
		bookMarkImageView.setBackgroundResource(0);
		((BitmapDrawable) bookMarkImageViewb).getBitmap().recycle();
		((BitmapDrawable) bookMarkImageViewb).setCallback(null);
	}

	@SuppressLint("NewApi")
	private void initConfigureLayout() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		mDeviceWidth = display.getWidth();
		mDeviceHeight = display.getHeight();
		mShowHeightWithStarusBar = mDeviceHeight;
		lo = new RelativeLayout(this);
		lo.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater;
		mStatusBarHeight = isFullScreen ? 0 : 40;
		if (mDeviceWidth >= 1920)
			mDeviceWidth = 1720;
		if (!isFullScreen) {
			mShowHeightWithStarusBar = mDeviceHeight - mStatusBarHeight;
			mDeviceHeight -= (int) (0.036 * mDeviceHeight);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 4;
			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.ebook_groud_wood, opts);
			BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
			lo.setBackgroundDrawable(bd);
		} else {
			lo.setBackgroundColor(Color.WHITE);
		}

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(mDeviceWidth,
				mShowHeightWithStarusBar);
		RelativeLayout.LayoutParams params2;

		contentRL = new RelativeLayout(this);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		light_button = new ImageView(this);
		light_button.setId(R.id.light_button);
		final RelativeLayout.LayoutParams params_light = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params_light.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_light.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		LinearLayout layout_light = new LinearLayout(this);
		layout_light.setGravity(Gravity.RIGHT);
		layout_light.addView(light_button);
		bookMark = new ImageView(this);
		bookMark.setId(R.id.bookfav);

		final RelativeLayout.LayoutParams params_bookmark = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params_bookmark.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_bookmark.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		LinearLayout layout_bookmark = new LinearLayout(this);

		layout_bookmark.setGravity(Gravity.RIGHT);
		layout_bookmark.addView(bookMark);
		bookMarkImageView = new ImageView(this);
		bookMarkImageView.setId(R.id.bookmark_imageview);

		final RelativeLayout.LayoutParams params_bookmarkimage = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout layout_bookmarkimage = new LinearLayout(this);

		layout_bookmarkimage.addView(bookMarkImageView);
		zoom_button = new ImageView(this);
		zoom_button.setId(R.id.zoom_button);
		final RelativeLayout.LayoutParams params_zoom = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout layout_zoom = new LinearLayout(this);

		layout_zoom.addView(zoom_button);
		bookBack = new ImageView(this);
		bookBack.setId(R.id.bookback);

		final RelativeLayout.LayoutParams params_back = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout layout_bookback = new LinearLayout(this);
		layout_bookback.addView(bookBack);
		mPageNum = new TextView(this);
		mPageNum.setTextSize(16);
		mPageNum.setTextColor(Color.BLACK);
		mPageNum.setText("");
		final RelativeLayout.LayoutParams params_pagenum = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout layout_pagenum = new LinearLayout(this);
		layout_pagenum.setGravity(Gravity.CENTER);
		layout_pagenum.addView(mPageNum);

		final View pdfZoomView = (RelativeLayout) inflater.inflate(
				R.layout.pdfzoomfliplayout, null);
		LinearLayout pdfZoomlayout = new LinearLayout(this);
		pdfZoomlayout.addView(pdfZoomView);

		final RelativeLayout.LayoutParams pdfZoomPre = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pdfZoomPre.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pdfZoomPre.setMargins(0, 0, 0, mDeviceHeight / 2);

		contentRL.setBackgroundDrawable(null);
		if (mDeviceOrientation == 2) {
			if (!isFullScreen) {
				mDeviceWidth -= (int) (0.08 * mDeviceWidth);
				mShowHeightWithStarusBar -= (int) (0.088 * mShowHeightWithStarusBar);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 3;
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.book_reader_bg, opts);
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				contentRL.setBackgroundDrawable(bd);
			}
			mPdfFlipView = new PdfFlipView(mMessageHandler, this,
					mLayout, mDeviceWidth, mShowHeightWithStarusBar, -1,
					null);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT);
			params2 = new RelativeLayout.LayoutParams(mDeviceWidth,
					mShowHeightWithStarusBar);
			params2.addRule(RelativeLayout.CENTER_IN_PARENT);
			float paddingtop = isFullScreen ? 0.055f : 0.073f;
			params_light
					.setMargins((int) (0.1 * mDeviceWidth),
							(int) (mDeviceHeight * paddingtop), 0, 0);

			params_bookmark
					.setMargins((int) (0.16 * mDeviceWidth),
							(int) (mDeviceHeight * paddingtop), 0, 0);

			float zoompaddingleft = isFullScreen ? 0.78f : 0.8625f;
			params_zoom
					.setMargins((int) (mDeviceWidth * zoompaddingleft),
							(int) (mDeviceHeight * paddingtop), 0, 0);
			float bookbackpaddingleft = isFullScreen ? 0.85f : 0.92375f;
			params_back
					.setMargins((int) (mDeviceWidth * bookbackpaddingleft),
							(int) (mDeviceHeight * paddingtop), 0, 0);
			params_pagenum.setMargins((int) (0.05085 * mDeviceWidth),
					(int) (0.9 * mDeviceHeight), 0, 0);
			layout_bookmarkimage.setPadding((int) (0.47 * mDeviceWidth),
					(int) (0.03 * mDeviceHeight), 0, 0);

		} else {
			if (!isFullScreen) {
				mDeviceWidth -= (int) (0.14 * mDeviceWidth);
				mShowHeightWithStarusBar -= (int) (0.082 * mShowHeightWithStarusBar);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 3;
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.book_reader_bg_768x1024, opts);
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				contentRL.setBackgroundDrawable(bd);

			}
			mPdfFlipView = new PdfFlipView(mMessageHandler, this,
					mLayout, mDeviceWidth, mShowHeightWithStarusBar, -1,
					null);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT);
			params2 = new RelativeLayout.LayoutParams(mDeviceWidth,
					mShowHeightWithStarusBar);
			params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params2.bottomMargin = (isFullScreen ? 0 : 45);
			float paddingtop = isFullScreen ? 0.055f : 0.08f;
			params_light
					.setMargins((int) (0.09 * mDeviceWidth),
							(int) (mDeviceHeight * paddingtop), 0, 0);

			params_bookmark.setMargins((int) (0.1997 * mDeviceWidth),
					(int) (mDeviceHeight * paddingtop), 0, 0);

			float zoompaddingleft = isFullScreen ? 0.75f : 0.8067f;
			params_zoom
					.setMargins((int) (mDeviceWidth * zoompaddingleft),
							(int) (mDeviceHeight * paddingtop), 0, 0);
			float bookbackpaddingleft = isFullScreen ? 0.85f : 0.9193f;
			params_back
					.setMargins((int) (mDeviceWidth * bookbackpaddingleft),
							(int) (mDeviceHeight * paddingtop), 0, 0);

			params_pagenum.setMargins((int) (0.08535 * mDeviceWidth),
					(int) (0.9375 * mDeviceHeight), 0, 0);
			layout_bookmarkimage.setPadding((int) (0.5 * mDeviceWidth),
					(int) (mDeviceHeight * paddingtop), 0, 0);
		}

		contentRL.addView(mPdfFlipView, params2);
		lo.addView(contentRL, params1);
		layout_light.setBackgroundColor(Color.WHITE);
		layout_bookmark.setBackgroundColor(Color.WHITE);
		layout_zoom.setBackgroundColor(Color.WHITE);
		layout_bookback.setBackgroundColor(Color.WHITE);
		layout_pagenum.setBackgroundColor(Color.WHITE);
		contentRL.addView(layout_light, params_light);
		contentRL.addView(layout_bookmark, params_bookmark);
		contentRL.addView(layout_bookmarkimage, params_bookmarkimage);
		contentRL.addView(layout_zoom, params_zoom);
		contentRL.addView(layout_bookback, params_back);
		contentRL.addView(layout_pagenum, params_pagenum);
		contentRL.addView(pdfZoomlayout, pdfZoomPre);
		setContentView(lo);
		bookMark.setOnClickListener(this);
		bookBack.setOnClickListener(this);
		light_button.setOnClickListener(this);
		zoom_button.setOnClickListener(this);
		mPdfFlipView.setFocusable(true);
		mPdfFlipView.setFocusableInTouchMode(true);
		mPdfFlipView.requestFocus();
		mPdfFlipView.requestFocusFromTouch();
		pdfZoomLeft = (ImageView) findViewById(R.id.pdfZoomLeft);
		pdfZoomRight = (ImageView) findViewById(R.id.pdfZoomRight);
		pdfZoomLeft.setOnClickListener(this);
		pdfZoomRight.setOnClickListener(this);
		pdfZoomLeft.setVisibility(View.INVISIBLE);
		pdfZoomRight.setVisibility(View.INVISIBLE);
		bookMarkImageView.setOnClickListener(this);
		bookMarkImageView.setVisibility(View.INVISIBLE);
		initBackground();
		if (isFullScreen) {
			lo.setSystemUiVisibility(1);
		} else {
			lo.setSystemUiVisibility(0);
		}

	}
}
