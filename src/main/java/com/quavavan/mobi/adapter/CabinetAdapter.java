/*
 * Binds a list of Cabinet objects to rows inflated from custom_cabinet_item. Each row has a view
 * layout with title, member count and owner label, and an edit layout whose EditText is filled
 * with the title. The edit layout starts hidden, and the cancel button swaps back to the view
 * layout and hides the keyboard. A row is marked "Owner" when the cabinet's email matches the
 * login email, ignoring case.
 */
package com.quavavan.mobi.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavan.mobi.R;
import com.quavavan.mobi.objects.Cabinet;

import java.util.List;

public class CabinetAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Cabinet> dataList;
    private Typeface mTypeface;
    private String mLoginEmail;

    public CabinetAdapter(Context Context, List<Cabinet> list,
                          Typeface typeface, String loginEmail) {
        // The list is kept by reference, not copied, so the caller's changes show once the adapter
        // is told its data changed.
        dataList = list;
        mTypeface = typeface;
        mLoginEmail = loginEmail;
        mContext = Context;
        mInflater = LayoutInflater.from(Context);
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
        // The row position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A holder is built once per inflated row and stored as its tag. Recycled rows reuse it,
        // so the cancel listener below is attached once per view, not once per bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_cabinet_item, parent, false);
            holder = new ViewHolder();

            holder.mTitleView = (TextView) convertView.findViewById(android.R.id.title);
            holder.mTitleView.setTypeface(mTypeface);

            holder.mMemberView = (TextView) convertView.findViewById(android.R.id.content);
            holder.mMemberView.setTypeface(mTypeface);

            holder.mOwnerName = (TextView) convertView.findViewById(R.id.cabinate_owner);
            holder.mOwnerName.setTypeface(mTypeface);

            holder.mViewLayout = (RelativeLayout) convertView.findViewById(R.id.cabinet_view_layout);
            holder.mEditLayout = (LinearLayout) convertView.findViewById(R.id.cabinet_edit_layout);
            // Hidden only at inflation. Binding does not reset it, so a recycled row keeps
            // whichever layout was visible when it scrolled away.
            holder.mEditLayout.setVisibility(View.GONE);

            holder.titleEdit = (EditText) convertView.findViewById(R.id.titleEdit);
            holder.titleEdit.setTypeface(mTypeface);

            holder.btnAdd = (ImageView) convertView.findViewById(R.id.btnAdd);

            holder.btnCancel = (ImageView) convertView.findViewById(R.id.btnCancel);
            holder.btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.mEditLayout.setVisibility(View.GONE);
                    holder.mViewLayout.setVisibility(View.VISIBLE);

                    //hide softkeyboard when press cancel
                    try {
                        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder.titleEdit.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null title shows as the text "null" because it is concatenated with an empty string.
        holder.mTitleView.setText("" + dataList.get(position).getTitle());
        holder.titleEdit.setText("" + dataList.get(position).getTitle());
        // For a count of 3 this reads "3 Members", and the suffix is the same for every count.
        holder.mMemberView.setText(dataList.get(position).getMemberCount() + " Members");

        // If mLoginEmail is null, equalsIgnoreCase returns false and no row shows the owner label.
        // The else branch hides the label so recycled rows lose it.
        if (dataList.get(position).getEmail().equalsIgnoreCase(mLoginEmail)) {
            holder.mOwnerName.setText("Owner");
            holder.mOwnerName.setVisibility(View.VISIBLE);
        } else {
            holder.mOwnerName.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView mTitleView;
        TextView mMemberView;
        TextView mOwnerName;
        LinearLayout mEditLayout;
        RelativeLayout mViewLayout;
        EditText titleEdit;
        ImageView btnCancel,btnAdd;
    }

}
