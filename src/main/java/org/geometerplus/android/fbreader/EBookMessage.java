/*
 * Integer what-codes for android.os.Message objects that DrawThread posts to FlipView's handler. A
 * message carries only this number as its kind, so each value must stay distinct.
 */
package org.geometerplus.android.fbreader;

public class EBookMessage {
	public static final int PDF_START_GET_FIRSTPAGE = 1;  
	
	public static final int PDF_GET_FIRSTPAGE_SUCCESS = 2;
	
	public static final int PDF_REFRESH = 3;
	
	public static final int PDF_PRE_DECODE = 4;
	
	public static final int PDF_DECODE_ZOOMBMP = 5;
	
	public static final int PDF_SELECT_ZOOMINDEX = 6;
	
	public static final int PDF_JUMP_PAGE = 7;
	
	public static final int PDF_FLIP_SCREEN = 8;

	public static final int PDF_SHOW_PAGENUM = 9;
	
	/**
	 * Values are not contiguous: after 9 the sequence resumes at 16, and after 25 at 32, so a new
	 * code must be checked against all existing ones.
	 */
	public static final int PDF_BOOK_MARK = 16;
	
	public static final int PDF_BOOK_TOC = 17;
	
	public static final int EBOOK_FIRST_SHOW_FINISHED = 18;
	 
	public static final int PDF_BOOK_INFO = 19; 	
	
	public static final int EBOOK_CHANGE_ORIENTATION = 20;
	
	public static final int EBOOK_RESPONSE_KEYANDTOUCH = 21;
	
	public static final int RESOLVENT_NEXT_PAGE = 22;
	
	public static final int EBOOK_CANVAS_NULL = 23;
	
	public static final int AUTO_NEXT_PAGE = 24;
	
	public static final int SHOW_BOOKMARK_IMAGE = 25;
	
	public static final int DISMISS_BOOKMARK_IMAGE = 32;
	
	public static final int SET_CONTENTVIEW = 33;

}
