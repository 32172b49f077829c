/*
 * Exercises the PDF reader on a generated three-page book and on a file that only has a .pdf name.
 * The first case covers opening, metadata, text and image decoding, the page cache, flip decoding
 * at a bookmark, the outline, JPEG export, the DRM calls that fail and closing; the outline list
 * adapter is checked separately. Every book is written into a per-test temporary folder through
 * TestBooks.
 */
package org.geometerplus.fbreader.formats.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.geometerplus.android.fbreader.PdfUtil;
import org.geometerplus.android.fbreader.StorePdfIntData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.valvivia.fbreader.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class PdfBookReaderTest {
	/**
	 * Deleted after each test, so the generated books never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsDecodesAndClosesABook() throws Exception {
		// A three-page book with title Alpha and author Ann; the final flag is true here and false
		// in the other tests.
		File f = TestBooks.pdf(tmp.getRoot(), "alpha.pdf", "Alpha", "Ann", 3, true);
		assertTrue(PdfBookReader.isPdf(f.getPath()));
		PdfBookReader reader = new PdfBookReader(RuntimeEnvironment.getApplication());
		assertEquals(PdfUtil.OPEN_SUCCESS, reader.open(f.getPath()));
		assertEquals(3, reader.getPageCount());
		// Info index 0 returns the title and index 3 the author, matching what TestBooks wrote.
		assertEquals("Alpha", reader.getpdfinfo(0));
		assertEquals("Ann", reader.getpdfinfo(3));
		assertTrue(reader.decodeText(2, 0).contains("Page 2"));

		// Page 1 decoded 150 wide comes back as 150 x 200, so the page keeps a 3:4 aspect.
		StorePdfIntData first = reader.decodeImage(1, 0, 150, 0, 0, -1, -1, -1, -1, "");
		assertEquals(150, first.getPdfWidth());
		assertEquals(200, first.getPdfHeight());
		// The cached object for page 1 comes back even though the width changed to 300, so a width
		// change alone does not force a new decode.
		assertSame("a decoded page comes from the cache", first, reader.decodeImage(1, 0, 300, 0, 0, -1, -1, -1, -1, ""));
		// Page 4 lies past the last of three pages and yields null instead of an error.
		assertNull("no page past the last", reader.decodeImage(4, 0, 150, 0, 0, -1, -1, -1, -1, ""));
		// The zoom decode returns a bare pixel array at the asked size, 300 x 400 = 120000 ints.
		assertEquals(300 * 400, reader.decodeZoomImage(1, 0, 300, 0, 0, -1, -1, -1, -1, "").length);

		// A flip decode records the page it produced: index 3 and flag 1.
		StorePdfIntData third = reader.decodeFlipPdf(3, 0, 150, 0, 0, -1, -1, -1, -1, "");
		assertEquals(3, reader.getEpubPageIndex());
		assertEquals(1, reader.getEpubPageflag());
		// Page 1 is asked for but page 3's bookmark is given, and page 3 is decoded, so the
		// bookmark wins over the page number.
		StorePdfIntData again = reader.decodeFlipPdf(1, 0, 150, 0, 3, -1, -1, -1, -1, third.getEbookmark());
		assertEquals("decoded at the bookmark's place", 3, reader.getEpubPageIndex());
		assertEquals(third.getEbookmark(), again.getEbookmark());
		// A caller-owned buffer of 150 x 200 = 30000 pixels, filled in place by decodeFlipEpubNew.
		int[] buffer = new int[150 * 200];
		assertEquals(2, reader.decodeFlipEpubNew(2, 1, 150, 200, 0, -1, -1, -1, -1, "", buffer).mPageIndex);
		assertNotEquals(0, buffer[0]);

		// The outline root has three children, one per page-chapter; child 1 is Chapter 2 and
		// points at page 2.
		assertEquals(3, reader.getParentofChildItemNum(0));
		int chapter = reader.PdfGetOutLineItem(0, 1);
		assertEquals("Chapter 2", reader.PdfGetOutLineItemContent(chapter));
		assertEquals(2, reader.PdfGetPageNumOfOutlineItem(chapter));

		File jpg = new File(tmp.getRoot(), "page.jpg");
		// Export at quality 80; decoding the written file back proves the 150 px width reached the
		// JPEG.
		reader.PdfDecodeToJpg(1, jpg.getPath(), 80, 150, 200, 0);
		assertEquals(150, BitmapFactory.decodeFile(jpg.getPath()).getWidth());

		// Activation with test credentials must fail with a non-empty message other than
		// "success"; fulfilment fails the same way.
		String refusal = reader.calldrmActivation("reader@example.com", "secret", "");
		assertFalse(refusal.isEmpty());
		assertNotEquals("success", refusal);
		assertNotEquals("success", reader.calldrmFulfillment("<acsm/>", ""));

		reader.close();
		assertEquals(0, reader.isOpen());
	}

	@Test
	public void theOutlineAdapterShowsEachItem() {
		ArrayList<String> items = new ArrayList<String>(Arrays.asList("Chapter 1", "Chapter 2"));
		// With simple_list_item_1 each row is a ViewGroup whose first child holds the item text.
		pdfoutlineadapter adapter = new pdfoutlineadapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, items);
		View row = adapter.getView(0, null, null);
		assertEquals("Chapter 1", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
		// Passing row 0 back as the convertView for position 1 checks that a recycled row is
		// rebound to the new item.
		assertEquals("Chapter 2", ((TextView) ((ViewGroup) adapter.getView(1, row, null)).getChildAt(0)).getText().toString());
	}

	@Test
	public void aFileThatIsNoBookIsNotOpened() throws Exception {
		// The .pdf name is kept but the content is plain text, so isPdf must judge by content, not
		// extension.
		File f = tmp.newFile("notes.pdf");
		Files.write(f.toPath(), "plain text".getBytes());
		assertFalse(PdfBookReader.isPdf(f.getPath()));
		PdfBookReader reader = new PdfBookReader();
		assertEquals(PdfUtil.OPEN_ERROR, reader.open(f.getPath()));
		// After a failed open, decoding returns null instead of throwing.
		assertNull(reader.decodeImage(1, 0, 150, 0, 0, -1, -1, -1, -1, ""));
	}
}
