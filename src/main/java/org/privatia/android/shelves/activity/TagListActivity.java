/*
 * Shows a list of books, either every row of the books content provider sorted by author and then
 * title, or, when launched with the "search" extra, a list of books taken from the parent tab
 * activity. Taps on the list go through a gesture detector. A still tap opens the book. In delete
 * mode, a tap inside the delete icon's span opens a dialog that confirms and deletes the book. A
 * content observer on the cursor and onResume both lead to refreshList, which requeries and
 * updates the empty-list notice. Background bitmaps are decoded in onStart and recycled in onStop,
 * and the cursor and media receiver are released in onDestroy.
 */
package org.privatia.android.shelves.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.MivaTra.MivaTra;
import org.valvivia.zlibrary.ui.android.R;

@SuppressWarnings("deprecation")
public class TagListActivity extends ListActivity implements MenuItem.OnMenuItemClickListener {
	final String TAG = "TagListActivity";
	final boolean DEBUG = true;
	/**
	 * Writes to the debug log only when DEBUG is set, and DEBUG is fixed to true, so every call
	 * logs under TAG.
	 */
	private void LOG(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}
	/**
	 * Set to the resumed instance in onResume, so other code can reach the activity through this
	 * static field.
	 */
	public static TagListActivity Instance;
   	/**
   	 * Filled in onCreate by casting getParent(), so hosting this activity under any other parent
   	 * throws ClassCastException; in search mode the book list comes from it.
   	 */
   	private AuthorTabActivity fatherActivity;
   	/**
   	 * Clears the row waiting for delete confirmation and turns delete mode off before requerying,
   	 * so coming back to the screen always shows plain rows.
   	 */
   	public void onRefresh()
   	{
   		position = -1;
   		isDelete = false;
   		mAdapter.refreshList();
   	}
 private class DefaultGestureListener extends GestureDetector.SimpleOnGestureListener
   {
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
    	// Returning false leaves the fling unconsumed, and since the touch listener returns the
    	// detector's result, the ListView still scrolls.
    	return false;
	}
	
    @Override
    public boolean onSingleTapUp(MotionEvent e)
	{
    	// The tracker is created on the first tap and kept, and only tap-up events are fed into
    	// it.
    	if (null == mVelocityTracker)
		{
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(e);
    	
		// pointToPosition gives -1 when the point is not over a row.
		int pos = tagListView.pointToPosition((int)e.getX(), (int)e.getY());
		mVelocityTracker.computeCurrentVelocity(1000);
	    final int initialVelocityY = (int)mVelocityTracker.getYVelocity();
	    
	    // computeCurrentVelocity(1000) gives pixels per second, and a tap counts as still only
	    // when the vertical speed is within -9..9; for example 5 passes and 12 is ignored.
	    if (initialVelocityY < 10 && initialVelocityY > -10)
	    {
	    	// The delete span is [left, left + width). With delete mode off both are 0, so the
	    	// range is empty and every still tap falls to _OnItemClick. The row must also be a
	    	// real cursor row, not a filler row.
	    	if (((int) e.getX() >= mDeleteButtonLeft)
			&& ((int) e.getX() < mDeleteButtonLeft + mDeleteButtonWidth)
			&& pos < mCursor.getCount()&&pos != -1)
	    	{
	    		// onCreateDialog reads position, so it is set first. removeDialog(0) drops the
	    		// cached dialog so that the message names this row's book.
	    		position = pos;
	    		removeDialog(0);
	    		showDialog(0);
	    	}
	    	else
			_OnItemClick(pos);
	    }
	    return false;
	}
   }
    	
   private VelocityTracker mVelocityTracker;
   
   private static final int OPEN_BOOK_ITEM_ID = 0;
   private static final int DELETE_BOOK_ITEM_ID = 1; 
   
    private GestureDetector gDetector;
   
   	private ListView tagListView;
	private Cursor mCursor;
	private TextView mNoBookView;
	private boolean mSearch;//主要用来区分是查看分类还是搜索结果的。
	private TagListAdapter mAdapter = null;
	/**
	 * Both are overwritten by each getView call for a cursor row, so they hold the span of the
	 * last bound row's delete icon.
	 */
	private int mDeleteButtonLeft = 0;
	private int mDeleteButtonWidth = 0;
	/**
	 * Minimum number of rows the list shows, padded with blank rows; onCreate sets it to screen
	 * height / 64 - 2, so an 800-pixel display gives 10.
	 */
	private int mMinColumn;
	//匹配查询的字段
	private static final String[] PROJECTION_IDS_AND_TITLE = new String[] {
	        "_id", "title", "authors", "coverage",
	        "_path", "sort_title", "_display_name" };
	 /**
	  * Index in bookList of a book deleted from the context menu in search mode; refreshList
	  * removes that entry and resets this to -1.
	  */
	 private int mItemDelete = -1;
	 private List<AuthorAndTag.BookInfo> bookList = null;
	 /**
	  * Cursor row waiting for delete confirmation, or -1 for none.
	  */
	 private int position = -1;
	 private boolean isDelete;
	 
	 /**
	  * Finishes the activity when storage is unmounted; MEDIA_MOUNTED is also in the filter but
	  * takes no action here.
	  */
	 private BroadcastReceiver mBookScanListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					finish();
				}
			}
		};
	 /**
	  * The cursor must exist before TagListAdapter is built, because its constructor reads column
	  * indexes. In search mode bookList is fetched first because getCount reads it.
	  */
	 @Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSearch = getIntent().getBooleanExtra("search", false); // 默认是查看标签
			setContentView(R.layout.book_list);
			fatherActivity = (AuthorTabActivity) this.getParent();
			tagListView = getListView();
			tagListView.setCacheColorHint(Color.TRANSPARENT);
			registerForContextMenu(tagListView);
			mNoBookView = (TextView) findViewById(R.id.list_book_null);
			TextView title = (TextView) findViewById(R.id.library_list_item_title);
	    	title.setText(R.string.ebook_name);
	    	TextView bookmark = (TextView) findViewById(R.id.library_list_item_bookmark);
	    	bookmark.setText(R.string.book_mark);
			
	    	if (mSearch)
	    	{
	    		bookList = fatherActivity.getList();
	    	}
	    	
			// managedQuery ties the cursor to the activity lifecycle.
			if(mCursor==null) {
				mCursor = managedQuery(BooksStore.Book.CONTENT_URI, PROJECTION_IDS_AND_TITLE,
						null, null, "authors ASC ,sort_title ASC");
			}
			mAdapter = new TagListAdapter(this);
			tagListView.setAdapter(mAdapter);
			findViewById(R.id.book_list).setOnClickListener(mClickListener);
			findViewById(R.id.delete_book).setOnClickListener(mClickListener);
			gDetector = new GestureDetector(new DefaultGestureListener());
			tagListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent m) {
					return gDetector.onTouchEvent(m);
				}
			});
			// 注册监听书籍扫描的广播
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);  
	        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);  
	        // The media intents carry file: URIs, so the filter matches them only with the file
	        // data scheme.
	        intentFilter.addDataScheme("file");  
	        registerReceiver(mBookScanListener,intentFilter);
	        
	    	mMinColumn = getWindowManager().getDefaultDisplay().getHeight()/64 - 2;
		}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returning null means no dialog is shown when no row is waiting.
		if (position == -1) {
			return null;
		}
		mCursor.moveToPosition(position);
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.delete_ebook)
				.setMessage(getResources().getString(R.string.are_you_sure_delete_book)
						+ " <<" + mCursor.getString(mAdapter.mTitleIndex) + ">> ?")
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The path is read from the cursor's current row when OK is pressed.
						String filePath = mCursor.getString(mAdapter.mFilePathIndex);
						MivaTra.DeleteBook(TagListActivity.this, filePath);
						mAdapter.notifyDataSetChanged();
						position = -1;
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						position = -1;
						dialog.dismiss();
					}
				})
				.create();
	}
	 
	 /**
	  * Column indexes are resolved once in the constructor; getColumnIndexOrThrow throws
	  * IllegalArgumentException if the projection lacks a column.
	  */
	 public class TagListAdapter extends BaseAdapter {
        public final int mFilePathIndex; // 书籍的文件路径
        private final int mIdIndex; // 书籍的id值
        private final int mTitleIndex; // 书籍的名字
        private final int mCoverpathIndex; //书籍的封面路径
        private final int mAuthorIndex;		//书籍的作者
        private final int mDisplayNameIndex;
        private LayoutInflater layoutInflater;
		public TagListAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
			// 取各列的索引
			mIdIndex = mCursor.getColumnIndexOrThrow("_id");
			mTitleIndex = mCursor.getColumnIndexOrThrow("title");
			mDisplayNameIndex = mCursor.getColumnIndexOrThrow("_display_name");
			mCoverpathIndex = mCursor
					.getColumnIndexOrThrow("coverage");
			mFilePathIndex = mCursor
					.getColumnIndexOrThrow("_path");
			mAuthorIndex = mCursor
					.getColumnIndexOrThrow("authors");
	        // Registers the observer so that changes to the cursor's data call refreshList.
	        mCursor.registerContentObserver(new ChangeObserver());
		}

		/**
		 * Requeries first, so the counts and rows read afterwards reflect the store. In search
		 * mode it then drops the entry deleted through the context menu. Last it shows or hides
		 * the no-book text, going by the cursor count alone.
		 */
		public void refreshList() {
			mCursor.requery();
			
			if (mSearch)
			{
				if (-1 != mItemDelete)//出现在搜索的书籍列表中
				{
					if (mItemDelete <= bookList.size())
					{
						bookList.remove(mItemDelete);
						mItemDelete = -1;
					}
				}
			}
			if (mCursor != null && mCursor.getCount() != 0)
	        {
	            mNoBookView.setVisibility(View.GONE);
	        }
	        else
	        {
	            mNoBookView.setVisibility(View.VISIBLE);
	            mNoBookView.setText(R.string.no_ebook);
	        }
			notifyDataSetChanged();
		}

		/**
		 * Outside search mode the count is the larger of the cursor count and mMinColumn; for
		 * example, 3 books with mMinColumn 10 give 10 rows, 7 of them blank.
		 */
		public int getCount() {
			if (mSearch)
			{
				return bookList.size();
			}
			else
			{
				return mCursor.getCount() < mMinColumn?mMinColumn:mCursor.getCount();
			}
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int arg0) {
			return true;
		}

		public Object getItem(int arg0) {
			return null;
		}

		/**
		 * Row ids are just positions, so ids change whenever rows shift.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < 0) {
				throw new AssertionError("BrowserBookmarksAdapter tried to get "
						+ "a view out of range");
			}
			View result = null;
			// Filler rows are always freshly inflated instead of reusing convertView, so they stay
			// blank rather than showing a recycled book's text.
			if (position >= mCursor.getCount())
			{
				result = layoutInflater.inflate(R.layout.library_list_item_mark, parent,false);
			}
			else 
			{
				if (null != convertView) {
					result = convertView;
				} else {
					result = layoutInflater.inflate(R.layout.library_list_item_mark, parent,false);
				}
				
				if (mSearch)//查看搜索结果
				{
					if (bookList.size() != 0) {
						if (position <= bookList.size()) {
							AuthorAndTag.BookInfo currentBook = bookList.get(position);
							TextView title = (TextView) result.findViewById(R.id.library_list_item_title);
							title.setText(currentBook.DisplayName);
						}
					}
				}
				else//查看分类下的书籍列表
				{
					// Moves the cursor to this row before any column is read.
					mCursor.moveToPosition(position);
					TextView index = (TextView) result
							.findViewById(R.id.library_list_item_index);
					// The shown index is 1-based.
					index.setText(String.valueOf(position + 1));
					String title = mCursor.getString(mDisplayNameIndex);
					TextView title_view = (TextView) result
							.findViewById(R.id.library_list_item_title);
					title_view.setText(title);

					// 显示书签
					TextView bookmark = (TextView) result
							.findViewById(R.id.library_list_item_bookmark);
					// The bookmark marker is drawn when ImageUtilities._ExitBookMark returns true
					// for the book's path.
					if (ImageUtilities._ExitBookMark(getContentResolver(),
							mCursor.getString(mFilePathIndex))) {
						bookmark.setBackgroundResource(R.drawable.hastag);
					} else {
						bookmark.setBackgroundDrawable(null);
					}
					// 设置删除图标位置
					View delete_mark = result
							.findViewById(R.id.library_list_item_delete_mark);
					if (isDelete) {
						delete_mark.setVisibility(View.VISIBLE);
						// Records the icon's horizontal span for the hit test in onSingleTapUp.
						mDeleteButtonLeft = delete_mark.getLeft();
						mDeleteButtonWidth = delete_mark.getWidth();
					}
					else
					{
						delete_mark.setVisibility(View.INVISIBLE);
						mDeleteButtonLeft = 0;
						mDeleteButtonWidth = 0;
					}
					
				}
				
			}
			return result;
		}
		/**
		 * The Handler is created on the constructing thread, which is the UI thread here, so
		 * onChange and refreshList run there. deliverSelfNotifications returning true means
		 * changes made by this process also refresh the list.
		 */
		private class ChangeObserver extends ContentObserver {
	        public ChangeObserver() {
	            super(new Handler());
	        }

	        @Override
	        public boolean deliverSelfNotifications() {
	            return true;
	        }

	        @Override
	        public void onChange(boolean selfChange) {
	            refreshList();
	        }
	    }
	   }
	 
	/**
	 * Each background is detached before its bitmap is recycled, so the view never draws a
	 * recycled bitmap. The casts assume the backgrounds set in onStart.
	 */
	@Override
	public void onStop() {
	    super.onStop();
	    BitmapDrawable bd = (BitmapDrawable) ViewRoot.getBackground();
	    ViewRoot.setBackgroundResource(0);
	    if (bd != null)
	    {
	        bd.getBitmap().recycle();
	    	bd.setCallback(null);
	    }
	    
	    bd = (BitmapDrawable) ViewBottom.getBackground();
	    ViewBottom.setBackgroundResource(0);
	    if (bd != null)
	    {
	        bd.getBitmap().recycle();
	    	bd.setCallback(null);
	    }
	    
	    bd = (BitmapDrawable) ViewTop.getBackground();
	    ViewTop.setBackgroundResource(0);
	    if (bd != null)
	    {
	        bd.getBitmap().recycle();
	    	bd.setCallback(null);
	    }
	    

	}
	
	@Override
    protected void onDestroy() {
	 	 super.onDestroy();
	 	 // The cursor is closed here, together with unregistering the receiver that onCreate
	 	 // registered.
	 	 if (null != mCursor)
	 	 {
	 		mCursor.close();
		 }
	 	 unregisterReceiver(mBookScanListener);
	}

    private View ViewRoot;
    private View ViewBottom;
    private View ViewTop;
    /**
     * Decodes fresh bitmaps on every start, because onStop recycled the previous ones.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ViewRoot = findViewById(R.id.adnRoot);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ebook_list_bg);
        ViewRoot.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        
        ViewBottom =  findViewById(R.id.list_book_bottom);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_list_bottom_bg);
        ViewBottom.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        
        ViewTop =  findViewById(R.id.list_book_top);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.book_grid_title_bg);
        ViewTop.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
    } 
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Instance = this;
    	// Refreshing here turns delete mode off and picks up changes made while the activity was
    	// away.
    	this.onRefresh();
    }
    
    //书籍列表按钮和删除按钮的点击
    private View.OnClickListener mClickListener = new View.OnClickListener() {  
        @Override  
        public void onClick(View v) {  
            switch (v.getId()) {   
            case R.id.book_list :
            	Intent intent = new Intent();
            	intent.setClass(TagListActivity.this, AllBookShelvesActivity.class);
            	startActivity(intent);
            	break;
            case R.id.delete_book:
            	// Toggles delete mode. notifyDataSetChanged rebinds the rows, which shows or hides
            	// the icons and resets the hit-test span. The case then falls into default, which
            	// only breaks.
            	isDelete = !isDelete;
            	mAdapter.notifyDataSetChanged();
            default:  
                break;  
            }   
        }   
    }; 
	
	private AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener() {
		// Maps the clicked row to a path, from bookList in search mode or from the cursor
		// otherwise, and opens it.
		public void onItemClick(AdapterView<?> parent, View view, int position,long rowId) {
			String filePath = null;
			if (mSearch) {
				AuthorAndTag.BookInfo currentBook = bookList.get(position);
				filePath = currentBook.Path;
				Log.d("search", "search on click @@@@@@@@@@@@@@@@@@@");
			} else {
				mCursor.moveToPosition(position);
				filePath = mCursor.getString(mAdapter.mFilePathIndex);
				Log.d("tag", "tag on click ############################");
			}
            MivaTra.OpenBook(TagListActivity.this, filePath);
		}
	};
	/**
	 * Taps off any row (-1) or on a blank filler row leave filePath null, and nothing opens; for
	 * example, with 3 books a tap on row 5 is ignored. In search mode the index is checked against
	 * bookList.
	 */
	private void _OnItemClick(int position) {
		String filePath = null;
		if (mSearch) {
			if (position != -1 && position < bookList.size()) {
				AuthorAndTag.BookInfo currentBook = bookList.get(position);
				filePath = currentBook.Path;
				Log.d("search", "search on click @@@@@@@@@@@@@@@@@@@");
			}
		} else {
			if (position == -1 || position >= mCursor.getCount()) {
				
			} else {
				mCursor.moveToPosition(position);
				filePath = mCursor.getString(mAdapter.mFilePathIndex);
				Log.d("tag", "tag on click ############################");
			}
		}
		if (filePath != null)
			MivaTra.OpenBook(TagListActivity.this, filePath);
	}
	
	/**
	 * Returns the activity's own cursor, which onDestroy closes.
	 */
	public Cursor getCurrentCursor()
	{
		return mCursor;
	}

	@Override
	  public void onCreateContextMenu(ContextMenu menu, View v,
	      ContextMenu.ContextMenuInfo menuInfo) {
	    // Setup the menu header
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // The header comes from the row's title view, so a blank filler row gives an empty header.
	    TextView titleView = (TextView) info.targetView.findViewById(R.id.library_list_item_title);

	    String title = titleView.getText().toString();
	    menu.setHeaderTitle(title);

	    // Append specific menu items
	    menu.add(Menu.NONE, OPEN_BOOK_ITEM_ID, Menu.NONE, getResources().getString(R.string.context_menu_item_view_label));
	    menu.add(Menu.NONE, DELETE_BOOK_ITEM_ID, Menu.NONE,getResources().getString(R.string.context_menu_item_delete_label));
	    

	    super.onCreateContextMenu(menu, v, menuInfo);
	  }
	
    @Override  
    public boolean onContextItemSelected(MenuItem item) {
      // Outside search mode, moveToPosition returns false for filler rows, leaving filePath null.
      // In search mode, deleting records the index so that the next refreshList removes the entry
      // from bookList.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      String filePath = null;
      if (mSearch) {// 书籍的路径
			AuthorAndTag.BookInfo currentBook = bookList.get(info.position);
			filePath = currentBook.Path;
		} else {
			// 获得点击的书籍的路径 (none on an empty row past the last book)
			if (mCursor.moveToPosition(info.position))
				filePath = mCursor.getString(mAdapter.mFilePathIndex);
		}
      switch (item.getItemId()) {
      	case OPEN_BOOK_ITEM_ID:
            MivaTra.OpenBook(this, filePath);
            return true;
        case DELETE_BOOK_ITEM_ID:
        	if (mSearch)
        		mItemDelete = info.position;
    		MivaTra.DeleteBook(TagListActivity.this, filePath);
        	return true;
      }
      return super.onContextItemSelected(item);
    }

    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {  
    	super.onCreateOptionsMenu(menu);
    	return true;
    }
    /**
     * Adds one item labelled with the search-label string, makes this activity its click listener
     * and sets its icon.
     */
    private MenuItem addMenuItem(final Menu menu, final int itemId,
            final String titleResId, final int iconId) {
        final MenuItem item = menu.add(Menu.NONE, itemId, Menu.NONE,
        		getResources().getString(R.string.menu_item_search_label));
        item.setOnMenuItemClickListener(this);
        item.setIcon(iconId);
        return item;
    }
    
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
    	// Id 1 starts a search; every other id is reported as handled without doing anything.
    	switch (item.getItemId()) {
        case 1:
            return onSearchRequested();
    	 case 2:
         	break;  
       	  default:
       		break;
            
    	}
    	return true;
    }
    
    @Override
    public boolean onSearchRequested() {

       // The hint string is passed as the initial query with selectInitialQuery true, so typing
       // replaces it. There is no app data, and this is not a global search.
       this.startSearch(getResources().getString(R.string.allbooks_search_hint), true, null, false);
        return true;
    }

	
}
