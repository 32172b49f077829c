package org.privatia.android.shelves.activity;

import android.database.CharArrayBuffer;
import android.widget.ImageView;
import android.widget.TextView;

import org.privatia.android.shelves.drawable.CrossFadeDrawable;

/**
 * Holds the views for a specific book and the corresponding background
 * drawable.
 */
class BookViewHolder {
    /**
     * Reused for each bind so that cursor text can be copied in without allocating a new String.
     */
    final CharArrayBuffer buffer = new CharArrayBuffer(64);

    ImageView deleteMark;
    TextView title;
    boolean queryCover;
    String coverpath;
    String filepath;
    String sortTitle;
    String fileTitle;
    CrossFadeDrawable transition;
}
