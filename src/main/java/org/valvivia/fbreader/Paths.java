/*
 * Builds the reader's bookmark directories under the external storage root: a bookmark root and an
 * exit bookmark root, each with an Annotations subfolder. Paths are recomputed on every call.
 * isPdfFile matches the .pdf and .rpdf extensions without regard to case.
 */
package org.valvivia.fbreader;

import android.os.Environment;

/**
 * Where the reader keeps its files on the external storage.
 * The directories carry no trailing "/": callers append "/" + name.
 */
public abstract class Paths {

	private static final String BOOKMARKS_DE = "/Digital Editions";
	private static final String EXIT_BOOKMARKS_DE = "/Digital Editions Exit";
	private static final String ANNOTATIONS = "/Annotations";

	private Paths() {
	}

	private static String externalStorage() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/*
	 * pdf或rpdf文件
	 */
	public static boolean isPdfFile(String path) {
		if (path == null) {
			return false;
		}
		// Trimmed and lowercased first, so " Book.PDF " counts; null gives false.
		final String lower = path.trim().toLowerCase();
		return lower.endsWith(".pdf") || lower.endsWith(".rpdf");
	}

	/*
	 * 书签的根目录
	 */
	public static String BookMarksDEDirectory() {
		return externalStorage() + BOOKMARKS_DE;
	}

	/*
	 * 书签文件所在目录
	 */
	public static String BookMarksDirectory() {
		return BookMarksDEDirectory() + ANNOTATIONS;
	}

	/*
	 * 退出书签的根目录
	 */
	public static String BookExitMarksDEDirectory() {
		return externalStorage() + EXIT_BOOKMARKS_DE;
	}

	/*
	 * 退出书签文件所在目录
	 */
	public static String BookExitMarksDirectory() {
		return BookExitMarksDEDirectory() + ANNOTATIONS;
	}
}
