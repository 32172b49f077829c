/*
 * Bundles one page's pixel array with its size, page indexes and bookmark string; the fields are
 * public, so the getters add no protection.
 */
package org.geometerplus.android.fbreader;

public class StorePdfIntData {
	public int mPageIndex;  //页索引
	
	public int[] mPdfData;   //图像缓存数据
	
	public int mPdfWidth;
	
	public int mPdfHeight;
	
	public int mSecondPageIndex; //用于第二页的数据

	public String mEbookmark; //页的标识
	
	/**
	 * Stores the caller's array reference itself, so later writes to that array show through
	 * getPdfData.
	 */
	public StorePdfIntData(int PageIndex,int[] PdfData,int PdfWidth,int PdfHeight,int EpubSecondPageIndex,String Ebookmark)
	{
		mPageIndex = PageIndex;
		mPdfData = PdfData;
		mPdfWidth = PdfWidth;
		mPdfHeight = PdfHeight;
		mSecondPageIndex = EpubSecondPageIndex;
		mEbookmark = Ebookmark;
	}
	
	public int getPageIndex()
	{
		return mPageIndex;
	}
	
	public int[] getPdfData()
	{
		return mPdfData;
	}
	
	public int getPdfWidth()
	{
		return mPdfWidth;
	}
	
	public int getPdfHeight()
	{
		return mPdfHeight;
	}
	
	public int getSecondPageIndex()
	{
		return mSecondPageIndex;
	}
	
	public String getEbookmark()
	{
		return mEbookmark;
	}
}
