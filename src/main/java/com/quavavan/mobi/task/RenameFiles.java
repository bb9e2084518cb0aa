/*
 * Collects a file, a drawer email and an optional listener through the constructors or chained
 * setters; execute then shows a confirmation dialog with yes and cancel buttons. Cancelling
 * dismisses the dialog and hands the stored file to the listener's onCancel, and execute returns
 * this object so calls can be chained.
 */
package com.quavavan.mobi.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.quavavan.mobi.R;
import com.quavavan.mobi.common.QuavaVanInterfaces;
import com.quavavan.mobi.objects.Files;

public class RenameFiles {
    private static String TAG = RenameFiles.class.getSimpleName();
    private QuavaVanInterfaces.OnFileRenameListener mListener;
    private Files mFile;
    private String DRAWER_EMAIL;
    private Context mContext;
    private Activity mActivity;

    /**
     * The context must be an Activity: it is cast here and owns the dialog, so any other context
     * throws ClassCastException.
     */
    public RenameFiles(Context context) {
        this.mContext = context;
        this.mActivity = (Activity) context;
    }

    /**
     * Runs the one-argument constructor first, then applies the same setters a caller could chain,
     * so both ways of building give the same state.
     */
    public RenameFiles(Context context, Files file, String DRAWER_EMAIL) {
        this(context);
        setFile(file);
        setDrawerEmail(DRAWER_EMAIL);
    }

    /**
     * Same as the three-argument form, and also registers the listener that receives the file on
     * cancel.
     */
    public RenameFiles(Context context, Files file, String DRAWER_EMAIL, QuavaVanInterfaces.OnFileRenameListener listener) {
        this(context);
        setFile(file);
        setDrawerEmail(DRAWER_EMAIL);
        setListener(listener);
    }

    // public method to add listener
    public RenameFiles setListener(QuavaVanInterfaces.OnFileRenameListener listener) {
        this.mListener = listener;
        return this;
    }

    // public method to add files object
    public RenameFiles setFile(Files file) {
        this.mFile = file;
        return this;
    }

    // public method to add drawer email in object
    public RenameFiles setDrawerEmail(String DRAWER_EMAIL) {
        this.DRAWER_EMAIL = DRAWER_EMAIL;
        return this;
    }

    // shows the confirmation dialog; only cancelling notifies the listener.
    public RenameFiles execute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.files_delete_confirm_title);
        builder.setMessage(R.string.files_delete_confirm_msg);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // mFile is passed as it stands, so it is null if setFile was never called.
                if (mListener != null) {
                    mListener.onCancel(mFile);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        return this;
    }

}
