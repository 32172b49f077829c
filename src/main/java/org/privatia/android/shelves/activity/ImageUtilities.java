/*
 * Loads and caches book cover drawables and checks per-book reading markers. One lazily created
 * instance owns a map from cover path to soft-referenced drawable, guarded by synchronizing on the
 * map. getCachedCover reads a cover file, falls back to a supplied default and, for the recent
 * shelf, draws a badge over it; cleanupCache recycles cached bitmaps and empties the map. The two
 * static _ExitBookMark overloads answer a yes/no question, one from an annotation file under a
 * mirrored book path, the other from the provider's last-read-time column.
 */
package org.privatia.android.shelves.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.privatia.android.shelves.activity.BooksStore.Book;
import org.privatia.android.shelves.drawable.FastBitmapDrawable;
import org.valvivia.fbreader.Paths;
import org.valvivia.zlibrary.ui.android.R;

public class ImageUtilities {
    private static final String TAG = "ImageUtilities";
    private static ImageUtilities instance = null;
    /**
     * Soft references let the garbage collector free cover bitmaps under memory pressure; a
     * cleared reference reads back as null.
     */
    private final HashMap<String, SoftReference<FastBitmapDrawable>> sArtCache = new HashMap<String, SoftReference<FastBitmapDrawable>>();

    static public ImageUtilities getInstance() {
        if (instance == null) {
            instance = new ImageUtilities();
        }
        return instance;
    }

    private ImageUtilities() {
    }

   
    /**
     * A non-empty coverpath is loaded from disk again on every call and its cache entry replaced,
     * holding a null reference when loading fails; a null or empty coverpath gets the default
     * cover. The badged drawable built for isRecent is new on each call and is not cached.
     */
    public Drawable getCachedCover(Context context ,String coverpath,FastBitmapDrawable defaultCover,String filePath,boolean isRecent) 
        throws IOException { 
        FastBitmapDrawable cover; 
        
        boolean isHasCoverpath = false;
        synchronized (sArtCache) { 
            SoftReference<FastBitmapDrawable> softCover = sArtCache.get(coverpath);
            if (softCover != null) { 
                cover = softCover.get();
            }else{
                cover = null;
            }

            if (coverpath != null && !"".equals(coverpath)) {
                Bitmap bitmap = loadCover(coverpath);
                if(bitmap != null){
                    isHasCoverpath = true;
                    cover = new FastBitmapDrawable(bitmap);
                }else{
                    cover = null;
                }
                sArtCache.put(coverpath, new SoftReference<FastBitmapDrawable>(cover )); 
            }
        
            if (cover == null) {
                cover = defaultCover;
            }
        
            if(isRecent){
                final Resources resources = context.getResources();
                Drawable readerTipDrawable = resources.getDrawable(R.drawable.add_readed_tips);
                float resulty = 0;
                // Only a real cover gets 5 extra pixels of height, so 190x235 becomes 190x240; the
                // default keeps its own size.
                if( isHasCoverpath){
                    resulty = 5;
                } 
                int width = cover.getIntrinsicWidth();
                int height = (int)(cover.getIntrinsicHeight() + resulty);
                Bitmap dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444); 
                Canvas CanvasScreen = new Canvas(dstBmp);
                Rect rct = new Rect(0,0,width,height);
                Paint paint = new Paint();
                paint.setAlpha(0);

                CanvasScreen.drawRect(rct, paint);
            
                CanvasScreen.drawBitmap(cover.getBitmap(), 0, 0, null);
                CanvasScreen.save();
                  
                // save and restore bracket the shift, so the badge lands 10 pixels from the left
                // edge and 2 pixels above the top without moving later drawing.
                CanvasScreen.translate(10, 0);
                readerTipDrawable.setBounds(0, -2, readerTipDrawable.getIntrinsicWidth(), readerTipDrawable.getIntrinsicHeight());
                readerTipDrawable.draw(CanvasScreen);
                CanvasScreen.restore();
                cover = new FastBitmapDrawable(dstBmp);
            }
        }
        
        return cover; 
    }

    /**
     * Recycled bitmaps can no longer be drawn, so this must run only once no view still shows a
     * cached cover; clearing the callback detaches each drawable from its view.
     */
    public void cleanupCache() {
        Log.w(TAG, "cleanupCache");
        synchronized (sArtCache) {     
            Collection<SoftReference<FastBitmapDrawable>> sArtCacSet = sArtCache.values();
            for (SoftReference<FastBitmapDrawable> softReference : sArtCacSet) {
                FastBitmapDrawable bmpDrawable = softReference.get();
                if (bmpDrawable != null) {
                    bmpDrawable.getBitmap().recycle();
                    bmpDrawable.setCallback(null);
                }
            }
            sArtCache.clear();
        }
    }
    /**
     * Returns null for a null path, a missing file or an undecodable image; an IOException from
     * closing the stream reaches the caller.
     */
    private static Bitmap loadCover(String coverpath) throws IOException {
        if (coverpath == null) {
            return null;
        }
        File coverfile = new File(coverpath);
        if (coverfile.exists()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(coverfile);
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null);
                if (bitmap != null) {
                    // Every cover is stretched to 190x235 without filtering, whatever its aspect
                    // ratio.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 190, 235, false);
                }
                return bitmap;
            } catch (FileNotFoundException e) {
                // missing cover file: fall through and return null
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }        
        }
        return null;
    }
    
    /**
     * The path's directories after its first two components are mirrored under
     * Paths.BookExitMarksDirectory(): "/mnt/sdcard/books/a.epub" splits into "", "mnt", "sdcard",
     * "books", "a.epub", so "a.epub.annot" is sought in that directory plus "/sdcard/books". A
     * null path, a missing directory or no such file gives false.
     */
    public static boolean _ExitBookMark(ContentResolver r, String path){
    
        String[] filePathArray ;
        List<String> filePathList = new ArrayList<String>();
        if( path != null){
            filePathArray = path.trim().split("/");
            if(filePathArray.length > 0){
                for (int i = 2; i < filePathArray.length - 1; i++) {
                    filePathList.add(filePathArray[i]);
                }
            }
        }else{
            return false;
        }
        String FName = path.trim(); 
        String fileName = FName.substring(FName.lastIndexOf("/") + 1); 
        boolean exitAnnotationFile = false;
        StringBuffer tembuff = new StringBuffer();
        String myfilepathStr = "";
        for (int i2 = 0; i2 < filePathList.size(); i2++) {
                String string =  filePathList.get(i2);
                if(myfilepathStr.trim().length() > 0 ){
                    myfilepathStr += "/" + string;
                }else{
                    myfilepathStr = "/" + string;
                }
        }
        File myfilepath  = new File(Paths.BookExitMarksDirectory() + myfilepathStr);
        File[] list = myfilepath.listFiles();
        if (null != list) {
            for(int i = 0; i < list.length; i++){
                if(list[i].isFile() && list[i].getName().equals(fileName+".annot")){
                    try {
                        FileReader fileReader = new FileReader(list[i]);
                        BufferedReader in = new BufferedReader(fileReader);
                        String line = "";
                        // Lines are trimmed and joined without separators, and the marker text may
                        // appear anywhere in the result.
                        while ((line = in.readLine()) != null) {
                            tembuff.append(line.trim());
                        }
                        exitAnnotationFile = tembuff.toString().contains("exit-bookmarks");
                        in.close();
                        break;
                    } 
                    catch (IOException e)  {
                    	e.printStackTrace();
                    }
                }
            }
        }
        return exitAnnotationFile;
    }

    /**
     * True only when exactly one row has this id and a non-null, non-empty last read time; a null
     * cursor also gives false.
     */
    public static boolean _ExitBookMark(ContentResolver r, int id) {
        boolean isIndexed = false;
        Cursor c = r.query(Book.CONTENT_URI,
                new String[] { Book.LAST_READTIME },
                Book._ID + " = " + id + " AND " + Book.LAST_READTIME + " IS NOT NULL AND " + Book.LAST_READTIME + " <> ''", null,
                null);
        if (c != null) {
            if (c.getCount() == 1) {
                isIndexed = true;
            }
            c.close();
            return isIndexed;
        }
        return false;
    }
}
