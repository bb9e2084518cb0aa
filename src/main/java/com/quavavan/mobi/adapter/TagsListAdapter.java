/*
 * Shows TagsList entries, each with a tag and a count that were computed before the adapter was
 * built, so binding a row does no database work. Rows come from item_tag_count and are recycled
 * through a holder, with the given typeface applied to both text views when a row is first made.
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
import com.quavavan.mobi.objects.TagsList;

import java.util.List;

/**
 * Tags with the file counts already read by DatabaseHelper.getTagListWithCount.
 */
public class TagsListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The counts are a snapshot: a new or refreshed list must be supplied for them to change.
     */
    private List<TagsList> dataList;
    private Typeface mTypeface;

    public TagsListAdapter(Context context, List<TagsList> list, Typeface typeface) {
        mInflater = LayoutInflater.from(context);
        dataList = list;
        mTypeface = typeface;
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
            // Inflated only when no recycled row is offered; tag_name and tag_count are looked up
            // here once and kept in the holder.
            convertView = mInflater.inflate(R.layout.item_tag_count, parent, false);
            holder = new ViewHolder();
            holder.mTagView = (TextView) convertView.findViewById(R.id.tag_name);
            holder.mTagView.setTypeface(mTypeface);
            holder.mCountView = (TextView) convertView.findViewById(R.id.tag_count);
            holder.mCountView.setTypeface(mTypeface);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTagView.setText("" + dataList.get(position).getTag());
        // Concatenating with "" hands setText a String, keeping the count away from the int
        // overload that would treat it as a string resource id.
        holder.mCountView.setText("" + dataList.get(position).getCount());
        return convertView;
    }

    private static class ViewHolder {
        TextView mTagView;
        TextView mCountView;
    }

}
