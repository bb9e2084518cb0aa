/*
 * Binds Files entries to rows inflated from custom_file_item, each with an icon, a title, a fixed
 * "Preview it…" caption and an info button. PDFs load their thumbnail or a PDF icon through
 * Picasso. Other files load a cached thumbnail through ImageLoaderFiles, or a generic document
 * image. Tapping the info button passes the row's item to an OnFileItemClickListener, given in the
 * constructor or later through setListener.
 */
package com.quavavan.mobi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.imageloader.ImageLoaderFiles;
import com.quavavan.mobi.objects.Files;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class FilesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ImageLoaderFiles mImageLoader;
    /**
     * Thumbnail cache folder: the path from FilesUtils.getMemoryPath followed by "/.imgdoc/".
     * Files inside are named by file id plus ".png".
     */
    private String IMG_CACHE_DIR;
    private Typeface mTypeface;
    private List<Files> dataList;
    /**
     * Null when the three-argument constructor is used and no listener is set, so info taps are
     * ignored until one is assigned.
     */
    private QuavaVanInterfaces.OnFileItemClickListener mListener;

    @SuppressWarnings("unused")
    public FilesAdapter(Context context, List<Files> list, Typeface typeface) {
        dataList = list;
        mTypeface = typeface;
        mInflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoaderFiles(context);
        // Passes the generic document drawable to the loader as its not-found image.
        mImageLoader.setImageNotFound(R.drawable.ic_no_document_image);
        IMG_CACHE_DIR = FilesUtils.getMemoryPath(context) + File.separator + ".imgdoc" + File.separator;
    }

    public FilesAdapter(Context context, List<Files> list, Typeface typeface, QuavaVanInterfaces.OnFileItemClickListener listener) {
        dataList = list;
        mTypeface = typeface;
        mListener = listener;
        mInflater = LayoutInflater.from(context);
        mImageLoader = new ImageLoaderFiles(context);
        mImageLoader.setImageNotFound(R.drawable.ic_no_document_image);
        IMG_CACHE_DIR = FilesUtils.getMemoryPath(context) + File.separator + ".imgdoc" + File.separator;
    }

    /**
     * The click handlers read this field when tapped, so a listener set here also works on rows
     * already on screen.
     */
    public void setListener(QuavaVanInterfaces.OnFileItemClickListener listener) {
        mListener = listener;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_file_item, parent,false);
            holder = new ViewHolder();
            holder.mIconView = (ImageView)convertView.findViewById(android.R.id.icon);

            holder.mTitleView = (TextView) convertView.findViewById(android.R.id.title);
            holder.mTitleView.setTypeface(mTypeface);

            holder.mInfoButton = (ImageView) convertView.findViewById(R.id.FileInfo);

            holder.mDateView = (TextView) convertView.findViewById(R.id.fileDate);
            holder.mDateView.setTypeface(mTypeface);
            // Set only at inflation and never changed while binding, so every row shows this
            // caption.
            holder.mDateView.setText("Preview it…");
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The mime type must pass the check and equal "application/pdf" ignoring case, so
        // "APPLICATION/PDF" also counts as a PDF.
        if (Utility.isNotNull(dataList.get(position).getMimeType())
                && dataList.get(position).getMimeType().equalsIgnoreCase("application/pdf")) {
            if (Utility.isNotNull(dataList.get(position).getThumbnail())) {
                Picasso.with(convertView.getContext())
                        .load(dataList.get(position).getThumbnail())
                        .error(R.drawable.ic_pdf_icon)
                        .into(holder.mIconView);
            } else {
                Picasso.with(convertView.getContext())
                        .load(R.drawable.ic_pdf_icon)
                        .into(holder.mIconView);
            }
        } else {
            // For non-PDF files, allowDownload == 1 shows the generic document image. Any other
            // value loads the thumbnail through ImageLoaderFiles, cached by file id, or shows the
            // generic image when there is no thumbnail.
            if (dataList.get(position).getAllowDownload() == Files.DOWNLOAD_NOT_FOUND) {
                Picasso.with(convertView.getContext())
                        .load(R.drawable.ic_no_document_image)
                        .into(holder.mIconView);
            } else {
                if (Utility.isNotNull(dataList.get(position).getThumbnail())) {
                    Log.d("FileAdapter", "fileName==" + IMG_CACHE_DIR + dataList.get(position).getId() + ".png");
                    // The thumbnail URL and a per-file path are handed to ImageLoaderFiles. For a
                    // file with id 42 the path is IMG_CACHE_DIR followed by "42.png".
                    mImageLoader.DisplayImage(dataList.get(position).getThumbnail(),
                            IMG_CACHE_DIR + dataList.get(position).getId() + ".png",
                            holder.mIconView);
                } else {
                    Picasso.with(convertView.getContext())
                            .load(R.drawable.ic_no_document_image)
                            .into(holder.mIconView);
                }
            }
        }
        Log.d("FileAdapter", "MimeType=" + dataList.get(position).getMimeType());
        if (Utility.isNotNull(dataList.get(position).getTitle())) {
            // A null or rejected title leaves the row blank instead of keeping the recycled row's
            // old title.
            holder.mTitleView.setText(String.format("%s", dataList.get(position).getTitle()));
        } else {
            holder.mTitleView.setText("");
        }

        // A new listener is set on each bind and captures this position. It reads dataList when
        // tapped, so it passes whatever item sits at that index at that moment.
        holder.mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onFileItemClick(dataList.get(position));
                }
            }
        });

        // Same alternation as the mail lists: even positions get the light tint, odd positions get
        // white.
        if (position % 2 == 1)
            convertView.setBackgroundColor(Color.WHITE);
        else
            convertView.setBackgroundColor(Color.rgb(245, 238, 232));

        return convertView;
    }

    public static class ViewHolder {
        public ImageView mIconView;
        public ImageView mInfoButton;
        public TextView mTitleView;
        public TextView mDateView;
    }
}
