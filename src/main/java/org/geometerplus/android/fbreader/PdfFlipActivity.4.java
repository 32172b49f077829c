package org.geometerplus.android.fbreader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.MivaTra.MivaTra;
import org.geometerplus.fbreader.formats.pdf.PdfBookReader;
import org.valvivia.fbreader.Paths;
import org.valvivia.zlibrary.ui.android.R;

@SuppressLint("NewApi")
public class PdfFlipActivity extends Activity implements View.OnClickListener {
	private AlertDialog alert1;
	/***********************************************pdf outline*****************************************/
	private ArrayList< String > pSaveArray = new ArrayList< String >();
	private ArrayList< Integer > pPageArray = new ArrayList< Integer >();
	private ArrayList< String > pPageMarkArray = new ArrayList< String >();
	/********************************************************************************************/
	/**********************************************bookmarks***********************************************/
	private List<String> filePathList = new ArrayList<String>();//文件路径
	final List<String> startList = new ArrayList<String>();
	final List<String> textList = new ArrayList<String>();
	private int saveOutlineSelectNum = 0;
	private boolean getOutLineFlag = false;
	private int mCurrentFlipBmpIndex = 1;
	private int mEpubJudgeOrZoom = 0;
	private boolean isEnterFromBookMark = false;
	private String fileToOpen = null;
	private PdfBookReader mPdfBookReader;
	public static String mCurrentBookMark;
	
	private void showBookTocDialog() {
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
						m.what = 5;
						mMessageHandler.sendMessage(m);
					}
					if(!inputpagemark.equals(mCurrentBookMark) && !Paths.isPdfFile(fileToOpen)){
						mEpubJudgeOrZoom = 0;
						mCurrentBookMark = inputpagemark;
						LOG("~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + mCurrentBookMark + "~~~~~~~~");
						isEnterFromBookMark = true;
						Message m = new Message();
						m.what = 5;
						mMessageHandler.sendMessage(m);
					}
				}
				alert1.dismiss();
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
		alert1 = showOutlineAlert.create();
		alert1.show();
	}
	
    private int setUpOutLineItems( int item ) {
    	int num = mPdfBookReader.getParentofChildItemNum( item );
  	
    	for( int i = 0; i < num; i++ ) {
		    int itemHandle = mPdfBookReader.PdfGetOutLineItem( item, i );
		    if( itemHandle != 0 ) {
		    	if( getOutLineFlag )
		    		break;
		    	else {
		    		String str = mPdfBookReader.PdfGetOutLineItemContent( itemHandle );
		    	    int page = mPdfBookReader.PdfGetPageNumOfOutlineItem( itemHandle );		
		    	    String mark = mPdfBookReader.PdfGetBookmarkOfOutlineItem( itemHandle );
		    	    if( str.trim().length() > 0 ) {
		    	    	pPageArray.add(page);
		    	    	pPageMarkArray.add(mark);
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
			String str = (String)filePathList.get(i);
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
											alert1.dismiss();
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
															if (startList.size() > 0) {
																if(PdfUtil.mimetype == 2){
																	mEpubJudgeOrZoom = 0;
																}
																mCurrentBookMark = startList.get(arg2);
						    								            isEnterFromBookMark = true;
						    								            Message m = new Message();
						    								            m.what = 5;
						    								            mMessageHandler.sendMessage(m);
															}
															alert1.dismiss();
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
											alert1 = showBookMarkAlert.create();
											alert1.show();
										
											break;
										}
										case 1: {//add bookmarks
											Log.d("selected item:", "id:" + item + ";name:Add Bookmarks");
											alert1.dismiss();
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
															returnFlag = saveBookMark( fileName, addBookMarkText.getText().toString() );
															if( returnFlag ) {
																Toast.makeText(PdfFlipActivity
											    								.this, R.string.add_bookmarks_success, Toast.LENGTH_SHORT).show();
																mMessageHandler.sendEmptyMessage(25);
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
											alert1.dismiss();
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
									    						final int arg22 = arg2;
									    						delDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
									    							public void onClick(DialogInterface dialog, int whichButton) {
									    								String myfilepathStr2 = "";
									    								for( int i = 0; i < filePathList.size(); i++ ) {
									    									String str = (String)filePathList.get(i);
									    									if( myfilepathStr2.trim().length() > 0 )
									    										myfilepathStr2 += "/" + str;
									    									else
									    										myfilepathStr2 = "/" + str;
									    								}	
									    								boolean returnFlat = XMLUtilities.deleteXML(Paths.BookMarksDirectory()+ myfilepathStr2 + "/" + fileName+".annot", textList.get(arg22), startList.get(arg22));
									    								mMessageHandler.sendEmptyMessage(32);
									    								if (returnFlat){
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
															alert1.dismiss();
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
											alert1 = delBookMarkAlert.create();
											alert1.show();
											break;
										}
									}
					             }
				       });
			alert1 = alert.create();
			alert1.show();
	}	
}
