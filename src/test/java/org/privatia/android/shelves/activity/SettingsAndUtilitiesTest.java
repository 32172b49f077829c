/*
 * Checks the settings screen, the MivaTra book helpers, ImageUtilities' covers and exit bookmarks,
 * and three custom views over two one-page PDFs put on the shelf before each test. Native graphics
 * mode gives real bitmaps, so tests compare pixel colours after scaling, overlaying, striking or
 * fading. Book rows are looked up through the content resolver by exact path with id(), which
 * gives -1 once a row is gone, and exit bookmarks are checked both by path and by row id.
 */
package org.privatia.android.shelves.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotor.www.GetUrl1;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.MivaTra.MivaTra;
import org.geometerplus.android.fbreader.PdfFlipActivity;
import org.geometerplus.android.fbreader.XMLUtilities;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.privatia.android.shelves.activity.BooksStore.Book;
import org.privatia.android.shelves.drawable.FastBitmapDrawable;
import org.privatia.android.shelves.drawable.StrokenDrawable;
import org.privatia.android.shelves.stubs.BooksProvider;
import org.privatia.android.shelves.view.AddAnimationView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.valvivia.fbreader.Paths;
import org.valvivia.fbreader.TestBooks;
import org.valvivia.zlibrary.ui.android.R;

/** The settings, MivaTra, ImageUtilities and the views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsAndUtilitiesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File books;
	private File alpha;
	private File beta;
	/**
	 * A plain activity used as the Context for the helpers and as the one whose launches are read
	 * back.
	 */
	private Activity activity;
	private ContentResolver resolver;

	@Before
	public void shelf() throws Exception {
		books = tmp.newFolder("books");
		alpha = TestBooks.pdf(books, "alpha.pdf", "Alpha", "Ann", 1, false);
		beta = TestBooks.pdf(books, "beta.pdf", "Beta", "Bob", 1, false);
		TestBooks.shelf(books);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		resolver = activity.getContentResolver();
	}

	/**
	 * Walks the view tree depth first and appends the text of every TextView in layout order.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	private int id(File book) {
		try (Cursor c = resolver.query(Book.CONTENT_URI, new String[] { Book._ID }, Book.PATH + "=?", new String[] { book.getPath() }, null)) {
			// -1 when no row has this path, which the delete tests rely on.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/**
	 * Writes a solid-colour PNG of the given size into the temp folder and returns its file.
	 */
	private File png(String name, int w, int h, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * True if any pixel in columns x0 to x1 - 1 of the top rows has blue above red by more than
	 * 100.
	 */
	private static boolean blue(Bitmap b, int x0, int x1, int rows) {
		for (int y = 0; y < rows; y++) {
			for (int x = x0; x < x1; x++) {
				int p = b.getPixel(x, y);
				if (Color.blue(p) > Color.red(p) + 100) {
					return true;
				}
			}
		}
		return false;
	}

	private static int[] blues() {
		// 15 x 20 = 300 blue pixels, one block exactly the size of the right half of the 30 x 20
		// bitmap.
		int[] p = new int[15 * 20];
		Arrays.fill(p, Color.BLUE);
		return p;
	}

	/**
	 * Draws at the drawable's current bounds, so callers set bounds first.
	 */
	private static Bitmap draw(Drawable d, int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		return b;
	}

	@Test
	public void settingsShowVersionsFormatsAndSizeLimit() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		List<String> shown = texts(a.getWindow().getDecorView(), new ArrayList<String>());
		// shown.toString() as the message lists every text found when an assert fails.
		assertTrue(shown.toString(), shown.contains("Version 1.0"));
		assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("Book provider version: " + BooksProvider.VERSION + "  /  Decoder version: ")));
		assertTrue(shown.toString(), shown.contains("Supported formats: PDF/TXT/FB2/EPUB/PDB/RPDF/RTXT"));
		assertTrue(shown.toString(), shown.contains("Largest file size: 2M (larger files are not supported)"));

		// Row 2 is the one labelled Adobe; clicking it must start GetUrl1.
		a.getListView().performItemClick(a.getListView().getChildAt(2), 2, 2);	// "Adobe"
		assertEquals(GetUrl1.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mivaTraOpensTimesAndZoomsBooks() {
		MivaTra.OpenBook(activity, alpha.getPath());
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(PdfFlipActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(alpha.getPath(), open.getData().getPath());
		// OpenBook must add FLAG_ACTIVITY_NEW_TASK to the launch.
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Recording a read time makes the by-id exit bookmark check true; DeleteRecentBook clears
		// it and the check turns false.
		assertTrue(MivaTra.UpdateBookDataReadTime(activity, alpha.getPath()));
		assertTrue(ImageUtilities._ExitBookMark(resolver, id(alpha)));
		assertTrue(MivaTra.DeleteRecentBook(activity, alpha.getPath()));
		assertFalse(ImageUtilities._ExitBookMark(resolver, id(alpha)));
		// A path not on the shelf updates nothing and returns false.
		assertFalse(MivaTra.UpdateBookDataReadTime(activity, new File(books, "none.pdf").getPath()));

		// a drawable red on its left half, blue on its right, stretched to 120 x 40
		Bitmap halves = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		// setPixels with stride 15 from x 15 fills columns 15 to 29, the right half, with blue.
		halves.eraseColor(Color.RED);
		halves.setPixels(blues(), 0, 15, 15, 0, 15, 20);
		// Zooming 30 x 20 to 120 x 40 scales x by 4 and y by 2, so column 50 maps back to source
		// column 12 (red) and column 70 to 17 (blue).
		Bitmap zoomed = MivaTra.drawableToBitmap(MivaTra.zoomDrawable(new BitmapDrawable(activity.getResources(), halves), 120, 40));
		assertEquals(Arrays.asList(120, 40), Arrays.asList(zoomed.getWidth(), zoomed.getHeight()));
		assertEquals(Color.RED, zoomed.getPixel(50, 30));
		assertEquals(Color.BLUE, zoomed.getPixel(70, 10));
	}

	@Test
	public void deleteBookRemovesRowCoverAndFile() throws Exception {
		// A red cover file recorded in alpha's row, so deletion must remove it as well.
		File cover = png("alpha.png", 10, 10, Color.RED);
		ContentValues v = new ContentValues();
		v.put(Book.COVERAGEPATH, cover.getPath());
		resolver.update(Book.CONTENT_URI, v, Book.PATH + "=?", new String[] { alpha.getPath() });

		// Deletion removes the row, the cover and the book, leaves beta alone, and a second delete
		// of the same path returns false.
		assertTrue(MivaTra.DeleteBook(activity, alpha.getPath()));
		assertEquals(-1, id(alpha));
		assertFalse(cover.exists());
		assertFalse(alpha.exists());
		assertTrue(id(beta) > 0 && beta.exists());
		assertFalse(MivaTra.DeleteBook(activity, alpha.getPath()));
	}

	@Test
	public void coverScaledDefaultAndRecentOverlay() throws Exception {
		ImageUtilities images = ImageUtilities.getInstance();
		FastBitmapDrawable unknown = new FastBitmapDrawable(BitmapFactory.decodeResource(activity.getResources(), R.drawable.unknown_cover));
		File cover = png("cover.png", 38, 47, Color.RED);

		// A 38 x 47 cover comes back scaled five times per side to 190 x 235.
		Drawable scaled = images.getCachedCover(activity, cover.getPath(), unknown, alpha.getPath(), false);
		assertEquals(Arrays.asList(190, 235), Arrays.asList(scaled.getIntrinsicWidth(), scaled.getIntrinsicHeight()));
		assertEquals(Color.RED, ((FastBitmapDrawable) scaled).getBitmap().getPixel(100, 100));
		// A null path, a missing file and a file that is no image all return the same default
		// drawable object.
		assertSame(unknown, images.getCachedCover(activity, null, unknown, alpha.getPath(), false));
		assertSame(unknown, images.getCachedCover(activity, new File(tmp.getRoot(), "gone.png").getPath(), unknown, alpha.getPath(), false));
		File junk = new File(tmp.getRoot(), "junk.png");	// a cover file that is no image
		Files.write(junk.toPath(), "not an image".getBytes());
		assertSame(unknown, images.getCachedCover(activity, junk.getPath(), unknown, alpha.getPath(), false));

		// a recent book: its cover with the "read" tip over its top left, 5 px taller when it has a cover of its own
		Bitmap recent = ((FastBitmapDrawable) images.getCachedCover(activity, cover.getPath(), unknown, alpha.getPath(), true)).getBitmap();
		// The recent form is 190 x 240, the scaled cover plus 5 px in height, and keeps the red
		// fill.
		assertEquals(Arrays.asList(190, 240), Arrays.asList(recent.getWidth(), recent.getHeight()));
		assertEquals(Color.RED, recent.getPixel(100, 100));
		Bitmap tip = BitmapFactory.decodeResource(activity.getResources(), R.drawable.add_readed_tips);
		// The pixel at the tip's centre, offset 10 px from the left, is no longer red, so the tip
		// is drawn over the cover there.
		assertNotEquals(Color.RED, recent.getPixel(10 + tip.getWidth() / 2, tip.getHeight() / 2));
		// With an empty cover path the recent form keeps the default's size, without the extra 5
		// px.
		Bitmap recentDefault = ((FastBitmapDrawable) images.getCachedCover(activity, "", unknown, alpha.getPath(), true)).getBitmap();
		assertEquals(Arrays.asList(unknown.getIntrinsicWidth(), unknown.getIntrinsicHeight()), Arrays.asList(recentDefault.getWidth(), recentDefault.getHeight()));
	}

	@Test
	public void exitBookmarkFoundByPathAndById() {
		// the exit bookmark as the reader leaves it: under the book's folders, skipping the first
		String[] parts = alpha.getPath().split("/");
		// For a path /a/b/c/alpha.pdf the split is "", a, b, c, alpha.pdf and subList(2, 4) gives
		// b and c, dropping the leading empty part, the first folder and the file name.
		List<String> folders = Arrays.asList(parts).subList(2, parts.length - 1);
		String dir = Paths.BookExitMarksDirectory() + "/" + String.join("/", folders);
		// Nothing is written yet, so the by-path check is false.
		assertFalse(ImageUtilities._ExitBookMark(null, alpha.getPath()));
		// Only a file whose title is exit-bookmarks counts; beta's file with another title leaves
		// beta false.
		assertTrue(XMLUtilities.WriteFile(dir + "/alpha.pdf.annot", Paths.BookExitMarksDirectory(), Paths.BookExitMarksDEDirectory(),
				XMLUtilities.writeXml("alpha.pdf", "exit-bookmarks", "#pdfloc(1)", 0), folders));
		assertTrue(XMLUtilities.WriteFile(dir + "/beta.pdf.annot", Paths.BookExitMarksDirectory(), Paths.BookExitMarksDEDirectory(),
				XMLUtilities.writeXml("beta.pdf", "chapter one", "#pdfloc(1)", 0), folders));
		assertTrue(ImageUtilities._ExitBookMark(null, alpha.getPath()));
		assertFalse(ImageUtilities._ExitBookMark(null, beta.getPath()));
		assertFalse(ImageUtilities._ExitBookMark(null, (String) null));

		ContentValues v = new ContentValues();
		v.put(Book.LAST_READTIME, "2024-01-02 03:04:05");
		resolver.update(Book.CONTENT_URI, v, Book.PATH + "=?", new String[] { beta.getPath() });
		// By id, a row with a last read time counts, alpha's row without one does not, and an
		// unknown id gives false.
		assertTrue(ImageUtilities._ExitBookMark(resolver, id(beta)));
		assertFalse(ImageUtilities._ExitBookMark(resolver, id(alpha)));
		assertFalse(ImageUtilities._ExitBookMark(resolver, 9999));
	}

	@Test
	public void viewsAnimateAndStrike() throws Exception {
		// AddAnimationView: in the window, moved by its tween from (100, 200) by (60, -40) over 500 ms, then gone
		Drawable cover = activity.getResources().getDrawable(R.drawable.unknown_cover);
		cover.setBounds(0, 0, cover.getIntrinsicWidth(), cover.getIntrinsicHeight());
		// The view starts at (100, 200) and show() moves it by (60, -40).
		AddAnimationView fly = new AddAnimationView(activity, cover, 100, 200, new TranslateAnimation(0, 0, 0, 0));
		fly.show(activity.getWindow().getDecorView().getWindowToken(), 100, 200, 60, -40);
		// At 250 ms, halfway through 500, x must lie between 110 and 150 and y between 170 and
		// 195, around (130, 180).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		assertTrue(fly.isAttachedToWindow());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) fly.getLayoutParams();
		assertTrue(lp.x + "," + lp.y, lp.x > 110 && lp.x < 150 && lp.y < 195 && lp.y > 170);
		// At 550 ms the tween is over, so the view is at or beyond (160, 160).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(lp.x + "," + lp.y, lp.x >= 160 && lp.y <= 160);
		// Gives up to ten rounds of drawing and 50 ms of looper time for the view to leave the
		// window.
		for (int i = 0; i < 10 && fly.isAttachedToWindow(); i++) {
			fly.draw(new Canvas(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertFalse(fly.isAttachedToWindow());

		// StrokenDrawable: the drawable, struck from its top corners by two blue strokes
		StrokenDrawable struck = new StrokenDrawable(activity.getResources().getDrawable(R.drawable.unknown_cover));
		int w = struck.getIntrinsicWidth(), h = struck.getIntrinsicHeight();
		struck.setBounds(0, 0, w, h);
		Bitmap plain = draw(cover, w, h);
		Bitmap out = draw(struck, w, h);
		// The top middle pixel matches the plain drawable, so the strokes leave the centre of the
		// top edge untouched.
		assertEquals(plain.getPixel(w / 2, 5), out.getPixel(w / 2, 5));
		// Blue shows in the top 20 rows of both the left and the right third, one stroke from each
		// top corner.
		assertTrue(blue(out, 0, w / 3, 20) && blue(out, w - w / 3, w, 20));
		// drawn on a shared canvas, it leaves the canvas's clip and save stack as they were
		Canvas shared = new Canvas(Bitmap.createBitmap(2 * w, 2 * h, Bitmap.Config.ARGB_8888));
		struck.draw(shared);
		// A save count of 1 is a fresh canvas's base, so each save made while drawing was
		// restored.
		assertEquals(1, shared.getSaveCount());
		assertEquals(new Rect(0, 0, 2 * w, 2 * h), shared.getClipBounds());

		// transparentLinearLayout: its children drawn at 70 % opacity
		Constructor<?> make = Class.forName("org.privatia.android.shelves.view.transparentLinearLayout").getDeclaredConstructor(Context.class);
		// The class is reached by name and setAccessible, as its constructor is not public to this
		// package.
		make.setAccessible(true);
		LinearLayout layout = (LinearLayout) make.newInstance(activity);
		View child = new View(activity);
		child.setBackgroundColor(Color.RED);
		layout.addView(child, 10, 10);
		layout.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 10, 10);
		Bitmap faded = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(faded));
		// 70 % of 255 is 178.5, checked as alpha 178 within 2.
		assertEquals(178, Color.alpha(faded.getPixel(5, 5)), 2);
	}
}
