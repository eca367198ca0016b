/*
 * Supplies rows to a ListView from caller-supplied date, title and bitmap arrays, inflating the
 * news row layout or reusing the recycled view, then filling its two text views and its image from
 * the same index.
 */
package com.example.doanotify;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Backs a ListView with three parallel arrays. Row i reads index i of each, so bitmaps and strDate
 * must be at least as long as strName.
 */
public class NewsAdapter extends BaseAdapter {

    Context mContext;
    Bitmap[] bitmaps;
    String[] strName;
    String[] strDate;



    public NewsAdapter(Context context, String[] strName, Bitmap[] bitmaps, String[] strDate) {
        this.mContext = context;
        this.strName = strName;
        this.bitmaps = bitmaps;
        this.strDate = strDate;

    }

    @Override
    public int getCount() {
        return strName.length;
    }

    /**
     * Rows have no item object or stable id, so callers such as the fragment's click handler work
     * from the position instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // attachToRoot is false so that the ListView, not the inflater, adds the row to the
            // parent.
            convertView = mInflater.inflate(R.layout.listview_news, parent, false);
        }
        final TextView txtNewDate = convertView.findViewById(R.id.textNewDateView);
        txtNewDate.setText(strDate[position]);
        final TextView txtNewView = convertView.findViewById(R.id.textNewView);
        txtNewView.setText(strName[position]);
        final ImageView imgNewView = convertView.findViewById(R.id.imageNewView);
        // A null bitmap clears the image, so a recycled row never keeps the picture of the row it
        // showed before.
        imgNewView.setImageBitmap(bitmaps[position]);

        return convertView;
    }
}
