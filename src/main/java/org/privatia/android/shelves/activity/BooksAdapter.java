/*
 * Feeds the bookshelf grid from a content-provider cursor of books, either all books or only those
 * with a recorded last-read time. The constructor runs the managed query, caches column indexes
 * and builds the search selection. getView and getCount pad a non-recent shelf with blank cells,
 * while newView and bindView fill a BookViewHolder with the title and a cover from ImageUtilities.
 * runQuery serves text filtering, and getBookViewHolderList walks a cursor to build holders
 * without views, handing each to the AddRecentAdapter, which must be set before that call.
 */
package org.privatia.android.shelves.activity;

import android.content.Context;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.privatia.android.shelves.activity.BooksStore.Book;
import org.privatia.android.shelves.drawable.FastBitmapDrawable;
import org.valvivia.zlibrary.ui.android.R;

public class BooksAdapter extends CursorAdapter implements FilterQueryProvider {
    private static final String TAG = "BooksAdapter";
    
    /**
     * Every query here uses this projection, so the column indexes cached in the constructor stay
     * valid for cursors swapped in later.
     */
    private static final String[] PROJECTION_IDS_AND_TITLE = new String[] {
        Book._ID, Book.TITLE, Book.DISPLAY_NAME, Book.COVERAGEPATH, Book.PATH, Book.SORT_TITLE, Book.LAST_READTIME
    };

    private final String mSelection;
    /**
     * Reused by each runQuery call for the two LIKE placeholders, so its contents are overwritten
     * on every filtered query.
     */
    private final String[] mArguments2 = new String[2];
    private final AllBookShelvesActivity mActivity;
    private final Bitmap mDefaultCoverBitmap;
    private final FastBitmapDrawable mDefaultCover;
    private final LayoutInflater mInflater;

    private final int mCoverpathIndex;
    private final int mTitleIndex;
    private final int mSortTitleIndex;
    private final int mFilePathIndex;
    
    private AllBookShelvesActivity.AddRecentAdapter mAddRecentAdapter;
    public void setAddRecentAdapter(AllBookShelvesActivity.AddRecentAdapter addRecentAdapter) {
        mAddRecentAdapter = addRecentAdapter;
    }
    /**
     * Chooses the recent-only query, turns off blank-cell padding in getCount and asks
     * getCachedCover for the badged cover.
     */
    private boolean mIsRecent;
    BooksAdapter(AllBookShelvesActivity context,boolean isRecent) {
        
        // The recent selection keeps rows whose last read time is neither null nor empty; the
        // final true turns on auto-requery when the provider's data changes.
        super(context, context.managedQuery(  Book.CONTENT_URI,
                PROJECTION_IDS_AND_TITLE , 
                isRecent?Book.LAST_READTIME + " IS NOT NULL AND " + Book.LAST_READTIME + " <> ''":null,null,Book.RECENT_SORT_ORDER), true);
        mIsRecent = isRecent;
        mActivity = context;
        mInflater = LayoutInflater.from(context);

        final Cursor cursor = getCursor();
        Log.d(TAG, "the book num is " + cursor.getCount());

        // getColumnIndexOrThrow fails here, at construction, if the provider lacks a column,
        // rather than at bind time.
        mTitleIndex = cursor.getColumnIndexOrThrow(Book.TITLE);
        mSortTitleIndex = cursor.getColumnIndexOrThrow(Book.SORT_TITLE);
        mCoverpathIndex = cursor.getColumnIndexOrThrow(Book.COVERAGEPATH);
        mFilePathIndex = cursor.getColumnIndexOrThrow(Book.PATH);
        
        // Yields "title LIKE ? OR authors LIKE ?", whose two placeholders runQuery fills from
        // mArguments2.
        StringBuilder b = new StringBuilder();
        b.append(Book.TITLE);
        b.append(" LIKE ? OR ");
        b.append(Book.AUTHORS);
        b.append(" LIKE ?");

        mSelection = b.toString();
        
        final Resources resources = context.getResources();
        mDefaultCoverBitmap = BitmapFactory.decodeResource(resources, R.drawable.unknown_cover);
        mDefaultCover = new FastBitmapDrawable(mDefaultCoverBitmap);
        
        // Routes the adapter's Filter to runQuery below.
        setFilterQueryProvider(this);
        
    }
 
    FastBitmapDrawable getDefaultCover() {
        return mDefaultCover;
    }
    
    /**
     * With isrefresh true, a fresh query of all books is read and then unmanaged and closed here;
     * otherwise the adapter's own cursor is walked and left open. Rows whose path fails the
     * _ExitBookMark annotation check are skipped, so the list can be shorter than the cursor.
     */
    ArrayList<BookViewHolder> getBookViewHolderList(boolean isrefresh){
        final Cursor cursor1 = getCursor();
        final Cursor cursor;
        if(isrefresh){
            cursor = changeCursor(false);
        }else{
            cursor = cursor1;
        }
        final ArrayList<BookViewHolder> holderList = new ArrayList<BookViewHolder>(); 
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                String coverpath = cursor.getString(mCoverpathIndex);
                String filepath = cursor.getString(mFilePathIndex);
                if(!ImageUtilities._ExitBookMark(null,filepath)){
                    continue;
                }
                BookViewHolder holder = new BookViewHolder();
                holder.filepath = filepath;
                holder.coverpath = coverpath;
                holder.sortTitle = cursor.getString(mSortTitleIndex);
                // Copies the title into the holder's own char buffer rather than allocating a
                // String.
                cursor.copyStringToBuffer(mTitleIndex, holder.buffer);
                mAddRecentAdapter.addBookHolder(holder);
                holderList.add(holder);
            } while (cursor.moveToNext()); 
        }
        if (isrefresh && cursor != null) {
            mActivity.stopManagingCursor(cursor);
            cursor.close();
        }
        
        return holderList;
    }

    /**
     * Runs a new managed query but does not install it; callers decide whether to pass it to
     * changeCursor(Cursor) or close it.
     */
    public Cursor changeCursor(boolean isRecent) {
        return mActivity.managedQuery(  Book.CONTENT_URI,
                                        PROJECTION_IDS_AND_TITLE , 
                                        isRecent?Book.LAST_READTIME + " IS NOT NULL AND " + Book.LAST_READTIME + " <> ''":null,
                                        null,
                                        Book.RECENT_SORT_ORDER);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the real rows come from the padded count in getCount and get an untagged
        // blank view; for example, 3 books with mCount 12 give blank cells at positions 3 through
        // 11.
        if (position >= getCursor().getCount()) {
            convertView = mInflater.inflate(R.layout.blank_shelf_book, null, false);
        } else {
            // A recycled blank cell has no BookViewHolder tag, so dropping it makes CursorAdapter
            // call newView instead of binding into it.
            if (convertView != null && convertView.getTag() == null) {
                convertView = null; // a blank cell has no holder to bind
            }
            convertView = super.getView(position, convertView, parent);
        }
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final FrameLayout book = (FrameLayout) mInflater.inflate(R.layout.shelf_book, parent, false);
        final BookViewHolder holder = new BookViewHolder();
        holder.title = (TextView) book.findViewById(R.id.title);
        holder.deleteMark = (ImageView) book.findViewById(R.id.delete_book_mark);
        book.setTag(holder);
        return book;
    }
    
    /**
     * An empty cursor or an untagged view is left unbound.
     */
    @Override
    public void bindView(View view, Context context, Cursor c) {
        if(getCursor().getCount() == 0)
            return;
        
        final BookViewHolder holder = (BookViewHolder) view.getTag();
        if(holder == null)
            return;

        final String coverpath = c.getString(mCoverpathIndex);
        final String filepath = c.getString(mFilePathIndex);
        holder.filepath = filepath;
        holder.coverpath = coverpath;
        holder.sortTitle = c.getString(mSortTitleIndex);
        
        // While the list is flinging, only the shared default cover is shown and queryCover marks
        // the holder, so no cover file is read per row during the fling.
        if (mActivity.getScrollState() == OnScrollListener.SCROLL_STATE_FLING) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null, mDefaultCover, null, null);
            holder.queryCover = true;
        } else {
            try {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(null,
                       ImageUtilities.getInstance().getCachedCover(context, coverpath, mDefaultCover, filepath, mIsRecent),
                        null, null);
            } catch (IOException e) {
                e.printStackTrace();
                holder.title.setCompoundDrawablesWithIntrinsicBounds(null, mDefaultCover, null, null);
            }
            holder.queryCover = false;
        }

        final CharArrayBuffer buffer = holder.buffer;
        c.copyStringToBuffer(mTitleIndex, buffer);
        final int size = buffer.sizeCopied;
        // An empty title leaves the TextView's existing text untouched.
        if (size != 0) {
            holder.title.setText(buffer.data, 0, size);
        }

        // Shows the delete mark on every bound cell while the activity's isDelete flag is set.
        holder.deleteMark.setVisibility(mActivity.isDelete ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getCount() {
        if(mIsRecent){
            return super.getCount();
        }else{
            // For the full shelf the count is at least mActivity.mCount, so a short library still
            // fills the shelf: 3 books with mCount 12 report 12.
            return getCursor().getCount() < mActivity.mCount ? mActivity.mCount : super.getCount();
        }
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
        // CursorAdapter.changeCursor closes the old cursor, so the activity stops managing it
        // first and will not touch a closed cursor later.
        Cursor old = getCursor();
        if (old != null) {
            mActivity.stopManagingCursor(old);
        }
        System.out.println("================================================");
        super.changeCursor(cursor);
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        
        // An empty constraint returns all books, with no recent-only selection even on a recent
        // adapter.
        if (constraint == null || constraint.length() == 0) {
            return mActivity.managedQuery(  Book.CONTENT_URI,
                                PROJECTION_IDS_AND_TITLE , 
                                null,
                                null,
                                Book.RECENT_SORT_ORDER);
        } else {
            StringBuilder buffer = new StringBuilder();
            // The constraint is wrapped for substring matching: "war" becomes "%war%" and is bound
            // to both the title and the authors placeholder.
            buffer.append('%').append(constraint).append('%');
            String text = buffer.toString();

            final String[] arguments2 = mArguments2;
            arguments2[1] = arguments2[0] = text;
            return mActivity.managedQuery(  Book.CONTENT_URI,
                                            PROJECTION_IDS_AND_TITLE , 
                                            mSelection,
                                            arguments2,
                                            Book.RECENT_SORT_ORDER
                                            );
        }
    }
}
