/*
 * Stand-in for com.joanzapata.pdfview.PDFView (android-pdfview, a PDF renderer that is not
 * served). It renders no PDF content: load() reads the file, counts its pages (the
 * "/Type /Page" objects) and draws one plain white page with the file name and
 * "Page <default page> of <count>".
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    /**
     * A page object, not the "/Type /Pages" tree nodes.
     */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Paint mPagePaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mFileName;
    private int mPageCount;
    private int mCurrentPage;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPagePaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    private void load(File file, int defaultPage) {
        mFileName = file.getName();
        mPageCount = countPages(file);
        mCurrentPage = Math.max(1, Math.min(defaultPage, mPageCount));
        invalidate();
    }

    /**
     * Counts page objects in the raw bytes. Pages kept in compressed object streams are not
     * seen; a file that cannot be read has 0 pages.
     */
    private static int countPages(File file) {
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            Matcher matcher = PAGE_OBJECT.matcher(bytes.toString("ISO-8859-1"));
            int count = 0;
            while (matcher.find()) {
                count++;
            }
            return count;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A grey background with one white page at A4 proportions, fitted to the view, and two lines
     * of text on it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFileName == null) {
            return;
        }
        canvas.drawColor(Color.LTGRAY);
        float margin = 16 * getResources().getDisplayMetrics().density;
        float pageWidth = Math.min(getWidth() - 2 * margin, (getHeight() - 2 * margin) / 1.414f);
        if (pageWidth <= 0) {
            return;
        }
        float left = (getWidth() - pageWidth) / 2;
        canvas.drawRect(left, margin, left + pageWidth, margin + pageWidth * 1.414f, mPagePaint);
        float lineHeight = mTextPaint.getTextSize() * 1.5f;
        canvas.drawText(mFileName, left + margin, margin + 2 * lineHeight, mTextPaint);
        String pages = mPageCount > 0 ? "Page " + mCurrentPage + " of " + mPageCount : "No pages found";
        canvas.drawText(pages, left + margin, margin + 3 * lineHeight, mTextPaint);
    }

    /**
     * The chained settings of fromFile(...). Minimap and swipe settings are accepted only: the
     * stand-in shows a single still page.
     */
    public class Configurator {

        private final File file;
        private int defaultPage = 1;

        private Configurator(File file) {
            this.file = file;
        }

        /**
         * 1-based, as in the real library's versions that take defaultPage(1) for the first page.
         */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            PDFView.this.load(file, defaultPage);
        }
    }
}
