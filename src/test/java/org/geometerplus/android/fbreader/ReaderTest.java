/*
 * Robolectric tests that drive PdfFlipActivity on books made by TestBooks and put on the shelf,
 * through keys, touches and menu dialogs. Results are read from the page counter text "n/m".
 * Rendering and page turns finish later than the input, so helpers poll with TestBooks.waitFor,
 * and settled waits until the counter stops changing. controller holds the activity under test so
 * close can finish and destroy it after each test. Menu items are reached by offsets from
 * Menu.FIRST: 1 zoom or font size, 2 jump, 3 book info, 4 bookmarks, 5 contents, 6 automatic
 * turning.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.privatia.android.shelves.activity.BooksStore;
import org.privatia.android.shelves.activity.ImageUtilities;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.valvivia.fbreader.TestBooks;
import org.valvivia.stubs.ShadowSurfaceViewWithCanvas;
import org.valvivia.zlibrary.ui.android.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by open and by tests that build the reader themselves; stays null in tests that keep no
	 * controller.
	 */
	private ActivityController<PdfFlipActivity> controller;

	@After
	public void close() {
		// Skipped when the test already destroyed the activity.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.get().finish();
			controller.pause().stop().destroy();
		}
	}

	private File book(String title, String author, int pages, boolean outline) throws Exception {
		// Each book gets its own new folder, which is then handed to TestBooks.shelf.
		File f = TestBooks.pdf(tmp.newFolder(), "book.pdf", title, author, pages, outline);
		TestBooks.shelf(f.getParentFile());
		return f;
	}

	/** Opens the book as MivaTra.OpenBook does and waits until the reader answers keys. */
	private PdfFlipActivity open(File f) {
		// The data URI is the bare absolute path, with no scheme.
		Intent intent = new Intent().setData(Uri.parse(f.getAbsolutePath()));
		controller = Robolectric.buildActivity(PdfFlipActivity.class, intent).setup();
		PdfFlipActivity a = controller.get();
		assertTrue("reader ready", TestBooks.waitFor(() -> a.isResponseKeyAndTouch, 20000));
		// The condition never holds, so this is a plain 500 ms wait.
		TestBooks.waitFor(() -> false, 500);
		return a;
	}

	private static String page(PdfFlipActivity a) {
		// The trailing space in the pattern matches the counter's text, for example "2/3 ", which
		// is returned trimmed as "2/3".
		TextView t = find(a.getWindow().getDecorView(), TextView.class, "\\d+/\\d+ ");
		return t == null ? null : t.getText().toString().trim();
	}

	private static <T extends View> T find(View v, Class<T> type, String textPattern) {
		// A null pattern matches any view of the type; the cast to TextView is made only when a
		// pattern is given.
		if (type.isInstance(v) && (textPattern == null || ((TextView) v).getText().toString().matches(textPattern))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			// Depth first; the first match in child order wins.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, textPattern);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String turn(PdfFlipActivity a, int keyCode) {
		String before = page(a);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// At either end nothing changes, so the wait times out after 1500 ms and the unchanged
		// page comes back, for example "3/3" after a right key on page 3.
		return settled(a, before, 1500);
	}

	/** The page shown once a turn has ended (the page number may show a step on its way). */
	private static String settled(PdfFlipActivity a, String before) {
		return settled(a, before, 10000);
	}

	private static String settled(PdfFlipActivity a, String before, long ms) {
		// First waits for the counter to change, then rereads it every 400 ms until two reads
		// agree.
		TestBooks.waitFor(() -> !page(a).equals(before), ms);
		String shown;
		do {
			shown = page(a);
			TestBooks.waitFor(() -> false, 400);
		} while (!shown.equals(page(a)));
		return shown;
	}

	private static void touch(PdfFlipActivity a, int action, float x) {
		View view = find(a.getWindow().getDecorView(), FlipView.class, null);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
	}

	private static String drag(PdfFlipActivity a, float from, float to) {
		String before = page(a);
		touch(a, MotionEvent.ACTION_DOWN, from);
		// Three moves evenly spaced toward the end; from 0.8w to 0.2w they land at 0.6w, 0.4w and
		// 0.2w.
		for (int i = 1; i <= 3; i++) {
			touch(a, MotionEvent.ACTION_MOVE, from + (to - from) * i / 3);
		}
		touch(a, MotionEvent.ACTION_UP, to);
		return settled(a, before, 1500);
	}

	private static AlertDialog menu(PdfFlipActivity a, int item) {
		// The latest dialog is compared by identity to tell when a new one appears.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.onOptionsItemSelected(new RoboMenuItem(item));
		TestBooks.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click handler queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastAfter(Runnable action) {
		// Reset first so an older toast is not mistaken for this one; null comes back if none
		// appears within 5 s.
		ShadowToast.reset();
		action.run();
		TestBooks.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean hasInk(FlipView view) {
		// Samples every second pixel; a pixel counts as ink when its red is below 128 and it is
		// not fully transparent, as black text is.
		for (int x = 0; x < view.canvasBitmap.getWidth(); x += 2) {
			for (int y = 0; y < view.canvasBitmap.getHeight(); y += 2) {
				int c = view.canvasBitmap.getPixel(x, y);
				if (Color.red(c) < 128 && Color.alpha(c) > 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void opensThePdfAtItsFirstPage() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		assertEquals("1/3", page(a));
		assertTrue("the page is drawn", hasInk(find(a.getWindow().getDecorView(), FlipView.class, null)));
	}

	@Test
	public void aFileThatCannotBeOpenedClosesTheReader() throws Exception {
		File bad = tmp.newFile("broken.pdf");
		Files.write(bad.toPath(), "not a pdf".getBytes());
		// Only create() runs, since the open error shows up during creation.
		PdfFlipActivity a = Robolectric.buildActivity(PdfFlipActivity.class, new Intent().setData(Uri.parse(bad.getAbsolutePath()))).create().get();
		assertEquals(a.getString(R.string.open_book_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void keysTurnPagesAndStopAtBothEnds() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		assertEquals("2/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("3/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Right on the last page stays at 3/3, and left on the first page stays at 1/3.
		assertEquals("3/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("2/3", turn(a, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("1/3", turn(a, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals("1/3", turn(a, KeyEvent.KEYCODE_DPAD_LEFT));
	}

	@Test
	public void tapsAndDragsTurnPages() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		View view = find(a.getWindow().getDecorView(), FlipView.class, null);
		float right = view.getWidth() * 0.8f;
		float left = view.getWidth() * 0.2f;
		// A tap with no movement turns forward at 80% of the width and back at 20%; a
		// right-to-left drag turns forward.
		assertEquals("2/3", drag(a, right, right));
		assertEquals("1/3", drag(a, left, left));
		assertEquals("2/3", drag(a, right, left));
	}

	@Test
	public void jumpsToAValidPageAndRefusesOtherInput() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		// Empty input, 9 and 0 outside pages 1 to 3, and a non-number, each with its toast.
		String[][] refusals = { { "", a.getString(R.string.inputempty) }, { "9", a.getString(R.string.inputexceed) },
				{ "0", a.getString(R.string.inputexceed) }, { "x", a.getString(R.string.jump_page_number_invalid) } };
		for (String[] refusal : refusals) {
			AlertDialog dialog = menu(a, Menu.FIRST + 2);
			((EditText) dialog.findViewById(R.id.pdf_jumppage_edit)).setText(refusal[0]);
			assertEquals(refusal[1], toastAfter(() -> ok(dialog)));
			assertEquals("1/3", page(a));
		}
		AlertDialog dialog = menu(a, Menu.FIRST + 2);
		// The dialog shows the page count after " /".
		assertEquals(" /3", ((TextView) dialog.findViewById(R.id.pdf_jumppage_totalnum_id)).getText().toString());
		((EditText) dialog.findViewById(R.id.pdf_jumppage_edit)).setText("3");
		ok(dialog);
		assertEquals("3/3", settled(a, "1/3"));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// A jump must not leave an extra step for back to undo.
		assertTrue("back leaves the book after a jump", a.isFinishing());
	}

	@Test
	public void showsTheBookInfo() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 2, true));
		AlertDialog dialog = menu(a, Menu.FIRST + 3);
		assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.book_info_title)).getText().toString());
		assertEquals("Ann", ((TextView) dialog.findViewById(R.id.book_info_author)).getText().toString());
	}

	@Test
	public void aBookWithoutTitleOrAuthorShowsUnknown() throws Exception {
		PdfFlipActivity a = open(book(null, null, 2, true));
		AlertDialog dialog = menu(a, Menu.FIRST + 3);
		assertEquals(a.getString(R.string.str_unknown), ((TextView) dialog.findViewById(R.id.book_info_title)).getText().toString());
		assertEquals(a.getString(R.string.str_unknown), ((TextView) dialog.findViewById(R.id.book_info_author)).getText().toString());
	}

	@Test
	public void listsTheTableOfContentsAndJumpsToAChapter() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		AlertDialog dialog = menu(a, Menu.FIRST + 5);
		ListView list = dialog.findViewById(R.id.bookmarksList);
		// The generated outline has one entry per page, so entry 2 is Chapter 3.
		assertEquals(3, list.getCount());
		assertTrue(list.getItemAtPosition(2).toString().contains("Chapter 3"));
		shadowOf(list).performItemClick(2);
		assertEquals("3/3", settled(a, "1/3"));
	}

	@Test
	public void aBookWithoutOutlineHasNoTableOfContents() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, false));
		AlertDialog dialog = menu(a, Menu.FIRST + 5);
		ListView list = dialog.findViewById(R.id.bookmarksList);
		// Without an outline the list holds a single no_toc entry.
		assertEquals(1, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().contains(a.getString(R.string.no_toc)));
	}

	private static ListView listOf(AlertDialog dialog) {
		return dialog.getListView();
	}

	private static String item(AlertDialog dialog, int i) {
		return String.valueOf(listOf(dialog).getAdapter().getItem(i));
	}

	/**
	 * Clicks the item, then runs what it queued.
	 */
	private static void choose(AlertDialog dialog, int i) {
		shadowOf(dialog).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void zoomsPansAndTurnsTheZoomedPage() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		AlertDialog dialog = menu(a, Menu.FIRST + 1);
		// Five zoom choices; the fourth, index 3, is picked.
		assertEquals(5, listOf(dialog).getCount());
		assertEquals(a.getResources().getStringArray(R.array.array_zoom)[3], item(dialog, 3));
		choose(dialog, 3);
		ok(dialog);
		View zoomRight = a.findViewById(R.id.pdfZoomRight);
		// pdfZoomRight appears only once the page is zoomed.
		assertTrue("zoomed", TestBooks.waitFor(() -> zoomRight.getVisibility() == View.VISIBLE, 10000));
		FlipView view = find(a.getWindow().getDecorView(), FlipView.class, null);
		TestBooks.waitFor(() -> false, 500);
		Bitmap shown = ShadowSurfaceViewWithCanvas.getSurfaceBitmap(view);
		drag(a, view.getWidth() * 0.7f, view.getWidth() * 0.3f);
		TestBooks.waitFor(() -> false, 500);
		// The surface after the drag must differ from the snapshot taken before it.
		assertFalse("the drag pans the zoomed page", shown.sameAs(ShadowSurfaceViewWithCanvas.getSurfaceBitmap(view)));
		// In zoom the side buttons turn pages instead of the keys.
		zoomRight.performClick();
		assertEquals("2/3", settled(a, "1/3"));
		a.findViewById(R.id.pdfZoomLeft).performClick();
		assertEquals("1/3", settled(a, "2/3"));
	}

	@Test
	public void theZoomButtonCyclesTheZoom() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		View zoomRight = a.findViewById(R.id.pdfZoomRight);
		a.findViewById(R.id.zoom_button).performClick();
		assertTrue("zoomed", TestBooks.waitFor(() -> zoomRight.getVisibility() == View.VISIBLE, 10000));
		// The zoom button stores index 2 in the reader's preferences; -1 would mean nothing was
		// stored.
		assertEquals(2, a.getSharedPreferences("android.rk.PdfFlipActivity", Context.MODE_PRIVATE).getInt("SelectZoomIndexKey", -1));
	}

	@Test
	public void addsListsJumpsToAndDeletesBookmarks() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		View mark = a.findViewById(R.id.bookmark_imageview);
		// A blank name, and a name with '#', which isContainErrorStr refuses.
		String[][] refusals = { { " ", a.getString(R.string.bookmarks_empty) }, { "a#b", a.getString(R.string.bookmark_illegal_characters) } };
		for (String[] refusal : refusals) {
			assertEquals(refusal[1], addBookmark(a, refusal[0]));
		}
		// The mark icon shows only on a page that has a bookmark.
		assertEquals(View.INVISIBLE, mark.getVisibility());
		assertEquals(a.getString(R.string.add_bookmarks_success), addBookmark(a, "First"));
		assertEquals(View.VISIBLE, mark.getVisibility());
		// The same name again gives bookmarks_exists; another name on the same page gives
		// bookmarked and is not added.
		assertEquals(a.getString(R.string.bookmarks_exists), addBookmark(a, "First"));
		assertEquals(a.getString(R.string.bookmarked), addBookmark(a, "Other"));
		// Turns right, and again once page 2 is reached, so "Last" goes on page 3.
		assertEquals("3/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT).equals("2/3") ? turn(a, KeyEvent.KEYCODE_DPAD_RIGHT) : page(a));
		assertEquals(a.getString(R.string.add_bookmarks_success), addBookmark(a, "Last"));

		// Bookmark menu choices: 0 lists, 1 adds, 2 deletes.
		AlertDialog list = bookmarkChoice(a, 0);
		ListView marks = list.findViewById(R.id.bookmarksList);
		// Only First (page 1) and Last (page 3) were saved.
		assertEquals(2, marks.getCount());
		assertTrue(marks.getItemAtPosition(0).toString().contains("First"));
		shadowOf(marks).performItemClick(0);
		assertEquals("1/3", settled(a, "3/3"));

		AlertDialog delete = bookmarkChoice(a, 2);
		// Item 0 of the delete list is First; a confirmation dialog naming it follows.
		shadowOf((ListView) delete.findViewById(R.id.bookmarksList)).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("First", ((TextView) sure.findViewById(R.id.del_book_mark_title)).getText().toString());
		assertEquals(a.getString(R.string.del_success), toastAfter(() -> ok(sure)));
		marks = bookmarkChoice(a, 0).findViewById(R.id.bookmarksList);
		assertEquals(1, marks.getCount());
		assertTrue(marks.getItemAtPosition(0).toString().contains("Last"));
	}

	private static AlertDialog bookmarkChoice(PdfFlipActivity a, int choice) {
		AlertDialog dialog = menu(a, Menu.FIRST + 4);
		choose(dialog, choice);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String addBookmark(PdfFlipActivity a, String name) {
		AlertDialog add = bookmarkChoice(a, 1);
		((EditText) add.findViewById(R.id.add_book_mark_edit)).setText(name);
		return toastAfter(() -> ok(add));
	}

	@Test
	public void turnsPagesByItselfUntilManual() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		AlertDialog dialog = menu(a, Menu.FIRST + 6);
		// Item 1 turns every 15 s, so 14 s leaves page 1 and 2 s more turns it.
		assertEquals(a.getString(R.string.seconds15), item(dialog, 1));
		choose(dialog, 1);
		ok(dialog);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
		assertEquals("1/3", page(a));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("2/3", settled(a, "1/3"));
		dialog = menu(a, Menu.FIRST + 6);
		// Item 0 stops automatic turning, so a minute later the page is unchanged.
		choose(dialog, 0);
		ok(dialog);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("2/3", page(a));
	}

	@Test
	public void togglesFullScreenAndStepsTheBrightness() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		a.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;	// from Android 7 on, world-writable preferences are refused
		float[] steps = new float[5];
		for (int i = 0; i < 5; i++) {
			a.findViewById(R.id.light_button).performClick();
			steps[i] = a.getWindow().getAttributes().screenBrightness;
		}
		// Each press adds 0.2 to the brightness and wraps from 1.0 back to 0.2.
		assertEquals("[0.4, 0.6, 0.8, 1.0, 0.2]", Arrays.toString(steps));
		a.findViewById(R.id.bookback).performClick();
		// bookback sets the full screen flag, and the page must be drawn again and still turn.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue("the page shows again", TestBooks.waitFor(() -> "1/3".equals(page(a)), 10000));
		assertEquals("pages still turn", "2/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	@Test
	public void leavingSavesThePlaceAndReopeningResumesThere() throws Exception {
		File f = book("Alpha", "Ann", 3, true);
		PdfFlipActivity a = open(f);
		assertEquals("2/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// The saves on leaving are checked only after the destroy has run.
		controller.pause().stop().destroy();
		assertTrue(ImageUtilities._ExitBookMark(null, f.getAbsolutePath()));
		// Leaving also stamps the book's last read time in the store.
		Cursor c = a.getContentResolver().query(BooksStore.Book.CONTENT_URI, new String[] { BooksStore.Book.LAST_READTIME }, null, null, null);
		assertTrue(c.moveToFirst());
		assertNotNull(c.getString(0));
		c.close();
		// A new reader on the same file starts on the saved page 2.
		assertEquals("2/3", page(open(f)));
	}

	@Test
	public void backBeforeThePageIsDecodedLeavesTheBook() throws Exception {
		File f = book("Alpha", "Ann", 3, true);
		// No waiting after resume, so back arrives while the first page may still be decoding; the
		// reader must still finish within 10 s.
		controller = Robolectric.buildActivity(PdfFlipActivity.class, new Intent().setData(Uri.parse(f.getAbsolutePath()))).create().start().resume();
		PdfFlipActivity a = controller.get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(TestBooks.waitFor(a::isFinishing, 10000));
	}

	@Test
	public void stoppingBeforeThePageIsDecodedDoesNotWait() throws Exception {
		PdfFlipActivity.homeExitDecodeFlag = false;	// as for the first book since the reader's process started
		controller = Robolectric.buildActivity(PdfFlipActivity.class, new Intent().setData(Uri.parse(book("Alpha", "Ann", 3, true).getAbsolutePath()))).create().start().resume();
		long start = System.currentTimeMillis();
		// Pause and stop must return within 5 s even while decoding.
		controller.pause().stop();
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void opensAnEpubWithTheFontSizeList() throws Exception {
		File f = TestBooks.epub(tmp.newFolder(), "story.epub", "Story", "Bob", 3);
		TestBooks.shelf(f.getParentFile());
		PdfFlipActivity a = open(f);
		assertEquals("1/3", page(a));
		AlertDialog dialog = menu(a, Menu.FIRST + 1);
		// An EPUB gets the font size list (array_epub_zoom, titled str_font_size) instead of the
		// PDF zoom list.
		assertEquals(a.getResources().getStringArray(R.array.array_epub_zoom)[0], item(dialog, 0));
		assertEquals(a.getString(R.string.str_font_size), shadowOf(dialog).getTitle().toString());
	}
}
