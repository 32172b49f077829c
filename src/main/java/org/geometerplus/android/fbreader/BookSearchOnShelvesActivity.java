/*
 * Same search hooks as the author-tab variant, but wired to AllBookShelvesActivity.instance. The
 * pattern goes to its onBookSearch, and success shows its search-results tab.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.util.Log;

import org.privatia.android.shelves.activity.AllBookShelvesActivity;

public class BookSearchOnShelvesActivity extends SearchActivity {
    @Override
    void onSuccess() {
        Log.d("onSuccess", "onSuccess");
    	AllBookShelvesActivity.instance.showSearchResultsTab();
    }

    @Override
    void onFailure() {
    }

    @Override
    String getFailureMessageResourceKey() {
        return "bookNotFound";
    }

    @Override
    String getWaitMessageResourceKey() {
        return "search";
    }

    @Override
    boolean runSearch(String pattern) {
    	Log.d("runSearch", "runSearch is running ,@@@@@@@@@@ and the pattern is "+pattern);
    	return AllBookShelvesActivity.instance.onBookSearch(pattern);
    }
    
    /**
     * Unlike the author-tab variant, the parent is the shelves activity itself. The static
     * instance must be non-null before any hook is called.
     */
    @Override
    Activity getParentActivity() {
    	return AllBookShelvesActivity.instance;
    }
}
