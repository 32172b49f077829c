/*
 * Static helpers for an e-book shelf. They open a book file in the PDF reader, set or clear the
 * last-read time on the book row whose path matches, and remove a book's row along with its cover
 * and book files. They also scale a Drawable by drawing it to a Bitmap and rescaling that bitmap.
 * Each method stands alone and keeps no state between calls.
 */
package org.MivaTra;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.privatia.android.shelves.activity.BooksStore;
import org.geometerplus.android.fbreader.PdfFlipActivity;

public final class MivaTra {

	private static final String TAG = "MivaTra";
	public static boolean mThreadFlag = false;

	/*
	 * 打开电子书
	 */
	public static void OpenBook(final Activity activity, String filepath) {
		if (filepath != null) {
			Intent intent = new Intent();
			intent.setClass(activity, PdfFlipActivity.class);
			// The caller's task is not reused: the reader starts in a new task with the file path
			// as its data URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(filepath));
			activity.startActivity(intent);
		}
	}

	/*
	 * 更新电子书阅读时间
	 */
	public static boolean UpdateBookDataReadTime(final Activity activity, String filepath) {
		if (filepath != null) {
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			// The time is local, 24-hour and precise to the second, and it is stored as text.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strReadTime = format.format(date);

			ContentValues cv = new ContentValues();
			cv.put("last_readtime", strReadTime);

			String mCondition = "_path=?";
			// Only rows whose _path exactly equals filepath are changed; if none match, num is 0
			// and the method returns false.
			int num = activity.getContentResolver().update(BooksStore.Book.CONTENT_URI, cv, mCondition, new String[] { filepath });
			if (num > 0) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 删除最近阅读
	 */
	public static boolean DeleteRecentBook(final Activity activity, String filepath) {
		if (filepath != null) {
			ContentValues cv = new ContentValues();
			// An empty string, not null, is written to clear the recent-read mark.
			cv.put("last_readtime", "");

			String mCondition = "_path=?";
			int num = activity.getContentResolver().update(BooksStore.Book.CONTENT_URI, cv, mCondition, new String[] { filepath });
			if (num > 0) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 删除电子书数据
	 */
	public static boolean DeleteBook(final Activity activity, String filepath) {
		if (filepath != null) {
			StringBuilder whereBuilder = new StringBuilder();
			whereBuilder.append("_id").append("=?");
			String sBookIdSelection = whereBuilder.toString();

			int num = 0;
			String mCondition = "_path=?";
			// If several rows share the path, only the first row's id and cover are used.
			Cursor c = activity.getContentResolver().query(BooksStore.Book.CONTENT_URI,
					new String[] { "_path", "_id", "coverage" }, mCondition, new String[] { filepath } , null);
			Log.e(TAG, "c.getCount() = " + (c != null ? c.getCount() : 0));
			if(c != null && c.getCount() > 0)
			{
					c.moveToFirst();
					int BookIndex = c.getColumnIndexOrThrow("_id");
					String bookid = c.getString(BookIndex);
					String[] selectarg = {bookid};
					// The book and cover files are deleted whatever this count is, so the return
					// value reflects only the database delete.
					num = activity.getContentResolver().delete(BooksStore.Book.CONTENT_URI, sBookIdSelection,selectarg);
					//删除封面文件
					int coverIndex = c.getColumnIndex("coverage");
					// getColumnIndex gives -1 when the column is absent, which skips cover
					// removal.
					if(coverIndex != -1)
					{
							String coverpath = c.getString(coverIndex);
							if(coverpath != null)
							{
									File coverfile = new File(coverpath);
									// The result of File.delete is not checked, so a failed
									// removal goes unreported.
									if(coverfile.exists())
										coverfile.delete();
							}
					}
					//删除电子书文件
					File bookfile = new File(filepath);
					if(bookfile.exists())
					{
						bookfile.delete();
					}
			}
			if (c != null) {
				c.close();
			}
			if (num > 0) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 放大放小Drawable
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		// The drawable needs a positive intrinsic size; a drawable without one reports -1 and
		// bitmap creation then fails.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// drawable转成bitmap
		Bitmap oldbmp = drawableToBitmap(drawable);
		// 用来整理图片的Matrix
		Matrix matrix = new Matrix();
		// 要缩放的比例
		float sx = ((float) w / width);
		// Example: a 200x100 drawable scaled to w=100 and h=100 gives sx=0.5 and sy=1.0, producing
		// a 100x100 bitmap.
		float sy = ((float) h / height);
		// 开始缩放
		matrix.postScale(sx, sy);
		// 创建一个新的Bitmap
		Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height,
				matrix, true);
		// 将bitmap转成drawable
		return new BitmapDrawable(newbmp);
	}

	/*
	 * drawable转成bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		// ARGB_8888 keeps transparency for non-opaque drawables, while opaque ones use the smaller
		// RGB_565.
		Bitmap bitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		// Setting bounds makes the drawable fill the whole bitmap, and it leaves those bounds
		// changed on the caller's drawable.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		drawable.draw(canvas);

		return bitmap;
	}
}
