/*
 * Names the books content provider's URI, its column names and the sort-order clauses that the
 * adapter and cover code pass to queries.
 */
package org.privatia.android.shelves.activity;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class BooksStore {
    static final String LOG_TAG = BooksStore.class.getSimpleName();

    public static class Book implements BaseColumns {
        public static final String _ID = "_id";
        /**
         * Base URI queried by BooksAdapter and by ImageUtilities._ExitBookMark(ContentResolver,
         * int).
         */
        public static final Uri CONTENT_URI = Uri.parse("content://android/books");
        public static final String DEFAULT_SORT_ORDER = "sort_title ASC";
        public static final String AUTHORANDTAG_SORT_ORDER = "authors ASC ,sort_title ASC";
        public static final String TAG_SORT_ORDER = "authors ASC";
        /**
         * Most recently read first; equal read times are ordered by display name.
         */
        public static final String RECENT_SORT_ORDER = "last_readtime desc, _display_name ASC";

        public static final String TITLE = "title";
        public static final String PUBLISHDATE = "publishdate";
        public static final String SIZE = "_size";
        public static final String AUTHORS = "authors";
        public static final String PUBLISHER = "publisher";
        public static final String LANGUAGE = "language";
        public static final String RELATION = "relation";
        public static final String PAGES = "pages";
        public static final String REVIEWS = "reviews";
        public static final String SUBJECT = "subject";
        public static final String DESCRIPTION = "description";
        public static final String RIGHTS = "rights";
        /**
         * Holds a cover image file path, which ImageUtilities.loadCover opens directly from disk.
         */
        public static final String COVERAGEPATH = "coverage";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String PATH = "_path";
        public static final String SORT_TITLE = "sort_title";
        /**
         * Queries in this code treat a null or empty value as a book with no recorded reading.
         */
        public static final String LAST_READTIME = "last_readtime";
        
    }
}
