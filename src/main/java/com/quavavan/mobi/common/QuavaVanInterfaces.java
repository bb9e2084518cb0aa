package com.quavavan.mobi.common;

import com.quavavan.mobi.objects.Drawer;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;

/**
 * Callbacks the tasks and adapters report to their screens.
 */
public class QuavaVanInterfaces {

    /**
     * A row of the files list was tapped.
     */
    public interface OnFileItemClickListener {
        public void onFileItemClick(Files file);
    }

    /**
     * Outcome of adding a tag to a file.
     */
    public interface OnTagCreateListener {
        public void onSuccess(Files file, Tags tag);

        public void onCancel(Files file);

        public void onFail(String error);
    }

    /**
     * Outcome of renaming a tag. RenameTags passes the old tag value to onSuccess and onCancel,
     * and the old tag value with the error message to onFail.
     */
    public interface OnTagRenameListener {
        public void onSuccess(String tag);

        public void onCancel(String tag);

        public void onFail(String tag, String error);
    }

    /**
     * Outcome of deleting a tag from a drawer.
     */
    public interface OnTagDeleteListener {
        public void onSuccess(String tag);

        public void onCancel(String tag);

        public void onFail(String tag);
    }

    /**
     * Outcome of removing one tag from one file.
     */
    public interface OnFileTagDeleteListener {
        public void onSuccess(Files file, String tag);

        public void onCancel(Files file, String tag);

        public void onFail(Files file, String tag);
    }

    /**
     * Outcome of editing a file's description.
     */
    public interface OnFileDescriptionListener {
        public void onSuccess(Files file);

        public void onCancel(Files file);

        public void onFail(Files file);
    }

    /**
     * Outcome of removing a drawer.
     */
    public interface OnDrawerDeleteListener {
        public void onSuccess(Drawer drawer);

        public void onCancel(Drawer drawer);

        public void onFail(Drawer drawer);
    }

    /**
     * Outcome of deleting a file.
     */
    public interface OnFileDeleteListener {
        public void onSuccess(Files file);

        public void onCancel(Files file);

        public void onFail(Files file);
    }

    /**
     * Renaming a file was cancelled.
     */
    public interface OnFileRenameListener {
        public void onCancel(Files file);
    }
}
