/*
 * Robolectric tests of the all-books shelf screen, driven through its grid, its recent-books
 * Gallery, its delete toggle and its options menu. Before each test, books() writes Alpha and Beta
 * into a temporary folder, registers the provider over that folder and attaches a cover file to
 * Alpha's row. read() leaves what the reader leaves on close. Tests then call pause().resume() on
 * the controller that start() keeps in shelf, so the screen reloads. Helpers idle the main looper
 * so that posted work has run before views are read.
 */
package org.privatia.android.shelves.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.MivaTra.MivaTra;
import org.geometerplus.android.fbreader.BookSearchOnShelvesActivity;
import org.geometerplus.android.fbreader.PdfFlipActivity;
import org.geometerplus.android.fbreader.XMLUtilities;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.privatia.android.shelves.activity.BooksStore.Book;
import org.privatia.android.shelves.drawable.FastBitmapDrawable;
import org.privatia.android.shelves.stubs.BooksProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.valvivia.fbreader.Paths;
import org.valvivia.fbreader.TestBooks;
import org.valvivia.zlibrary.ui.android.R;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	/**
	 * A new root for each test, removed afterwards, so the book files, the cover and any extra
	 * folder never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File alpha;
	private File beta;
	private File cover;
	/**
	 * Set by start(); tests keep it to drive pause, resume, stop and destroy on the same activity.
	 */
	private ActivityController<AllBookShelvesActivity> shelf;

	/** Alpha (a PDF by Ann, with a cover file) and Beta (an EPUB by Bob) on the provider. */
	@Before
	public void books() throws Exception {
		File dir = tmp.newFolder("books");
		alpha = TestBooks.pdf(dir, "a.pdf", "Alpha", "Ann", 1, false);
		beta = TestBooks.epub(dir, "b.epub", "Beta", "Bob", 1);
		// Runs after both files are written into dir, since TestBooks.shelf hands the folder over
		// only while the provider registers.
		TestBooks.shelf(dir);
		cover = new File(tmp.getRoot(), "alpha.png");
		// A real PNG copied out of the app's resources, so Alpha has a cover file that the delete
		// test can see removed.
		Files.copy(new File("res/drawable/unknown_cover.png").toPath(), cover.toPath());
		ContentValues v = new ContentValues();
		v.put(Book.COVERAGEPATH, cover.getAbsolutePath());
		// Matches Alpha's row by the absolute path TestBooks wrote, and sets only the cover
		// column.
		RuntimeEnvironment.getApplication().getContentResolver().update(Book.CONTENT_URI, v, Book.PATH + "=?", new String[] { alpha.getAbsolutePath() });
	}

	/** What the reader leaves when the user closes a book: the exit bookmark and the last read time. */
	static void read(Activity activity, File book) {
		// The annotation file goes at annot(book), under the exit-marks directories, with the
		// book's folders passed along; both this and the read-time update must succeed or the test
		// fails here.
		assertTrue(XMLUtilities.WriteFile(annot(book).getPath(), Paths.BookExitMarksDirectory(), Paths.BookExitMarksDEDirectory(),
				XMLUtilities.writeXml(book.getName(), "exit-bookmarks", "0", 0), folders(book)));
		assertTrue(MivaTra.UpdateBookDataReadTime(activity, book.getAbsolutePath()));
	}

	/** The book's folders as its bookmark files are kept (path segments 2 … n-2, as ImageUtilities._ExitBookMark reads them). */
	private static List<String> folders(File book) {
		// For "/a/b/c/d.pdf" the split gives "", "a", "b", "c", "d.pdf"; subList(2, 4) keeps "b"
		// and "c", dropping the empty head, the first folder and the file name.
		String[] parts = book.getAbsolutePath().split("/");
		return Arrays.asList(parts).subList(2, parts.length - 1);
	}

	private static File annot(File book) {
		// With the example above this gives BookExitMarksDirectory() + "/b/c/d.pdf.annot", so two
		// books of one name in different folders get different files.
		return new File(Paths.BookExitMarksDirectory() + "/" + String.join("/", folders(book)) + "/" + book.getName() + ".annot");
	}

	private AllBookShelvesActivity start() {
		// setup() takes the activity through create, start and resume to visible, so the grid and
		// the menu exist on return.
		shelf = Robolectric.buildActivity(AllBookShelvesActivity.class).setup();
		return shelf.get();
	}

	private static void idle() {
		// Runs every task already posted to the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static GridView grid(Activity a) {
		// Idled first so that adapter and layout work posted since the last step has run before
		// the grid is read.
		idle();
		return a.findViewById(R.id.book_grid);
	}

	/** The title on a shelf cell, null for a blank cell. */
	private static String title(GridView grid, int i) {
		// A cell without a title view gives null from findViewById, which is how blank cells are
		// told apart.
		TextView t = grid.getChildAt(i).findViewById(R.id.title);
		return t == null ? null : t.getText().toString();
	}

	private static Drawable coverOf(GridView grid, int i) {
		// Index 1 of getCompoundDrawables is the drawable above the text, where the shelf puts the
		// cover.
		return ((TextView) grid.getChildAt(i).findViewById(R.id.title)).getCompoundDrawables()[1];
	}

	private static Bitmap draw(View v) {
		// Small, as only a comparison of two drawings is needed.
		Bitmap b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** Whether a delete mark moves: drawn before and after 50 ms of the clock. */
	private static boolean rocks(View mark) {
		Bitmap before = draw(mark);
		// Moves the clock 50 ms and runs what falls due, such as animation frames; a mark that
		// does not move draws the same bitmap both times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return !before.sameAs(draw(mark));
	}

	private static Intent opened(Activity a) {
		// getNextStartedActivity takes the intent off the queue, so a later call sees only
		// activities started after this one.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(PdfFlipActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static boolean search(String query) {
		ActivityController<BookSearchOnShelvesActivity> c = Robolectric.buildActivity(BookSearchOnShelvesActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup();
		// The search screen finishing is taken as its work being done; false if that takes over 10
		// s.
		return TestBooks.waitFor(() -> c.get().isFinishing(), 10000);
	}

	@Test
	public void shelfShowsEveryBookWithItsCoverThenBlankCells() {
		AllBookShelvesActivity a = start();
		GridView grid = grid(a);
		// The grid holds mCount cells, more than the two books; the rest are blank.
		assertEquals(a.mCount, grid.getCount());
		assertEquals("Alpha", title(grid, 0));
		assertEquals(190, coverOf(grid, 0).getIntrinsicWidth());	// the cover file, scaled
		assertEquals("Beta", title(grid, 1));
		// Beta has no cover file, so its cell gets the adapter's one default drawable, the very
		// same instance.
		assertSame(((BooksAdapter) grid.getAdapter()).getDefaultCover(), coverOf(grid, 1));
		assertNull(title(grid, 2));
		// The last cell is blank too, not only the one after the books.
		assertNull(title(grid, grid.getChildCount() - 1));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recentStripShowsTheReadBooksWithTheTip() {
		AllBookShelvesActivity a = start();
		Gallery recent = a.findViewById(R.id.recentbooks);
		// Empty until a book has been read.
		assertEquals(0, recent.getCount());
		read(a, beta);
		shelf.pause().resume();	// back from the reader
		idle();
		assertEquals(1, recent.getCount());
		ImageView strip = (ImageView) recent.getChildAt(0);
		assertEquals("Beta", strip.getContentDescription());
		Bitmap b = ((FastBitmapDrawable) strip.getDrawable()).getBitmap();
		assertNotEquals("the read tip over the cover", b.getPixel(20, 10), b.getPixel(50, 60));
		// Tapping the strip opens the reader with the book's path as the intent's data.
		recent.performItemClick(strip, 0, 0);
		assertEquals(beta.getAbsolutePath(), opened(a).getData().getPath());
		assertEquals("Beta", title(grid(a), 0));	// last read first
	}

	@Test
	public void tapOnABookOpensItAndBlankCellsDoNothing() {
		AllBookShelvesActivity a = start();
		GridView grid = grid(a);
		// Position 1 is Beta, since the grid lists Alpha first.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals(beta.getAbsolutePath(), opened(a).getData().getPath());
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		// A blank cell starts no activity: the queue stays empty.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void deleteModeRocksTheMarksAndDeletesTheRowTheCoverAndTheFile() {
		AllBookShelvesActivity a = start();
		// Alpha is read first so the test can check that deleting it also takes it off the recent
		// strip.
		read(a, alpha);
		shelf.pause().resume();
		// The first click turns delete mode on.
		a.findViewById(R.id.delete_grid_book).performClick();
		GridView grid = grid(a);
		View mark = grid.getChildAt(0).findViewById(R.id.delete_book_mark);
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The test runs in NATIVE graphics mode, so draw() in rocks() yields real pixels to
		// compare.
		assertTrue(rocks(mark));
		// In delete mode a tap deletes instead of opening: no activity is started, as checked
		// below.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertFalse(alpha.exists());
		assertFalse(cover.exists());
		try (Cursor c = a.getContentResolver().query(Book.CONTENT_URI, null, null, null, null)) {
			// Only Beta's row is left in the provider.
			assertEquals(1, c.getCount());
		}
		grid = grid(a);
		assertEquals("Beta", title(grid, 0));
		assertNull(title(grid, 1));
		assertEquals(0, ((Gallery) a.findViewById(R.id.recentbooks)).getCount());
		assertNull(shadowOf(a).getNextStartedActivity());
		// The second click turns delete mode off: the marks hide and stop.
		a.findViewById(R.id.delete_grid_book).performClick();
		mark = grid(a).getChildAt(0).findViewById(R.id.delete_book_mark);
		assertEquals(View.GONE, mark.getVisibility());
		assertFalse(rocks(mark));
		// The third click turns it back on, so the marks rock again before the shelf is torn down.
		a.findViewById(R.id.delete_grid_book).performClick();
		mark = grid(a).getChildAt(0).findViewById(R.id.delete_book_mark);
		assertTrue(rocks(mark));
		shelf.pause().stop().destroy();	// left in delete mode: the marks stop with the shelf
		assertFalse(rocks(mark));
	}

	@Test
	public void searchOnTheShelfShowsTheMatchesOrTheFailureMessage() {
		AllBookShelvesActivity a = start();
		// "bob" is Beta's author in lower case; the search activity must finish before the shelf
		// is checked.
		assertTrue(search("bob"));
		GridView grid = grid(a);
		assertEquals("Beta", title(grid, 0));
		assertNull(title(grid, 1));
		// A search with matches raises no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(search("nothing like it"));
		assertEquals("No book found", ShadowToast.getTextOfLatestToast());
		// A failed search leaves the earlier results on the shelf.
		assertEquals("Beta", title(grid(a), 0));
	}

	@Test
	public void optionsMenuLeadsToSearchSettingsAndTheLibraryAndBack() {
		AllBookShelvesActivity a = start();
		Menu menu = shadowOf(a).getOptionsMenu();
		assertEquals("Search", menu.getItem(0).getTitle().toString());
		assertEquals("Settings", menu.getItem(1).getTitle().toString());
		assertEquals("My library", menu.getItem(2).getTitle().toString());
		// Search is only checked to be handled; Settings and My library must start their
		// activities.
		assertTrue(shadowOf(a).clickMenuItem(R.id.all_item_search));
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_item_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(a).clickMenuItem(R.id.grid_shelves));
		assertEquals(AuthorTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The way back: the list screen's book_list view starts the shelf again.
		TagListActivity list = Robolectric.buildActivity(TagListActivity.class).setup().get();
		list.findViewById(R.id.book_list).performClick();
		assertEquals(AllBookShelvesActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchResultsStayOnResumeWhileTheStripKeepsEveryReadBook() {
		AllBookShelvesActivity a = start();
		read(a, alpha);
		// Alpha is read but the search is for Beta, so after resume the grid and the strip must
		// show different books.
		assertTrue(search("beta"));
		shelf.pause().resume();
		GridView grid = grid(a);
		assertEquals("Beta", title(grid, 0));
		assertNull(title(grid, 1));
		Gallery recent = a.findViewById(R.id.recentbooks);
		assertEquals(1, recent.getCount());
		assertEquals("Alpha", recent.getChildAt(0).getContentDescription());
	}

	@Test
	public void onlyTheExitBookmarkOfThatVeryFileMarksABookRead() throws Exception {
		// Same file name as Beta but in another folder and with another title, so a match by name
		// alone would mark Beta read too.
		File other = TestBooks.epub(tmp.newFolder("other"), "b.epub", "Other Beta", "Bob", 1);
		// Inserted by hand, since the provider was registered over the books folder only.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Book.CONTENT_URI, BooksProvider.scan(other));
		AllBookShelvesActivity a = start();
		read(a, other);
		// Alpha's own annotation path gets a file without the exit bookmark, so Alpha must not
		// count as read.
		File plain = annot(alpha);
		plain.getParentFile().mkdirs();
		Files.write(plain.toPath(), "<annotationSet/>".getBytes());	// an annotation file without the exit bookmark
		shelf.pause().resume();
		idle();
		Gallery recent = a.findViewById(R.id.recentbooks);
		// Only Other Beta: neither Beta, which shares its file name, nor Alpha, with its plain
		// annotation file.
		assertEquals(1, recent.getCount());
		assertEquals("Other Beta", recent.getChildAt(0).getContentDescription());
	}
}
