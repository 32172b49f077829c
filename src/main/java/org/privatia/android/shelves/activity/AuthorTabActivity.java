/*
 * Hosts the library's tabs: an author tab running AuthorAndTag with author set to true, and a
 * by-filename tab running TagListActivity with search set to false. A search tab is added on the
 * first search. onBookSearch queries the book store for rows whose display name, authors or title
 * contain the pattern, and fills mSearchBookList, which getList returns. showSearchResultsTab then
 * creates or refreshes the search tab and switches to it. Instance, which is set in onResume, and
 * the mDataSources cursor are static, so they are shared across instances.
 */
package org.privatia.android.shelves.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.webkit.WebIconDatabase;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.valvivia.zlibrary.ui.android.R;

public class AuthorTabActivity extends TabActivity implements TabHost.OnTabChangeListener{
    /**
     * Main activity when browsing the library. Contains tabs for
     * authors and tags when browsing by author and tag respectively.
     */
	public static AuthorTabActivity Instance;
    private static final String TAG = "AuthorTabActivity";
    /**
     * Tab tags, used both to add the tabs and to find a tab's activity through the local activity
     * manager.
     */
    static String AUTHOR_TAB = "author";
    static String TAG_TAB = "tag";
    static String SEARCH_TAB = "search";
    static String STARTING_TAB = "tab";
    /**
     * The search projection holds five columns and leaves out coverage and sort_title.
     */
    private static final String[] PROJECTION_IDS_AND_TITLE = {
    	"_id",
    	"title", 
    	"authors", 
    	"_path",
    	MediaStore.Images.Media.DISPLAY_NAME
    };
    
    public TabHost Tabhost;
    private boolean searchFlag = false;  
    private boolean DEBUG=true;

	private void LOG(String msg) {
		if (DEBUG) {
			// 输出调试信息
			Log.d(TAG, msg + " \n");
		}
	}
    /*
     * ***********************************************************
    * ****************public data domain ***********************
    * **********************************************************/
    private List<AuthorAndTag.BookInfo> mSearchBookList = new ArrayList<AuthorAndTag.BookInfo>();
    public List<AuthorAndTag.BookInfo> getList() 
    {
        return mSearchBookList;
    }

    /*
     * *****************************************************************
     * **************private data domain *******************************
     * ****************************************************************
     */
    private ProgressDialog pd; 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.wait_title); 
        String message = getString(R.string.load_message);  
        // The progress dialog is indeterminate and cannot be cancelled. It stays up until onResume
        // dismisses it.
        pd = ProgressDialog.show(this, title, message, true, false);
        // requestWindowFeature must run before any content is installed, and getTabHost installs
        // the tab layout, so this call has to come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Typing on the keyboard starts a local search.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        getWindow().setBackgroundDrawableResource(R.drawable.shelf_160x70);
        getTabHost().setOnTabChangedListener(this);
    	// Tabhost must be assigned before createTab, which adds tabs through this field.
    	Tabhost = getTabHost();
    	Intent AuthorIntent = new Intent(this, AuthorAndTag.class);
    	Bundle AuthorExtras = new Bundle();
    	AuthorExtras.putBoolean("author", true);
    	AuthorIntent.putExtras(AuthorExtras);
        // Tabs are indexed in the order they are added: author is 0, by-filename is 1, and search
        // becomes 2, the index that showSearchResultsTab selects.
        createTab(AuthorIntent, R.string.tab_author, R.drawable.ic_tab_library_author, AUTHOR_TAB);
        
        Intent tagIntent = new Intent(this, TagListActivity.class);
        Bundle tagExtras = new Bundle();
        tagExtras.putBoolean("search", false);
       	tagIntent.putExtras(tagExtras);
        createTab(tagIntent, R.string.by_filename, R.drawable.ic_tab_library_tag, TAG_TAB);
        
        
    }

    @Override
    public void onResume() {
        super.onResume();
    	// Instance is reset on every resume, so it points to the most recently resumed instance.
    	Instance = this;
    	if(null!=pd)
    		pd.dismiss();
    }
    
    public int getCurrentTab(){
    	return Tabhost.getCurrentTab();
    }
    
    /**
     * Shared icon listener, created on first use.
     */
    private static IconListenerSet sIconListenerSet;
    /**
     * Created lazily on first call and shared by all callers afterwards.
     */
    static IconListenerSet getIconListenerSet() {
        if (sIconListenerSet == null) {
            sIconListenerSet = new IconListenerSet();
        }
        return sIconListenerSet;
    }

    /**
     * An icon listener that receives all the icons and forwards them
     * to the registered listeners.
     */
    static class IconListenerSet implements WebIconDatabase.IconListener {
    	private HashMap<String, Bitmap> mUrlsToIcons = new HashMap<String, Bitmap>();
        private Vector<WebIconDatabase.IconListener> mListeners =
            new Vector<WebIconDatabase.IconListener>();
        public IconListenerSet() {
        }
        @Override
        public void onReceivedIcon(String url, Bitmap icon) {
            // The last icon for each URL is cached, then passed to every registered listener in
            // the order they were added.
            mUrlsToIcons.put(url, icon);
            Iterator<WebIconDatabase.IconListener> iter = mListeners.iterator();
            while (iter.hasNext()) {
                WebIconDatabase.IconListener listener = iter.next();
                listener.onReceivedIcon(url, icon);
            }
        }
        public void addListener(WebIconDatabase.IconListener listener) {
            mListeners.add(listener);
        }
        public void removeListener(WebIconDatabase.IconListener listener) {
            mListeners.remove(listener);
        }
    }

    private void createTab(Intent intent, int nameResId, int imageResId, String TAB) {
        Resources r = getResources();
		Tabhost.addTab(Tabhost.newTabSpec(TAB).
                setIndicator(r.getText(nameResId),
                             r.getDrawable(imageResId)).
                setContent(intent));
    }
    /**
     * Example: ("Tolstoy", "TOL") is true, while ("To", "Tol") is false because of the length
     * test. A null argument throws.
     */
    public boolean matchesIgnoreCase (String string, String cmp)
    {
        return (string.length() >= cmp.length() &&
                string.toLowerCase ().indexOf (cmp.toLowerCase ()) >= 0);
    }
    
    public boolean onBookSearch(String pattern) {

       //得到最后的搜索内容语句
       StringBuilder selection = new StringBuilder();
       selection.append(MediaStore.Images.Media.DISPLAY_NAME);
       selection.append(" LIKE ");
       selection.append("?");
       selection.append(" OR  ");
       selection.append("authors");
       selection.append(" LIKE ");
       selection.append("?");
       selection.append(" OR  ");
       selection.append("title");
       selection.append(" LIKE ");
       selection.append("?");
       
       String mSelection = selection.toString();
       // Example: "war" becomes "%war%", which is bound to all three placeholders. Any % or _
       // inside the pattern also acts as a LIKE wildcard.
       String likePattern = "%" + pattern + "%";
       String[] selectionArgs = { likePattern, likePattern, likePattern };

       // The previous search cursor is taken out of management and closed before the static field
       // is replaced.
       if (mDataSources != null) {
       	stopManagingCursor(mDataSources);
       	mDataSources.close();
       }
       mDataSources = managedQuery(
       			BooksStore.Book.CONTENT_URI, 
       			PROJECTION_IDS_AND_TITLE, 
       			mSelection,
       			selectionArgs, 
       			"sort_title ASC");
       // The list is cleared before the early return, so a search with no matches leaves it empty.
       mSearchBookList.clear();
   		 if(mDataSources.getCount()==0){
   	       	return false;
   		 }
   		if(mDataSources.moveToFirst() && mDataSources.getCount()>0){
      		int mTitleIndex = mDataSources.getColumnIndexOrThrow("title");
      	    int mDisplayNameIndex = mDataSources.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
      	    int mFilePathIndex = mDataSources.getColumnIndexOrThrow("_path");
      	    int mAuthorIndex = mDataSources.getColumnIndexOrThrow("authors");
      	    int mIdIndex = mDataSources.getColumnIndexOrThrow("_id");
      		while(!mDataSources.isAfterLast()){
      			mSearchBookList.add(new AuthorAndTag.BookInfo(
      					mDataSources.getInt(mIdIndex),
      					mDataSources.getString(mFilePathIndex),
      					mDataSources.getString(mTitleIndex), 
      					mDataSources.getString(mDisplayNameIndex),
      					mDataSources.getString(mAuthorIndex)));
      	        mDataSources.moveToNext();
      	    }
      	 }
    	 // Returns true when at least one row matched.
    	 return mDataSources.getCount() != 0;
    }
    public void showSearchResultsTab() {
    	Log.d("abcd", "showSearchResultsTab");
	// The first call creates the search tab and sets searchFlag. Later calls fetch the existing
	// TagListActivity and call onRefresh.
	if (searchFlag) {
		TagListActivity searchActivity = (TagListActivity)
	        getLocalActivityManager().getActivity(SEARCH_TAB);
		searchActivity.onRefresh();
    } else {
        Intent searchIntent = new Intent(this, TagListActivity.class);
        Bundle searchExtras = new Bundle();
        searchExtras.putBoolean("search", true);
        searchIntent.putExtras(searchExtras);
        createTab(searchIntent, R.string.menu_item_search_label,
        	R.drawable.ic_tab_library_tag, SEARCH_TAB);
        searchFlag = true;
    }
    this.getTabHost().setCurrentTab(2);
}
    public static Cursor mDataSources;
	@Override
	public void onTabChanged(String tabId) {
		// getActivity returns null for a tab whose activity has not been created. Otherwise the
		// new tab's activity is told that its window has gained focus.
		Activity activity = getLocalActivityManager().getActivity(tabId);
		if(activity!=null)
			activity.onWindowFocusChanged(true);
		
	}

}
