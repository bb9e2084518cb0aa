/*
 * Binds MessagesDetail.PartsAttachment entries to rows inflated from item_attachment_file_list,
 * the same layout FJMailAdapter uses. The file name comes from each attachment's nested parts
 * object. Sender, subject and date come from the attachment itself, and rows alternate colours.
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
import com.quavavan.mobi.objects.MessagesDetail;

import java.util.List;

public class PartsAttachmentAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Kept by reference and only read.
     */
    private List<MessagesDetail.PartsAttachment> dataList;

    public PartsAttachmentAdapter(Context context, List<MessagesDetail.PartsAttachment> dataList) {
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
        // Position is the id, so ids follow list order.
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

        // getParts() is dereferenced without a check, so each attachment must carry a parts
        // object. Only its file name is tested.
        if (Utility.isNotNull(dataList.get(position).getParts().getFileName())) {
            holder.mailFileName.setText("" + dataList.get(position).getParts().getFileName());
        } else {
            holder.mailFileName.setText("");
        }

        // Every field falls back to empty text, so a recycled row never shows the previous
        // attachment's values.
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

        // The date converted by emailDateToInfoTime is preferred. If it fails the check, the raw
        // date string is shown.
        if (Utility.isNotNull(dataList.get(position).getDate())) {
            String time = Utility.emailDateToInfoTime(dataList.get(position).getDate());
            if (Utility.isNotNull(time))
                holder.mailDate.setText(time + "");
            else
                holder.mailDate.setText(dataList.get(position).getDate() + "");
        } else {
            holder.mailDate.setText("");
        }

        // Position 0 gets the tint rgb(245, 238, 232), position 1 gets white, and so on. The
        // colour is reset on each bind.
        if (position % 2 == 1)
            convertView.setBackgroundColor(Color.WHITE);
        else
            convertView.setBackgroundColor(Color.rgb(245, 238, 232));

        return convertView;
    }

    /**
     * Holds the four text views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView mailFileName;
        TextView mailFrom;
        TextView mailSubject;
        TextView mailDate;
    }


}
