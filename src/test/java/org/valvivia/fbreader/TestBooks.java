/*
 * Writes small, valid PDF and EPUB files at run time with the given title, author and page or
 * chapter count, so the app's readers and the book provider get real files to open. shelf() points
 * the stub provider at a folder through a system property that holds only while it registers.
 * waitFor() pumps the main looper in a polling loop, so background threads and posted main-thread
 * work can finish a step before a test goes on.
 */
package org.valvivia.fbreader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.privatia.android.shelves.stubs.BooksProvider;

/** Books for the tests, written at run time, and the waits a test needs for the app's threads. */
public final class TestBooks {
	/**
	 * No instances: only static helpers.
	 */
	private TestBooks() {
	}

	/** A PDF of pages reading "Page 1" …; with an outline "Chapter n" → page n when asked. */
	public static File pdf(File dir, String name, String title, String author, int pages, boolean outline) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (PDDocument doc = new PDDocument()) {
			// Built for every page but attached to the catalogue only when outline is true, so
			// otherwise the book has no outline.
			PDDocumentOutline toc = new PDDocumentOutline();
			for (int i = 1; i <= pages; i++) {
				// Every page is 300 x 400 points.
				PDPage page = new PDPage(new PDRectangle(300, 400));
				doc.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(doc, page)) {
					s.beginText();
					// Helvetica is one of the standard 14 fonts, so nothing is embedded.
					s.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					// Offsets from the page's lower-left corner: 40 in and 300 up, in the upper
					// part of the 400-point page.
					s.newLineAtOffset(40, 300);
					s.showText("Page " + i);
					s.endText();
				}
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Chapter " + i);
				// The item points straight at the page object, so "Chapter n" leads to page n.
				item.setDestination(page);
				toc.addLast(item);
			}
			if (outline) {
				doc.getDocumentCatalog().setDocumentOutline(toc);
			}
			// Title and author go into the document information dictionary, where PDF readers look
			// for them.
			doc.getDocumentInformation().setTitle(title);
			doc.getDocumentInformation().setAuthor(author);
			doc.save(f);
		}
		return f;
	}

	/** An EPUB of the given number of chapters. */
	public static File epub(File dir, String name, String title, String author, int chapters) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			// Written as the first entry, where EPUB readers look for the media type.
			put(zip, "mimetype", "application/epub+zip");
			// Points the reader at OEBPS/content.opf, the package file written last.
			put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
					+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
			for (int i = 1; i <= chapters; i++) {
				put(zip, "OEBPS/c" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Chapter " + i + "</p></body></html>");
				// Chapter i gets the id "c" + i; the spine lists the same ids in order, so the
				// chapters read 1 to n.
				manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
				spine.append("<itemref idref=\"c").append(i).append("\"/>");
			}
			// Written after the loop because it needs the whole manifest and spine.
			put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
					+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator></metadata>"
					+ "<manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
		}
		return f;
	}

	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		// Each entry is written as UTF-8 text and closed before the next one opens.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/** Registers the stand-in book provider over the books of dir. */
	public static BooksProvider shelf(File dir) {
		// The property holds only while register() runs; finally clears it even if register
		// throws, so it does not reach other tests.
		System.setProperty("books.dir", dir.getAbsolutePath());
		try {
			return BooksProvider.register();
		} finally {
			System.clearProperty("books.dir");
		}
	}

	/** Runs the main looper, as the device would, until the condition holds (at most ms). */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Posted main-thread work runs before each check, so a condition set there is seen.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// The condition is checked before the deadline, so it gets one last check even when ms
			// is 0.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				// Gives the app's other threads time between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupted wait counts as a timeout.
				return false;
			}
		}
	}
}
