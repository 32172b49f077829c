package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.privatia.android.shelves.activity.BooksStore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.valvivia.fbreader.TestBooks;
import org.valvivia.zlibrary.ui.android.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<PdfFlipActivity> controller;

	@After
	public void close() {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.get().finish();
			controller.pause().stop().destroy();
		}
	}

	private File book(String title, String author, int pages, boolean outline) throws Exception {
		File f = TestBooks.pdf(tmp.newFolder(), "book.pdf", title, author, pages, outline);
		TestBooks.shelf(f.getParentFile());
		return f;
	}

	/** Opens the book as MivaTra.OpenBook does and waits until the reader answers keys. */
	private PdfFlipActivity open(File f) {
		Intent intent = new Intent().setData(Uri.parse(f.getAbsolutePath()));
		controller = Robolectric.buildActivity(PdfFlipActivity.class, intent).setup();
		PdfFlipActivity a = controller.get();
		assertTrue("reader ready", TestBooks.waitFor(() -> a.isResponseKeyAndTouch, 20000));
		return a;
	}

	private static String page(PdfFlipActivity a) {
		TextView t = find(a.getWindow().getDecorView(), TextView.class, "\\d+/\\d+ ");
		return t == null ? null : t.getText().toString().trim();
	}

	private static <T extends View> T find(View v, Class<T> type, String textPattern) {
		if (type.isInstance(v) && (textPattern == null || ((TextView) v).getText().toString().matches(textPattern))) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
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
		return settled(a, before);
	}

	/** The page shown once a turn has ended (the page number may show a step on its way). */
	private static String settled(PdfFlipActivity a, String before) {
		TestBooks.waitFor(() -> !page(a).equals(before), 1500);
		TestBooks.waitFor(() -> false, 300);
		return page(a);
	}

	private static void touch(PdfFlipActivity a, int action, float x) {
		View view = find(a.getWindow().getDecorView(), FlipView.class, null);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
	}

	private static String drag(PdfFlipActivity a, float from, float to) {
		String before = page(a);
		touch(a, MotionEvent.ACTION_DOWN, from);
		touch(a, MotionEvent.ACTION_MOVE, (from + to) / 2);
		touch(a, MotionEvent.ACTION_UP, to);
		return settled(a, before);
	}

	private static AlertDialog menu(PdfFlipActivity a, int item) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.onOptionsItemSelected(new RoboMenuItem(item));
		TestBooks.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastAfter(Runnable action) {
		ShadowToast.reset();
		action.run();
		TestBooks.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		return ShadowToast.getTextOfLatestToast();
	}

	private static boolean hasInk(FlipView view) {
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
		java.nio.file.Files.write(bad.toPath(), "not a pdf".getBytes());
		PdfFlipActivity a = Robolectric.buildActivity(PdfFlipActivity.class, new Intent().setData(Uri.parse(bad.getAbsolutePath()))).create().get();
		assertEquals(a.getString(R.string.open_book_error_message), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void keysTurnPagesAndStopAtBothEnds() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		assertEquals("2/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals("3/3", turn(a, KeyEvent.KEYCODE_DPAD_RIGHT));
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
		assertEquals("2/3", drag(a, right, right));
		assertEquals("1/3", drag(a, left, left));
		assertEquals("2/3", drag(a, right, left));
	}

	@Test
	public void jumpsToAValidPageAndRefusesOtherInput() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		String[][] refusals = { { "", a.getString(R.string.inputempty) }, { "9", a.getString(R.string.inputexceed) },
				{ "0", a.getString(R.string.inputexceed) }, { "x", a.getString(R.string.jump_page_number_invalid) } };
		for (String[] refusal : refusals) {
			AlertDialog dialog = menu(a, android.view.Menu.FIRST + 2);
			((EditText) dialog.findViewById(R.id.pdf_jumppage_edit)).setText(refusal[0]);
			assertEquals(refusal[1], toastAfter(() -> ok(dialog)));
			assertEquals("1/3", page(a));
		}
		AlertDialog dialog = menu(a, android.view.Menu.FIRST + 2);
		assertEquals(" /3", ((TextView) dialog.findViewById(R.id.pdf_jumppage_totalnum_id)).getText().toString());
		((EditText) dialog.findViewById(R.id.pdf_jumppage_edit)).setText("3");
		ok(dialog);
		assertEquals("3/3", settled(a, "1/3"));
	}

	@Test
	public void showsTheBookInfo() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 2, true));
		AlertDialog dialog = menu(a, android.view.Menu.FIRST + 3);
		assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.book_info_title)).getText().toString());
		assertEquals("Ann", ((TextView) dialog.findViewById(R.id.book_info_author)).getText().toString());
	}

	@Test
	public void aBookWithoutTitleOrAuthorShowsUnknown() throws Exception {
		PdfFlipActivity a = open(book(null, null, 2, true));
		AlertDialog dialog = menu(a, android.view.Menu.FIRST + 3);
		assertEquals(a.getString(R.string.str_unknown), ((TextView) dialog.findViewById(R.id.book_info_title)).getText().toString());
		assertEquals(a.getString(R.string.str_unknown), ((TextView) dialog.findViewById(R.id.book_info_author)).getText().toString());
	}

	@Test
	public void listsTheTableOfContentsAndJumpsToAChapter() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, true));
		AlertDialog dialog = menu(a, android.view.Menu.FIRST + 5);
		ListView list = (ListView) dialog.findViewById(R.id.bookmarksList);
		assertEquals(3, list.getCount());
		assertTrue(list.getItemAtPosition(2).toString().contains("Chapter 3"));
		shadowOf(list).performItemClick(2);
		assertEquals("3/3", settled(a, "1/3"));
	}

	@Test
	public void aBookWithoutOutlineHasNoTableOfContents() throws Exception {
		PdfFlipActivity a = open(book("Alpha", "Ann", 3, false));
		AlertDialog dialog = menu(a, android.view.Menu.FIRST + 5);
		ListView list = (ListView) dialog.findViewById(R.id.bookmarksList);
		assertEquals(1, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().contains(a.getString(R.string.no_toc)));
	}
}
