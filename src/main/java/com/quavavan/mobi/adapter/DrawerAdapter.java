/*
 * Binds Drawer entries to rows inflated from custom_drawer_item, each showing a profile picture
 * loaded with Picasso and the entry's name. The first row gets a different background from the
 * rest. Views are recycled through a ViewHolder kept as the row tag.
 */
package com.quavavan.mobi.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.objects.Drawer;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private Context mContext;
	private LayoutInflater mInflater;
    private List<Drawer> dataList;
    private Typeface mTypeface;
	
	public DrawerAdapter(Context context, List<Drawer> dataList,
                         Typeface typeface) {
        mContext = context;
		mInflater = LayoutInflater.from(context);
        this.dataList = dataList;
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
		// Position doubles as the id, so it is not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
	
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_drawer_item, parent,false);
            holder = new ViewHolder();
            holder.mDrawerLayout = (RelativeLayout) convertView.findViewById(R.id.rel);
            holder.mProfileView = (ImageView) convertView.findViewById(R.id.drawer_item_pic);
			holder.mTitleView = (TextView) convertView
					.findViewById(android.R.id.title);
			holder.mTitleView.setTypeface(mTypeface);

 			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // A photo that passes the check is loaded with the no-profile picture as both placeholder
        // and error image. Otherwise that drawable is also loaded through Picasso, which replaces
        // any earlier request still bound to a recycled ImageView.
        if (Utility.isNotNull(dataList.get(position).getPhoto())) {
            Picasso.with(mContext)
                    .load(dataList.get(position).getPhoto())
                    .error(R.drawable.ic_no_profile_picture)
                    .placeholder(R.drawable.ic_no_profile_picture)
                    .into(holder.mProfileView);
        } else {
            Picasso.with(mContext)
                    .load(R.drawable.ic_no_profile_picture)
                    .into(holder.mProfileView);
        }
		// A null name shows as the text "null" through the concatenation.
		holder.mTitleView.setText("" + dataList.get(position).getName());

        // Both branches set a background, so a recycled view that once showed row 0 does not keep
        // its open background.
        if (position == 0)
            holder.mDrawerLayout.setBackgroundResource(R.drawable.drawer_item_open_bg);
        else
            holder.mDrawerLayout.setBackgroundResource(R.drawable.drawer_item_bg);

		return convertView;
	}

	private static class ViewHolder {
        public RelativeLayout mDrawerLayout;
		ImageView mProfileView;
		TextView mTitleView;
	}

}
