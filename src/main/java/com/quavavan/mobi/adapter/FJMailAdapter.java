/*
 * Binds FJMail entries to rows inflated from item_attachment_file_list, showing file name, sender,
 * subject and date, with alternating row colours. Views are recycled through a ViewHolder stored
 * as the row tag.
 */
package com.quavavan.mobi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.objects.FJMail;

import java.util.List;

public class FJMailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
    /**
     * Kept by reference. The adapter reads it on every call and never changes it.
     */
    private List<FJMail> dataList;

	public FJMailAdapter(Context context, List<FJMail> dataList) {
        this.dataList = dataList;
		mInflater = LayoutInflater.from(context);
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
            convertView = mInflater.inflate(R.layout.item_attachment_file_list, parent,false);
			holder = new ViewHolder();
            holder.mailFileName = (TextView) convertView.findViewById(R.id.mailFileName);
            holder.mailFrom = (TextView) convertView.findViewById(R.id.mailFrom);
            holder.mailSubject = (TextView) convertView.findViewById(R.id.mailSubject);
            holder.mailDate = (TextView) convertView.findViewById(R.id.mailDate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Each field is set to empty text when its value fails the check, so a recycled row never
        // keeps the previous item's text.
        if (Utility.isNotNull(dataList.get(position).getFileName())) {
            holder.mailFileName.setText(""+dataList.get(position).getFileName());
        } else {
            holder.mailFileName.setText("");
        }

        if (Utility.isNotNull(dataList.get(position).getFrom())) {
            holder.mailFrom.setText("" + dataList.get(position).getFrom());
        } else {
            holder.mailFrom.setText("");
        }

        if (Utility.isNotNull(dataList.get(position).getSubject())) {
            holder.mailSubject.setText("" + dataList.get(position).getSubject());
        } else {
            holder.mailSubject.setText("");
        }

        // The date is shown in the form emailDateToInfoTime returns. If that result fails the
        // check, the raw date string is shown instead.
        if (Utility.isNotNull(dataList.get(position).getDate())) {
            String time = Utility.emailDateToInfoTime(dataList.get(position).getDate());
            if (Utility.isNotNull(time))
                holder.mailDate.setText(time + "");
            else
                holder.mailDate.setText(dataList.get(position).getDate() + "");
        } else {
            holder.mailDate.setText("");
        }

        // Positions 0 and 2 get the light tint rgb(245, 238, 232), and 1 and 3 get white. Every
        // bind sets one of the two, so recycled rows take the right shade.
        if (position % 2 == 1)
            convertView.setBackgroundColor(Color.WHITE);
        else
            convertView.setBackgroundColor(Color.rgb(245, 238, 232));

		return convertView;
	}

	/**
	 * Caches the four text views found at inflation so rebinding skips findViewById.
	 */
	static class ViewHolder {
        TextView mailFileName;
        TextView mailFrom;
        TextView mailSubject;
        TextView mailDate;
	}


}
