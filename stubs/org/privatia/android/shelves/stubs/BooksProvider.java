// Stands in for the book provider of the device (content://android/books, app com.android.rk.books):
// an SQLite table of the books found in the folder named by the system property books.dir.
package org.privatia.android.shelves.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.privatia.android.shelves.activity.BooksStore.Book;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BooksProvider extends ContentProvider
{
	public static final String AUTHORITY = "android";
	public static final String PACKAGE = "com.android.rk.books";
	public static final String VERSION = "1.0-standin";
	private static final String TABLE = "books";
	private static final String DC = "http://purl.org/dc/elements/1.1/";

	private SQLiteOpenHelper helper;

	/** Registers the provider for content://android/books and installs its app's package (SettingsActivity asks its version). */
	public static BooksProvider register()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		info.versionName = VERSION;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return Robolectric.setupContentProvider(BooksProvider.class, AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + TABLE + " (" + Book._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ Book.TITLE + " TEXT, " + Book.PUBLISHDATE + " TEXT, " + Book.SIZE + " INTEGER, "
						+ Book.AUTHORS + " TEXT, " + Book.PUBLISHER + " TEXT, " + Book.LANGUAGE + " TEXT, "
						+ Book.RELATION + " TEXT, " + Book.PAGES + " INTEGER, " + Book.REVIEWS + " TEXT, "
						+ Book.SUBJECT + " TEXT, " + Book.DESCRIPTION + " TEXT, " + Book.RIGHTS + " TEXT, "
						+ Book.COVERAGEPATH + " TEXT, " + Book.DISPLAY_NAME + " TEXT, " + Book.PATH + " TEXT, "
						+ Book.SORT_TITLE + " TEXT, " + Book.LAST_READTIME + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		String dir = System.getProperty("books.dir");
		File[] files = dir == null || dir.isEmpty() || dir.startsWith("${") ? null : new File(dir).listFiles();
		if (files != null)
		{
			Arrays.sort(files);
			for (File f : files)
			{
				String name = f.getName().toLowerCase();
				if (f.isFile() && (name.endsWith(".pdf") || name.endsWith(".epub")))
				{
					helper.getWritableDatabase().insert(TABLE, null, scan(f));
				}
			}
		}
		return true;
	}

	/** A row for a book file: title and author from the PDF's information or the EPUB's OPF. */
	public static ContentValues scan(File f)
	{
		String[] meta = { null, null };
		try
		{
			meta = f.getName().toLowerCase().endsWith(".pdf") ? pdfMeta(f) : epubMeta(f);
		}
		catch (Exception e)
		{
			System.err.println("BooksProvider: no metadata in " + f + ": " + e);
		}
		String title = meta[0] != null && !meta[0].trim().isEmpty() ? meta[0].trim()
				: f.getName().replaceFirst("\\.[^.]*$", "");
		ContentValues v = new ContentValues();
		v.put(Book.PATH, f.getAbsolutePath());
		v.put(Book.DISPLAY_NAME, f.getName());
		v.put(Book.SIZE, f.length());
		v.put(Book.TITLE, title);
		v.put(Book.SORT_TITLE, title);
		v.put(Book.AUTHORS, meta[1] != null && !meta[1].trim().isEmpty() ? meta[1].trim() : null);
		return v;
	}

	private static String[] pdfMeta(File f) throws Exception
	{
		try (PDDocument doc = Loader.loadPDF(f))
		{
			PDDocumentInformation info = doc.getDocumentInformation();
			return new String[] { info.getTitle(), info.getAuthor() };
		}
	}

	private static String[] epubMeta(File f) throws Exception
	{
		try (ZipFile zip = new ZipFile(f))
		{
			Element rootfile = (Element) xml(zip, "META-INF/container.xml").getElementsByTagNameNS("*", "rootfile").item(0);
			Document opf = xml(zip, rootfile.getAttribute("full-path"));
			return new String[] { text(opf.getElementsByTagNameNS(DC, "title")), text(opf.getElementsByTagNameNS(DC, "creator")) };
		}
	}

	private static Document xml(ZipFile zip, String name) throws Exception
	{
		ZipEntry entry = zip.getEntry(name);
		try (InputStream in = zip.getInputStream(entry))
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory.newDocumentBuilder().parse(in);
		}
	}

	private static String text(NodeList nodes)
	{
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}

	/** content://android/books/<id> narrows the selection to that row. */
	private static String where(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() < 2)
		{
			return selection;
		}
		String byId = Book._ID + " = " + ContentUris.parseId(uri);
		return selection == null || selection.isEmpty() ? byId : DatabaseUtils.concatenateWhere(byId, selection);
	}

	private void changed(Uri uri)
	{
		getContext().getContentResolver().notifyChange(Book.CONTENT_URI, null);
		if (!uri.equals(Book.CONTENT_URI))
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		changed(uri);
		return ContentUris.withAppendedId(Book.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int n = helper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
		changed(uri);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int n = helper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
		changed(uri);
		return n;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
