/*
 * Tests the XMLUtilities bookmark file routines on the Paths directories for the book
 * /mnt/sdcard/books/alpha.pdf. file maps a directory to that book's .annot file. save and saveExit
 * write one entry through WriteFile with the book's folder names. marks and exitMarks read the
 * file back as "text@location" and "text@location/zoom". The tests cover appending, replacing the
 * exit bookmark, exact-title removal, deleting until the file is gone, character checks and the
 * removal of unreadable files.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.valvivia.fbreader.Paths;

/** The bookmark files, written and read as PdfFlipActivity does for /mnt/sdcard/books/alpha.pdf. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkFilesTest {
	private static final List<String> FOLDERS = Arrays.asList("sdcard", "books");

	private static String file(String dir) {
		// With the bookmark directory D this gives D/sdcard/books/alpha.pdf.annot.
		return dir + "/sdcard/books/alpha.pdf.annot";
	}

	private static boolean save(String text, String location, int zoom) {
		// Passes the target file, its directory, the root directory, the XML entry and the book's
		// folders; true means the write succeeded.
		return XMLUtilities.WriteFile(file(Paths.BookMarksDirectory()), Paths.BookMarksDirectory(), Paths.BookMarksDEDirectory(),
				XMLUtilities.writeXml("alpha.pdf", text, location, zoom), FOLDERS);
	}

	private static boolean saveExit(String location, int zoom) {
		return XMLUtilities.WriteFile(file(Paths.BookExitMarksDirectory()), Paths.BookExitMarksDirectory(), Paths.BookExitMarksDEDirectory(),
				XMLUtilities.writeXml("alpha.pdf", "exit-bookmarks", location, zoom), FOLDERS);
	}

	private static List<String> marks() {
		List<String> starts = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		XMLUtilities.resolveXML(starts, texts, new File(file(Paths.BookMarksDirectory())));
		// resolveXML fills two parallel lists, one entry per bookmark.
		assertEquals(starts.size(), texts.size());
		for (int i = 0; i < starts.size(); i++) {
			// Joins each pair, for example "Chapter one" and "#pdfloc(2)" into "Chapter
			// one@#pdfloc(2)".
			texts.set(i, texts.get(i) + "@" + starts.get(i));
		}
		return texts;
	}

	private static List<String> exitMarks() {
		List<String> starts = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		List<String> zooms = new ArrayList<String>();
		XMLUtilities.resolveExitXML(starts, texts, zooms, new File(file(Paths.BookExitMarksDirectory())));
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < starts.size(); i++) {
			out.add(texts.get(i) + "@" + starts.get(i) + "/" + zooms.get(i));
		}
		return out;
	}

	@Test
	public void bookmarksAndExitBookmarkSavedAndRead() {
		assertTrue(save("Chapter one", "#pdfloc(2)", 0));
		assertTrue(save("Chapter two", "#pdfloc(5)", 0));
		assertEquals(Arrays.asList("Chapter one@#pdfloc(2)", "Chapter two@#pdfloc(5)"), marks());

		// leaving the book: the exit bookmark is saved; leaving again replaces it (updateXML, then WriteFile)
		assertTrue(saveExit("#pdfloc(3)", 2));
		assertEquals(Arrays.asList("exit-bookmarks@#pdfloc(3)/2"), exitMarks());
		assertTrue(XMLUtilities.updateXML(file(Paths.BookExitMarksDirectory()), "exit-bookmarks"));
		assertTrue(saveExit("#pdfloc(4)", 1));
		assertEquals(Arrays.asList("exit-bookmarks@#pdfloc(4)/1"), exitMarks());
		// The exit file is separate; both ordinary bookmarks are still there.
		assertEquals(2, marks().size());

		// updateXML removes only the bookmark of that very title, not one that it begins
		save("Chapter", "#pdfloc(6)", 0);
		assertTrue(XMLUtilities.updateXML(file(Paths.BookMarksDirectory()), "Chapter"));
		assertEquals(Arrays.asList("Chapter one@#pdfloc(2)", "Chapter two@#pdfloc(5)"), marks());
	}

	@Test
	public void deleteKeepsTheOthersThenRemovesTheFile() {
		save("Chapter one", "#pdfloc(2)", 0);
		save("Chapter two", "#pdfloc(5)", 0);
		save("Chapter three", "#pdfloc(7)", 0);
		String f = file(Paths.BookMarksDirectory());
		assertTrue(XMLUtilities.deleteXML(f, "Chapter two", "#pdfloc(5)"));
		assertEquals(Arrays.asList("Chapter one@#pdfloc(2)", "Chapter three@#pdfloc(7)"), marks());
		assertTrue(XMLUtilities.deleteXML(f, "Chapter three", "#pdfloc(7)"));
		assertEquals(Arrays.asList("Chapter one@#pdfloc(2)"), marks());
		assertTrue(XMLUtilities.deleteXML(f, "Chapter one", "#pdfloc(2)"));
		// Deleting the last bookmark removes the file itself; deleteFile then returns false for
		// the missing file.
		assertFalse(new File(f).exists());
		assertFalse(XMLUtilities.deleteFile(f));
	}

	@Test
	public void illegalCharactersAndBrokenFiles() throws Exception {
		// True means the text is accepted: spaces, digits and parentheses pass, and each listed
		// character makes it fail.
		assertTrue(XMLUtilities.isContainErrorStr("Chapter 1 (intro)"));
		for (char c : "'\"~!@#$%^&*?".toCharArray()) {
			assertFalse(String.valueOf(c), XMLUtilities.isContainErrorStr("Chapter" + c));
		}
		// a bookmark file that cannot be read is removed
		File broken = new File(file(Paths.BookMarksDirectory()));
		// Creates the directories, since no bookmark has been saved yet in this test.
		broken.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(broken)) {
			w.write("<annotationSet><annotation>");
		}
		// The truncated XML yields no bookmarks, and reading it deletes the file.
		assertEquals(0, marks().size());
		assertFalse(broken.exists());
	}
}
