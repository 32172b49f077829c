/*
 * Holds open-result codes and static state for the opened book that the whole process shares; the
 * outline TreeMap iterates its keys in string order, so "10" comes before "9".
 */
package org.geometerplus.android.fbreader;

import java.util.TreeMap;

public class PdfUtil {
	
	/*
	 * 打开成功
	 * */
	public static final int OPEN_SUCCESS = 100;
	/*
	 * 打开失败
	 * */
	public static final int OPEN_ERROR = 0;
	
	/*
	 * 打开失败，鉴权过期导致
	 * */
	public static final int OPEN_ERROR_EXPIRED = 1;
	
	/*
	 * 初始化一数组对像(书法，名称)
	 */
	public static TreeMap<String, String> OutLine_contentpage = new TreeMap<String, String>();
	
	/*
	 * 打开后的书路经
	 */
	public static String mpath = null;

	public static int mimetype =0;

	public static int flowtype =0;
	
    public static int PdfTag = 0;
	
	/**
	 * Must stay distinct from 0, 1 and 100.
	 */
	public final static int OPEN_ERROR_BEYOND_SIZE = 2;
}
