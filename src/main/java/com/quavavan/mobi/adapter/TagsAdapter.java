/*
 * Lists tag strings with a per-tag file count, asking DatabaseHelper.getFilesCount for the count
 * each time a row is bound and using the given cabinet, drawer id and drawer name as the query
 * scope. Rows are inflated from item_tag once and then reused through a holder, with the supplied
 * typeface applied at inflation.
 */
package com.quavavan.mobi.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavavan.mobi.R;
import com.quavavan.mobi.database.DatabaseHelper;

import java.util.List;

/**
 * Tags of one drawer, each with the number of files that carry it. The count is read from the
 * database when a row is bound, so it follows the current files of the drawer.
 */
public class TagsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<String> dataList;
    private Typeface mTypeface;
    /**
     * Queried on every row bind, so it must remain open for as long as the list is shown.
     */
    private DatabaseHelper DB;
    /**
     * Fixed for the adapter's lifetime; showing another drawer needs a new adapter.
     */
    private String mCabinetId, mDrawerId, mDrawerName;

    public TagsAdapter(Context context, List<String> tags, Typeface typeface, DatabaseHelper db,
                       String cabinetId, String drawerId, String drawerName) {
        mInflater = LayoutInflater.from(context);
        dataList = tags;
        mTypeface = typeface;
        DB = db;
        mCabinetId = cabinetId;
        mDrawerId = drawerId;
        mDrawerName = drawerName;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_tag, parent, false);
            holder = new ViewHolder();
            holder.mTagView = (TextView) convertView.findViewById(R.id.tag_name);
            // The typeface is set only when a row is created, because a recycled row already
            // carries it.
            holder.mTagView.setTypeface(mTypeface);
            holder.mCountView = (TextView) convertView.findViewById(R.id.tag_count);
            holder.mCountView.setTypeface(mTypeface);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String tag = dataList.get(position);
        holder.mTagView.setText("" + tag);
        // This runs one database query per bound row, including on each scroll, so counts follow
        // the files but cost a query each; concatenating with "" passes a String, so the int
        // overload of setText, which looks up a string resource, is never used.
        holder.mCountView.setText("" + DB.getFilesCount(mCabinetId, mDrawerId, tag, mDrawerName));
        return convertView;
    }

    private static class ViewHolder {
        TextView mTagView;
        TextView mCountView;
    }

}
