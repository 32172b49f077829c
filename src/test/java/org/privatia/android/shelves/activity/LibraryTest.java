/*
 * Drives the library's tab host over a folder of books through the by-author tab, the by-file-name
 * tab, the search results tab and an empty library. Each test writes its books, builds the shelf
 * from the folder, starts AuthorTabActivity and then builds the wanted tab's activity by hand from
 * that tab's registered intent, with the host set as parent and current activity. After every
 * action the main looper is idled so list rebuilds, dialogs and started activities settle. Opening
 * is checked through the next started intent, which must target PdfFlipActivity with the book's
 * path; deleting is checked through the file's existence.
 */
package org.privatia.android.shelves.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.geometerplus.android.fbreader.BookSearchActivity;
import org.geometerplus.android.fbreader.PdfFlipActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.valvivia.fbreader.TestBooks;
import org.valvivia.zlibrary.ui.android.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Folder the shelf is built from; anEmptyLibrarySaysSo swaps in an empty one before tab()
	 * runs.
	 */
	private File dir;
	private File alpha;
	private File beta;
	private File gamma;
	/**
	 * Host set by tab() and read by child() and by the search test to learn the current tab.
	 */
	private AuthorTabActivity tabs;

	/** Alpha and Gamma by Ann, Beta by Bob. */
	@Before
	public void books() throws Exception {
		dir = tmp.newFolder("books");
		alpha = TestBooks.pdf(dir, "a.pdf", "Alpha", "Ann", 1, false);
		beta = TestBooks.epub(dir, "b.epub", "Beta", "Bob", 1);
		gamma = TestBooks.epub(dir, "c.epub", "Gamma", "Ann", 1);
	}

	/**
	 * Runs everything posted to the main looper, so asserts see the settled state.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The library with the activity of one of its tabs, built as the TabActivity would (host's part). */
	private <T extends Activity> T tab(Class<T> cls, String tag) {
		// The shelf is built from dir only here, so a test may replace dir before calling tab().
		TestBooks.shelf(dir);
		tabs = Robolectric.buildActivity(AuthorTabActivity.class).setup().get();
		return child(cls, tag);
	}

	private <T extends Activity> T child(Class<T> cls, String tag) {
		// The intent the host registered for the tab with this tag, so the child starts exactly as
		// the host would start it.
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		// Parent and current activity are set before setup() runs the lifecycle, so the child
		// already has its host when it is created.
		shadowOf(c.get()).setParent(tabs);
		shadowOf(tabs).setCurrentActivity(c.get());
		c.setup();
		idle();
		return c.get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String opened(Activity a) {
		// getNextStartedActivity consumes the intent, so each call checks the next launch and
		// fails with nothing launched.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(PdfFlipActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getData().getPath();
	}

	/** Long press on a row: the context menu, then its item (0 open, 1 delete). */
	private static void contextMenu(AbsListView list, View row, int item) {
		// The long press must be handled; the menu it opens is then the latest AlertDialog.
		assertTrue(list.showContextMenuForChild(row));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		menu.clickOnItem(item);
		idle();
	}

	private static void tap(View v, float x, float y) {
		// Down and up share a start time and end 20 ms apart, a short tap on the given point.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Delivers the query as a system search would and returns whether the search activity finished
	 * within 10 s; the outcome is read from the toast or the host's current tab.
	 */
	private boolean search(String query) {
		ActivityController<BookSearchActivity> c = Robolectric.buildActivity(BookSearchActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup();
		return TestBooks.waitFor(() -> c.get().isFinishing(), 10000);
	}

	@Test
	public void byAuthorGroupsTheBooksAndOpensOrDeletesThem() {
		AuthorAndTag authors = tab(AuthorAndTag.class, AuthorTabActivity.AUTHOR_TAB);
		ExpandableListView list = authors.getExpandableListView();
		// Collapsed, the list shows one row per author, each listing its titles joined by a comma
		// and two spaces.
		assertEquals(2, list.getChildCount());
		assertEquals("Ann", text(list.getChildAt(0), R.id.library_tree_item_name));
		assertEquals("Alpha,  Gamma", text(list.getChildAt(0), R.id.library_tree_item_childrenlist));
		assertEquals("Bob", text(list.getChildAt(1), R.id.library_tree_item_name));
		assertEquals("Beta", text(list.getChildAt(1), R.id.library_tree_item_childrenlist));
		// With Ann expanded the rows are Ann 0, Alpha 1, Gamma 2 and Bob 3.
		list.expandGroup(0);
		idle();
		View child = list.getChildAt(2);	// Gamma
		assertTrue(list.performItemClick(child, 2, list.getItemIdAtPosition(2)));
		assertEquals(gamma.getAbsolutePath(), opened(authors));
		// Row 1 is Alpha; menu item 0 opens it and item 1 then deletes it, leaving Ann's group
		// with Gamma only.
		contextMenu(list, list.getChildAt(1), 0);
		assertEquals(alpha.getAbsolutePath(), opened(authors));
		contextMenu(list, list.getChildAt(1), 1);
		assertFalse(alpha.exists());
		assertEquals("Gamma", text(list.getChildAt(0), R.id.library_tree_item_childrenlist));
	}

	/** Right after a delete from the menu the list scrolls; once rebuilt it shows the rest. */
	@Test
	public void byAuthorScrollsAndShowsTheRestRightAfterADelete() throws Exception {
		// Six more books by Dan make a third author group at index 2.
		for (int i = 1; i <= 6; i++) {
			TestBooks.epub(dir, "d" + i + ".epub", "Delta " + i, "Dan", 1);
		}
		ExpandableListView list = tab(AuthorAndTag.class, AuthorTabActivity.AUTHOR_TAB).getExpandableListView();
		list.expandGroup(2);	// Dan
		list.expandGroup(0);	// Ann
		idle();
		assertTrue(list.showContextMenuForChild(list.getChildAt(1)));	// Alpha
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		list.scrollListBy(list.getHeight());	// before the looper runs again
		idle();
		assertFalse(alpha.exists());
		// A count of 3 means the rebuilt list shows the three author groups with none expanded.
		assertEquals(3, list.getCount());
		assertEquals("Gamma", text(list.getChildAt(0), R.id.library_tree_item_childrenlist));
	}

	@Test
	public void byFileNameNumbersTheRowsFlagsReadBooksAndOpensOrDeletesThem() {
		TagListActivity files = tab(TagListActivity.class, AuthorTabActivity.TAG_TAB);
		// Marks Gamma as read, then refreshes and idles so the rows pick up the change.
		ShelfTest.read(files, gamma);
		files.onRefresh();
		idle();
		ListView list = files.getListView();
		// Row 1 is Gamma and shows index 2, so row numbers are one-based; row 2 holds Beta.
		View row = list.getChildAt(1);
		assertEquals("2", text(row, R.id.library_list_item_index));
		assertEquals("c.epub", text(row, R.id.library_list_item_title));
		// Only read books get a bookmark background.
		assertNotNull(row.findViewById(R.id.library_list_item_bookmark).getBackground());
		assertNull(list.getChildAt(0).findViewById(R.id.library_list_item_bookmark).getBackground());
		// A tap at x = 10 halfway down the row opens that row's book.
		tap(list, 10, row.getTop() + row.getHeight() / 2f);
		assertEquals(gamma.getAbsolutePath(), opened(files));
		contextMenu(list, list.getChildAt(2), 0);
		assertEquals(beta.getAbsolutePath(), opened(files));
		contextMenu(list, list.getChildAt(2), 1);
		assertFalse(beta.exists());
		// The delete button turns on delete marks on the rows; tapping a mark asks for
		// confirmation naming the book and the file stays until the positive button.
		files.findViewById(R.id.delete_book).performClick();
		idle();
		View mark = list.getChildAt(0).findViewById(R.id.library_list_item_delete_mark);
		assertEquals(View.VISIBLE, mark.getVisibility());
		tap(list, mark.getLeft() + 5, list.getChildAt(0).getTop() + 10);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(sure).getMessage().toString().contains("Alpha"));
		assertTrue(alpha.exists());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(alpha.exists());
		// After both deletes Gamma moves to row 0 and row 1 shows an empty title, a blank row kept
		// in the list.
		assertEquals("c.epub", text(list.getChildAt(0), R.id.library_list_item_title));
		assertEquals("", text(list.getChildAt(1), R.id.library_list_item_title));
	}

	@Test
	public void byFileNameTheEmptyRowsOpenAndDeleteNothing() {
		TagListActivity files = tab(TagListActivity.class, AuthorTabActivity.TAG_TAB);
		ListView list = files.getListView();
		// With three books, row 3 is a blank row; neither open nor delete on it does anything.
		View empty = list.getChildAt(3);
		assertEquals("", text(empty, R.id.library_list_item_title));
		contextMenu(list, empty, 0);
		assertNull(shadowOf(files).getNextStartedActivity());
		contextMenu(list, empty, 1);
		assertTrue(alpha.exists() && beta.exists() && gamma.exists());
	}

	@Test
	public void searchInTheLibraryShowsTheResultsTabOrTheFailureMessage() {
		tab(TagListActivity.class, AuthorTabActivity.TAG_TAB);
		// A query with no match ends the search with the "No book found" toast.
		assertTrue(search("nothing like it"));
		assertEquals("No book found", ShadowToast.getTextOfLatestToast());
		// The lowercase query matches Ann's two books and switches the host to tab 2, the results
		// tab.
		assertTrue(search("ann"));
		assertEquals(2, tabs.getCurrentTab());
		TagListActivity results = child(TagListActivity.class, AuthorTabActivity.SEARCH_TAB);
		ListView list = results.getListView();
		assertEquals(2, list.getCount());
		assertEquals("a.pdf", text(list.getChildAt(0), R.id.library_list_item_title));
		assertEquals("c.epub", text(list.getChildAt(1), R.id.library_list_item_title));
		tap(list, 10, list.getChildAt(1).getTop() + 10);
		assertEquals(gamma.getAbsolutePath(), opened(results));
		contextMenu(list, list.getChildAt(0), 0);
		assertEquals(alpha.getAbsolutePath(), opened(results));
		// Refreshing as on return must keep the same two results.
		results.onRefresh();	// as on its return (onResume)
		idle();
		assertEquals(2, list.getCount());
	}

	@Test
	public void authorsWithoutANameOrWithManyBooksAreGroupedToo() throws Exception {
		for (int i = 1; i <= 6; i++) {
			TestBooks.epub(dir, "d" + i + ".epub", "Delta " + i, "Dan", 1);
		}
		// Two books with an empty author form their own group, shown first with an empty name.
		TestBooks.epub(dir, "e.epub", "Nameless", "", 1);
		TestBooks.epub(dir, "f.epub", "Faceless", "", 1);
		ExpandableListView list = tab(AuthorAndTag.class, AuthorTabActivity.AUTHOR_TAB).getExpandableListView();
		// Four groups: the unnamed one, Ann, Bob and Dan.
		assertEquals(4, list.getCount());
		assertEquals("", text(list.getChildAt(0), R.id.library_tree_item_name));
		assertEquals("Faceless,  Nameless", text(list.getChildAt(0), R.id.library_tree_item_childrenlist));
		assertEquals("Dan", text(list.getChildAt(3), R.id.library_tree_item_name));
		// Dan has six books but the row lists five titles, so the summary stops after five.
		assertEquals("Delta 1,  Delta 2,  Delta 3,  Delta 4,  Delta 5", text(list.getChildAt(3), R.id.library_tree_item_childrenlist));
	}

	@Test
	public void anEmptyLibrarySaysSo() throws Exception {
		// An empty folder replaces dir before tab(), so the shelf holds no books.
		dir = tmp.newFolder("empty");
		TagListActivity files = tab(TagListActivity.class, AuthorTabActivity.TAG_TAB);
		TextView none = files.findViewById(R.id.list_book_null);
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals("No books", none.getText().toString());
		assertEquals(0, child(AuthorAndTag.class, AuthorTabActivity.AUTHOR_TAB).getExpandableListView().getCount());
	}
}
