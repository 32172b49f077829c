/*
 * Shows the shelf: every book (or the books matching a search) in a grid backed by BooksAdapter's
 * cursor, and the recently read books in a gallery backed by AddRecentAdapter, which the grid
 * adapter fills. refreshShelf runs on every resume: it requeries the current search or all books,
 * then rebuilds the recent strip. Search is split in two. onBookSearch queries off the main thread
 * and parks a nonempty cursor in volatile fields. showSearchResultsTab, on the main thread, swaps
 * that cursor into the grid and keeps its pattern so later refreshes repeat it. A tap opens a
 * book, or deletes it while delete mode is on.
 */
package org.privatia.android.shelves.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

import org.MivaTra.MivaTra;
import org.valvivia.zlibrary.ui.android.R;

/**
 * The bookshelf: every book of the provider in a grid, the recently read
 * books in a strip below it.
 */
@SuppressWarnings("deprecation")
public class AllBookShelvesActivity extends Activity {
	private static final String TAG = "AllBookShelvesActivity";
	private static final boolean DEBUG = true;
	/**
	 * Writes to the log only while DEBUG is true.
	 */
	private void LOG(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	/**
	 * The activity last created or resumed; onDestroy clears it only if it still points to this
	 * one.
	 */
	public static AllBookShelvesActivity instance;

	/**
	 * Flipped by the delete button; while true a tap on a book deletes it instead of opening it.
	 */
	public boolean isDelete = false;
	public int mCount = 12;	// cells on the shelf, blank ones included

	private GridView mGrid;
	private Gallery mRecentGallery;
	private BooksAdapter mAdapter;
	private AddRecentAdapter mRecentAdapter;
	/**
	 * Kept up to date by the grid's scroll listener and read through getScrollState.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	private String mSearchPattern;	// the shelf shows the books matching it; null: all books
	/**
	 * Volatile because onBookSearch writes these on the search thread and showSearchResultsTab
	 * reads them on the main thread.
	 */
	private volatile String mFoundPattern;
	private volatile Cursor mSearchCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Typing on this screen starts a local search, as the search menu item does.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		setContentView(R.layout.allbook_screen_shelves);

		mGrid = (GridView) findViewById(R.id.book_grid);
		mRecentGallery = (Gallery) findViewById(R.id.recentbooks);

		mAdapter = new BooksAdapter(this, false);
		mRecentAdapter = new AddRecentAdapter(this);
		mAdapter.setAddRecentAdapter(mRecentAdapter);
		mGrid.setAdapter(mAdapter);
		mRecentGallery.setAdapter(mRecentAdapter);

		mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The old state must be read before it is overwritten; any move out of a fling (to
				// idle or to touch scrolling) redraws the cells.
				final boolean wasFling = mScrollState == SCROLL_STATE_FLING;
				mScrollState = scrollState;
				if (wasFling && scrollState != SCROLL_STATE_FLING) {
					// covers were left out while flinging
					mAdapter.notifyDataSetChanged();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Object tag = view.getTag();
				// The grid can have more cells than the cursor has rows; with 5 books, taps on
				// positions 5 and up are ignored.
				if (!(tag instanceof BookViewHolder) || position >= mAdapter.getCursor().getCount()) {
					return;	// a blank cell
				}
				final String filePath = ((BookViewHolder) tag).filepath;
				if (isDelete) {
					LOG("delete " + filePath);
					MivaTra.DeleteBook(AllBookShelvesActivity.this, filePath);
					// Requeries so the deleted book leaves both the grid and the recent strip.
					refreshShelf();
				} else {
					MivaTra.OpenBook(AllBookShelvesActivity.this, filePath);
				}
			}
		});
		mRecentGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions index the holder list that refreshRecent last built.
				MivaTra.OpenBook(AllBookShelvesActivity.this, mRecentAdapter.getItem(position).filepath);
			}
		});
		findViewById(R.id.delete_grid_book).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isDelete = !isDelete;
				// Makes the grid rebind every visible cell after the mode flips.
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another instance's onCreate may have replaced the static reference in the meantime.
		instance = this;
		refreshShelf();	// reading a book changes the recent strip
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this) {
			instance = null;
		}
	}

	public int getScrollState() {
		return mScrollState;
	}

	/*
	 * 重新查询书架和最近阅读
	 */
	private void refreshShelf() {
		// With a pattern, the search is queried again; without one, the changeCursor(boolean)
		// overload supplies the all-books cursor. Either result becomes the grid's cursor.
		final Cursor cursor = mSearchPattern != null ? mAdapter.runQuery(mSearchPattern) : mAdapter.changeCursor(false);
		mAdapter.changeCursor(cursor);
		refreshRecent();
	}

	private void refreshRecent() {
		// The holder list is only ever appended to, so it is emptied before it is rebuilt.
		mRecentAdapter.clear();
		// the grid's cursor holds all books unless it shows search results
		mAdapter.getBookViewHolderList(mSearchPattern != null);
		mRecentAdapter.notifyDataSetChanged();
	}

	/*
	 * 搜索书名或作者, 在后台线程运行
	 */
	public boolean onBookSearch(String pattern) {
		final Cursor cursor = mAdapter.runQuery(pattern);
		if (cursor == null) {
			return false;
		}
		// An empty result is closed and unmanaged at once so the activity neither leaks nor
		// requeries it, and the grid keeps what it shows.
		if (cursor.getCount() == 0) {
			stopManagingCursor(cursor);
			cursor.close();
			return false;
		}
		// The pattern is written before the volatile cursor, so a reader that sees the cursor also
		// sees its pattern.
		mFoundPattern = pattern;
		mSearchCursor = cursor;
		LOG("found " + cursor.getCount() + " books for " + pattern);
		return true;
	}

	public void showSearchResultsTab() {
		// The cursor is read once and the field cleared, so a second call without a new search
		// does nothing.
		final Cursor cursor = mSearchCursor;
		if (cursor == null) {
			return;
		}
		mSearchCursor = null;
		// From now on refreshShelf repeats this search instead of showing all books.
		mSearchPattern = mFoundPattern;
		mAdapter.changeCursor(cursor);
		refreshRecent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, R.id.all_item_search, Menu.NONE, R.string.menu_item_search_label)
				.setIcon(android.R.drawable.ic_menu_search);
		menu.add(Menu.NONE, R.id.menu_item_settings, Menu.NONE, R.string.menu_item_settings_label)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(Menu.NONE, R.id.grid_shelves, Menu.NONE, R.string.mylibrary)
				.setIcon(android.R.drawable.ic_menu_agenda);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.all_item_search:
			// Opens the system search UI.
			return onSearchRequested();
		case R.id.menu_item_settings:
			SettingsActivity.show(this);
			return true;
		case R.id.grid_shelves:
			startActivity(new Intent(this, AuthorTabActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * 最近阅读的书籍
	 */
	public class AddRecentAdapter extends BaseAdapter {
		private final Context mContext;
		/**
		 * Holders in the order they were added; getItemId is simply the position.
		 */
		private final ArrayList<BookViewHolder> mHolders = new ArrayList<BookViewHolder>();

		AddRecentAdapter(Context context) {
			mContext = context;
		}

		public void addBookHolder(BookViewHolder holder) {
			mHolders.add(holder);
		}

		void clear() {
			mHolders.clear();
		}

		public int getCount() {
			return mHolders.size();
		}

		public BookViewHolder getItem(int position) {
			return mHolders.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when it is an ImageView.
			final ImageView cover = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
			final BookViewHolder holder = mHolders.get(position);
			// A failure to load leaves the view's old image: none for a new view, the previous
			// book's for a reused one.
			try {
				cover.setImageDrawable(ImageUtilities.getInstance().getCachedCover(mContext,
						holder.coverpath, mAdapter.getDefaultCover(), holder.filepath, true));
			} catch (IOException e) {
				Log.e(TAG, "cannot load the cover " + holder.coverpath, e);
			}
			// Uses the first sizeCopied entries of the holder's buffer; a count of 0 sets no
			// description.
			if (holder.buffer.sizeCopied > 0) {
				cover.setContentDescription(new String(holder.buffer.data, 0, holder.buffer.sizeCopied));
			}
			return cover;
		}
	}
}
