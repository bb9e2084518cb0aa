/*
 * Binds a caller-owned list of Cabinet objects to spinner rows, inflating a row only when none is
 * offered for reuse and caching its text view in a holder.
 */
package com.quavavan.mobi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavavan.mobi.R;
import com.quavavan.mobi.objects.Cabinet;

import java.util.List;

/**
 * Cabinet titles for the spinner in the PDF-filing sidebar. Position i is list.get(i), so the
 * caller's placeholder at index 0 shows first.
 */
public class SidebarSpinnerCabinetAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Kept by reference, not copied, so the caller's later changes show once it calls
     * notifyDataSetChanged.
     */
    private List<Cabinet> dataList;

    public SidebarSpinnerCabinetAdapter(Context context, List<Cabinet> list) {
        mInflater = LayoutInflater.from(context);
        dataList = list;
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
        // The id is just the position, so a selection is only meaningful against the list as it
        // stands now.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row gets its text1 view cached in a holder stored as the tag; a recycled row reads
        // that holder back and skips findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_spinner, parent, false);
            holder = new ViewHolder();
            holder.mTitleView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The empty-string concatenation shows a null title as the text "null" instead of failing.
        holder.mTitleView.setText("" + dataList.get(position).getTitle());
        return convertView;
    }

    private static class ViewHolder {
        TextView mTitleView;
    }

}
