/*
 * Connects the shared search flow to the author tab screen. runSearch hands the pattern to
 * AuthorTabActivity.Instance, and onSuccess switches that screen to its search-results tab.
 * onFailure does nothing.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.util.Log;

import org.privatia.android.shelves.activity.AuthorTabActivity;

public class BookSearchActivity extends SearchActivity {
    @Override
    void onSuccess() {
    	AuthorTabActivity.Instance.showSearchResultsTab();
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
    	return AuthorTabActivity.Instance.onBookSearch(pattern);
    }
    
    /**
     * The parent is the author screen's current child activity, not the tab host. Every method
     * here dereferences the static Instance, so it must be set before any of them runs.
     */
    @Override
    Activity getParentActivity() {
        return AuthorTabActivity.Instance.getCurrentActivity();
    }
}
