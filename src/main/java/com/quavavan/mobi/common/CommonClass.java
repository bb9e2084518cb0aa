package com.quavavan.mobi.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.quavavan.mobi.R;

/**
 * Per-screen helper: toasts, alerts, the online check, the rate, feedback and share intents, and
 * the rate and new-feature pop-ups.
 */
public class CommonClass {

    private Context mContext;
    private Activity mActivity;

    public CommonClass(Context context) {
        mContext = context;
        if (context instanceof Activity)
            mActivity = (Activity) context;
    }

    public CommonClass(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * The context dialogs are shown in: the activity when there is one.
     */
    private Context getDialogContext() {
        return mActivity != null ? mActivity : mContext;
    }

    /**
     * False when the dialog's activity is finishing, so no dialog is shown.
     */
    private boolean canShowDialog(Context context) {
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    public void showToast(int resId) {
        Utility.showToast(mContext, resId);
    }

    public boolean isOnline() {
        return Utility.isOnline(mContext);
    }

    public boolean isInstalled(String packageName) {
        return Utility.isInstalled(mContext, packageName);
    }

    /**
     * Alert dialog with a (server) error message and an OK button.
     */
    public void showAlert(String message) {
        Context context = getDialogContext();
        if (!canShowDialog(context))
            return;
        Utility.showAlert(context, message);
    }

    /**
     * Pop-up asking the user to rate the app; "Rate now" opens the store page.
     */
    public void openRateUs(final Activity activity, String message) {
        if (!canShowDialog(activity))
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.common_rate_title)
                .setMessage(message)
                .setPositiveButton(R.string.common_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            activity.startActivity(getRateNowIntent());
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.common_rate_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Pop-up describing what is new. It is shown once: the flag is cleared as it opens.
     */
    public void displayNewFeature() {
        Context context = getDialogContext();
        if (!Preferences.isDisplayNewFeature(context) || !canShowDialog(context))
            return;
        Preferences.setDisplayNewFeature(context, false);
        new AlertDialog.Builder(context)
                .setTitle(R.string.common_new_feature_title)
                .setMessage(R.string.common_new_feature_text)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The app's store page, for rating.
     */
    public Intent getRateNowIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName()));
    }

    /**
     * A new e-mail to the feedback address.
     */
    public Intent getFeedbackIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mContext.getString(R.string.common_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.common_feedback_subject));
        return intent;
    }

    /**
     * Plain-text share of the given text.
     */
    public Intent shareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
