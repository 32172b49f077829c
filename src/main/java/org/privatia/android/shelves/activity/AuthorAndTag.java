/*
 * Shows every book grouped by author in an expandable list, where tapping a book opens it and a
 * long press offers open or delete. onCreate runs one managed query sorted by authors and then
 * sort_title, caches the column indexes, and builds a MyExpandableListAdapter. The adapter's
 * buildMap walks the cursor into a map from author to BookInfo lists, plus an ordered author list.
 * Refreshes go through handlerUpdataAuthorList, which requeries, clears and rebuilds, then queues
 * a finish message that notifies the list. onResume and the cursor's content observer both post
 * that update message. The column indexes must be set before the adapter is built, because its
 * constructor calls buildMap.
 */
package org.privatia.android.shelves.activity;

import android.app.Activity;
import android.app.ExpandableListActivity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.MivaTra.MivaTra;
import org.valvivia.zlibrary.ui.android.R;

/**
 * Displays a list of all authors.
 */
public class AuthorAndTag extends ExpandableListActivity  implements MenuItem.OnMenuItemClickListener{
    
    //make a handler to update the authors List
    public static final int MSG_UPDATA_AUTHORLISTVIEW           = 0;
    /**
     * Message codes for handlerUpdataAuthorList. The finish message is queued only when none is
     * pending, so several rebuilds in a row end in one notifyDataSetChanged.
     */
    public static final int MSG_UPDATA_AUTHORLISTVIEW_FINISH    = 1;
    
    // context menu item ids
    private static final int OPEN_BOOK_ITEM_ID 					= 0;
    private static final int DELETE_BOOK_ITEM_ID 				= 1;
    
  private static final String TAG = "AuthorAndTag";
    
    //the columns queried for every book in the database
    private static final String[] PROJECTION_IDS_AND_TITLE = {
    	"_id",
    	"title", 
    	"authors", 
    	"coverage",
    	"_path",
    	"sort_title",
    	MediaStore.Images.Media.DISPLAY_NAME
    };

    /**
     * mAuthor holds the intent's "author" extra, which is false when absent, and is passed to the
     * adapter constructor.
     */
    private MyExpandableListAdapter mAdapter;
    private boolean mAuthor;
    private Cursor mCursor = null; 
    
    /**
     * Column positions in mCursor. They are filled once in onCreate and read by buildMap on every
     * rebuild.
     */
    int mTitleIndex;
    int mDisplayNameIndex;
    int mCoverpathIndex;  //the index of the Cursor get the cover path
    int mFilePathIndex; //the index of the Cursor get path
    int mAuthorIndex;
    int mIdIndex;
   //get the cursor of all books
    public Cursor getCurrentCursor(){
    	return mCursor;
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAuthor = getIntent().getBooleanExtra("author", false);
        
        // Because of the authors-then-sort_title order, each author's books arrive as one
        // contiguous run, which buildMap depends on to form groups. managedQuery ties the cursor
        // to this activity's lifecycle.
        if(mCursor == null){
        	//set the oder by authors ASC and the sorttitle ASC
        	mCursor = managedQuery(
        			BooksStore.Book.CONTENT_URI, 
        			PROJECTION_IDS_AND_TITLE, 
        			null,
        			null, 
        			"authors ASC ,sort_title ASC");
        }
       
        //set the columnindex to the value
        mTitleIndex = mCursor.getColumnIndexOrThrow("title");
        // getColumnIndexOrThrow throws IllegalArgumentException if the store does not return the
        // column, so a projection change fails here at startup.
        mDisplayNameIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
        mCoverpathIndex = mCursor.getColumnIndexOrThrow("coverage");
        mFilePathIndex = mCursor.getColumnIndexOrThrow("_path");
        mAuthorIndex = mCursor.getColumnIndexOrThrow("authors");
        mIdIndex = mCursor.getColumnIndexOrThrow("_id");
        
        // The constructor calls buildMap at once, so the index fields above must already be set.
        mAdapter = new MyExpandableListAdapter(this,mAuthor);
        setListAdapter(mAdapter);
        // A transparent cache colour hint keeps the shelf background visible while the list
        // scrolls.
        getExpandableListView().setCacheColorHint(Color.TRANSPARENT);
		getExpandableListView().setBackgroundResource(R.drawable.shelf_160x70);
        // Without this registration, a long press would never reach onCreateContextMenu.
        registerForContextMenu(getExpandableListView());
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
    	    int groupPosition, int childPosition, long id) {
    		boolean handled = false;
    		
    	        // Only book rows are BookItem views. For any other view this returns false, so the
    	        // list's default handling applies.
    	        if (v instanceof BookItem) {
    	        	
    	            final BookItem book = (BookItem) v;
    	        	MivaTra.OpenBook(this, book.getPath());
    	            handled = true;
    	        }
    	    
    	    return handled;
    }
    
    @Override
	    public void onCreateContextMenu(
	            ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    	// The context menu is registered only on the expandable list, so menuInfo is always
	    	// this type. Author rows are not BookItem, so a long press on them adds no items.
	    	final ExpandableListView.ExpandableListContextMenuInfo i = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	    	 if (i.targetView instanceof BookItem) {
		    	 menu.setHeaderTitle(((BookItem) i.targetView).getDisplayTitle());
		    	 menu.add(Menu.NONE, OPEN_BOOK_ITEM_ID, Menu.NONE, getResources().getString(R.string.context_menu_item_view_label));
		    	 menu.add(Menu.NONE, DELETE_BOOK_ITEM_ID, Menu.NONE, getResources().getString(R.string.context_menu_item_delete_label));
		         super.onCreateContextMenu(menu, view, menuInfo);
				    	
			 }
 } 

		@Override
	    public boolean onContextItemSelected(MenuItem item) {
	        
	    	boolean finish = true;
			final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
	    	// The cast holds because menu items are only added for BookItem targets in
	    	// onCreateContextMenu.
	    	final BookItem bookitem = (BookItem) info.targetView;
	        final String path = bookitem.getPath(); 
	        switch (item.getItemId()) {
	        case OPEN_BOOK_ITEM_ID:
	        	MivaTra.OpenBook(this, path);
	        	break;
	            case DELETE_BOOK_ITEM_ID:
	            {
	                // Delete the book item from the library
	                Log.d(TAG, "the path is "+path);
	                MivaTra.DeleteBook(this, path);
	                // The map and author list are emptied here. They are refilled only when a
	                // later update message runs buildMap, for example from onResume or the
	                // cursor's content observer.
	                mAdapter.clean();
	                mAdapter.notifyDataSetChanged();
	            }
	                break;
	            default: {
	                finish = super.onContextItemSelected(item);
	                break;
	            }
	        }
	        	
		        
	        return finish;

	    }
	    
//menu options   
    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	    	// Item id 1 is the id that onMenuItemClick checks to start the search.
	    	addMenuItem(menu, 1, "localSearch", R.drawable.ic_btn_search);
	        return true;
	    }
	private MenuItem addMenuItem(Menu menu, int index, String command,  int iconRes) {
		// Every item added through this helper gets the search label as its title, whatever
		// command is passed.
		MenuItem result = menu.add(Menu.NONE, index, Menu.NONE, getResources().getString(R.string.menu_item_search_label));
	    result.setOnMenuItemClickListener(this);
	    result.setIcon(iconRes);// 设置图标
	    return result;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
	        // handled starts as true, so ids other than 1 are also reported as handled.
	        boolean handled = true;

	        switch (item.getItemId()) {

	            case 1:
	            	handled = this.onSearchRequested();
	                break;
	            default:
	                break;
	        }
	        
	        return handled;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Posting the update on every resume rebuilds the groups after returning from a book that
		// was opened or deleted elsewhere.
		Message Msg = Message.obtain();
		Msg.what = MSG_UPDATA_AUTHORLISTVIEW;
		handlerUpdataAuthorList.sendMessage(Msg);
	}
	
	public final Handler handlerUpdataAuthorList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATA_AUTHORLISTVIEW:
				// clean must run before buildMap, because buildMap appends to any existing lists
				// and would otherwise duplicate every book.
				mCursor.requery();
				mAdapter.clean();
				mAdapter.buildMap();
				// Example: if two update messages run back to back, the first queues a finish
				// message and the second sees it pending and skips. The list is notified once.
				if (!handlerUpdataAuthorList.hasMessages(MSG_UPDATA_AUTHORLISTVIEW_FINISH)) {
					Message Msg = Message.obtain();
					Msg.what = MSG_UPDATA_AUTHORLISTVIEW_FINISH;
					handlerUpdataAuthorList.sendMessage(Msg);
				}
				break;
			case MSG_UPDATA_AUTHORLISTVIEW_FINISH:
				mAdapter.notifyDataSetChanged();

				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	//set the process of the search
	 @Override
	 public boolean onSearchRequested() {

	        // The hint string is passed as the initial query text and is preselected, with no app
	        // data and globalSearch false, so a local search is started.
	        startSearch(getResources().getString(R.string.allbooks_search_hint), true, null, false);
	        return true;
	 }

    /**
     * Map key for one author group. Equality compares the name and the enclosing activity, and two
     * null names count as equal. hashCode combines the same two values as (31 + outer hash) * 31 +
     * name hash, which keeps it consistent with equals.
     */
    public class Author {
			    String name;
			   
			    public Author(String name){
			    	this.name = name;
			    }

			   
			    @Override
			    public int hashCode() {
			        final int prime = 31;
			       
			        return ((prime+this.getOuterType().hashCode())*prime + ((name == null) ? 0 : name.hashCode()));
			    }

			 
			    @Override
			    public boolean equals(Object obj) {
			        if (this == obj)
			            return true;
			        if (obj == null)
			            return false;
			        if (getClass() != obj.getClass())
			            return false;
			        Author other = (Author) obj;
			        if (!getOuterType().equals(other.getOuterType()))
			            return false;
			        if (name == null) {
			            if (other.name != null)
			                return false;
			        } else if (!name.equals(other.name))
			            return false;
			        return true;
			    }


				private AuthorAndTag getOuterType() {
					return AuthorAndTag.this;
				}
		 }
		    
    /**
     * Plain holder for one book row. AuthorTabActivity also builds these for its search results.
     */
    public static class BookInfo{
    	int bookId;
    	String Path;
    	String Title;
    	String DisplayName;
    	String author;
    	public BookInfo(int id, String Path, String Title,String DisplayName, String AuthorName){
    		this.bookId = id;
    		this.Path = Path;
    		this.Title = Title;
    		this.DisplayName = DisplayName;
    		this.author = AuthorName;
    	}
    }
    /**
     * The Handler is created on the constructing thread, so onChange runs there. Self
     * notifications are accepted, and each change calls refreshData.
     */
    private class ChangeObserver extends ContentObserver 
    { 
        public ChangeObserver() 
        { 
            super(new Handler()); 
        } 
        
        @Override 
        public boolean deliverSelfNotifications() 
        {
                return true; 
        } 

        @Override 
        public void onChange(boolean selfChange) 
        { 
            mAdapter.refreshData(); 
        } 
    } 
    public class MyExpandableListAdapter extends BaseExpandableListAdapter{
    	 /**
    	  * mAuthorBooks holds each author's books in cursor order. myAuthors lists the authors in
    	  * order of first appearance, and a group position is an index into it.
    	  */
    	 private final HashMap<Author, List<BookInfo>> mAuthorBooks = new HashMap<Author, List<BookInfo>>();
		 List<Author> myAuthors = new ArrayList<Author>();
		 /**
		  * This copy of the registered observers lets refreshData call onChanged on them directly.
		  */
		 private Vector<DataSetObserver> mObservers = new Vector<DataSetObserver>();
    	 MyExpandableListAdapter(Activity Activity, boolean Isauthor){
    		 buildMap();
    		 // Each adapter registers its own ChangeObserver on the activity's cursor.
    		 AuthorAndTag.this.mCursor.registerContentObserver(new ChangeObserver());
    	 }
    	 
    	public void clean(){
    		if(mAuthorBooks.size()!=0)
    		mAuthorBooks.clear();
    		if(myAuthors.size()!=0)
    		myAuthors.clear();
    	}
    	public void refreshData(){ 
    	   	// Observers are told at once, with the data still unchanged. The rebuilt data arrives
    	   	// later through the update and finish messages.
    	   	if(!mCursor.isClosed()){
    	   		Message Msg = Message.obtain();
	    		Msg.what = MSG_UPDATA_AUTHORLISTVIEW;
	    		handlerUpdataAuthorList.sendMessage(Msg);
	    		
	    		for (DataSetObserver o : mObservers) {
	                    o.onChanged();
	                }
    	   	}
    	}
    	//build the map about the AuthorList and booklist about the authorname
    	 private void buildMap(){
    		String name;
    		String Path;
    		String Title;
    		String DisplayName;
    		String AuthorName;
    		String PreName = null;
    	 	// moveToFirst is false on an empty cursor, so nothing is added and getGroupCount
    	 	// returns 0.
    	 	if(mCursor.moveToFirst() && mCursor.getCount()>0){
	    		while(!mCursor.isAfterLast()){
	    			int bookId = mCursor.getInt(mIdIndex);
    		        name = mCursor.getString(mAuthorIndex);
    		        Title = mCursor.getString(mTitleIndex);
    		        Path = mCursor.getString(mFilePathIndex);
    		        DisplayName = mCursor.getString(mDisplayNameIndex);
    		        AuthorName = mCursor.getString(mAuthorIndex);
    	            Author author = new Author(name);
    	            List<BookInfo>list = mAuthorBooks.get(author);
    	            if(list == null){
    	                list = new ArrayList<BookInfo>();
    	                mAuthorBooks.put(author,list);
    	                
    	            }
    	            
    	            list.add(new BookInfo(bookId, Path, Title, DisplayName, AuthorName));
    	            // the cursor is sorted by author, so a new name starts a new group
    	            if(!TextUtils.equals(author.name, PreName) || myAuthors.isEmpty()){
    	            	myAuthors.add(author);
    	            	PreName = author.name;
    	            	
    	            }
    	            mCursor.moveToNext();
    	        }
    	 	}
    	 }
    	@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			BookInfo text = null;
			Author author = myAuthors.get(groupPosition);
			 List<BookInfo> booklist = mAuthorBooks.get(author);
			 text = booklist.get(childPosition);
			 BookItem item = null;
			 // A recycled view is reused only if it is a BookItem. Anything else is replaced by a
			 // new row.
			 if (convertView != null && convertView instanceof BookItem) {
				 item = (BookItem) convertView;        	
			 } else {
				 item = new BookItem(AuthorAndTag.this);
			 }

			 item.setDisplayTitle(text.Title);
			 // This replaces the title set on the line above, so the row shows DisplayName, while
			 // the title is kept through setBookTitle.
			 item.setDisplayTitle(text.DisplayName);
			 item.setPath(text.Path);
			item.setBookTitle(text.Title);
			item.setBookId(text.bookId);
			 return item;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			Author author = myAuthors.get(groupPosition);
			View view = null;

	        if (convertView != null) {
	            view = convertView;
	        } else {
	            view = LayoutInflater.from(parent.getContext()).
	                    inflate(R.layout.library_tree_item, parent, false);
	        }

	        TextView titleView = (TextView)view.findViewById(R.id.library_tree_item_name);
	        titleView.setText(author.name);
	        TextView secondView=(TextView)view.findViewById(R.id.library_tree_item_childrenlist);
	    	// The secondary line lists the group's titles, as built by getSecondString.
	    	secondView.setText(getSecondString(groupPosition));
	    	
			return view;
		}
		/**
		 * Example: for seven books T1 to T7 this returns "T1,  T2,  T3,  T4,  T5". The separator
		 * is added before every title except the first, and the loop breaks once count reaches 5.
		 */
		public String getSecondString(int position){
			int count = 0;
			StringBuilder s = new StringBuilder();
			List<BookInfo> booklist =  mAuthorBooks.get(myAuthors.get(position));
			// list at most the first five titles of the group
 	        while(count < booklist.size()) {
 	        	if(count++ > 0)
 	        		s.append(",  ");
 	        	 String str = booklist.get(count-1).Title;
 	        	s.append(str);
 				if(count ==5)
 					break;
 			}
			return s.toString();
		}
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			   // The child position is shifted left by three and the group position added. For
			   // example, group 2 and child 3 give 3 * 8 + 2 = 26.
			   long id = (childPosition << 3);
		       
		        id += groupPosition;
			return id;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Looks up the group's author in myAuthors, then that author's list in the map.
			return mAuthorBooks.get(myAuthors.get(groupPosition)).size();
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			 return super.getCombinedChildId(groupId, childId);
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			 return super.getCombinedGroupId(groupId);
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return myAuthors.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			
			
		}

		@Override
	    public void registerDataSetObserver(DataSetObserver observer) {
	        super.registerDataSetObserver(observer);
	        // Observers are kept both in the base class and in mObservers, which refreshData
	        // iterates.
	        mObservers.add(observer);
	    }

		@Override
	    public void unregisterDataSetObserver(DataSetObserver observer) {
	        super.unregisterDataSetObserver(observer);
	        mObservers.remove(observer);
	    }

		@Override
		public boolean isEmpty() {
	        // Emptiness comes from the cursor's row count, not from the built map.
	        return (AuthorAndTag.this.mCursor.getCount() == 0);
	    }
    	
    }
    //the list item showing a single book
    class BookItem extends LinearLayout {
        protected TextView mDisplayTitleView;
        protected ImageView mImageView;        
        protected String Path;
        protected int bookId;
        protected String mtitle;
        /**
         * Inflates library_tree_item into itself, the same layout that group rows use. It keeps
         * the path, id and title that click and context menu handlers read back.
         */
        BookItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.library_tree_item, this);
            mDisplayTitleView = (TextView) findViewById(R.id.library_tree_item_name);
            mImageView=(ImageView)findViewById(R.id.library_tree_item_icon);
        }

        /**
         * Copies the shown text, the image drawable reference and the path, id and title fields
         * into another BookItem.
         */
        void copyTo(BookItem item) {
            item.mDisplayTitleView.setText(mDisplayTitleView.getText());
            item.mImageView.setImageDrawable(mImageView.getDrawable());
            item.Path = this.Path;
            item.bookId = bookId;
            item.mtitle = mtitle;
        }
        
       
        public String getDisplayTitle() {
        	return mDisplayTitleView.getText().toString();
        }
        public void setDisplayTitle(String name){
        	mDisplayTitleView.setText(name);
        }

        public TextView getDisplayTitleView() {
            return mDisplayTitleView;
        }
        
        public String getPath(){
        	return Path;
        }
        
        public void setPath(String path){
        	this.Path = path;
        }
        
        public void setBookId(int Id){
        	this.bookId = Id;
        }
        
        public int getBookId(){
        	return bookId;
        }
        public void setBookTitle(String title){
        	this.mtitle = title;
        }
        
        public String getBookTitle(){
        	return mtitle;
        }
    
    }
 
	
}
