/*
 * Shows outline strings as list rows. Each new row is a `LinearLayout` with the given layout
 * inflated into it, and the first child, cast to `TextView`, receives the item text.
 */
package org.geometerplus.fbreader.formats.pdf;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class pdfoutlineadapter extends ArrayAdapter  {

	private static final boolean DEBUG = false;
	private static final String TAG = "pdfoutlineadapter";
	
	public void LOG(String str) {
		if (DEBUG)
			Log.d(TAG, str);
	}
	/**
	 * Layout inflated into every new row.
	 */
	int resource;
    private final LayoutInflater mInflater;
	public pdfoutlineadapter(Context context, int ResourceId,
			ArrayList<String> items) {
		// The same id is given to `ArrayAdapter` as both the row layout and the text view id.
		super(context, ResourceId, ResourceId, items);	
		this.resource=ResourceId;
        mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LOG("Enter getView()");
		LinearLayout rowView;

		String item = (String) getItem(position);

		// Reused rows are cast straight to `LinearLayout` and not re-inflated.
		if (convertView == null) {
			rowView = new LinearLayout(getContext());
	        mInflater.inflate(resource, rowView, true);
		} else {
			rowView = (LinearLayout) convertView;
		}
		((TextView) rowView.getChildAt(0)).setText(item);

		return rowView;
	}

}
