package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.View;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	private PdfBookReader mPdfBookReader = null;
	public static String mCurrentBookMark = null;
	private boolean decodePdfFlag = false;
	private int mDeviceWidth = 0;
	private int mDeviceHeight = 0;
	private int mTotalpages = 0;
	private Thread mGetCurPageWorkerThread;
	private int mDerection = 0;
	private int mDeviceOrientation = 0;
	private boolean isEnterinitConfigurationChange = false;
	public android.graphics.Bitmap oneBitmap = null;

	private ArrayList<StorePdfIntData> PdfBmpBuf = new ArrayList<StorePdfIntData>();
	
	public class PdfFlipView extends FlipView {
		public int mPreIndex = 0;
		public boolean mStartSignal;

		private String strSynchronizedIntBuffer;
		private boolean isCacheFirst = false;
		private boolean isCacheSecond = false;
		private boolean isCacheThird = false;

		private HashMap<Integer, int[]> mCacheResultArray;

		public void RefreshDraw() {
			invalidateFlipView(thread.bookAddr);
		}

		public boolean mStopSignal;

		public boolean mNonStopDecode;

		public int[] mDefaultBmp;

		private int mEpubBufferLen;

		public boolean isEnterGetTargetThreeBmp;

		private void GetTargetThreeBmp(int mfirstFlipBmpIndex) {
			if (isEnterinitConfigurationChange == true) {
				return;
			}

			int firstFlipBmpIndex = mfirstFlipBmpIndex;
			int tSencondPage = 0;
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
					tSencondPage = 1;
				} else {
					tSencondPage = firstFlipBmpIndex - 1;
				}
			}

			if (isCacheSecond == true) {
				thread.pixels2 = FormOnePdfBmp(tSencondPage);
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

			if (isCacheFirst == false && mStartSignal == false) {
				if (firstFlipBmpIndex - mPreIndex >= 2
						|| firstFlipBmpIndex - mPreIndex <= -2) {
					mPdfBookReader.CancleAdobeDecode();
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

			if (mDerection == 0 && isCacheFirst == true && mStartSignal == true) {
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

			if (mDerection == 1 && isCacheFirst == true && mStartSignal == true) {
				mStartSignal = false;
				mPreIndex = tSencondPage;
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
			isCacheFirst = HitOneTargetBmp(firstFlipBmpIndex);
			isCacheSecond = HitOneTargetBmp(firstFlipBmpIndex - 1);
			isCacheThird = HitOneTargetBmp(firstFlipBmpIndex + 1);
		}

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
							int heigth = OneStoredPdfIntData
									.getPdfHeight();
							int offset = 0;

							int aw = width;
							int ah = heigth;
							int dx = width - mDeviceWidth;
							int dy = heigth - mDeviceHeight;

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
								ah = heigth;
							}

							Bitmap tBmp = Bitmap.createBitmap(pdfData,
									offset, width, aw, ah,
									Bitmap.Config.RGB_565);

							int oneBitmapWidth = tBmp.getWidth();
							int oneBitmapHeight = tBmp.getHeight();

							if (oneBitmapWidth != mEbookWidth
									|| oneBitmapHeight != mEookHeight) {
								tBmp = Bitmap.createScaledBitmap(tBmp,
										mEbookWidth, mEookHeight, false);
							}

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

		private int[] FormOneDefaultBmp() {
			synchronized (strSynchronizedIntBuffer) {
				int[] ResultArray = new int[320000];

				for (int i = 0; i < ResultArray.length; i++) {
					ResultArray[i] = 0xffffffff;
				}

				return ResultArray;
			}
		}

		Bitmap drawableToBitmap(Drawable drawable) {
			if (mEbookWidth <= 0) {
				mEbookWidth = mDeviceWidth;
			}

			if (mEookHeight <= 0) {
				mEookHeight = mDeviceHeight;
			}

			Bitmap bitmap = Bitmap.createBitmap(mEbookWidth, mEookHeight,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0xffffffff);

			Paint mLeftInvalidatePaint = new Paint();
			mLeftInvalidatePaint.setColor(0xffffffff);
			canvas.drawBitmap(bitmap, 0, 0, mLeftInvalidatePaint);
			return bitmap;
		}

		private Bitmap mDefaultPageBook;

		private Thread mGetCurPageWorkerThread = null;

		private void GetCurrentPageThread() {
			mGetCurPageWorkerThread = new Thread(new Runnable() {
				public void run() {
					synchronized ("PdfFlipActivity") {
						if (isEnterinitConfigurationChange == true) {
							return;
						}

						Log.e("PdfFlipActivity", "Enter GetCurrentPageThread");

						if (mStopSignal) {
							mStartSignal = true;
						} else {
							if (HitOneTargetBmp(mPreIndex) == true) {
								mStartSignal = true;
								Log.e("PdfFlipActivity",
										"Here already decode,not need decode,directly return!");
								Message mm = new Message();
								mm.what = 18;
								mMessageHandler.sendMessage(mm);
							} else {
								if (mNonStopDecode == false) {
									loadImage(mPreIndex);
									if (mDerection == 0) {
										int tThirdPage = 0;
										if (mPreIndex + 1 > mTotalpages) {
											tThirdPage = mTotalpages;
										} else {
											tThirdPage = mPreIndex + 1;
										}

										loadImage(tThirdPage);
									}

									if (mDerection == 1) {
										int tSencondPage = 0;
										if (mPreIndex - 1 < 1) {
											tSencondPage = 1;
										} else {
											tSencondPage = mPreIndex - 1;
										}

										loadImage(tSencondPage);
									}

									InvalidateSurface();
								} else {
									loadImage(mPreIndex);
									if (mDerection == 0) {
										thread.pixels3 = FormOnePdfBmp(mPreIndex);
									}

									if (mDerection == 1) {
										thread.pixels2 = FormOnePdfBmp(mPreIndex);
									}

									InvalidatePreDecodeSurface();
								}

								mStartSignal = true;
								decodePdfFlag = true;
								Message mm = new Message();
								mm.what = 18;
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
	}

	public IntBuffer mBmpBuf = null;
	
	private String fileToOpen = null;

}
