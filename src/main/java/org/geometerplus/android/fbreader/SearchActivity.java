/*
 * Runs a search request without blocking the UI. onCreate accepts only an ACTION_SEARCH intent
 * with a nonblank query, shows a wait dialog and starts a thread that calls the subclass's
 * runSearch. The result is posted back to the main looper. There onSearchDone dismisses the
 * dialog, calls onSuccess or shows the failure toast and calls onFailure, and finishes the
 * activity in both cases. Subclasses supply the search, both callbacks, the parent window and the
 * resource names of both messages.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Started with ACTION_SEARCH: runs the search off the main thread while the
 * wait message shows over the parent activity, then reports and finishes.
 */
public abstract class SearchActivity extends Activity {
	private static final String TAG = "SearchActivity";

	/**
	 * Set in onCreate and cleared in onSearchDone; stays null when onCreate finishes early.
	 */
	private ProgressDialog mWaitDialog;

	abstract void onSuccess();
	abstract void onFailure();
	abstract String getFailureMessageResourceKey();
	abstract String getWaitMessageResourceKey();
	abstract boolean runSearch(String pattern);
	abstract Activity getParentActivity();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		final Intent intent = getIntent();
		if (intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction())) {
			finish();
			return;
		}
		final String pattern = intent.getStringExtra(SearchManager.QUERY);
		if (pattern == null || pattern.trim().length() == 0) {
			finish();
			return;
		}

		// A dialog needs a live window, so a missing or finishing parent is replaced by this
		// activity.
		Activity parent = getParentActivity();
		if (parent == null || parent.isFinishing()) {
			parent = this;
		}
		// Indeterminate and not cancelable, so back cannot remove it while the thread runs.
		mWaitDialog = ProgressDialog.show(parent, null, getResourceString(getWaitMessageResourceKey()), true, false);

		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				boolean found = false;
				// A RuntimeException from runSearch is logged and treated as no match, so the
				// dialog is still dismissed and the activity still finishes.
				try {
					found = runSearch(pattern.trim());
				} catch (RuntimeException e) {
					Log.e(TAG, "search failed: " + pattern, e);
				}
				final boolean success = found;
				// The dialog, the toast and both callbacks touch the UI, so the result is handed
				// to the main looper.
				handler.post(new Runnable() {
					public void run() {
						onSearchDone(success);
					}
				});
			}
		}).start();
	}

	private void onSearchDone(boolean success) {
		if (mWaitDialog != null) {
			// Dismissing can throw once the dialog's window is gone; that is logged and ignored.
			try {
				mWaitDialog.dismiss();
			} catch (RuntimeException e) {
				Log.w(TAG, "wait dialog already gone", e);
			}
			mWaitDialog = null;
		}
		if (success) {
			onSuccess();
		} else {
			Toast.makeText(getApplicationContext(), getResourceString(getFailureMessageResourceKey()), Toast.LENGTH_SHORT).show();
			onFailure();
		}
		finish();
	}

	private String getResourceString(String key) {
		// Looks the string up by resource name; when no such string exists the id is 0 and the
		// name itself is shown.
		final int id = getResources().getIdentifier(key, "string", getPackageName());
		return id != 0 ? getString(id) : key;
	}
}
