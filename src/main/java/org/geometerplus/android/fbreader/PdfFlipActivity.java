/*
 * Opens the book at the intent's data path through PdfBookReader and shows it in the inner
 * PdfFlipView. That view holds three pixel buffers: the shown page (pixels1), the page before
 * (pixels2) and the page after (pixels3). Worker threads decode pages and post EBookMessage codes
 * to mMessageHandler on the main looper, which shows dialogs, the page number and the waiting
 * dialog. Shared flags such as decodeEpubFlag, finishDecodeFlag and isResponseKeyAndTouch decide
 * when keys and touches are acted on. Static fields carry the page index and bookmark across a
 * layout rebuild. Bookmarks, including the exit position, live in .annot XML files under folders
 * that mirror the book's path.
 */
package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.MivaTra.MivaTra;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;
import org.valvivia.zlibrary.ui.android.R;

/**
 * Reader activity that builds its whole view tree in code and is itself the click listener for the
 * toolbar images and the zoom arrows; every click is routed through onClick.
 */
@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	/**
	 * Idle flag for page decoding. Decode paths set it false when they start and true when they
	 * finish. onKeyDown swallows the menu key while it is false, and both onKeyDown and the touch
	 * handler wait up to 900 ms for it to turn true.
	 */
	private boolean decodeEpubFlag = false;
	/**
	 * Set false at the start of a flip and true once the flip's decoding is done; for mimetype 1 a
	 * back key is refused while it is false.
	 */
	private boolean decodePdfFlag = false;
	/**
	 * When true, the next onPause does the full teardown: it saves the exit bookmark, releases
	 * buffers, closes the reader and joins helper threads. Each path that calls finish() sets it
	 * first.
	 */
	private boolean destroyAllDataFlag = false;
	/**
	 * Thread that walks the outline in showBookTocInfo; key presses and the table-of-contents
	 * broadcast join it so it never outlives the request that started it.
	 */
	private Thread showBookTocThread = null;
	/**
	 * Abort switch for the recursive outline walk. The walk stops adding entries once this is
	 * true, and the thread only broadcasts its result if the flag is still false at the end. Key
	 * presses and configuration changes set it.
	 */
	private boolean getOutLineFlag = false;

	/**
	 * Cleared when back is pressed during a decode or when the home broadcast arrives;
	 * resolventNextPage pre-decodes the next EPUB page only while it is still true.
	 */
	private boolean returnBtFlag = true;
	private BroadcastReceiver mReceiver;
	private PdfBookReader mPdfBookReader = null;
	
	private AlertDialog alertDialog;
	private PdfFlipView mPdfFlipView;
	/**
	 * Layout code handed to PdfFlipView: 0 in landscape and 1 in portrait, chosen from the current
	 * configuration.
	 */
	private int mLayout = 0;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	/**
	 * Pixels reserved at the top: 40 in windowed mode and 0 in fullscreen. It is subtracted from
	 * the height given to the decoder and added to the vertical pan limit.
	 */
	private int mStatusBarHeight = 40;
	/**
	 * Height given to the flip view. It starts as the display height minus the status bar, and
	 * initConfigureLayout then trims a per-orientation share for the frame image.
	 */
	private int mShowHeightWithoutStatusBar = 0;
	private int mDeviceOrientation = 0;// 1 portrait, 2 landscape
	ImageView light_button, zoom_button, bookBack, bookMark,
			bookMarkImageView;
	ImageView pdfZoomLeft, pdfZoomRight;
	RelativeLayout rootLayout = null;
	RelativeLayout contentRL = null;
	/**
	 * When false, onConfigurationChanged only records the rotation in isMissOrientationChanged.
	 * When true, it posts EBOOK_CHANGE_ORIENTATION so the layout is rebuilt. ChangeFlipParameter
	 * resets it to false.
	 */
	private boolean isConfigurationChanged = false;
	/**
	 * True while initConfigurationChange tears down and rebuilds the layout. Decode, cache and
	 * redraw methods in the view return early while it is set, and onKeyDown skips its sleeps.
	 */
	private boolean isEnterinitConfigurationChange = false;
	private boolean isMissOrientationChanged = false;
	/**
	 * Input gate: until it becomes true (through EBOOK_RESPONSE_KEYANDTOUCH or setBooleanFlag),
	 * onKeyDown returns true without acting and the view's touch and key handlers do nothing.
	 */
	public boolean isResponseKeyAndTouch = false;
    private boolean isFullScreen = false;
	private TextView mPageNum = null;
	private autoNextPageThread autoNextPageThread;
	// shows the waiting dialog when posted with a delay
	private Runnable mDelayLoadingDialogRunnable = new Runnable() {
		public void run() {
			ShowProgressDialog(R.string.wait_message);
		}
	};

	/**
	 * Starts the auto-flip chain from a separate thread. It only posts message 0 to
	 * autoNextPageHandlerMessageHandler and ends; the handler then re-posts to itself, so the
	 * thread finishes at once and joining it is cheap.
	 */
	class autoNextPageThread extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			autoNextPageHandlerMessageHandler.sendMessage(msg);
		}
	}

	private static final String TAG = "PdfFlipActivity";
	private static boolean DEBUG = true;

	/**
	 * Debug log helper; writes to logcat under TAG only while DEBUG is true.
	 */
	static void LOG(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg + " \n");
		}
	}

	// runs on the main thread what the decode threads and the flip view ask for
	private Handler mMessageHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Dispatches on msg.what. Each case runs on the main thread, so dialogs and view
			// changes requested by decode threads are made safely here.
			switch (msg.what) {
			case EBookMessage.PDF_START_GET_FIRSTPAGE:
				postDelayed(mDelayLoadingDialogRunnable, 500);
				break;
			case EBookMessage.PDF_GET_FIRSTPAGE_SUCCESS:
			case EBookMessage.EBOOK_FIRST_SHOW_FINISHED:
				// Marks the first page as shown, which lets onKeyDown act on back and home and
				// lets onStop stop waiting; the delayed dialog is cancelled and any shown one is
				// closed.
				finishDecodeFlag = true;
				removeCallbacks(mDelayLoadingDialogRunnable);
				DismissProgressDialog();
				break;
			case EBookMessage.PDF_DECODE_ZOOMBMP:
				// A new zoom-decode thread is started for every request. Only the latest one is
				// kept in the field, which is the one ConfigurationChange and ExitPdfFlipActivity
				// join.
				mGetSingleZoomBmpThread = new GetSingleZoomBmpThread();
				mGetSingleZoomBmpThread.start();
				break;
			case EBookMessage.PDF_SELECT_ZOOMINDEX:
				ShowSelectZoomIndexDialog();
				break;
			case EBookMessage.PDF_JUMP_PAGE:
				ShowJumpPageDialog();
				break;
			case EBookMessage.PDF_SHOW_PAGENUM:
				ShowPageNum();
				break;
			case EBookMessage.PDF_BOOK_MARK:
				ShowBookMarkDialog();
				break;
			case EBookMessage.PDF_BOOK_TOC:
				showBookTocInfo();
				break;
			case EBookMessage.PDF_BOOK_INFO:
				showBookInfoDialog();
				break;
			case EBookMessage.EBOOK_CHANGE_ORIENTATION:
				initConfigurationChange();
				break;
			case EBookMessage.EBOOK_RESPONSE_KEYANDTOUCH:
				isResponseKeyAndTouch = true;
				break;
			case EBookMessage.RESOLVENT_NEXT_PAGE:
				resolventNextPage();
				break;
			case EBookMessage.EBOOK_CANVAS_NULL:
				FlipViewCanvasNull();
				break;
			case EBookMessage.AUTO_NEXT_PAGE:
				AutoNextPage();
				break;
			case EBookMessage.SHOW_BOOKMARK_IMAGE:
				// Shows the marker that says the current page holds the saved exit bookmark.
				bookMarkImageView.setVisibility(View.VISIBLE);
				break;
			case EBookMessage.DISMISS_BOOKMARK_IMAGE:
				// arg1 of 1 keeps the marker visible and any other value hides it. Senders put 1
				// when mCurrentBookMark equals a non-empty mSaveBookMark, and 2 otherwise.
				bookMarkImageView.setVisibility(msg.arg1 == 1 ? View.VISIBLE : View.INVISIBLE);
				break;
			}
		}
	};

	// turns a page every autoTime seconds, as the right key does
	private Handler autoNextPageHandlerMessageHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// A zero autoTime ends the chain, because the message is not re-posted; the dialog's
			// manual choice and the teardown paths also remove pending messages.
			if (msg.what == 0 && autoTime != 0) {
				// The first message after a new interval is chosen does not flip a page; it only
				// schedules the next one, so the first turn comes a full interval later.
				if (firstInAutoFlip) {
					firstInAutoFlip = false;
				} else {
					// Sends the right arrow to the flip view, just as a tap on the right half
					// does. For a zoomed PDF the view maps this key to the previous page.
					mPdfFlipView.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
							new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
				}
				// Re-posts itself in milliseconds; for example, 30 seconds becomes 30 * 1000 =
				// 30000 ms between turns.
				sendEmptyMessageDelayed(0, autoTime * 1000);
			}
		}
	};

	// back was pressed while a page was decoding: leave the book once the decode is cancelled
	private Handler returnBtHandlerMessageHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Runs after returnBtThread posts; the decode was already cancelled in onKeyDown,
				// so finishing here lets onPause do the full teardown.
				DismissProgressDialog();
				destroyAllDataFlag = true;
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		fileToOpen = getIntent().getData().getPath();
		// Static copy of the path; initPDFDecoder opens it, bookmark code derives the .annot name
		// from it, and onDestroy clears it.
		PdfUtil.mpath = fileToOpen;
		// bookmark files are kept under the book's folders
		String[] filePathArray = fileToOpen.trim().split("/");
		// Keeps the folders between the first one and the file name. Example:
		// "/mnt/sdcard/books/a.pdf" splits into "", "mnt", "sdcard", "books", "a.pdf", and the
		// loop from index 2 to length-2 keeps "sdcard" and "books", which later become
		// "/sdcard/books" under the bookmark directories.
		for (int i = 2; i < filePathArray.length - 1; i++) {
			filePathList.add(filePathArray[i]);
		}
		// Mimetype 2 selects the EPUB-style decode paths in the many mimetype checks below.
		// Flowtype is 1 for PDF files, and only then does the menu offer the table of contents.
		PdfUtil.mimetype = 2;
		PdfUtil.flowtype = Paths.isPdfFile(fileToOpen) ? 1 : 0;
		// The bookmark fields are static and outlive earlier activities, so they are reset before
		// this book's exit bookmark is looked up.
		mCurrentBookMark = "";
		mSaveBookMark = "";
		// Landscape gives layout 0 and portrait layout 1. Any other orientation leaves mLayout and
		// mDeviceOrientation at 0.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLayout = 0;
			mDeviceOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mLayout = 1;
			mDeviceOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		getIntentMessage();
		// May call finish() when the reader refuses the file; isFinishing() then skips building
		// the layout.
		initPDFDecoder();
		if (!isFinishing()) {
			initConfigureLayout();
		}
	}

	/**
	 * Creates one receiver for four actions and registers it under two filters. It runs on the
	 * main thread, so it can show dialogs and call finish() directly.
	 */
	private void getIntentMessage() {

		mReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// External request to close the reader; destroyAllDataFlag makes onPause save the
				// position and close the book.
				if (action.equals("android.intent.action.FINISHBOOKREADER")) {
					destroyAllDataFlag = true;
					finish();
				}
				// Home broadcast: cancels the reader's running decode and stops the auto-flip
				// chain. If no decode is running it finishes. Otherwise it re-sends the same
				// broadcast, which comes back to this receiver, so the check repeats until the
				// decode has settled.
				if (action.equals("action.703HomeAction")) { // when home key
					LOG("receiver action.703HomeAction");
					returnBtFlag = false;
					mPdfBookReader.CancelAdobeDecode();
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
				// Storage being ejected: the book file may vanish, so the activity finishes and
				// tears down at once.
				if (action.equals("android.intent.action.MEDIA_EJECT")) {
					destroyAllDataFlag = true;
					LOG("+++++++++++++++++++++++++++++++++++++++++++++++++++++++");
					finish();
				}
				// Sent by the outline thread once pSaveArray and the page lists are filled. The
				// dialog must be built on this thread. The first-page message closes the waiting
				// dialog, and the join makes sure the outline thread has ended.
				if (action.equals("action.showBookTocAction")) {
					showBookTocDialog();
					Message m1 = new Message();
					m1.what = EBookMessage.PDF_GET_FIRSTPAGE_SUCCESS;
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
		// The two filters differ on purpose. intentFilter has the "file" data scheme, so finish
		// and eject intents match only when they carry a file: URI. intentHomeFilter has no data,
		// so the home and table-of-contents actions match only intents without data, as the
		// outline thread sends.
		IntentFilter intentHomeFilter = new IntentFilter("action.703HomeAction");
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.FINISHBOOKREADER");
		intentFilter.addAction("android.intent.action.MEDIA_EJECT");
		intentHomeFilter.addAction("action.showBookTocAction");
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
		registerReceiver(mReceiver, intentHomeFilter);
	}

	/**
	 * Passes straight through to Activity; ChangeScreenOrientation uses the pair to swap a fixed
	 * landscape or portrait request.
	 */
	public int getRequestedOrientation() {
		return super.getRequestedOrientation();
	}

	public void setRequestedOrientation(int requestedOrientation) {
		super.setRequestedOrientation(requestedOrientation);
	}

	/**
	 * A rotation first aborts any outline walk and closes the waiting dialog, since the layout the
	 * dialog belongs to is about to be replaced.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getOutLineFlag = true;
		DismissProgressDialog();
		mMessageHandler.removeCallbacks(mDelayLoadingDialogRunnable);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mLayout = 0;
			mDeviceOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mLayout = 1;
			mDeviceOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		LOG(mDeviceOrientation
				+ "+++++ onConfigurationChanged Not Handle++++++++++++++          "
				+ isConfigurationChanged);
		// If no rotation was expected, the change is only noted in isMissOrientationChanged.
		// Otherwise the rebuild is posted so it runs after this callback returns, and the
		// expectation flag is consumed.
		if (!isConfigurationChanged) {
			isMissOrientationChanged = true;
			LOG("+++++ onConfigurationChanged Not Handle++++++++++++++");
		} else {
			Message m = new Message();
			m.what = EBookMessage.EBOOK_CHANGE_ORIENTATION;
			mMessageHandler.sendMessage(m);
			isMissOrientationChanged = false;
			isConfigurationChanged = false;
			decodeEpubFlag = false;
			LOG("********onConfigurationChanged Already Handle*************");
		}
	}

	/**
	 * Rebuilds the reader after a rotation or a fullscreen switch. ConfigurationChange joins the
	 * decode threads, clears the caches and backs up the page indices. initConfigure reloads zoom
	 * settings and restores those indices. The old surface, backgrounds and views are then
	 * released before initConfigureLayout creates a new flip view.
	 */
	private void initConfigurationChange() {
		// Locks on the interned literal "PdfFlipActivity", the same object the view's page worker
		// holds while decoding, so the flag is set only once a running worker body has finished.
		synchronized ("PdfFlipActivity") {
			LOG("********initConfigurationChange*************");
			isEnterinitConfigurationChange = true;
		}
		// Marks everything busy and blocks input until the rebuilt view reports its first page.
		decodeEpubFlag = false;
		decodePdfFlag = false;
		isResponseKeyAndTouch = false;
		ConfigurationChange();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		initConfigure();
		// Backgrounds are recycled before the views are removed, because the views still reference
		// the bitmaps.
		if (mPdfFlipView != null) {
			mPdfFlipView.DestroySurface();
			recycleViewBackground();
			contentRL.removeAllViews();
			rootLayout.removeAllViews();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		initConfigureLayout();
		isEnterinitConfigurationChange = false;
	}

	/**
	 * Always allocates a bitmap of the flip view's size (mDeviceWidth by
	 * mShowHeightWithoutStatusBar) and draws the drawable into its top-left width-by-height area.
	 * A translucent drawable gets ARGB_8888 and an opaque one RGB_565.
	 */
	Bitmap drawableToBitmap2(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap
				.createBitmap(
						mDeviceWidth,
						mShowHeightWithoutStatusBar,
						drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Frees the bitmaps behind the root, content and toolbar backgrounds. Each view is first
	 * detached from its background so it can no longer draw a recycled bitmap.
	 */
	private void recycleViewBackground() {

		Drawable background = rootLayout.getBackground();
		if (background instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) background;
			rootLayout.setBackgroundResource(0);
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
		// The display size is read again on every rebuild, because a rotation swaps width and
		// height.
		mDeviceWidth = display.getWidth();
		mDeviceHeight = display.getHeight();
		mShowHeightWithoutStatusBar = mDeviceHeight;
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater;
		mStatusBarHeight = isFullScreen ? 0 : 40;
		// Displays at least 1920 wide are limited to a 1720-pixel page width.
		if (mDeviceWidth >= 1920)
			mDeviceWidth = 1720;
		// Windowed mode: the flip view loses the 40-pixel bar and mDeviceHeight drops by 3.6 %.
		// Example for a 1080-high display: the shown height becomes 1040 and mDeviceHeight becomes
		// 1080 - 38 = 1042. The wood background is decoded at a quarter of its size to save
		// memory.
		if (!isFullScreen) {
			mShowHeightWithoutStatusBar = mDeviceHeight - mStatusBarHeight;
			mDeviceHeight -= (int) (0.036 * mDeviceHeight);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 4;
			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.ebook_groud_wood, opts);
			BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
			rootLayout.setBackgroundDrawable(bd);
		} else {
			rootLayout.setBackgroundColor(Color.WHITE);
		}

		// The content area keeps the size before the orientation-specific shrink below, so the
		// frame image can surround the smaller flip view.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(mDeviceWidth,
				mShowHeightWithoutStatusBar);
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

		// The inflated layout holds pdfZoomLeft and pdfZoomRight; they can only be found with
		// findViewById after setContentView.
		final View pdfZoomView = inflater.inflate(
				R.layout.pdfzoomfliplayout, null);
		LinearLayout pdfZoomlayout = new LinearLayout(this);
		pdfZoomlayout.addView(pdfZoomView);

		final RelativeLayout.LayoutParams pdfZoomPre = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pdfZoomPre.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Bottom margin of half of mDeviceHeight keeps the zoom arrows in the upper half of the
		// content area.
		pdfZoomPre.setMargins(0, 0, 0, mDeviceHeight / 2);

		contentRL.setBackgroundDrawable(null);
		// Landscape windowed mode takes 8 % of the width and 8.8 % of the height for the frame.
		// Example: width 1720 becomes 1720 - 137 = 1583 and height 1040 becomes 1040 - 91 = 949.
		// The flip view is built with these reduced sizes, and the toolbar margins are fractions
		// of them.
		if (mDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!isFullScreen) {
				mDeviceWidth -= (int) (0.08 * mDeviceWidth);
				mShowHeightWithoutStatusBar -= (int) (0.088 * mShowHeightWithoutStatusBar);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 3;
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.book_reader_bg, opts);
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				contentRL.setBackgroundDrawable(bd);
			}
			mPdfFlipView = new PdfFlipView(mMessageHandler, this,
					mLayout, mDeviceWidth, mShowHeightWithoutStatusBar, -1,
					null);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT);
			params2 = new RelativeLayout.LayoutParams(mDeviceWidth,
					mShowHeightWithoutStatusBar);
			params2.addRule(RelativeLayout.CENTER_IN_PARENT);
			// Top margin shared by the four toolbar images, as a fraction of mDeviceHeight;
			// fullscreen uses a smaller fraction because no frame image is drawn.
			float paddingtop = isFullScreen ? 0.055f : 0.073f;
			// Example with width 1583: the light button sits 158 pixels from the left.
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
			// Portrait windowed mode takes 14 % of the width and 8.2 % of the height, and the flip
			// view is pinned to the bottom with a 45-pixel margin instead of being centred.
			if (!isFullScreen) {
				mDeviceWidth -= (int) (0.14 * mDeviceWidth);
				mShowHeightWithoutStatusBar -= (int) (0.082 * mShowHeightWithoutStatusBar);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 3;
				Bitmap bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.book_reader_bg_768x1024, opts);
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				contentRL.setBackgroundDrawable(bd);

			}
			mPdfFlipView = new PdfFlipView(mMessageHandler, this,
					mLayout, mDeviceWidth, mShowHeightWithoutStatusBar, -1,
					null);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT);
			params2 = new RelativeLayout.LayoutParams(mDeviceWidth,
					mShowHeightWithoutStatusBar);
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

		// The flip view is added first, so the toolbar layouts added after it are drawn on top of
		// the page.
		contentRL.addView(mPdfFlipView, params2);
		rootLayout.addView(contentRL, params1);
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
		// setContentView must come before the findViewById calls for the zoom arrows, which live
		// in the inflated layout.
		setContentView(rootLayout);
		bookMark.setOnClickListener(this);
		bookBack.setOnClickListener(this);
		light_button.setOnClickListener(this);
		zoom_button.setOnClickListener(this);
		// Focus on the flip view sends key events to it before the activity's own onKeyDown.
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
		// Loads the toolbar images and decides whether the bookmark marker shows; the image views
		// must already exist.
		initBackground();
		if (isFullScreen) {
			// Flag value 1 is View.SYSTEM_UI_FLAG_LOW_PROFILE, which dims the system bars in
			// fullscreen; 0 clears it.
			rootLayout.setSystemUiVisibility(1);
		} else {
			rootLayout.setSystemUiVisibility(0);
		}

	}
	/**
	 * One preferences file and one zoom key hold the zoom index; they are shared by every book
	 * opened here.
	 */
	private static String mSharedPreferencesName = "android.rk.PdfFlipActivity";// 存放书籍的适应窗口的标志位
	private static String mZoomIndexKey = "SelectZoomIndexKey";	// 缩放索引关键字
	/**
	 * Static, so it survives the activity being rebuilt. When true, decode paths restore the page
	 * from the mBackUp fields and skip the exit-bookmark lookup. The view's back and menu keys
	 * reset it.
	 */
	public static boolean isOrientationChanged = false;// 设备旋转
	/**
	 * Page indices saved before a rebuild by ConfigurationChange or ChangeScreenOrientation and
	 * read back by initConfigure and initPDFDecoder.
	 */
	public static int mBackUpCurrentFlipBmpIndex = 1;// 备份的当前flip位图索引
	public static int mBackUpEpubFlipIndex = 1;// 备份的EPUB FlipView索引
	/**
	 * Exit bookmark loaded from or written to the .annot file. The marker image shows when it is
	 * non-empty and equals mCurrentBookMark.
	 */
	public static String mSaveBookMark = "";
	/**
	 * Location string of the page now shown, as reported by the decoder; bookmarks and the exit
	 * position store this string.
	 */
	public static String mCurrentBookMark = null;
	/**
	 * When true, onStop does not wait for the decode to finish.
	 */
	public static boolean homeExitDecodeFlag = false;	// 解码标志
	private boolean toastShowFlag = false;	// 销毁所有数据
	/**
	 * When true, onDestroy skips its save and cleanup. It is set after onPause has done the
	 * teardown, after the book failed to open, and on any key other than the four arrows and menu.
	 */
	private boolean onPauseNoDestroy = false;
	private returnBtThread returnBtThread = null;							// 返回键标志
	/**
	 * True once the first page or a finished flip has been reported. Back and home are swallowed
	 * while it is false, and onStop stops waiting when it becomes true.
	 */
	private boolean finishDecodeFlag = false;
	private int mTotalpages = 0;
	private int mCurrentpage = 0;// 当前PDF页数
	/**
	 * 1-based page number shown and used for PDF decoding; for EPUB it mirrors the real page index
	 * reported by the reader.
	 */
	private int mCurrentFlipBmpIndex = 1;// 当前FlipView索引
	/**
	 * Flip step passed to decodeFlipEpubNew. It is moved by flips and resolved by the reader, and
	 * it can differ from the real page number held in EpubRealPage.
	 */
	private int mEpubFlipIndex = 1;// EPUB FlipView索引
	/**
	 * Chooses how GetSingleZoomBmpThread re-decodes a non-PDF book: 0 after a jump to a page or
	 * outline entry, 1 after the zoom or font size changed.
	 */
	private int mEpubJudgeOrZoom = 0;	// 判断是否是缩放
	/**
	 * Set when the zoom changed. The next flip then discards its neighbour indices, using the
	 * -8888 marker, and decodes afresh.
	 */
	private boolean mEpubZoomState = false;// EPUB缩放标记
	private ProgressDialog pd = null;// 当前的设备方向

	/**
	 * Index into mZoomArray, from 0 to 4. It is stored in the preferences after each change so the
	 * dialogs can compare against the last stored value.
	 */
	private int mCurrentZoomIndex = 0; // 当前缩放配置项的索引
	/**
	 * Index 1 is treated as fit-to-screen. Indices above it switch a PDF into zoomed mode with
	 * panning and the zoom arrows.
	 */
	private int mDefaultZoomIndex = 1;
	private int mLastZoomIndex = 0;		// 上一次的索引对象
	private float[] mZoomArray = new float[5];
	/**
	 * Scratch buffer that turns bitmaps into int arrays. It is shared by the view's pixel helpers
	 * under strSynchronizedIntBuffer and re-created when null.
	 */
	public IntBuffer mBmpBuf = null;
	public Bitmap oneBitmap = null;
	private Thread resolventNextPageThread = null;
    private boolean isZoomBmpRecycle = false;
	private String fileToOpen = null;
	int mCount = 1;
	/**
	 * Full-size bitmap of the zoomed PDF page. showRealZoomBmpThread draws its centre, and the pan
	 * handler draws the visible window.
	 */
	private Bitmap mZoomBmp = null;
	private GetSingleZoomBmpThread mGetSingleZoomBmpThread = null;
	showRealZoomBmpThread mshowRealZoomBmpThread = null;
	/**
	 * Decoded-page cache searched by mPageIndex. Every access locks on the list itself, because
	 * decode threads and the main thread both use it.
	 */
	private ArrayList<StorePdfIntData> PdfBmpBuf = new ArrayList<StorePdfIntData>();
	/**
	 * Maps an EPUB flip index to its real page number, so the page counter can be shown for cached
	 * pages.
	 */
	private HashMap<Integer, Integer> EpubRealPage = new HashMap<Integer, Integer>();

	/**
	 * Posts message 0 from a separate thread so the finish in returnBtHandlerMessageHandler runs
	 * in a later main-thread pass, after the back key handling returns.
	 */
	class returnBtThread extends Thread
	{
		public void run()
		{
			Message msg = new Message();
			msg.what = 0;
			returnBtHandlerMessageHandler.sendMessage(msg);
		}
	}

	/**
	 * Sets the toolbar images. The light image is chosen by adding mCount - 1 to the first image's
	 * id, which picks the right image only if the five ids are consecutive. The fullscreen image
	 * follows isFullScreen.
	 */
	private void initBackground() {
		// mCount cycles from 1 to 5, one step per brightness tap.
		if (mCount > 5)
		{
			mCount = 1;
		}

		Bitmap lightbm = BitmapFactory.decodeResource(getResources(), R.drawable.ligth_button_01_v2 + (mCount - 1));
		BitmapDrawable lightbd = new BitmapDrawable(getResources(), lightbm);
		light_button.setBackgroundDrawable(lightbd);

		Bitmap bookMarkImagebm = BitmapFactory.decodeResource(getResources(), R.drawable.readed_tips);
		BitmapDrawable bookMarkImagebd = new BitmapDrawable(getResources(), bookMarkImagebm);
		bookMarkImageView.setBackgroundDrawable(bookMarkImagebd);

		Bitmap bookMarkbm = BitmapFactory.decodeResource(getResources(), R.drawable.bookfav_button_off);
		BitmapDrawable bookMarkbd = new BitmapDrawable(getResources(), bookMarkbm);
		bookMark.setBackgroundDrawable(bookMarkbd);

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

		Message msg = mMessageHandler.obtainMessage(EBookMessage.DISMISS_BOOKMARK_IMAGE);
		// Example: with mSaveBookMark "" the marker is hidden (arg1 2) whatever the current
		// location is.
		if (!"".equals(PdfFlipActivity.mSaveBookMark)
				&& PdfFlipActivity.mCurrentBookMark.equals(PdfFlipActivity.mSaveBookMark)) {
			msg.arg1 = 1;
		} else {
			msg.arg1 = 2;
		}
		mMessageHandler.sendMessage(msg);
	}

	/**
	 * Called during a rebuild: reloads the zoom table and index, then restores the backed-up page
	 * indices when a rotation was recorded.
	 */
	private void initConfigure() {
		// 获取备份的显示模式的索引
		initZoomParameter();

		if (PdfFlipActivity.isOrientationChanged) {
			mCurrentFlipBmpIndex = PdfFlipActivity.mBackUpCurrentFlipBmpIndex;
			mEpubFlipIndex = PdfFlipActivity.mBackUpEpubFlipIndex;
		}
	}

	// 清空书签数组链表
	private void clearBookMarks() {
		// The three outline lists and the two bookmark lists are parallel: entries at the same
		// position belong together, so they are always cleared together.
		startList.clear();
		textList.clear();
		pSaveArray.clear();
		pPageMarkArray.clear();
		pPageArray.clear();
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}

	/**
	 * Outline titles (pSaveArray), their page numbers (pPageArray) and location strings
	 * (pPageMarkArray), filled in the same order by setUpOutLineItems.
	 */
	private ArrayList<String> pSaveArray = new ArrayList<String>();
	private ArrayList<Integer> pPageArray = new ArrayList<Integer>();
	private ArrayList<String> pPageMarkArray = new ArrayList<String>();
	/**
	 * Location strings (startList) and names (textList) of the user's bookmarks as read from the
	 * .annot file by initBookMarks.
	 */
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

		// The field of the view itself is used here, not the activity field of the same name.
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
		PdfFlipActivity.isOrientationChanged = true;
		Log.e("PdfFlipActivity", "mCurrentBookMark = " + mCurrentBookMark);

		mBackUpCurrentFlipBmpIndex = mCurrentFlipBmpIndex;
		mBackUpEpubFlipIndex = mEpubFlipIndex;

		// Example: an EPUB whose current index is 240 of 240 pages backs up 240 as the flip index.
		if (PdfUtil.mimetype == 2 && mBackUpCurrentFlipBmpIndex >= mTotalpages) {
			mBackUpEpubFlipIndex = mTotalpages;
		}

		if (null != mZoomBmp)
		{
			mZoomBmp.recycle();
			mZoomBmp = null;
			// Tells the pan-draw handler that the bitmap is gone, since it may still be running on
			// its own thread.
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

		Log.e("PdfFlipActivity", "Before CancelAdobeDecode");
		mPdfBookReader.CancelAdobeDecode();
		Log.e("PdfFlipActivity", "After CancelAdobeDecode");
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


				// A fresh open starts on page 1, unless a rotation was recorded, in which case the
				// backed-up indices win.
				mTotalpages = this.mPdfBookReader.getPageCount();
				mCurrentpage = 1;
				mCurrentFlipBmpIndex = 1;

				if (PdfFlipActivity.isOrientationChanged) {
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
		} else if (!Paths.isPdfFile(fileToOpen) && PdfFlipActivity.isOrientationChanged) {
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
		Log.e("PdfFlipActivity",
				"keycode = " + String.valueOf(keyCode) + "decodeEpubFlag=" + String.valueOf(decodeEpubFlag));

		// Makes setUpOutLineItems stop at its next entry, so the join below returns quickly.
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

		// Back while the first page is still decoding: the reader's decode is cancelled, the
		// waiting dialog is shown and the helper thread arranges finish() on the main thread.
		if (keyCode == KeyEvent.KEYCODE_BACK && !decodeEpubFlag && !finishDecodeFlag)
		{
			returnBtFlag = false;
			LOG("~~~returnBtFlag=" + String.valueOf(returnBtFlag));
			// An earlier back request may still be pending; it is removed and its thread joined,
			// so only one finish is scheduled.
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

			mPdfBookReader.CancelAdobeDecode();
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

			// At the last PDF page nothing more is decoded, so the flag is set idle.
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

			// On page 1 the decode flag is forced idle, so the wait loops below are skipped there.
			if (mCurrentFlipBmpIndex == 1) {
				Log.d("mCurrentFlipBmpIndex", String.valueOf(mCurrentFlipBmpIndex));
				decodeEpubFlag = true;
			}

			if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP) && !decodeEpubFlag) {
				int tmpNum = 0;
				// Waits on the main thread until the pending decode ends: three checks with a 300
				// ms sleep each, so at most about 900 ms. During a rebuild the sleeps are skipped
				// and the loop ends after three checks.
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

				// toastShowFlag is set and cleared around the toast, so one warning is raised per
				// key press.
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

		// Back or home only reaches the default handling once the first page is shown;
		// destroyAllDataFlag then makes onPause do the full teardown.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (!finishDecodeFlag)
			{
				return true;
			}
			destroyAllDataFlag = true;
		}

		return super.onKeyDown(keyCode, event);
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
				m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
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
		this.mMessageHandler.removeMessages(EBookMessage.RESOLVENT_NEXT_PAGE);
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

			if (homeExitDecodeFlag || mPdfFlipView.thread == null)
			{
				break;
			}

			if (finishDecodeFlag)
			{
				// A finished decode also marks EPUB decoding idle before leaving.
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
    /**
     * Folders between the root and the book, from onCreate; joined with "/" they form the
     * subfolder used for every .annot file of this book.
     */
    private List<String> filePathList = new ArrayList<String>(); 
    private boolean lastflag = false;
    private boolean decodeErrorFlag = false;

    private final static int AutoNextPage = 7;
	/**
	 * Seconds between automatic page turns; 0 means manual.
	 */
	private int autoTime = 0 ;  //  0, 15, 30, 60, 90, 120 
	/**
	 * Position of the chosen entry in the auto-flip dialog, 0 to 5, matching 0, 15, 30, 60, 90 and
	 * 120 seconds.
	 */
	private int selectAutoTime =0;
	/**
	 * Values picked in the open dialog; they become autoTime and selectAutoTime only when OK is
	 * pressed.
	 */
	private int autoTimeTemp = 0 ;    //  0, 15, 30, 60, 90, 120 
	private int selectAutoTimeTemp = 0;
	private  boolean firstInAutoFlip = true;
	/**
	 * Page flag from the reader after each EPUB decode: -1 first page, 1 last page, -2 only one
	 * page, 0 otherwise. Flips and markers branch on it.
	 */
	private int mEpubFirstLastFlag = 0;
	/**
	 * Set by jumpExitSaveBookMarks when an exit bookmark was found; GetFirstPageEbook then decodes
	 * by that location and clears it.
	 */
	private boolean isExitSaveBookMark = false;
    /**
     * False while the resolventNextPage thread runs; the view's touch and key handlers ignore all
     * input until it is back to true.
     */
    private boolean resolventNextPageFlag = true;
    private int mFlipNextRealIndex = 0;
    /**
     * Location string of the page pre-decoded into pixels3; it becomes the current location when a
     * forward flip takes that page.
     */
    private String mpixels3BookMark = "";

	private void resolventNextPage() {
		// Worker that finishes opening an EPUB. It pre-decodes the page after the current one into
		// pixels3 with a blank page in pixels2, or puts a blank page in both at the last or only
		// page. It then marks every decode flag idle and posts the messages that enable keys and
		// touches. Nothing runs if the first page failed to decode.
		resolventNextPageThread = new Thread(new Runnable() {
			public void run() {
				if (!decodeErrorFlag) {
					resolventNextPageFlag = false;
					decodeEpubFlag = false;				
					mStatusBarHeight = isFullScreen?0:40;
					// The pre-decode is skipped after a back or home request and after a rotation,
					// where GetFirstPageEbook already restored the page.
					if (PdfUtil.mimetype == 2 && returnBtFlag) {
						finishDecodeFlag = false;
						if (!isOrientationChanged) {
							if (mEpubFirstLastFlag == 1 || mEpubFirstLastFlag == -2) {
								// At the last page (1) or with only one page (-2) there is no next
								// page: both neighbours get the blank page, copied so that the two
								// buffers stay separate arrays.
								mPdfFlipView.thread.pixels3 = new int[mPdfFlipView.mEpubBufferLen];
								mPdfFlipView.FormOneDefaultBmpNew(mPdfFlipView.thread.pixels3);
								mPdfFlipView.thread.pixels2 = new int[mPdfFlipView.mEpubBufferLen];
								System.arraycopy(mPdfFlipView.thread.pixels3, 0, mPdfFlipView.thread.pixels2, 0,mPdfFlipView.thread.pixels3.length);
							} else {
								mPdfFlipView.thread.pixels3 = new int[mPdfFlipView.mEpubBufferLen];	
							    int zoomflag = (int) mZoomArray[mCurrentZoomIndex];
								// Decodes flip index + 1 in mode 0 into pixels3, at the current
								// font size and the page height minus the status bar.
								StorePdfIntData curStorePdfIntData = mPdfBookReader
										.decodeFlipEpubNew(mEpubFlipIndex + 1, zoomflag, mDeviceWidth, mDeviceHeight- mStatusBarHeight, 0, -1, -1, -1, -1, "", mPdfFlipView.thread.pixels3);
								if (curStorePdfIntData != null) {
									mPdfFlipView.mEbookWidth = curStorePdfIntData.getPdfWidth();
									mPdfFlipView.mEbookHeight = curStorePdfIntData.getPdfHeight();
									mFlipNextRealIndex = mPdfBookReader.getEpubPageIndex();
									mpixels3BookMark = curStorePdfIntData.getEbookmark();
									mPdfFlipView.thread.pixels2= new int[mPdfFlipView.mEpubBufferLen];	
									mPdfFlipView.FormOneDefaultBmpNew(mPdfFlipView.thread.pixels2);
									// A flag of 1 means the pre-decoded page is the last one;
									// lastflag makes the next forward flip treat it as the end.
									if(mPdfBookReader.getEpubPageflag() == 1){
										lastflag  = true;
									}
									// Hands the three buffers to the view so the next flip can use
									// pixels3 without decoding again.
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
					// These two messages close the waiting dialog and open the input gate; input
					// stays blocked until they are handled.
					mm.what = EBookMessage.EBOOK_FIRST_SHOW_FINISHED;
					mMessageHandler.sendMessage(mm);
					Message m = new Message();
					m.what = EBookMessage.EBOOK_RESPONSE_KEYANDTOUCH;
					mMessageHandler.sendMessage(m);
				}
			}
		});
		resolventNextPageThread.start();
	}

	/**
	 * Closes any shown dialog first, so at most one waiting dialog exists; the dialog is
	 * indeterminate and can be cancelled.
	 */
	private void ShowProgressDialog(int resid){
		 DismissProgressDialog();
		 pd = ProgressDialog.show(this, null, getResources().getString(resid), true, true);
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
		// File name after the last slash; "/mnt/sdcard/books/a.pdf" gives "a.pdf", so the file
		// looked for is "a.pdf.annot".
		String fileName = fName.substring(fName.lastIndexOf("/")+1);
		
		String myfilepathStr ="";
		 // Joins the folder list into a path; "sdcard" and "books" give "/sdcard/books", and an
		 // empty list gives "" so the root folder is used.
		 for (int i = 0 ; i <filePathList.size();i++){
			 String str = filePathList.get(i);
				 if(myfilepathStr.trim().length() > 0){
					 myfilepathStr = myfilepathStr + "/"+str;
				 }else {
					 myfilepathStr = "/"+str;
				 }
		 }
		
       File myfilepath = new File(Paths.BookExitMarksDirectory() + myfilepathStr);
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
				// The zoom list may be shorter than the location list; a missing entry falls back
				// to "0".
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
							// A zoom value that is not a number sets the index to 0 and skips
							// storing it; the bookmark itself is still used.
							mCurrentZoomIndex = Integer.valueOf(zoomStr);
							SharedPreferences settings = getSharedPreferences(
									mSharedPreferencesName, Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt(mZoomIndexKey, mCurrentZoomIndex);
							editor.commit();
							mLastZoomIndex = mCurrentZoomIndex;
						}
						 // Shows the marker, since the page to be opened is the saved exit
						 // position.
						 mMessageHandler.sendEmptyMessageDelayed(EBookMessage.SHOW_BOOKMARK_IMAGE, 0);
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
		// Shows the auto-flip dialog. autoTime is first recomputed from selectAutoTime, so it
		// matches the entry the dialog will show checked.
		final CharSequence[] items = { getText(R.string.manual),
				getText(R.string.seconds15), getText(R.string.seconds30),
				getText(R.string.seconds60), getText(R.string.seconds90),
				getText(R.string.seconds120) };

		// Entry to seconds: 0→0, 1→15, 2→30, 3→60, 4→90, 5→120.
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
				.setTitle(R.string.auto_nextpage_title)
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
								// OK commits the picked interval and stops any running chain
								// before starting a new one. Example: picking 30 seconds starts a
								// thread whose first message only schedules, and pages then turn
								// every 30 s.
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

		alertDialog = alert.create();
		alertDialog.show();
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
		    File myfilepath = new File(Paths.BookExitMarksDirectory() + myfilepathStr);
		    // listFiles returns null when the folder does not exist, so the scan is skipped and
		    // only the new file is written.
		    File [] list = myfilepath.listFiles();		   
		    if(list !=null){
		    for(int i=0 ;i <list.length;i++){
		    	   if(list[i].isFile()) {
		    		   String fileBookName = list[i].getName();
		    		   if((fileName+".annot").equals(fileBookName)){		    		    			 		    			  			    			 
								try {
									FileReader  fr = new FileReader(list[i]);
									BufferedReader in = new BufferedReader(fr);
									// The whole file is joined into one string, with each line
									// trimmed, so the text check does not depend on line breaks.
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
		    	String bookMarkName = Paths.BookExitMarksDirectory()+myfilepathStr+"/"+
					fileName+".annot";	
				XMLUtilities.updateXML(bookMarkName, "exit-bookmarks");
		 }
		 saveExitBookMark(fileName, "exit-bookmarks");			    	  
		 SharedPreferences settings = getSharedPreferences(mSharedPreferencesName, Activity.MODE_PRIVATE);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putInt(mZoomIndexKey, mCurrentZoomIndex);
		 editor.commit();
	  }
	  
		private void showBookInfoDialog() {
			// Shows the title and author from getpdfinfo with indices 0 and 3, the PDFDocInfo
			// values for title and author; an empty value shows the unknown string.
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
			alertDialog = alert.create();
			alertDialog.show();
		}
			  
		  private void showBookTocInfo(){
				// Walks the outline on a worker thread from the root item 0. Looper.prepare lets
				// framework calls that need a looper run on this thread. The result is handed back
				// to the main thread by broadcast, because the dialog must be built there. An
				// aborted walk sends nothing.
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
		// Teardown order: the zoom bitmap is recycled with its flag set, and the decode and draw
		// threads are joined. The view is then stopped, which also removes views and the surface.
		// The reader is cancelled and closed last, after nothing else can call it.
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
			mPdfFlipView.StopPdfFlip();
		}

		if(mPdfBookReader !=null){
			mPdfBookReader.CancelAdobeDecode();
			mPdfBookReader.close();
		}
	}
	/**
	 * Row chosen last in the table of contents, so reopening the dialog scrolls to it.
	 */
	private int saveOutlineSelectNum = 0;
	/**
	 * Makes the next GetSingleZoomBmpThread decode by the location in mCurrentBookMark (mode 3)
	 * instead of by index; that thread clears it.
	 */
	private boolean isEnterFromBookMark = false;
	
	private void showBookTocDialog() {
		// More than three outline entries use the outline list layout, one to three the bookmark
		// list layout, and none a single row with the no-contents text. A click on that row finds
		// pPageArray empty and only closes the dialog.
		ArrayList< HashMap< String, Object > > listItem = new ArrayList< HashMap< String, Object > >();
		LayoutInflater listViewFactory = LayoutInflater.from(this);
		View outlineInfoList;
		ListView listView;
		if( pSaveArray.size() > 3) {
			for (int i = 0; i < pSaveArray.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemTitle", "  " + pSaveArray.get(i));
				map.put("ItemLine", "");
				listItem.add(map);
			}
			outlineInfoList = listViewFactory.inflate(
					R.layout.outlineinfolist, null);
			listView = ( ListView )outlineInfoList.findViewById(R.id.outLineList);
		}
		else if( pSaveArray.size() != 0 ) {
			for (int i = 0; i < pSaveArray.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemTitle", "  " + pSaveArray.get(i));
				map.put("ItemLine", "");
				listItem.add(map);
			}
			outlineInfoList = listViewFactory.inflate(
					R.layout.bookmarksinfolist, null);
			listView = ( ListView )outlineInfoList.findViewById(R.id.bookmarksList);
		}
		else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemTitle", getString(R.string.no_toc));
			listItem.add(map);
			outlineInfoList = listViewFactory.inflate(
					R.layout.bookmarksinfolist, null);
			listView = ( ListView )outlineInfoList.findViewById(R.id.bookmarksList);			
		}

		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem, 
				R.layout.bookmarksinfo, new String[] { "ItemTitle", "ItemLine" },
				new int[] { R.id.bookMarksName, R.id.bookMarksName1 });
		listView.setAdapter(listItemAdapter);
		listView.setCacheColorHint(0);
		listView.setSelection( saveOutlineSelectNum );
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				saveOutlineSelectNum = arg2;
				// A PDF jumps by page number, with values up to 0 becoming page 1. Another book
				// jumps by the entry's location string. The same page or location does nothing.
				if( pPageArray.size() > 0 ) {
					int inputpage = pPageArray.get(arg2);
					String inputpagemark = pPageMarkArray.get(arg2);
					if(inputpage != mCurrentFlipBmpIndex && Paths.isPdfFile(fileToOpen)){
						if( inputpage <= 0 ) {
							mCurrentFlipBmpIndex = 1;
						}else{
							mCurrentFlipBmpIndex = inputpage;
						}
						Message m = new Message();
						m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
						mMessageHandler.sendMessage(m);
					}
					if(!inputpagemark.equals(mCurrentBookMark) && !Paths.isPdfFile(fileToOpen)){
						mEpubJudgeOrZoom = 0;
						mCurrentBookMark = inputpagemark;
						LOG("~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + mCurrentBookMark + "~~~~~~~~");
						isEnterFromBookMark = true;
						Message m = new Message();
						m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
						mMessageHandler.sendMessage(m);
					}
				}
				alertDialog.dismiss();
			}
		});
		
			
		AlertDialog.Builder showOutlineAlert = new AlertDialog.Builder ( this );
		showOutlineAlert.setIcon( null );
		showOutlineAlert.setTitle( R.string.book_toc );
		showOutlineAlert.setView( outlineInfoList );
		showOutlineAlert.setNegativeButton( R.string.close_toc, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface arg0, int arg1 ) {
				arg0.dismiss();
			}
		});
		alertDialog = showOutlineAlert.create();
		alertDialog.show();
	}
	
    private int setUpOutLineItems( int item ) {
    	// Depth-first walk of the outline under item, where 0 is the root. Each child handle that
    	// is not 0 has its title, page and location appended to the parallel lists. Untitled
    	// entries are not listed, but their children are. Example: a chapter on page 5 with a
    	// section on page 6 gives entries in that order.
    	int num = mPdfBookReader.getParentofChildItemNum( item );
  	
    	for( int i = 0; i < num; i++ ) {
		    int itemHandle = mPdfBookReader.PdfGetOutLineItem( item, i );
		    if( itemHandle != 0 ) {
		    	// Aborted walks stop adding entries at this level; each deeper call checks the
		    	// flag again on its own loop.
		    	if( getOutLineFlag )
		    		break;
		    	else {
		    		String str = mPdfBookReader.PdfGetOutLineItemContent( itemHandle );
		    	    int page = mPdfBookReader.PdfGetPageNumOfOutlineItem( itemHandle );		
		    	    String mark = mPdfBookReader.PdfGetBookmarkOfOutlineItem( itemHandle );
		    	    if( str.trim().length() > 0 ) {
		    	    	pPageArray.add(page);
		    	    	pPageMarkArray.add(mark);
		    	    	// Also records title to page in the shared PdfUtil map; a title that
		    	    	// repeats keeps the page of its last occurrence.
		    	    	PdfUtil.OutLine_contentpage.put(str, Integer.toString(page));
		    	    	pSaveArray.add( str );
			    		setUpOutLineItems( itemHandle );
		    	    }
		    	    else 
		    	    	setUpOutLineItems( itemHandle );
		    	}
		    }
	    }
    	
    	if( pSaveArray != null ) return pSaveArray.size();
    	else return 0;
    }
	private void initBookMarks() {
        String fName = PdfUtil.mpath.trim();
		String fileName = fName.substring(fName.lastIndexOf("/") + 1);
		String myfilepathStr = "";
		for( int i = 0; i < filePathList.size(); i++ ) {
			String str = filePathList.get(i);
			if( myfilepathStr.trim().length() > 0 )
				myfilepathStr += "/" + str;
			else
				myfilepathStr = "/" + str;
		}
		File myfilepath = new File(Paths.BookMarksDirectory() + myfilepathStr);
		if (myfilepath.isDirectory()) {
			File[] list = myfilepath.listFiles();
			for (int i = 0; i < list.length; i++) {
				if (list[i].isFile()&&(fileName+".annot").equals(list[i].getName())) {
					XMLUtilities.resolveXML(startList, textList, list[i]);
				}
			}
		}
	}
	private void ShowBookMarkDialog(){

				startList.clear();
				textList.clear();
		
		        String fName = PdfUtil.mpath.trim();
				String fileName = fName.substring(fName.lastIndexOf("/") + 1);
				String show_bookmarks = getResources().getString(R.string.show_bookmarks);
				String add_bookmarks = getResources().getString(R.string.add_bookmarks);
				String delete_bookmarks = getResources().getString(R.string.delete_bookmarks); 
				final CharSequence[] bookMarkItems = { show_bookmarks, add_bookmarks, delete_bookmarks };

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setIcon(null);
			    alert.setTitle(R.string.book_mark);
				alert.setNegativeButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		        	public void onClick( DialogInterface arg0, int arg1) {
		        		arg0.dismiss();
		        	}
		        });
				alert.setItems(bookMarkItems, new DialogInterface.OnClickListener() {
					         public void onClick(DialogInterface dialog, int item) {
					             switch (item) {
										case 0: {//show bookmarks
											Log.d("selected item:", "id:" + item + ";name:Show Book Mark");
											// alertDialog here is the menu itself, assigned after
											// this listener is set; it is closed before the list
											// dialog replaces it.
											alertDialog.dismiss();
											dialog.dismiss();
											initBookMarks();
											ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
											if (textList.size() > 0) {
												for (int i = 0; i < textList.size(); i++) {
													HashMap<String, Object> map = new HashMap<String, Object>();
													map.put("ItemTitle", "  "+ textList.get(i));
													map.put("ItemLine", "");
													listItem.add(map);
												}
											} else {
												HashMap<String, Object> map = new HashMap<String, Object>();
												map.put("ItemTitle", getResources().getString(R.string.no_bookmarks));
												listItem.add(map);
											}

											LayoutInflater listViewFactory = LayoutInflater.from(PdfFlipActivity.this);
											View bookMarksInfoList = listViewFactory.inflate(R.layout.bookmarksinfolist, null);
											ListView listView = (ListView) bookMarksInfoList.findViewById(R.id.bookmarksList);
											SimpleAdapter listItemAdapter = new SimpleAdapter(PdfFlipActivity.this, listItem, R.layout.bookmarksinfo,new String[] { "ItemTitle", "ItemLine" },new int[] { R.id.bookMarksName, R.id.bookMarksName1 });
											listView.setAdapter(listItemAdapter);
											listView.setCacheColorHint(0);
											listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														@Override
														public void onItemClick(AdapterView<?> arg0, View arg1,
																int arg2, long arg3) {
															Log.d("item num:", String.valueOf(arg2));
															// A bookmark click jumps by location through the
															// zoom-decode thread; for mimetype 2 the jump mode
															// is set first.
															if (startList.size() > 0) {
																if(PdfUtil.mimetype == 2){
																	mEpubJudgeOrZoom = 0;
																}
																mCurrentBookMark = startList.get(arg2);
						    								            isEnterFromBookMark = true;
						    								            Message m = new Message();
						    								            m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
						    								            mMessageHandler.sendMessage(m);
															}
															alertDialog.dismiss();
														}
													});

											//弹出对话框
											AlertDialog.Builder showBookMarkAlert = new AlertDialog.Builder(PdfFlipActivity.this);
											showBookMarkAlert.setIcon(null);
											showBookMarkAlert.setTitle(R.string.book_mark);
											showBookMarkAlert.setView(bookMarksInfoList);
											showBookMarkAlert.setNegativeButton(getResources().getString(R.string.cancel_label),
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface arg0, int arg1) {
															arg0.dismiss();
														}
												   });
											alertDialog = showBookMarkAlert.create();
											alertDialog.show();
										
											break;
										}
										case 1: {//add bookmarks
											Log.d("selected item:", "id:" + item + ";name:Add Bookmarks");
											alertDialog.dismiss();
											dialog.dismiss();
											initBookMarks();
											LayoutInflater factory = LayoutInflater.from(PdfFlipActivity.this);
											final View addBookMarkView = factory.inflate(R.layout.add_book_mark, null);
											final EditText addBookMarkText = (EditText) addBookMarkView.findViewById(R.id.add_book_mark_edit);
											AlertDialog.Builder addBookMarkDialog = new AlertDialog.Builder(PdfFlipActivity.this);
											addBookMarkDialog.setIcon(null);
											addBookMarkDialog.setTitle(R.string.add_book_mark_id);
											addBookMarkDialog.setView(addBookMarkView);
											addBookMarkDialog.setPositiveButton(R.string.alert_dialog_ok,
												 new DialogInterface.OnClickListener() {
												 	@Override
													public void onClick(DialogInterface dialog, int whichButton) {
														String fName = PdfUtil.mpath.trim();
														String fileName = fName.substring(fName.lastIndexOf("/") + 1);
														String[] filePathStr = fileName.split("/");
														boolean returnFlag = false;
														Log.d("+++++textList", String.valueOf(textList.size()));
														// Checks run in order: an empty name, a name already
														// used, a location that already has a bookmark, and
														// a name that isContainErrorStr rejects; each stops
														// with its own toast before anything is written.
														if( addBookMarkText.getText().toString().trim().length() == 0 ) {
															Toast.makeText(PdfFlipActivity
										    						.this, R.string.bookmarks_empty, Toast.LENGTH_SHORT).show();
														}
														else if( textList.contains( addBookMarkText.getText().toString().trim() ) ) {
															Toast.makeText(PdfFlipActivity
										    						.this, R.string.bookmarks_exists, Toast.LENGTH_SHORT).show();
														}
														else if( startList.contains( mCurrentBookMark ) ) {
															Toast.makeText(PdfFlipActivity
										    						.this, R.string.bookmarked, Toast.LENGTH_SHORT).show();
														}
														else if( !XMLUtilities.isContainErrorStr( addBookMarkText.getText().toString().trim() ) ) {
															Toast.makeText(PdfFlipActivity
										    						.this, R.string.bookmark_illegal_characters, Toast.LENGTH_SHORT).show();
														}
														else {
															// On success the marker is shown and the book's read
															// time is updated; any other result gives the
															// failure toast.
															returnFlag = saveBookMark( fileName, addBookMarkText.getText().toString() );
															if( returnFlag ) {
																Toast.makeText(PdfFlipActivity
											    								.this, R.string.add_bookmarks_success, Toast.LENGTH_SHORT).show();
																mMessageHandler.sendEmptyMessage(EBookMessage.SHOW_BOOKMARK_IMAGE);
																MivaTra.UpdateBookDataReadTime(PdfFlipActivity.this,fileToOpen);
															}
															else {
																Toast.makeText(PdfFlipActivity
											    								.this, R.string.add_bookmarks_fail, Toast.LENGTH_SHORT).show(); 
															}
														}
													}
												});
											addBookMarkDialog.setNegativeButton(R.string.alert_dialog_cancel,
													new DialogInterface.OnClickListener() {
												 		@Override
														public void onClick(DialogInterface dialog, int whichButton) {
														}
													});
											addBookMarkDialog.show();
											break;
										}
										case 2: {//delete bookmarks
											Log.d("selected item:", "id:" + item + ";name:Delete Bookmarks");
											alertDialog.dismiss();
											dialog.dismiss();
											initBookMarks();
											String fName = PdfUtil.mpath.trim();
											final String fileName = fName.substring(fName.lastIndexOf("/") + 1);
											ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
											if (textList.size() > 0) {
												for (int i = 0; i < textList.size(); i++) {
													HashMap<String, Object> map = new HashMap<String, Object>();
													map.put("ItemTitle", "  "+ textList.get(i));
													listItem.add(map);
												}
											}else{	
												HashMap<String, Object> map = new HashMap<String, Object>();
												map.put("ItemTitle", getResources().getString(R.string.no_bookmarks));
												listItem.add(map);
											} 
											LayoutInflater listViewFactory = LayoutInflater.from(PdfFlipActivity.this);
											View bookMarksInfoList = listViewFactory.inflate(R.layout.bookmarksinfolist, null);
											ListView listView = (ListView) bookMarksInfoList.findViewById(R.id.bookmarksList);
											SimpleAdapter listItemAdapter = new SimpleAdapter(PdfFlipActivity.this, listItem, R.layout.bookmarksinfo,new String[] { "ItemTitle" }, new int[] { R.id.bookMarksName });
											listView.setAdapter(listItemAdapter);
											listView.setCacheColorHint(0);
											listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														@Override
														public void onItemClick(AdapterView<?> arg0, View arg1,
																int arg2, long arg3) {
															Log.d("item num:", String.valueOf(arg2));
															if (startList.size() > 0) {
																LayoutInflater inflater = LayoutInflater.from(PdfFlipActivity.this);
									    						final View delBookMarkView = inflater.inflate(R.layout.del_book_mark, null);
									    						final TextView delBookMarkText = (TextView) delBookMarkView.findViewById(R.id.del_book_mark_title);
									    						delBookMarkText.setText(textList.get(arg2));
									    						AlertDialog.Builder delDialog = new AlertDialog.Builder(PdfFlipActivity.this);
									    						delDialog.setIcon(null);
									    						delDialog.setTitle(R.string.sure_del_book_mark);
									    						delDialog.setView(delBookMarkView);
									    						// Final copy of the clicked row for the confirmation
									    						// listener below.
									    						final int arg22 = arg2;
									    						delDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
									    							public void onClick(DialogInterface dialog, int whichButton) {
									    								String myfilepathStr2 = "";
									    								for( int i = 0; i < filePathList.size(); i++ ) {
									    									String str = filePathList.get(i);
									    									if( myfilepathStr2.trim().length() > 0 )
									    										myfilepathStr2 += "/" + str;
									    									else
									    										myfilepathStr2 = "/" + str;
									    								}	
									    								// Deletes the entry that matches both the name and
									    								// the location at the clicked row from this book's
									    								// .annot file, then hides the marker.
									    								boolean deleted = XMLUtilities.deleteXML(Paths.BookMarksDirectory()+ myfilepathStr2 + "/" + fileName+".annot", textList.get(arg22), startList.get(arg22));
									    								mMessageHandler.sendEmptyMessage(EBookMessage.DISMISS_BOOKMARK_IMAGE);
									    								if (deleted){
									    									Toast.makeText(PdfFlipActivity.this, getResources().getString(R.string.del_success), Toast.LENGTH_SHORT).show();
									    								}
									    								else
									    									Toast.makeText(PdfFlipActivity.this, getResources().getString(R.string.del_success), Toast.LENGTH_SHORT).show();
	
									    								}
									    							});
									    						delDialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
									    							public void onClick(DialogInterface dialog, int whichButton) {
									    								dialog.dismiss();
									    								}
									    							});
									    						delDialog.show();
															}
															alertDialog.dismiss();
														}
													});
	
											//弹出对话框
											AlertDialog.Builder delBookMarkAlert = new AlertDialog.Builder(PdfFlipActivity.this);
											delBookMarkAlert.setIcon(null);
											delBookMarkAlert.setTitle(R.string.del_book_mark);
											delBookMarkAlert.setView(bookMarksInfoList);
											delBookMarkAlert.setNegativeButton(getResources().getString(R.string.cancel_label),
													new DialogInterface.OnClickListener() {
												 public void onClick(DialogInterface arg0, int arg1) {
													 arg0.dismiss();
												 }
											});
											alertDialog = delBookMarkAlert.create();
											alertDialog.show();
											break;
										}
									}
					             }
				       });
			alertDialog = alert.create();
			alertDialog.show();
	}
    /**
     * Time of the last accepted fullscreen or zoom tap. Static, and shared by both buttons, so a
     * tap within 1500 ms of either button's last accepted tap is ignored.
     */
    private static long zoomButtonClock;
    private int mSelectZoomIndex = 0;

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
        return XMLUtilities.WriteFile(Paths.BookMarksDirectory()+ myfilepathStr+"/"+bookName+".annot", Paths.BookMarksDirectory(), Paths.BookMarksDEDirectory(), xmlStr, filePathList);
    }
    /**
     * 退出时保存书签
     * @param bookName
     * @param bookMarkName
     * @return
     */
    private boolean saveExitBookMark(String bookName, String bookMarkName)
    {
        // Records the position being saved as the exit bookmark, so the marker shows when the
        // reader later returns to this page.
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
        return XMLUtilities.WriteFile(Paths.BookExitMarksDirectory()+ myfilepathStr+"/"+bookName+".annot", Paths.BookExitMarksDirectory(), Paths.BookExitMarksDEDirectory(), xmlStr, filePathList);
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
			                        m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
			                		mMessageHandler.sendMessage(m);
		                        	
		                        	// The icon id is the first font image's id plus the index, so
		                        	// the images must have consecutive ids.
		                        	zoom_button.setBackgroundResource(R.drawable.font_01 + mCurrentZoomIndex);
		                        }
	                     }
	                 });
     	alertDialog = alert.create();
     	alertDialog.show();
    }

    /**
     * 跳转至指定页
     */
    private void ShowJumpPageDialog() {		
		// Asks for a page number, shown against the total with the current page as hint. Empty
		// input, numbers outside 1..total and text that is not a number each give their own toast.
		// The current page is ignored. A valid PDF page sets the page index, while another book
		// sets the flip index with jump mode 0.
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
	           		
		        	String strjudgePage = judgePagecontent.toString();
	           		if(strjudgePage.equals("")){
	           			showtoast(R.string.inputempty);
	           		}else {
		        		 try {		        			
		                     int inputpage=Integer.valueOf(strjudgePage);
		                     // Example with 240 pages: "0" and "241" give the out-of-range toast,
		                     // "abc" throws NumberFormatException into the catch.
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
		     						 m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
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
		    alertDialog = alert.create();
		    alertDialog.show();
    }
    
    /**
     * 改变屏幕方向: 横屏改竖屏/竖屏改横屏
     */
	private void ChangeScreenOrientation(){
		// Swaps a fixed landscape request for portrait and the other way round; any other
		// requested orientation is left alone. The page worker is joined and the caches cleared
		// before the swap, and the indices are backed up afterwards.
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
		isOrientationChanged = true;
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
		 // Item ids Menu.FIRST+1 to +6 are matched in onOptionsItemSelected; the order values
		 // place zoom first and auto-flip last.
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
		 // The table of contents is offered only when flowtype is 1, which onCreate sets for PDF
		 // files.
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
		 // Each choice is forwarded as a message, so its dialog opens after the menu has finished
		 // closing. Every item also clears lastflag.
		 Message m = new Message();
		 switch(item.getItemId())
		 {
		 case Menu.FIRST + 1:
			 m.what = EBookMessage.PDF_SELECT_ZOOMINDEX;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 2:
			 m.what = EBookMessage.PDF_JUMP_PAGE;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 3:
			 m.what = EBookMessage.PDF_BOOK_INFO;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 4:
			 m.what = EBookMessage.PDF_BOOK_MARK;
			 mMessageHandler.sendMessage(m);
			 break;
		 case Menu.FIRST + 5:
			 m.what = EBookMessage.PDF_BOOK_TOC;
			 mMessageHandler.sendMessage(m);
			 break;
		case Menu.FIRST + 6:
			m.what = EBookMessage.AUTO_NEXT_PAGE;
			mMessageHandler.sendMessage(m);
			break;
		 }
		 
		 if (item.getItemId() != Menu.NONE) lastflag = false;
	
		 return true;
	 }
	 
	/**
	 * Short toast for a string resource.
	 */
	private void showtoast(int stringId){
		Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
	}//显示页数

	/**
	 * 设置页数信息
	 */
	private void ShowPageNum(){
		// Shows "page/total " in the overlay; example "12/240 ". The pan arrows show only for a
		// zoomed PDF. A page index above the total or below 0 is shown as page 1.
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

	@Override
	public void onClick(View v) {
		// The stored zoom index is the baseline. After the switch the current index is stored, and
		// a decode is requested only when it differs. Buttons that do not touch the zoom therefore
		// cause no decode.
		SharedPreferences settings = getSharedPreferences(mSharedPreferencesName,
				Activity.MODE_PRIVATE);
		final int lastZoomIndex = settings.getInt(mZoomIndexKey, mDefaultZoomIndex);

		mSelectZoomIndex = mCurrentZoomIndex;
		mLastZoomIndex = lastZoomIndex;

		switch (v.getId()) {

		case R.id.bookfav:// 点击书签标志后，加入书签的场景
			Message m = mMessageHandler.obtainMessage(EBookMessage.PDF_BOOK_MARK);
			mMessageHandler.sendMessage(m);
			break;
			
			
		case R.id.bookmark_imageview://点击书签看书签详细的场景
			if( bookMarkImageView.isShown() )
				mMessageHandler.sendEmptyMessage( EBookMessage.DISMISS_BOOKMARK_IMAGE );
			
			break;
			
			
		case R.id.bookback: {// 全屏操作
				long now = System.currentTimeMillis();
				// Within 1500 ms of the last accepted fullscreen or zoom tap the click is dropped,
				// before the preferences are updated.
				if (zoomButtonClock > 0
						&& (now - zoomButtonClock < 1500)) {
					return;
				}
				zoomButtonClock = now;

				// The window flag is toggled and the whole layout rebuilt, because every size and
				// margin depends on isFullScreen.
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
			// Cycles the brightness step 1..5, setting 0.2 to 1.0 of full brightness. The old
			// image's bitmap is recycled before the new one is decoded, and the level is saved
			// under "mscreen" in "SP_light".
			mCount++;
			if (mCount > 5) {
				mCount = 1;
			}
			BitmapDrawable lightb = (BitmapDrawable) light_button
					.getBackground();
			lightb.getBitmap().recycle();
			lightb.setCallback(null);// 回收内存
			Bitmap lightbm = BitmapFactory.decodeResource(getResources(),
					R.drawable.ligth_button_01_v2 + (mCount - 1));
			BitmapDrawable lightbd = new BitmapDrawable(getResources(), lightbm);
			light_button.setBackgroundDrawable(lightbd);
			
			brightnessMax(mCount * 0.2F);
			
			SharedPreferences.Editor edit = getSharedPreferences(
					"SP_light", MODE_PRIVATE).edit();
			edit.putFloat("mscreen", mCount * 0.2F);
			edit.commit();
			break;
			
		case R.id.zoom_button: // 每次点击时更改放大倍数
		{
			long now = System.currentTimeMillis();
			if (zoomButtonClock > 0
					&& (now - zoomButtonClock < 1500)) {
				return;
			}
			zoomButtonClock = now;

			if (zoom_button == null) {
				Log.d("PdfFlipActivity",
						"___ zoom_button = null__error---------");
			}
			
			int zoomImaged;
			// Cycles the zoom index 0→1→2→3→0, so this button never reaches index 4. Example: at 3
			// it wraps to 0, and at 1 it goes to 2.
			if (mCurrentZoomIndex >= 3){
				mCurrentZoomIndex = 0;
				zoomImaged = R.drawable.font_01 + mCurrentZoomIndex;	
			}else{
				zoomImaged = R.drawable.font_01 + ++mCurrentZoomIndex;	
			}				
			
			Bitmap zoombm = BitmapFactory.decodeResource(getResources(),
					zoomImaged);
			BitmapDrawable zoombd = new BitmapDrawable(getResources(), zoombm);
			zoom_button.setBackgroundDrawable(zoombd);
		}
			break;
			
		case R.id.pdfZoomLeft:// 左拖
			// In zoomed mode the left and right arrows step one page back or forward, each
			// decoding the new page.
			if (mCurrentZoomIndex > mDefaultZoomIndex)
				mPdfFlipView.DecodePrePage();
			break;

		case R.id.pdfZoomRight:// 右拖
			if (mCurrentZoomIndex > mDefaultZoomIndex)
				mPdfFlipView.DecodeNextPage();
			break;
			
		case R.id.zoomOut:// 点击缩小按钮的场景
			Log.d("PdfFlipActivity", "content is now \n");
			// zoomOut and zoomIn step within 0..4 and show a notice at either end instead of
			// moving.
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
			m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
			mMessageHandler.sendMessage(m);
		}
	}
	private void brightnessMax(float lightness){
		// Overrides the screen brightness for this window only; the value is a fraction from 0 to
		// 1.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = lightness;
		getWindow().setAttributes(lp);
	}
	
	/**
	 * Real page number of the EPUB page last decoded as current; it feeds the page counter and the
	 * first and last page checks.
	 */
	private int mEpubRealEpubBmpIndex=1;
	//flag=-1:first page; flag=0:others; flag=1:last page; flag=-2:only one page  
	private int mOldEpubFirstLastFlag=0;
	/**
	 * False while a GetSingleZoomBmpThread body is running.
	 */
	private boolean isGetSingleZoomBmpThreadOver=true;

	// Decodes the current page at the current zoom level, stores it and refreshes the flip view.
	class GetSingleZoomBmpThread extends Thread {
		/**
		 * The decode is chosen by file type, zoom and how the request came. Bookmark jumps decode
		 * by location with mode 3. Page jumps and zoom changes decode by index with modes 0 or 1.
		 * A zoomed PDF is decoded wider for panning. The result goes to the cache and buffers,
		 * first and last page marks are updated, the next EPUB page is pre-decoded, and messages
		 * refresh the page number and dialog.
		 */
		@Override
		public void run() {
			finishDecodeFlag=false;
			isGetSingleZoomBmpThreadOver=false;
			decodeEpubFlag=false;
			StorePdfIntData OneStorePdfIntData = null;
			Bitmap tZoomBmp=null;
			// Example with width 1583 at index 2 (1.5): targetWidth is 2374 and targetZoomWidth is
			// 791 * 1.5 = 1186; at the default index the page is decoded at the plain width.
			int targetWidth = (int) (mDeviceWidth * mZoomArray[mCurrentZoomIndex]);
			System.out.println("=========================GetSingleZoomBmpThread======================="+mCurrentZoomIndex);
			int mDeviceZoomWidth = mDeviceWidth/2;
			int targetZoomWidth = (int) (mDeviceZoomWidth * mZoomArray[mCurrentZoomIndex]);
			
			if(mCurrentZoomIndex == mDefaultZoomIndex)
			{
				targetWidth = mDeviceWidth;
			}
			
			
			
			if (Paths.isPdfFile(fileToOpen)) {
				// Zoomed PDF: portrait decodes at the full zoomed width, landscape at index 4 uses
				// the plain width, and other landscape levels use the half-width value.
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
					
					// After a jump by location the reader reports the page it landed on, and that
					// number replaces the requested index.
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
					// A PDF at index 0 or 1 goes through the EPUB decoder; its zoomflag is the
					// truncated scale, 1 for both 1.0 and 1.25.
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
				// Non-PDF by location: both jump modes decode in mode 3 into pixels1. They then
				// adopt the reader's flip index and page flag, record flip index to real page in
				// EpubRealPage, and set bookmarkflag for the next forward flip.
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
				// Non-PDF by index: a jump (0) decodes in mode 1 and sets bookmarkflag, a zoom
				// change (1) decodes in mode 0; zoomleftflag makes the next backward flip resync
				// the reader.
				int zoomflag=(int)(mZoomArray[mCurrentZoomIndex]);
				if(mEpubJudgeOrZoom == 0){
				OneStorePdfIntData=mPdfBookReader.decodeFlipEpubNew(mEpubFlipIndex,zoomflag,mDeviceWidth,mDeviceHeight-mStatusBarHeight,1,-1,-1,-1,-1,"",mPdfFlipView.thread.pixels1);
				mOldEpubFirstLastFlag = mEpubFirstLastFlag;
				mEpubFirstLastFlag=mPdfBookReader.getEpubPageflag();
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
				// Only non-PDF books recount pages here, since a new font size reflows the text.
				if(PdfUtil.flowtype != 1){
					mTotalpages = mPdfBookReader.getPageCount();
				}
			}//end if
			
			if(null != OneStorePdfIntData)
			{
				// The first and last page marks are cleared and set again below for the new page.
				mPdfFlipView.UnNoteFirstPage(mPdfFlipView.thread.bookAddr);
				mPdfFlipView.UnNoteEndPage(mPdfFlipView.thread.bookAddr);
				int tZoomBmpWidth =OneStorePdfIntData.getPdfWidth();
				int tZoomBmpHeight = OneStorePdfIntData.getPdfHeight();
				// Only a zoomed PDF builds mZoomBmp from the decoded pixels as RGB_565; otherwise
				// mZoomBmp becomes null.
				if(Paths.isPdfFile(fileToOpen) && mCurrentZoomIndex > mDefaultZoomIndex){
					if(null != OneStorePdfIntData.getPdfData())
					{
						tZoomBmp=Bitmap.createBitmap(OneStorePdfIntData.getPdfData(), tZoomBmpWidth, tZoomBmpHeight, Bitmap.Config.RGB_565);
					}
				}
				mZoomBmp=tZoomBmp;
				isZoomBmpRecycle=false;
				if(Paths.isPdfFile(fileToOpen) ){
				// PDF at default zoom: the page goes into the cache at mGlobalIndex, its location
				// is read back from the cache, the buffers are handed to the view and page 1 or
				// the last page gets its mark.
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
				
				// The first-page mark needs both real page 1 and flag -1, and the end mark both
				// the last page and flag 1.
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
					  	// The previous centre-drawing thread is allowed to finish before a new one
					  	// draws the new zoom bitmap.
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
				// After the current page is settled, the page after it is decoded into pixels3
				// unless the current one is the last (1); with a single page (-2) both marks are
				// set instead. After a rotation this pre-decode is skipped.
				if(PdfUtil.mimetype==2 && (!Paths.isPdfFile(fileToOpen) || mCurrentZoomIndex <= mDefaultZoomIndex))
				{
					
					if(!isOrientationChanged)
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
				// Non-PDF books show the real page number, not the flip index.
				mCurrentFlipBmpIndex=mEpubRealEpubBmpIndex;
			}
			
			// Three messages to the main thread: close the waiting dialog, refresh the page
			// counter, and mark the first show finished.
			Message m1 = new Message();
			m1.what = EBookMessage.PDF_GET_FIRSTPAGE_SUCCESS;
			mMessageHandler.sendMessage(m1);
			LOG("In PDF_SHOW_PAGENUM01");

			Message m2 = new Message();
			m2.what = EBookMessage.PDF_SHOW_PAGENUM;
			mMessageHandler.sendMessage(m2);
			LOG("In PDF_SHOW_PAGENUM02");
			
			Message m3 = new Message();
			m3.what = EBookMessage.EBOOK_FIRST_SHOW_FINISHED;
			mMessageHandler.sendMessage(m3);
			LOG("In PDF_SHOW_PAGENUM03");
		}else{
			// Nothing was decoded: the dialog is closed and decoding marked idle.
			DismissProgressDialog();
			decodeEpubFlag = true; 
		}
		
	isGetSingleZoomBmpThreadOver = true;
	decodeEpubFlag = true;
  }//end run
 }//end thread
	/**
	 * Set after decoding by location or after a page jump; the next forward flip then shifts the
	 * buffers, and the next backward flip first resyncs the reader.
	 */
	private boolean bookmarkflag=false;
	/**
	 * Set after a non-PDF zoom or jump decode; the next backward flip resyncs the reader with a
	 * mode-2 call on the page after.
	 */
	private boolean zoomleftflag=false;
	/**
	 * The view declares its own field with this name; that one is the field its methods and
	 * ConfigurationChange use.
	 */
	private Thread                      mGetCurPageWorkerThread;
	
	/**
	 * Index values for getpdfinfo; showBookInfoDialog reads 0 (title) and 3 (author).
	 */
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
		
		/**
		 * Worker that decodes the current or neighbouring PDF page; joined before caches are
		 * cleared or the view is stopped.
		 */
		private Thread   mGetCurPageWorkerThread = null;
		
		public final  int CacheImgNum = 4;
		public final  int CacheForwardImgNum = 2;
		public final  int CacheBackwardImgNum = 2;
		/**
		 * True when no page worker is in flight; GetTargetThreeBmp starts a worker only while it
		 * is true, and the worker sets it back when done.
		 */
		public boolean  mStartSignal = true;// 创建了线程获取当前页面的第一个页面
		/**
		 * Set when the view is being reset or stopped; workers and pre-cache loops then stop
		 * decoding.
		 */
		public boolean  mStopSignal = false;
		/**
		 * True when the worker should decode the neighbour in the flip direction, with the current
		 * page already cached; false when it should decode the requested page itself.
		 */
		public boolean  mNonStopDecode = false;
		/**
		 * Insert position in PdfBmpBuf while the cache fills up; from 4 on,
		 * AddImageToPdfCacheBuffer replaces slots in turn.
		 */
		public int      mGlobalIndex = 1;
		/**
		 * Next slot, 0 to 3, to replace once the cache is full.
		 */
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
		/**
		 * Lock for the shared mBmpBuf; the pixel helpers below all synchronize on it.
		 */
		private String                             strSynchronizedIntBuffer = "SynchronizedIntBuffer";
		/**
		 * Page number to converted int array. It is cleared when it already holds more than nine
		 * entries before an insert, so it never holds more than ten.
		 */
		private HashMap<Integer,int[]>             mCacheResultArray = new HashMap<Integer,int[]>();
		/**
		 * Pan-draw thread and its handler: message 1 draws the visible part of the zoom bitmap,
		 * message 2 quits the looper.
		 */
		private HandlerThread                      mThread; 
		private LocalHandler                       mLocalHandler;
		/**
		 * Ints per EPUB page buffer, width times height of the page area.
		 */
		private int                                mEpubBufferLen = 0;
		/**
		 * Panning is allowed only while true; set again once the zoom bitmap has been drawn or a
		 * page end was hit.
		 */
		private boolean                            mEnterOnZoomTouch = true;
		/**
		 * Touch x on down and on up; a tap turns a page only if both fall on the same half of the
		 * screen.
		 */
		private int                                xdown = 0;
		private int                                xup = 0;
		
		
		public PdfFlipView(Handler activityHandler, Context context, int layout, int w, int h, int bgcolor, Bitmap bgBmp)
	    {
	            // The activity handler is passed up so the base view can post messages; the size
	            // is the reduced flip area from initConfigureLayout.
	            super(activityHandler, context, layout, w, h, bgcolor, bgBmp);

	            this.mContext = context;
	            initFlipParameters();
	    }
		
		/**
		 * The buffer length is taken from the activity's width and mDeviceHeight at construction.
		 * Example: landscape windowed on a 1080-high display gives 1583 * 1042 = 1,649,486 ints.
		 */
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
			// Resets the view for new parameters. EPUB buffers are filled with the blank page, the
			// worker is joined, all caches are cleared, the pan thread is told to quit, the zoom
			// bitmap is recycled and the counters start again at 0.
			PdfFlipActivity.this.isConfigurationChanged = false;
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
				// Pending draw requests are removed first, so the quit message is the next thing
				// the pan thread handles.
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
		@Override
		public void flipToLeft() {
			decodePdfFlag = false;
			decodeEpubFlag = false;
			Log.d("decodeEpubFlag","flipToLeft decodeEpubFlag = "+String.valueOf(decodeEpubFlag));
			mDirection = 0;
			// A change of direction means the reader's position no longer matches the buffers; the
			// flag makes the fast path below resync it with mode-2 calls that pass no output
			// buffer.
			if (mDirection != mLastDirection){
				mChangeEnterEpubFlag = true;
			}
			
			mLastDirection = mDirection;
			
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
				

				
				// Already on the last page: the buffers rotate so the end page stays shown, the
				// end mark is set and the counter shows the total, with no decoding.
				if (mEpubFirstLastFlag == 1) { 
					int[] temp = thread.pixels1;
					thread.pixels1 = thread.pixels3;
					thread.pixels3 = thread.pixels2;
					thread.pixels2 = temp;

					changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
					
					NoteEndPage(thread.bookAddr);					
				
					mCurrentFlipBmpIndex = mTotalpages;
					Message msg = new Message();
					msg.what = EBookMessage.PDF_SHOW_PAGENUM;
					mMessageHandler.sendMessage(msg);					
					
					decodeEpubFlag = true;
					return;
				}
				// After a zoom change the saved neighbour indices are invalid; -8888 marks them
				// unknown, so the current page is decoded afresh.
				if (mEpubZoomState){
				
					mFlipPrevIndex = -8888;
					mFlipNextIndex = -8888;
					
					mEpubZoomState = false;
					
					mChangeEnterEpubFlag = false;
				}					
				
				
				
				// With the next page unknown and the flip index two past the previous one, the
				// page in between is passed to the reader in mode 2 first.
				if ((mFlipNextIndex == -8888)&&(mEpubFlipIndex - mFlipPrevIndex == 2)){
					int size  = (int) mZoomArray[mCurrentZoomIndex];
				
					mPdfBookReader.decodeFlipEpubNew((mFlipPrevIndex+1),
							size, mDeviceWidth, mDeviceHeight - mStatusBarHeight, 2, -1, -1, -1, -1, "", null);					
					mOldEpubFirstLastFlag = mEpubFirstLastFlag;
					mEpubFirstLastFlag = mPdfBookReader.getEpubPageflag();			
				}
				
				// Fast path: the requested page was pre-decoded into pixels3, so it only swaps
				// buffers and takes over that page's index and location.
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
						mPdfBookReader.decodeFlipEpubNew(mFlipPrevIndex,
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
						mPdfBookReader.decodeFlipEpubNew((mFlipPrevIndex+1),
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
					// After a bookmark jump or the first page, the flags are used up and the
					// buffers shifted as in the fast path.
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
					msg.what = EBookMessage.PDF_SHOW_PAGENUM;
					mMessageHandler.sendMessage(msg);	
					return;					
				}
				
				if ((mFlipCurrentRealIndex == mTotalpages)&&(firstpage2 == 1)){					
					mEpubFlipIndex++;
					
					mCurrentFlipBmpIndex = mTotalpages;	
					
					Message msg = new Message();
					msg.what = EBookMessage.PDF_SHOW_PAGENUM;
					mMessageHandler.sendMessage(msg);	
					return;
				}
					
				// The counter shows the total at the last page, otherwise the real page just
				// decoded.
				if (mEpubFirstLastFlag == 1){
					mCurrentFlipBmpIndex = mTotalpages;
				}else{
					mCurrentFlipBmpIndex = mFlipCurrentRealIndex;
				}
				
				
				
				if (lastflag == true){
					mCurrentFlipBmpIndex = mTotalpages;
				}
				Message msg = new Message();
				msg.what = EBookMessage.PDF_SHOW_PAGENUM;
				mMessageHandler.sendMessage(msg);
				

				
				if (isEnterinitConfigurationChange){
					return;
				}
				// At the last page there is nothing after it, so the page before is decoded into
				// pixels2 and the end mark set. Otherwise the page after is decoded into pixels3
				// with its real index and location kept for the next fast path.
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
				
				// During a rebuild nothing is pushed to the old surface; otherwise the buffers go
				// to the view and it redraws.
				if (!isEnterinitConfigurationChange){
					changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);	
					invalidateFlipView(thread.bookAddr);
				}
				Message mm = new Message();
				mm.what = EBookMessage.EBOOK_FIRST_SHOW_FINISHED;
				mMessageHandler.sendMessage(mm);
				
			}								
			Message m = mMessageHandler.obtainMessage(EBookMessage.DISMISS_BOOKMARK_IMAGE);
			{
				// The marker shows when the page now shown is the saved exit position; example:
				// saved "" hides it whatever the page.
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
			mDirection = 1;
			
			if (mDirection != mLastDirection) {
				mChangeEnterEpubFlag  = true;
			}
			mLastDirection = mDirection;
			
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
					
					// Backward counterpart of flipToLeft: the buffers rotate the other way. The
					// previous page becomes current, the old current becomes next, and the old
					// next buffer is reused for the new previous page.
					mEpubFlipIndex = mEpubFlipIndex - 1;
					int i = 0;
					int l = 0;
					int iTemp = 0;
										
					int lastpageflag = mEpubFirstLastFlag;			
					
					// Already on the first page (-1): the buffers rotate, page 1 is marked and
					// shown, and nothing is decoded.
					if (lastpageflag == -1) {
						int[] temp  = thread.pixels1;
						thread.pixels1 = thread.pixels2;
						thread.pixels2 = thread.pixels3;
						thread.pixels3 = temp;
						
						changePics(thread.bookAddr, thread.pixels1, thread.pixels2, thread.pixels3);
						
						NoteFirstPage(thread.bookAddr);
						
						mCurrentFlipBmpIndex = 1;
						Message message = new Message();
						message.what = EBookMessage.PDF_SHOW_PAGENUM;
						mMessageHandler.sendMessage(message);
						decodeEpubFlag = true;
						return;
					}
					
					// A zoom change invalidates both neighbour indices, so the new page is decoded
					// in full below.
					if (mEpubZoomState) {
						mFlipPrevIndex = -8888;
						mFlipNextIndex = -8888;
						mEpubNotZoomed = false;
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
					
					// Fast path: the target is the page held in pixels2, so only a swap is needed,
					// and on a direction change the reader is resynced at the next and current
					// pages.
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
						if (mEpubNotZoomed) {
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
						
						// After a bookmark jump or zoom change the reader is resynced at the page
						// after the target before the target itself is decoded.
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
						// i is 1 only when the mode-2 check found the page after is the last; then
						// it is decoded into pixels3, otherwise pixels3 gets the blank page.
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
					message.what = EBookMessage.PDF_SHOW_PAGENUM;
					mMessageHandler.sendMessage(message);
					if (isEnterinitConfigurationChange) {
						return;
					}

					StorePdfIntData oStorePdfIntData = null;
					// Unless the new page is the first, the page before is decoded into pixels2;
					// on the first page the page after is decoded into pixels3 instead and the
					// first mark set.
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
					mm.what = EBookMessage.EBOOK_FIRST_SHOW_FINISHED;
					mMessageHandler.sendMessage(mm);					
				}
			}
			Message m = mMessageHandler
					.obtainMessage(EBookMessage.DISMISS_BOOKMARK_IMAGE);
			if (!"".equals(mSaveBookMark)
					&& mCurrentBookMark.equals(mSaveBookMark)) {
				m.arg1 = 1;
			} else {
				m.arg1 = 2;
			}
			mMessageHandler.sendMessage(m);
		}

		/**
		 * Redraws the current buffers without changing them.
		 */
		public void RefreshDraw() {
			invalidateFlipView(thread.bookAddr);
		}

		/**
		 * PDF cache path (mimetype 1). Each buffer is filled from the cache or with a blank page.
		 * Neighbours are clamped to 1..total. One worker is then started: on a miss it decodes the
		 * target, on a hit it pre-decodes the neighbour in the flip direction. For other mimetypes
		 * the neighbours stay at page 0.
		 */
		private void GetTargetThreeBmp(int firstFlipBmpIndex) {
			if (isEnterinitConfigurationChange == true) {
				return;
			}

			int tSecondPage = 0;
			int tThirdPage = 0;
			Log.e("PdfFlipActivity", "Enter GetTargetThreeBmp");
			isEnterGetTargetThreeBmp = false;

			HitTargetThreeBmp(firstFlipBmpIndex);
			if (isCacheFirst == true) {
				thread.pixels1 = FormOnePdfBmp(firstFlipBmpIndex);
				mCurrentBookMark =  FormOnePdfEbookMark(firstFlipBmpIndex);
			} else {
				if (mDefaultBmp != null) {
					thread.pixels1 = mDefaultBmp;
				} else {
					thread.pixels1 = FormOneDefaultBmp();
				}
			}

			if (PdfUtil.mimetype == 1) {
				if (firstFlipBmpIndex - 1 < 1) {
					tSecondPage = 1;
				} else {
					tSecondPage = firstFlipBmpIndex - 1;
				}
			}

			if (isCacheSecond == true) {
				thread.pixels2 = FormOnePdfBmp(tSecondPage);
			} else {
				if (mDefaultBmp != null) {
					thread.pixels2 = mDefaultBmp;
				} else {
					thread.pixels2 = FormOneDefaultBmp();
				}
			}

			if (PdfUtil.mimetype == 1) {
				if (firstFlipBmpIndex + 1 > mTotalpages) {
					tThirdPage = mTotalpages;
				} else {
					tThirdPage = firstFlipBmpIndex + 1;
				}
			}

			if (isCacheThird == true) {
				thread.pixels3 = FormOnePdfBmp(tThirdPage);
			} else {
				if (mDefaultBmp != null) {
					thread.pixels3 = mDefaultBmp;
				} else {
					thread.pixels3 = FormOneDefaultBmp();
				}
			}
			if (isCacheFirst == true && isCacheSecond == true
					&& isCacheThird == true) {
			}

			if (isEnterinitConfigurationChange == true) {
				return;
			}

			// A cache miss two or more pages away from the page being decoded cancels that decode;
			// example: decoding 10 and asking for 13 cancels.
			if (isCacheFirst == false && mStartSignal == false) {
				if (firstFlipBmpIndex - mPreIndex >= 2
						|| firstFlipBmpIndex - mPreIndex <= -2) {
					mPdfBookReader.CancelAdobeDecode();
				}
			}

			if (mStartSignal == true && isCacheFirst == false) {
				mStartSignal = false;
				mPreIndex = firstFlipBmpIndex;
				if (mStopSignal == false) {
					mNonStopDecode = false;
					if (isEnterinitConfigurationChange == true) {
						return;
					}
					GetCurrentPageThread();
				}
			}

			if (mDirection == 0 && isCacheFirst == true && mStartSignal == true) {
				mStartSignal = false;
				mPreIndex = tThirdPage;
				if (mStopSignal == false) {
					Log.e("PdfFlipActivity",
							"Goto NoStop Decode next page:mPreIndex = "
									+ mPreIndex);
					mNonStopDecode = true;
					if (isEnterinitConfigurationChange == true) {
						return;
					}

					GetCurrentPageThread();
				}
			}

			if (mDirection == 1 && isCacheFirst == true && mStartSignal == true) {
				mStartSignal = false;
				mPreIndex = tSecondPage;
				if (mStopSignal == false) {
					Log.e("PdfFlipActivity",
							"Goto NoStop Decode pre page:mPreIndex = "
									+ mPreIndex);
					mNonStopDecode = true;
					if (isEnterinitConfigurationChange == true) {
						return;
					}

					GetCurrentPageThread();
				}
			}

			isEnterGetTargetThreeBmp = true;
		}

		private void HitTargetThreeBmp(int firstFlipBmpIndex) {
			// Fills the three hit flags for the target page and its two neighbours.
			isCacheFirst = HitOneTargetBmp(firstFlipBmpIndex);
			isCacheSecond = HitOneTargetBmp(firstFlipBmpIndex - 1);
			isCacheThird = HitOneTargetBmp(firstFlipBmpIndex + 1);
		}

		/**
		 * For mimetype 1 an index outside 1..total is clamped first, so 0 looks up page 1 and
		 * total+1 looks up the last page. The cache is then scanned under its lock.
		 */
		private boolean HitOneTargetBmp(int firstFlipBmpIndex) {
			boolean isResult = false;

			if (PdfUtil.mimetype == 1) {
				if (firstFlipBmpIndex > mTotalpages) {
					firstFlipBmpIndex = mTotalpages;
				}

				if (firstFlipBmpIndex < 1) {
					firstFlipBmpIndex = 1;
				}

				if (firstFlipBmpIndex < 1 || firstFlipBmpIndex > mTotalpages) {
					return false;
				}
			}

			synchronized (PdfBmpBuf) {
				int pdfbufSize = PdfBmpBuf.size();
				for (int i = 0; i < pdfbufSize; i++) {
					if (PdfBmpBuf.get(i).mPageIndex == firstFlipBmpIndex) {
						isResult = true;
						break;
					}
				}

				return isResult;
			}
		}

		/**
		 * Location string of a cached PDF page, or "" when it is not cached or the book is not a
		 * PDF. Out-of-range pages first take the reader's current location, which a later cache
		 * match overrides.
		 */
		private String FormOnePdfEbookMark(int pdfPageIndex) {
			String strResult = "";
			if (Paths.isPdfFile(fileToOpen)) {
				if (pdfPageIndex < 1 || pdfPageIndex > mTotalpages) {
					strResult = mPdfBookReader.GetCurLocBookmark();
				}

				synchronized (PdfBmpBuf) {
					for (int i = 0; i < PdfBmpBuf.size(); i++) {
						if (PdfBmpBuf.get(i).mPageIndex == pdfPageIndex) {
							StorePdfIntData OneStoredPdfIntData = PdfBmpBuf
									.get(i);
							strResult = OneStoredPdfIntData.getEbookmark();
							break;
						}
					}

					return strResult;
				}
			}

			return strResult;
		}

		/**
		 * Turns a cached page into the int array the view draws. Pages out of range give a blank
		 * page. A converted array is reused, otherwise the cached data is cropped to the device
		 * size and scaled to mEbookWidth by mEbookHeight. It is copied out through the 320000-int
		 * scratch buffer and remembered in mCacheResultArray.
		 */
		private int[] FormOnePdfBmp(int pdfPageIndex) {
			synchronized (strSynchronizedIntBuffer) {
				int[] ResultArray = null;

				int[] pdfData = null;
				StorePdfIntData OneStoredPdfIntData = null;
				int i = 0;
				if (PdfUtil.mimetype == 1
						&& (pdfPageIndex < 1 || pdfPageIndex > mTotalpages)) {
					if (mDefaultBmp != null) {
						ResultArray = mDefaultBmp;
					} else {
						ResultArray = FormOneDefaultBmp();
					}
				} else {
					synchronized (mCacheResultArray) {
						if (mCacheResultArray.get(pdfPageIndex) != null) {
							ResultArray = mCacheResultArray.get(pdfPageIndex);
						}
					}
					if (ResultArray == null) {
						synchronized (PdfBmpBuf) {
							for (i = 0; i < PdfBmpBuf.size(); i++) {
								if (PdfBmpBuf.get(i).mPageIndex == pdfPageIndex) {
									OneStoredPdfIntData = PdfBmpBuf.get(i);
									pdfData = OneStoredPdfIntData
											.getPdfData();
									break;
								}
							}
						}
						if (pdfData != null) {
							int width = OneStoredPdfIntData
									.getPdfWidth();
							int height = OneStoredPdfIntData
									.getPdfHeight();
							int offset = 0;

							int aw = width;
							int ah = height;
							// The crop keeps the right and bottom part: excess columns and rows
							// are skipped from the left and top. Example: a 1700×1100 page on
							// 1583×1042 gives offset 117 + 58*1700 = 98717 and a 1583×1042 bitmap.
							int dx = width - mDeviceWidth;
							int dy = height - mDeviceHeight;

							if (dx > 0) {
								offset += dx;
								aw -= dx;
							} else {
								aw = width;
							}

							if (dy > 0) {
								offset += dy * width;
								ah -= dy;
							} else {
								ah = height;
							}

							Bitmap tBmp = Bitmap.createBitmap(pdfData,
									offset, width, aw, ah,
									Bitmap.Config.RGB_565);

							int oneBitmapWidth = tBmp.getWidth();
							int oneBitmapHeight = tBmp.getHeight();

							if (oneBitmapWidth != mEbookWidth
									|| oneBitmapHeight != mEbookHeight) {
								tBmp = Bitmap.createScaledBitmap(tBmp,
										mEbookWidth, mEbookHeight, false);
							}

							// copyPixelsToBuffer writes raw RGB_565 data, two bytes per pixel, so
							// 320000 ints hold 640000 pixels; a larger bitmap throws, and the
							// catch logs the sizes.
							int bufLen = 320000;
							if (mBmpBuf == null) {
								mBmpBuf = IntBuffer.allocate(bufLen);
								mBmpBuf.limit(bufLen);
								Log.e("PdfFlipActivity",
										"FormOnePdfBmp mBmpBuf is null,Initialize size is:"
												+ bufLen);
							}

							try {
								mBmpBuf.position(0);
								tBmp.copyPixelsToBuffer(mBmpBuf);
							} catch (Exception e) {
								Log.e("PdfFlipActivity",
										"oneBitmap.copyPixelsToBuffer error "
												+ e.toString());
								Log.e("PdfFlipActivity",
										"oneBitmap width = "
												+ tBmp.getWidth()
												+ " oneBitmap height = "
												+ tBmp.getHeight());
								Log.e("PdfFlipActivity",
										"mBmpBuf capacity = "
												+ mBmpBuf.capacity());
								Log.e("PdfFlipActivity",
										"FormOnePdfBmp mBmpBuf limit is:"
												+ mBmpBuf.limit());
							}

							if (mBmpBuf != null) {
								int[] ttBmpBuf = new int[bufLen];
								mBmpBuf.clear();
								mBmpBuf.get(ttBmpBuf, 0, bufLen);
								ResultArray = ttBmpBuf;
								ttBmpBuf = null;
								synchronized (mCacheResultArray) {
									// A full memo cache is dropped as a whole before the new page
									// is stored.
									if (mCacheResultArray.size() > 9) {
										mCacheResultArray.clear();
									}

									mCacheResultArray.put(
											pdfPageIndex, ResultArray);
								}
							}

							if (tBmp != null) {
								tBmp.recycle();
								tBmp = null;
							}
						}

						if (mBmpBuf != null) {
							mBmpBuf.clear();
						}

						// If no array could be made, the blank page is returned, so callers never
						// get null.
						if (ResultArray == null) {
							if (mDefaultBmp != null) {
								ResultArray = mDefaultBmp;
							} else {
								ResultArray = FormOneDefaultBmp();
							}
						}
					}
				}

				return ResultArray;
			}
		}

		/**
		 * Creates the blank page bitmap lazily; both orientations use the same blank bitmap.
		 */
		private void DecodeDefaultEbookPage() {
			if (mDeviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mDefaultPageBook == null) {
					mDefaultPageBook = drawableToBitmap(null);
				}
			} else {
				if (mDefaultPageBook == null) {
					mDefaultPageBook = drawableToBitmap(null);
				}
			}
		}

		/**
		 * Writes the blank page into outBuffer. The white RGB_565 bitmap is copied through a
		 * scratch buffer of mEpubBufferLen ints, which then copies exactly that many ints out, so
		 * outBuffer must be at least that long. The bitmap and buffer are released on every call,
		 * and mBmpBuf is re-created on demand.
		 */
		private void FormOneDefaultBmpNew(int[] outBuffer) {
			synchronized (strSynchronizedIntBuffer) {
				if (mDefaultPageBook == null) {
					DecodeDefaultEbookPage();
				}
				int bufLen = mEpubBufferLen;

				if (mBmpBuf == null) {
					mBmpBuf = IntBuffer.allocate(bufLen);
					mBmpBuf.limit(bufLen);
				}

				try {
					mBmpBuf.position(0);
					mDefaultPageBook.copyPixelsToBuffer(mBmpBuf);
				} catch (Exception e) {
					Log.e("PdfFlipActivity",
							"defaultBmp.copyPixelsToBuffer error "
									+ e.toString());
				}

				if (mBmpBuf != null) {
					mBmpBuf.clear();
					LOG("outBuffer length:" + outBuffer.length
							+ " mBmpBuf length:" + mBmpBuf);
					try {
						mBmpBuf.get(outBuffer, 0, bufLen);
					} catch (Exception e) {
						Thread.dumpStack();
						LOG("" + e.toString());
					}
				}

				if (mDefaultPageBook != null) {
					mDefaultPageBook.recycle();
					mDefaultPageBook = null;
				}

				if (mBmpBuf != null) {
					mBmpBuf.clear();
					mBmpBuf = null;
				}
			}
		}

		/**
		 * Blank page of 320000 ints, each set to white, the same size as the PDF path's scratch
		 * copy.
		 */
		private int[] FormOneDefaultBmp() {
			synchronized (strSynchronizedIntBuffer) {
				int[] ResultArray = new int[320000];

				for (int i = 0; i < ResultArray.length; i++) {
					ResultArray[i] = Color.WHITE;
				}

				return ResultArray;
			}
		}

		/**
		 * The argument is not used: the method returns a white RGB_565 bitmap of the page size,
		 * falling back to the device size when the page size is not known yet.
		 */
		Bitmap drawableToBitmap(Drawable drawable) {
			if (mEbookWidth <= 0) {
				mEbookWidth = mDeviceWidth;
			}

			if (mEbookHeight <= 0) {
				mEbookHeight = mDeviceHeight;
			}

			Bitmap bitmap = Bitmap.createBitmap(mEbookWidth, mEbookHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);

			Paint mLeftInvalidatePaint = new Paint();
			mLeftInvalidatePaint.setColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, mLeftInvalidatePaint);
			return bitmap;
		}

		private void GetCurrentPageThread() {
			// Runs under the "PdfFlipActivity" lock shared with initConfigurationChange, so a
			// rebuild waits for a running decode. With mNonStopDecode false it decodes the
			// requested page and the neighbour in the flip direction, then refreshes all three
			// buffers. Otherwise it decodes only the neighbour into pixels3 or pixels2. Either way
			// it signals done.
			mGetCurPageWorkerThread = new Thread(new Runnable() {
				public void run() {
					synchronized ("PdfFlipActivity") {
						if (isEnterinitConfigurationChange == true) {
							return;
						}

						Log.e("PdfFlipActivity", "Enter GetCurrentPageThread");

						// A stop request turns the run into a no-op that only resets the start
						// signal.
						if (mStopSignal) {
							mStartSignal = true;
						} else {
							if (HitOneTargetBmp(mPreIndex) == true) {
								mStartSignal = true;
								Log.e("PdfFlipActivity",
										"Here already decode,not need decode,directly return!");
								Message mm = new Message();
								mm.what = EBookMessage.EBOOK_FIRST_SHOW_FINISHED;
								mMessageHandler.sendMessage(mm);
							} else {
								if (mNonStopDecode == false) {
									loadImage(mPreIndex);
									if (mDirection == 0) {
										int tThirdPage = 0;
										if (mPreIndex + 1 > mTotalpages) {
											tThirdPage = mTotalpages;
										} else {
											tThirdPage = mPreIndex + 1;
										}

										loadImage(tThirdPage);
									}

									if (mDirection == 1) {
										int tSecondPage = 0;
										if (mPreIndex - 1 < 1) {
											tSecondPage = 1;
										} else {
											tSecondPage = mPreIndex - 1;
										}

										loadImage(tSecondPage);
									}

									InvalidateSurface();
								} else {
									loadImage(mPreIndex);
									if (mDirection == 0) {
										thread.pixels3 = FormOnePdfBmp(mPreIndex);
									}

									if (mDirection == 1) {
										thread.pixels2 = FormOnePdfBmp(mPreIndex);
									}

									InvalidatePreDecodeSurface();
								}

								mStartSignal = true;
								decodePdfFlag = true;
								Message mm = new Message();
								mm.what = EBookMessage.EBOOK_FIRST_SHOW_FINISHED;
								mMessageHandler.sendMessage(mm);
							}
						}
					}
				}
			});

			mGetCurPageWorkerThread.setName("PDF GetCurrentPageThread");
			mGetCurPageWorkerThread
					.setPriority(3);
			mGetCurPageWorkerThread.start();
		}

        
        /**
         * Decodes uncached pages around tPreCacheIndex: up to two before it, going backwards, then
         * the page itself and the one after. Example: index 5 of 100 decodes 4, 3, 5, 6; index 6
         * of 6 covers 4 and 5, then 6 only. It stops when asked to stop, or for EPUB when the flip
         * index leaves the window.
         */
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



        /**
         * After the worker decoded the current page: on a hit all three buffers are rebuilt from
         * the cache and redrawn; on a miss a PDF_REFRESH message is posted.
         */
        private void InvalidateSurface() {
	        if(isEnterinitConfigurationChange == false) {
	            Log.e("PdfFlipActivity", "InvalidateSurface mCurrentFlipBmpIndex = "
	                    + mCurrentFlipBmpIndex + " mPreIndex = " + mPreIndex);
	            int targetIndex = mCurrentFlipBmpIndex;
	            if (HitOneTargetBmp(targetIndex)) {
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
	                m.what = EBookMessage.PDF_REFRESH;
	                mMessageHandler.sendMessage(m);
	            }
	        }
        }

        
        /**
         * Like InvalidateSurface, but picks the EPUB flip index as target and shows the real page
         * from EpubRealPage. A missing map entry throws on unboxing, which is caught and logged.
         */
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
            if (isCacheFirst) {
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
                            m.what = EBookMessage.PDF_SHOW_PAGENUM;
                            mMessageHandler.sendMessage(m);
                        } catch (Exception ex) {
                            Log.e("PdfFlipActivity", "Show epub pange no error:"+ex.toString());
                        }

                    }
                }
            }
        }

        
        /**
         * Redraws from the cache after a neighbour was decoded; a miss leaves the screen
         * unchanged.
         */
        private void InvalidatePreDecodeSurface() {
            if(isEnterinitConfigurationChange == false) {
	            Log.e("PdfFlipActivity", "InvalidatePreDecodeSurface mCurrentFlipBmpIndex = "
	                    + mCurrentFlipBmpIndex + " mPreIndex = " + mPreIndex);
	            int targetIndex = mCurrentFlipBmpIndex;
	            if (HitOneTargetBmp(targetIndex)) {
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

        /**
         * PDF decode for the cache (mimetype 1 only). Portrait fits the page width, landscape fits
         * the height minus the status bar. Default zoom uses the plain size, and a successful
         * result is added to the cache.
         */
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

        /**
         * Keeps at most four pages. Until mGlobalIndex reaches 4 each page is inserted at that
         * index. After that the page in slot mGlobalCounter is replaced, cycling 0..3, and for
         * EPUB the replaced page's EpubRealPage entry is removed. If the removal fails, the new
         * page is not added.
         */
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
	                            		  EpubRealPage.remove(removeEpubIndex);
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
        
        /**
         * Resets the view for a rebuild. The stop flag comes first, so loops exit before the
         * worker is joined. All caches are cleared, the pan thread is told to quit, the counters
         * restart with mGlobalIndex 1 after the first page's slot, and the blank-page bitmap is
         * recycled.
         */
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

        /**
         * Final stop: the same reset as FlipViewConfigurationChange, plus releasing the
         * backgrounds, removing all views and destroying the surface. mStopSignal is left true.
         */
        public void StopPdfFlip() {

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
            rootLayout.removeAllViews();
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

		// 获取当前加载的页面.
		@Override
		public void GetFirstPageEbook() {
			// Decodes the first page when the surface is ready. On a fresh open the saved exit
			// position is used if one exists. After a rotation the current bookmark is used, or
			// the backed-up index. Page sizes are clamped to the screen, the page is put in cache
			// slot 0, and failure finishes the activity.
			finishDecodeFlag = false;
			StorePdfIntData CurbmpData = null;

			System.out.println("======================GetFirstPageEbook==================="
							+ mCurrentZoomIndex);
			// Example with width 1583 at index 3 (1.75): 2770 wide; at the default index the plain
			// device size is used.
			int tempZoomWidth = (int) (mDeviceWidth * mZoomArray[mCurrentZoomIndex]);
			int tempZoomHeight = (int) (mDeviceHeight * mZoomArray[mCurrentZoomIndex]);

			mStatusBarHeight = isFullScreen ? 0 : 40;

			if (mCurrentZoomIndex == mDefaultZoomIndex) {
				tempZoomWidth = mDeviceWidth;
				tempZoomHeight = mDeviceHeight;
			}
			// PDF cache path: portrait decodes by width, landscape by height minus the status bar;
			// mode 3 with a location replaces the requested page with the one the reader reports.
			if (PdfUtil.mimetype == 1) {
				if (!isOrientationChanged) {
					jumpExitSaveBookMarks();
					if(isExitSaveBookMark)
					{
						isExitSaveBookMark = false;
						if (mDeviceOrientation == Configuration.ORIENTATION_PORTRAIT) {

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
						if (mDeviceOrientation == Configuration.ORIENTATION_PORTRAIT) {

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
						if (mDeviceOrientation == Configuration.ORIENTATION_PORTRAIT) {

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
						if (mDeviceOrientation == Configuration.ORIENTATION_PORTRAIT) {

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

			// The page area may not exceed the screen; example: a 1700 wide page on a 1583 screen
			// is drawn 1583 wide.
			if (mEbookWidth > mDeviceWidth) {
				mEbookWidth = mDeviceWidth;
			}
			if (mEbookHeight > mDeviceHeight - mStatusBarHeight)
				mEbookHeight = mDeviceHeight - mStatusBarHeight;

			// EPUB path: decodes into pixelsInitial1. firstflag or bookmarkflag are set so the
			// first forward flip shifts buffers instead of decoding, and EpubRealPage records the
			// starting page.
			if (PdfUtil.mimetype == 2) {

				thread.pixelsInitial1 = new int[mEpubBufferLen];
				if (!isOrientationChanged) {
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
							mEbookHeight = CurbmpData.getPdfHeight();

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
							mEbookHeight = CurbmpData.getPdfHeight();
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
				// After a rotation both flags are cleared and the page is decoded again at the new
				// size by location, or by index when no location is known.
				if (isOrientationChanged) {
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
				// The counter shows the total when the reader reports the last page, otherwise its
				// page index.
				if (mEpubFirstLastFlag == 1) {		
				  mEpubRealEpubBmpIndex = mTotalpages;
				} else {
				  mEpubRealEpubBmpIndex = mPdfBookReader.getEpubPageIndex();
				}

				mCurrentFlipBmpIndex = mEpubRealEpubBmpIndex;
				Message m = new Message();
				m.what = EBookMessage.PDF_SHOW_PAGENUM;
				mMessageHandler.sendMessage(m);

				synchronized (EpubRealPage) {
					EpubRealPage.put(mEpubFlipIndex, mEpubRealEpubBmpIndex);
				}
				mCurrentBookMark = mPdfBookReader.GetCurLocBookmark();
			}

			// The first page takes slot 0 of the cache; for PDF its array becomes the initial
			// buffer.
			if (CurbmpData != null) {
				synchronized (PdfBmpBuf) {
					PdfBmpBuf.add(0, CurbmpData);
				}

				mEbookWidth = CurbmpData.getPdfWidth();
				mEbookHeight = CurbmpData.getPdfHeight();
				
				if (mEbookWidth > mDeviceWidth) {
					mEbookWidth = mDeviceWidth;
				}
				if (mEbookHeight > mDeviceHeight - mStatusBarHeight)
					mEbookHeight = mDeviceHeight - mStatusBarHeight;

				if (PdfUtil.mimetype == 1) {
					thread.pixelsInitial1 = FormOnePdfBmp(mCurrentFlipBmpIndex);
				}

				if (PdfUtil.mimetype == 2) {
				}
			} else {
				// No page could be decoded: decodeErrorFlag stops resolventNextPage and the
				// activity closes with full teardown.
				decodeErrorFlag = true;
				destroyAllDataFlag = true;
				finish();
			}
			// On a fresh open the waiting dialog is closed here; after a rotation the decode flags
			// are set idle instead.
			if (!isOrientationChanged) {
				DismissProgressDialog();
				mMessageHandler.removeCallbacks(mDelayLoadingDialogRunnable);
			}
			if (isOrientationChanged) {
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

		/**
		 * White page of mEpubBufferLen ints.
		 */
		private int[] FormOneEpubDefaultBmp() {
			synchronized (strSynchronizedIntBuffer) {
				int[] ResultArray = new int[mEpubBufferLen];
				for (int i = 0; i < ResultArray.length; i++) {
					ResultArray[i] = Color.WHITE;
				}
				return ResultArray;
			}
		}

		/**
		 * Touches are ignored while resolventNextPage runs, and touches in the top 65 pixels are
		 * consumed without action. A PDF at default zoom turns a page on a tap whose down and up
		 * fall on the same half, then also lets the base view handle it. A zoomed PDF pans. Other
		 * books wait up to 900 ms for the pending decode on lift.
		 */
		public boolean onTouchEvent(MotionEvent ev) {
			boolean b = false;
			int btm = 65;
			if (resolventNextPageFlag == true) {
				if (ev.getY() < btm) {
					Log.d("PdfFlipActivity", ev.getAction() + " touch                   at y axis is "
									+ ev.getY());
					b = true;
				} else {
					// do real touch response
					if (isResponseKeyAndTouch == false) {
					} else {

						if (ev.getAction() == MotionEvent.ACTION_DOWN) {
							xdown = (int) ev.getX();
						}
						if (Paths.isPdfFile(fileToOpen)) {
							if (mCurrentZoomIndex <= mDefaultZoomIndex) {
								if (ev.getAction() == MotionEvent.ACTION_UP) {
									xup = (int) ev.getX();
									// Example on a 1583-wide view: down at 1200 and up at 1300
									// send the right arrow; down at 1200 and up at 300 send
									// nothing.
									if (xdown > mDeviceWidth / 2
											&& xup > mDeviceWidth / 2) {
										mPdfFlipView.onKeyDown(
												KeyEvent.KEYCODE_DPAD_RIGHT,
												new KeyEvent(
														KeyEvent.KEYCODE_DPAD_RIGHT,
														KeyEvent.KEYCODE_DPAD_RIGHT));
									} else if ((xdown < mDeviceWidth / 2)
											&& (xup < mDeviceWidth / 2)) {
										mPdfFlipView
												.onKeyDown(
														KeyEvent.KEYCODE_DPAD_LEFT,
														new KeyEvent(
																KeyEvent.KEYCODE_DPAD_LEFT,
																KeyEvent.KEYCODE_DPAD_LEFT));
									}
								}
								b = super.onTouchEvent(ev);
							} else {
								b = OnZoomBmpTouchEvent(ev);
							}
						} else
						{
							if (ev.getAction() == MotionEvent.ACTION_DOWN) {
								mFirstPointX = (int) ev.getX();
							}
							if (ev.getAction() == MotionEvent.ACTION_UP) {
								LOG("@@@@@@@@IN ACTION_UP");
								int tmpNum = 0;
								
								// wait up to three times 300ms for the page to be decoded
								while(decodeEpubFlag != true){
									try {
										Thread.sleep(300);
										
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									if(tmpNum == 2){
										break;
									}else{
										tmpNum++;
									}
								}
								// If the decode is still pending, a touch that started within 100
								// pixels of an edge gets the matching loading toast.
								if (toastShowFlag == false && decodeEpubFlag == false) {
									toastShowFlag = true;
										if (mFirstPointX < 100) {
											Toast.makeText(PdfFlipActivity.this, R.string.load_pre_page, Toast.LENGTH_SHORT).show();
										}
										if (mFirstPointX > (mDeviceWidth - 100)) {
											Toast.makeText(PdfFlipActivity.this, R.string.load_next_page, Toast.LENGTH_SHORT).show();
										}
										toastShowFlag = false;
									
								} 
							}
							b = super.onTouchEvent(ev);
						}
					}
				}
				
			}
			return b;
		}

		// Pans the zoomed bitmap with the finger; the event is always consumed.
		private boolean OnZoomBmpTouchEvent(MotionEvent event) {

			// Panning stays off until the zoom bitmap has been drawn.
			if (mEnterOnZoomTouch == false) {
				Log.e("PdfFlipActivity",
						"pdf can not zoom touch!");
				return true;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				mFirstPointX = (int) event.getX();
				mFirstPointY = (int) event.getY();
				mFirstTouchTime = event.getEventTime();
				break;
			}
			case MotionEvent.ACTION_UP: {

				break;
			}
			case MotionEvent.ACTION_MOVE:
				synchronized (holder) {
					// The holder lock keeps panning from changing the offsets while the surface is
					// being drawn.
					if (mCurrentZoomIndex <= mDefaultZoomIndex) {
						return true;
					}
					if(mFirstPointY<60){
					}
					int tCurrentBmpWidth = getCurrentZoomBmpWidth();
					int tCurrentBmpHeight = getCurrentZoomBmpHeight();
					if (tCurrentBmpWidth == 0 || tCurrentBmpHeight == 0) {
						return true;
					}
					
					
					if ((tCurrentBmpWidth <= mDeviceWidth && tCurrentBmpHeight <= mDeviceHeight)) {
						if (mCurrentZoomIndex > mDefaultZoomIndex) {

						} else {

						}
					} else {
						mLastPointX = (int) event.getX();
						mLastPointY = (int) event.getY();
						mLastTouchTime = event.getEventTime();

						int dx = mLastPointX - mFirstPointX;
						int dy = mLastPointY - mFirstPointY;
						
						// Offsets move against the finger and are clamped to the bitmap. Example:
						// a 2374 wide bitmap on a 1583 wide view allows x from 0 to 791. The
						// vertical limit adds the status bar height.
						mStartPointX = mStartPointX - dx;
						mStartPointY = mStartPointY - dy;

						if (mStartPointX > tCurrentBmpWidth - mDeviceWidth) {
							mStartPointX = tCurrentBmpWidth - mDeviceWidth;
						}
						if (mStartPointY > tCurrentBmpHeight - mDeviceHeight) {
							mStartPointY = tCurrentBmpHeight - mDeviceHeight;
							mStartPointY+= mStatusBarHeight;
						}
						if (mStartPointX < 0) {
							mStartPointX = 0;
						}
						
						if (mStartPointY < 0) {
							mStartPointY = 0;
						}

						InvalidateMoveSurface();
					}

				}

				break;
			default:
				break;
			}
			return true;
		}

		/**
		 * Zero means no zoom bitmap, which the pan and draw code treat as nothing to draw.
		 */
		private int getCurrentZoomBmpWidth() {
			return mZoomBmp != null ? mZoomBmp.getWidth() : 0;
		}

		private int getCurrentZoomBmpHeight() {
			return mZoomBmp != null ? mZoomBmp.getHeight() : 0;
		}

		/**
		 * The first request creates the pan thread and handler without drawing; later requests
		 * queue a draw (message 1).
		 */
		private void InvalidateMoveSurface() {
			if ((mThread != null) && (mLocalHandler != null)) {
				mLocalHandler.sendEmptyMessage(1);
			}

			if (mThread == null) {
				mThread = new HandlerThread("ShowMoveThread");
				mThread.start();
				mLocalHandler = new LocalHandler(mThread.getLooper());
			}
		}

		private class LocalHandler extends Handler {
			LocalHandler(Looper looper) {
				super(looper);
			}

			/**
			 * Message 2 quits the pan thread. Any other message draws the visible window of
			 * mZoomBmp: at most one screen from the pan offsets, centred when narrower. The bitmap
			 * is checked again before each use, because the main thread may recycle it. Every
			 * early return after lockCanvas still goes through finally, which posts the canvas.
			 */
			public void handleMessage(Message msg) {
				if (2 == msg.what) {
					Log.i("draw thread8888888888888888888888888888888",
							"join self");
					getLooper().quit();
				} else {
					Canvas c = null;
					try {
						synchronized (holder) {
							Log.e("PdfFlipActivity",
									"==================================MZOOMBMp "
											);
							c = holder.lockCanvas(null);

							if (isZoomBmpRecycle) {
								return;
							}
							if (mZoomBmp == null) {
								return;
							}

							if (mZoomBmp.isRecycled()) {
								return;
							}
							
							int tCurrentBmpWidth = getCurrentZoomBmpWidth();
							int tCurrentBmpHeight = getCurrentZoomBmpHeight();
							if (tCurrentBmpWidth == 0 || tCurrentBmpHeight == 0) {
								return;
							}

							int temp_w = 0;
							if (tCurrentBmpWidth - mStartPointX >= mDeviceWidth) {

								temp_w = mDeviceWidth;
							} else {
								temp_w = tCurrentBmpWidth - mStartPointX;
							}
							int temp_h = 0;

							if (tCurrentBmpHeight - mStartPointY >= mDeviceHeight) {
								temp_h = mDeviceHeight;
							} else {
								temp_h = tCurrentBmpHeight - mStartPointY;
							}
							Rect srcRect = new Rect(mStartPointX, mStartPointY,
									mStartPointX + temp_w,
									mStartPointY + temp_h);

							Rect dstRect = null;
							if (isZoomBmpRecycle) {
								return;
							}
							if (mZoomBmp == null) {
								return;
							}
							if (mZoomBmp.isRecycled()) {
								return;
							}
							
							Bitmap ClipBmp = Bitmap.createBitmap(mZoomBmp, mStartPointX,
									mStartPointY, temp_w, temp_h);
							if (ClipBmp != null) {
								// Example: a 1200 wide window on a 1583 wide view is drawn at x =
								// 191.
								int targetX = (mDeviceWidth - temp_w) / 2;
								if (temp_w < mDeviceWidth) {
									c.drawBitmap(ClipBmp, targetX, 0F, null);
								}else{
									c.drawBitmap(ClipBmp, 0F, 0F, null);
								}
								
								ClipBmp.recycle();
								return;
							}
							if (isZoomBmpRecycle) {
								return;
							}
							if (mZoomBmp == null) {
								return;
							}
							if (mZoomBmp.isRecycled()) {
								return;
							}
							c.drawBitmap(mZoomBmp, srcRect, dstRect, null);
						}
					} finally {
						if (c != null) {
							holder.unlockCanvasAndPost(c);
						}
					}
				}
			}
		}

		/**
		 * Thread form of the pan-draw loop with its own handler field; InvalidateMoveSurface uses
		 * a HandlerThread instead.
		 */
		class ShowMoveThread extends Thread {
			private Handler mLocalHandler = null;

			public void run() {
				Looper.prepare();
				mLocalHandler.sendEmptyMessage(1);
				Looper.loop();
			}

			public Handler getDrawThreadHandler() {
				return mLocalHandler;
			}

		}

		/**
		 * Keys are ignored while resolventNextPage runs. Until input is enabled, back is passed on
		 * and every other key consumed. Back and menu reset the rotation statics so the next open
		 * starts from page 1. A zoomed PDF maps left and down to the next page, right and up to
		 * the previous page; other cases use the base view.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean b = false;
			
			LOG("in view onKeyDown");
			if (resolventNextPageFlag == true) {
				if (isResponseKeyAndTouch == false) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						return b;
					} else {
						return true;
					}
				} else if (Paths.isPdfFile(fileToOpen)) {
					if ((mCurrentZoomIndex > mDefaultZoomIndex)) {
						switch (event.getKeyCode()) {
						/*
						 * 音量+
						 */
						case KeyEvent.KEYCODE_VOLUME_UP:
							break;
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_MENU:
							isOrientationChanged = false;
							mBackUpCurrentFlipBmpIndex = 1;
							mBackUpEpubFlipIndex = 1;
							break;
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_DOWN:
							DecodeNextPage();
							break;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
						case KeyEvent.KEYCODE_DPAD_UP:
							DecodePrePage();
							break;
						}

					} else {

						switch (event.getKeyCode()) {
						/*
						 * 音量+
						 */
						case KeyEvent.KEYCODE_VOLUME_UP:
							break;
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_MENU:
							isOrientationChanged = false;
							mBackUpCurrentFlipBmpIndex = 1;
							mBackUpEpubFlipIndex = 1;
							break;

						}
						b = super.onKeyDown(keyCode, event);
					}
				} else {

					switch (event.getKeyCode()) {
					/*
					 * 音量+
					 */
					case KeyEvent.KEYCODE_VOLUME_UP:
						break;
					case KeyEvent.KEYCODE_BACK:
					case KeyEvent.KEYCODE_MENU:
						isOrientationChanged = false;
						mBackUpCurrentFlipBmpIndex = 1;
						mBackUpEpubFlipIndex = 1;
						break;
					}
					b = super.onKeyDown(keyCode, event);
				}
			}
			return b;
		}

		private void DecodePrePage() {
			// Steps back one page; at page 1 it stays there, shows a toast and re-enables panning
			// instead of decoding.
			mCurrentFlipBmpIndex = (mCurrentFlipBmpIndex - 1);
			if (mCurrentFlipBmpIndex <= 0) {
				mCurrentFlipBmpIndex = 1;
				showtoast(R.string.firstpage);
				mEnterOnZoomTouch = true;
			} else {
				Message m = new Message();
				m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
				mMessageHandler.sendMessage(m);
			}

		}

		private void DecodeNextPage() {
			// Steps forward one page; past the end it stays on the last page, sets the last-page
			// flag and shows a toast instead of decoding.
			mCurrentFlipBmpIndex = (mCurrentFlipBmpIndex + 1);
			if (mCurrentFlipBmpIndex > mTotalpages) {
				mCurrentFlipBmpIndex = mTotalpages;
				mEpubFirstLastFlag = 1;
				showtoast(R.string.lastpage);
				mEnterOnZoomTouch = true;
			} else {
				Message m = new Message();
				m.what = EBookMessage.PDF_DECODE_ZOOMBMP;
				mMessageHandler.sendMessage(m);
			}
		}

		public int GetCurrentFlipPageNo() {
			// For mimetype 1 the current page; for mimetype 2 it returns 1 only with a single page
			// or on page 1 flagged first, otherwise 0.
			int intResult = 0;
			if (PdfUtil.mimetype == 1) {
				intResult = mCurrentFlipBmpIndex;
			}
			if (PdfUtil.mimetype == 2) {

				if (mEpubFirstLastFlag == -2) {
					// no page
					intResult = 1;
				} else if (mEpubRealEpubBmpIndex == 1
						&& mEpubFirstLastFlag == -1) {
					intResult = 1;
				}
			}
			return intResult;
		}

		public boolean GetTotalFlipPageNo() {
			// True at the last page: for mimetype 1 when the index equals the total, for mimetype
			// 2 with a single page or the last page flagged 1.
			boolean result = false;
			if (PdfUtil.mimetype == 1) {
				if (mCurrentFlipBmpIndex == mTotalpages) {
					result = true;
				}
			}
			if (PdfUtil.mimetype == 2) {
				if (mEpubFirstLastFlag == -2) {
					result = true;
				} else if (mEpubRealEpubBmpIndex == mTotalpages
						&& mEpubFirstLastFlag == 1) {
					result = true;
				}
			}
			return result;
		}

		private void ConfigurationFlip() {

			int bufwidth = mDeviceWidth;
			int bufheight = mDeviceHeight - mStatusBarHeight;
			GetFirstPageEbook();
			int bmp1_w = mEbookWidth;
			int bmp1_h = mEbookHeight;

			setLayoutAndRect(thread.bookAddr, mLayout,
					(bufwidth - bmp1_w) / 2, (bufheight - bmp1_h) / 2,
					(bufwidth - bmp1_w) / 2 + bmp1_w,
					(bufheight - bmp1_h) / 2 + bmp1_h, bufwidth, bufheight);

			thread.pixels1 = thread.pixelsInitial1;
			thread.pixels2 = GetDefaultPageEbook();
			thread.pixels3 = thread.pixels2;
			mPdfFlipView.changePics(thread.bookAddr, thread.pixels1, thread.pixels2, 
					thread.pixels3);
			invalidateFlipView(thread.bookAddr);
			Message m = new Message();
			m.what = EBookMessage.PDF_GET_FIRSTPAGE_SUCCESS;
			mMessageHandler.sendMessage(m);
		}
	}

	/**
	 * Flip indices and real page numbers of the pages in the current, previous and next buffers; a
	 * flip index of -8888 marks a neighbour as unknown.
	 */
	private int mFlipCurrentIndex;
	private int mFlipCurrentRealIndex;
	private int mFlipPrevIndex;
	private int mFlipPrevRealIndex;
	private boolean firstflag = false;
	private int mDirection = 0;
	private int mLastDirection = 0;
	/**
	 * Set when the flip direction changes; the next fast path resyncs the reader before using the
	 * swapped buffers.
	 */
	private boolean mChangeEnterEpubFlag = false;
	private int mFlipNextIndex = 0;
	private String mpixels1BookMark = "";
	private String mpixels2BookMark = "";
	/**
	 * While true, a backward flip asks the reader whether the page after the target is the last; a
	 * zoom change clears it.
	 */
	private boolean mEpubNotZoomed = true;
	
	class showRealZoomBmpThread extends Thread{
		/**
		 * Draws the centre of the zoom bitmap once it is decoded, under the surface holder lock
		 * shared with the pan handler, then allows panning.
		 */
		public void run(){
			synchronized (mPdfFlipView.holder) {
				Bitmap ClipBmp = mZoomBmp;
				if (null == ClipBmp) {
					return;
				}
				Canvas canvas = mPdfFlipView.holder.lockCanvas(null);
				int ClipBmpWidth = ClipBmp.getWidth();
				int ClipBmpHeight = ClipBmp.getHeight();
				LOG("ClipBmp width is " + ClipBmpWidth + " ClipBmp height is "+ ClipBmpHeight);

				int offset = 0;
				int aw = ClipBmpWidth, ah = ClipBmpHeight;
				// Half the excess is skipped on each axis. Example: 2374×1600 on 1583×1042 gives
				// dx 395, dy 279, so the visible part starts at the bitmap's centre region. A
				// narrower bitmap is offset instead: 1200 wide on 1583 draws at x 191.
				int dx = (ClipBmpWidth - mDeviceWidth) / 2;
				int dy = (ClipBmpHeight - mDeviceHeight) / 2;
				float sx = 0, sy = 0;
				if (dx > 0) {
					offset += dx;
					aw -= dx;
					sx = 0;
				} else {
					dx = -dx;
					sx = dx;
					dx = 0;
					aw = ClipBmpWidth;// for bitmapfactory.createbitmap;
				}

				if (dy > 0) {
					offset += (dy * ClipBmpWidth);
					ah -= dy;
					sy = 0;
				} else {
					dy = -dy;
					// When the bitmap is shorter than the view it is centred vertically and raised
					// by half the status bar; example: 20 pixels with a 40-pixel bar.
					sy = dy-  mStatusBarHeight/2;
					dy = 0;
					ah = ClipBmpHeight;// for bitmapfactory.creaetBitmap()
				}
			
				Bitmap tempCenterBmp=null;
				
				try {
					if (mZoomBmp == null) {
						return;
					}
					tempCenterBmp = Bitmap.createBitmap(mZoomBmp, dx, dy, aw, ah);
					canvas.drawBitmap(tempCenterBmp, sx, sy, null);
					mPdfFlipView.mEnterOnZoomTouch = true;
					if (null != tempCenterBmp) {
						tempCenterBmp.recycle();
					}
					decodeEpubFlag = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The canvas is posted in finally, so a failed draw still releases the
					// surface.
					if (canvas != null) {
						mPdfFlipView.holder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
}
