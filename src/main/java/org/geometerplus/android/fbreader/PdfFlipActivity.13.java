package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import org.valvivia.fbreader.Paths;
import org.valvivia.zlibrary.ui.android.R;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	private int mStatusBarHeight = 40;


	private int mDefaultZoomIndex = 1;

	private int mEpubRealEpubBmpIndex = 1;

	private int mEpubFirstLastFlag = 0;

	public static boolean isOritationChanged = false;
	private boolean isZoomBmpRecycle;

	
	public boolean isResponseKeyAndTouch = false;

	private returnBtThread returnBtThread = null;

	private boolean resolventNextPageFlag = true;

	class returnBtThread extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			returnBtHandlerMessageHandler.sendMessage(msg);
		}
	}

	private Bitmap mZoomBmp = null;
	
	class showRealZoomBmpThread extends Thread{
		public void run(){
			synchronized (mPdfFlipView.holder) {
				Canvas canvas = mPdfFlipView.holder.lockCanvas(null);
				Bitmap ClipBmp = mZoomBmp;
				if (null == ClipBmp) {
					return;
				}
				int ClipBmpWidth = ClipBmp.getWidth();
				int ClipBmpHeight = ClipBmp.getHeight();
				LOG("ClipBmp width is " + ClipBmpWidth + " ClipBmp height is "+ ClipBmpHeight);

				int offset = 0;
				int aw = ClipBmpWidth, ah = ClipBmpHeight;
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
					mPdfFlipView.holder.unlockCanvasAndPost(canvas);
					mPdfFlipView.mEnterOnZoomTouch = true;
					if (null != tempCenterBmp) {
						tempCenterBmp.recycle();
					}
					decodeEpubFlag = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	


	private String fileToOpen = null;

	private autoNextPageThread autoNextPageThread;

	class autoNextPageThread extends Thread {
		public void run() {
			Message msg = new Message();

			msg.what = 0;
			autoNextPageHandlerMessageHandler.sendMessage(msg);

		}
	}



	/*
	 * view control
	 */
	public class PdfFlipView extends FlipView {
		private int xdown;
		private int xup;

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

		private int mFirstPointX, mFirstPointY;

		private int mLastPointX, mLastPointY;

		private int mStartPointX, mStartPointY;

		private long mLastTouchTime;

		private long mFirstTouchTime;

		private HandlerThread mThread;

		private boolean mEnterOnZoomTouch;

		// Pans the zoomed bitmap with the finger; the event is always consumed.
		private boolean OnZoomBmpTouchEvent(MotionEvent event) {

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

		private int getCurrentZoomBmpWidth() {
			return mZoomBmp != null ? mZoomBmp.getWidth() : 0;
		}

		private int getCurrentZoomBmpHeight() {
			return mZoomBmp != null ? mZoomBmp.getHeight() : 0;
		}

		private void InvalidateMoveSurface() {
			if ((mThread != null) && (mLocalHandler != null)) {
				mLocalHandler.sendEmptyMessage(1);
			}

			if (mThread == null) {
				mThread = new HandlerThread("ShowMoveThread");
				mThread.start();
				mLocalHandler = new LocalHandler();
			}
		}

		private LocalHandler mLocalHandler;

		private class LocalHandler extends Handler {
			public void handleMessage(Message msg) {
				if (2 == msg.what) {
					Log.i("draw thread8888888888888888888888888888888",
							"join self");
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

							android.graphics.Rect dstRect = null;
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
							int ClipBmpWidth = ClipBmp.getWidth();
							int ClipBmpHeight = ClipBmp.getHeight();
							if (ClipBmp != null) {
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
							isOritationChanged = false;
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
							isOritationChanged = false;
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
						isOritationChanged = false;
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
			mCurrentFlipBmpIndex = (mCurrentFlipBmpIndex - 1);
			if (mCurrentFlipBmpIndex <= 0) {
				mCurrentFlipBmpIndex = 1;
				showtoast(R.string.firstpage);
				mEnterOnZoomTouch = true;
			} else {
				Message m = new Message();
				m.what = 5;
				mMessageHandler.sendMessage(m);
			}

		}

		private void DecodeNextPage() {
			mCurrentFlipBmpIndex = (mCurrentFlipBmpIndex + 1);
			if (mCurrentFlipBmpIndex > mTotalpages) {
				mCurrentFlipBmpIndex = mTotalpages;
				mEpubFirstLastFlag = 1;
				showtoast(R.string.lastpage);
				mEnterOnZoomTouch = true;
			} else {
				Message m = new Message();
				m.what = 5;
				mMessageHandler.sendMessage(m);
			}
		}

		public int GetCurrentFlipPageNo() {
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
			int bmp1_h = mEookHeight;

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
			m.what = 2;
			mMessageHandler.sendMessage(m);
		}
	}

	private int mCurrentFlipBmpIndex = 1;

	
	public static int mBackUpCurrentFlipBmpIndex = 1;
	public static int mBackUpEpubFlipIndex = 1;




	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;

	private int mCurrentZoomIndex = 0;

	private PdfFlipView mPdfFlipView;

	private int mTotalpages = 0;

	private boolean toastShowFlag = false;

	private boolean decodeEpubFlag = false;

	private int mLayout = 0;
}
