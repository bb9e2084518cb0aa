package com.quavavan.mobi.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavan.mobi.R;

/**
 * Stateless helpers: null checks, connectivity, toasts and alerts, date formatting, tag chips,
 * service and package checks, e-mail checks.
 */
public class Utility {

    /**
     * Format of the dates stored locally and exchanged with the server.
     */
    private static final String SQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Format of the dates shown in the file info panels.
     */
    private static final String INFO_DATE_FORMAT = "dd MMM yyyy, hh:mm a";

    /**
     * RFC 822 date forms found in mail Date headers, tried in this order.
     */
    private static final String[] EMAIL_DATE_FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm Z"
    };

    /**
     * Interval of the repeating sync alarm: one minute, the shortest AlarmManager allows. The
     * reminders in SyncService only fire when the service runs during minute 0 of their hour.
     */
    private static final long SERVICE_INTERVAL = 60 * 1000L;

    /**
     * Targets of the share menus.
     */
    public enum SHARE_MENU {
        WHATSAPP, EMAIL, MESSAGE, SAVE_IMAGE
    }

    /**
     * Keeps only letters, digits and spaces in a tag value. Commas would split the tag, and
     * quotes break the local queries.
     */
    public static InputFilter filterTagValues = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            boolean changed = false;
            StringBuilder sb = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c) || c == ' ') {
                    sb.append(c);
                } else {
                    changed = true;
                }
            }
            return changed ? sb.toString() : null;
        }
    };

    /**
     * True for a non-empty string other than "null" (the text that "" + a null extra gives).
     */
    public static boolean isNotNull(String value) {
        return value != null && value.length() > 0 && !value.equals("null");
    }

    /**
     * True for null, "" or "null".
     */
    public static boolean isNull(String value) {
        return !isNotNull(value);
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Alert dialog with an OK button. The context must be an Activity.
     */
    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Alert dialog with an OK button. The context must be an Activity.
     */
    public static void showAlert(Context context, int resId) {
        showAlert(context, context.getString(resId));
    }

    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat(SQL_DATE_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Current local time as "yyyyMMddHHmmssSSS", for file names and offline ids.
     */
    public static String getCurrentDateTimeMix() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" as "dd MMM yyyy, hh:mm a"; "" when it cannot be parsed.
     */
    public static String sqlDateToInfoTime(String sqlDate) {
        Date date = parseSqlDate(sqlDate);
        if (date == null)
            return "";
        return new SimpleDateFormat(INFO_DATE_FORMAT, Locale.getDefault()).format(date);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" as a relative span such as "5 minutes ago"; "" when it cannot be
     * parsed.
     */
    public static String sqlDateToRelativeTimeSpan(Context context, String sqlDate) {
        Date date = parseSqlDate(sqlDate);
        if (date == null)
            return "";
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static Date parseSqlDate(String sqlDate) {
        if (isNull(sqlDate))
            return null;
        try {
            return new SimpleDateFormat(SQL_DATE_FORMAT, Locale.US).parse(sqlDate.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A mail Date header (RFC 822, e.g. "Tue, 3 Mar 2020 10:15:00 +0100 (CET)") as
     * "dd MMM yyyy, hh:mm a" in local time; null when it cannot be parsed.
     */
    public static String emailDateToInfoTime(String mailDate) {
        if (isNull(mailDate))
            return null;
        String value = mailDate.trim();
        // A trailing comment such as "(UTC)" is not part of the date.
        int comment = value.indexOf('(');
        if (comment > 0)
            value = value.substring(0, comment).trim();
        for (String pattern : EMAIL_DATE_FORMATS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Date date = format.parse(value);
                return new SimpleDateFormat(INFO_DATE_FORMAT, Locale.getDefault()).format(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * Chip view showing one tag.
     */
    public static View createTagView(Context context, String tag) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.tag_chip, null);
        view.setText(tag);
        return view;
    }

    /**
     * The "+" chip that adds a tag.
     */
    public static View createTagViewAdd(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.tag_chip_add, null);
    }

    /**
     * Draws a detached view into a bitmap, for use in an ImageSpan.
     */
    public static BitmapDrawable convertTagViewToDrawable(Context context, View view) {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(spec, spec);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * The row view at a list position: the visible child, or a fresh view from the adapter when
     * the row is off screen.
     */
    public static View getViewByPosition(int position, ListView listView) {
        int firstPosition = listView.getFirstVisiblePosition();
        int lastPosition = firstPosition + listView.getChildCount() - 1;
        if (position < firstPosition || position > lastPosition) {
            if (listView.getAdapter() == null || position < 0 || position >= listView.getAdapter().getCount())
                return null;
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - firstPosition);
    }

    /**
     * Repeat interval in ms of the sync alarm.
     */
    public static long getServiceInterval() {
        return SERVICE_INTERVAL;
    }

    /**
     * True when a service of this class is running in the app.
     */
    @SuppressWarnings("deprecation")
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null)
            return false;
        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * True when the package is installed.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True for a well-formed e-mail address.
     */
    public static boolean checkEmail(String email) {
        return isNotNull(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True for a Google account address (gmail.com or googlemail.com).
     */
    public static boolean checkEmailGmail(String email) {
        if (!checkEmail(email))
            return false;
        String lower = email.trim().toLowerCase(Locale.US);
        return lower.endsWith("@gmail.com") || lower.endsWith("@googlemail.com");
    }
}
