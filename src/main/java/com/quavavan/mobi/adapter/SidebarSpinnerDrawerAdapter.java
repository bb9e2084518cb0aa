package com.quavavan.mobi.adapter;

import android.content.Context;

import com.quavavan.mobi.objects.Drawer;

import java.util.List;

/**
 * Drawer names for the spinner in the PDF-filing sidebar, shown as on the upload screens. Position
 * i is list.get(i), so the caller's "Select Drawer" placeholder at index 0 shows first.
 */
public class SidebarSpinnerDrawerAdapter extends SpinnerDrawerAdapter {

    public SidebarSpinnerDrawerAdapter(Context context, List<Drawer> list) {
        super(context, list);
    }
}
