/*
 * Picks one of four paths in onViewCreated from the PDF_URL and IS_VIDEO arguments: error text,
 * WebView page, background download followed by rendering, or rendering a local file in place. The
 * renderer and its file descriptor are opened together in showPdf, read by PdfPagesAdapter as
 * pages bind, and released together by closeRenderer. DownloadPdfTask runs on the AsyncTask thread
 * pool and returns its file to the main thread, where it is used only if the fragment's view still
 * exists. onDestroyView cancels the download and detaches the adapter before closing the renderer,
 * so no page is opened on a closed renderer.
 */
package com.pelrozo.masters.PDF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrozo.masters.R;
import com.pelrozo.masters.Utils.ActivityUtil;
import com.pelrozo.masters.Utils.AnalyticsEvents;
import com.pelrozo.masters.Utils.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the document named by PDF_URL. A remote PDF is downloaded to the cache and a local one
 * (a downloaded media file) is read in place; both are drawn page by page with PdfRenderer. A
 * .ppt/.pptx link opens in a WebView, and with IS_VIDEO true the URL is a web page (the video
 * player) shown in the WebView. The close button pops the "PdfFragment" back stack entry.
 */
public class PdfFragment extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "PdfFragment";
    public static final String PDF_URL = "PDF_URL";
    public static final String IS_VIDEO = "IS_VIDEO";

    /**
     * Root view from onCreateView; onDestroyView clears it so the fragment does not keep the view
     * after it is destroyed.
     */
    private View mLeak;
    ImageView imgClose;
    ProgressBar progressPdf;
    TextView txtPdfError;
    RecyclerView rvPdfPages;
    WebView webViewPdf;

    private PdfPagesAdapter adapterPages;
    /**
     * Opened in showPdf and shared with adapterPages, so it must stay open as long as the adapter
     * is attached to rvPdfPages.
     */
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * Kept so that onDestroyView can cancel a download that is still running.
     */
    private DownloadPdfTask downloadPdfTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLeak = inflater.inflate(R.layout.fragment_pdf, container, false);
        return mLeak;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgClose = view.findViewById(R.id.img_close);
        imgClose.setOnClickListener(this);
        progressPdf = view.findViewById(R.id.progressPdf);
        txtPdfError = view.findViewById(R.id.txtPdfError);
        rvPdfPages = view.findViewById(R.id.rvPdfPages);
        webViewPdf = view.findViewById(R.id.webViewPdf);

        // With no arguments, url is null and isVideo is false, so the error text is shown.
        String url = getArguments() != null ? getArguments().getString(PDF_URL) : null;
        boolean isVideo = getArguments() != null && getArguments().getBoolean(IS_VIDEO, false);

        if (!StringUtil.stringIsNotEmpty(url)) {
            showError();
        } else if (isVideo) {
            showWebPage(url);
        } else if (isPresentation(url)) {
            showWebPage(isRemote(url) ? url : Uri.fromFile(new File(localPath(url))).toString());
        } else if (isRemote(url)) {
            // The download needs the cache directory from the context; when there is no context,
            // nothing is started.
            if (getContext() != null) {
                downloadPdfTask = new DownloadPdfTask(this, getContext().getCacheDir());
                downloadPdfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        } else {
            showPdf(new File(localPath(url)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsEvents.logScreenNameEvent("PDF", "MainActivity", new WeakReference<Context>(getContext()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        imgClose.setOnClickListener(null);

        if (downloadPdfTask != null) {
            downloadPdfTask.cancel(true);
            downloadPdfTask = null;
        }
        // The adapter is detached before closeRenderer so that no bind can call openPage on a
        // closed renderer.
        if (rvPdfPages != null) {
            rvPdfPages.setAdapter(null);
            rvPdfPages = null;
        }
        adapterPages = null;
        closeRenderer();

        if (webViewPdf != null) {
            webViewPdf.stopLoading();
            webViewPdf.destroy();
            webViewPdf = null;
        }
        mLeak = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_close) {
            ActivityUtil.popBackToPrevScreen(new WeakReference<>((AppCompatActivity) getActivity()), PdfFragment.FRAGMENT_TAG);
        }
    }


    /* Display ***************************************************************************************/

    private void showWebPage(String url) {
        rvPdfPages.setVisibility(View.GONE);
        webViewPdf.setVisibility(View.VISIBLE);

        // The video player page needs JavaScript and DOM storage, and may start playback without a
        // tap.
        WebSettings settings = webViewPdf.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Links keep loading inside this WebView; the spinner hides once a page has loaded.
        webViewPdf.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressPdf != null) {
                    progressPdf.setVisibility(View.GONE);
                }
            }
        });
        webViewPdf.loadUrl(url);
    }

    /**
     * Opens file with PdfRenderer and lists its pages; a missing or unreadable file shows the error
     * text.
     */
    void showPdf(File file) {
        // rvPdfPages is null once the view is destroyed, so a late call from the download task
        // does nothing.
        if (rvPdfPages == null) {
            return;
        }
        // The spinner is hidden whether opening the file succeeds or fails.
        progressPdf.setVisibility(View.GONE);
        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
            closeRenderer();
            showError();
            return;
        }

        webViewPdf.setVisibility(View.GONE);
        rvPdfPages.setVisibility(View.VISIBLE);
        // Pages are drawn at the screen's pixel width.
        adapterPages = new PdfPagesAdapter(pdfRenderer, getResources().getDisplayMetrics().widthPixels);
        rvPdfPages.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        rvPdfPages.setAdapter(adapterPages);
    }

    void showError() {
        if (progressPdf != null) {
            progressPdf.setVisibility(View.GONE);
        }
        if (txtPdfError != null) {
            txtPdfError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The renderer is closed before the descriptor it reads from; both fields are nulled even when
     * closing throws.
     */
    private void closeRenderer() {
        try {
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (Exception | LinkageError e) {
            e.printStackTrace();
        }
        pdfRenderer = null;
        fileDescriptor = null;
    }


    /* Url helpers ***********************************************************************************/

    private static boolean isRemote(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    private static boolean isPresentation(String url) {
        // Lowercasing makes "A.PPTX" match. A URL with text after the extension, such as
        // "a.pptx?v=1", does not match.
        String lower = url.toLowerCase();
        return lower.endsWith(".ppt") || lower.endsWith(".pptx");
    }

    /**
     * A downloaded media URL is a plain file path; a "file://" prefix is dropped.
     */
    private static String localPath(String url) {
        return url.startsWith("file://") ? Uri.parse(url).getPath() : url;
    }


    /* Pages adapter *********************************************************************************/

    /**
     * One ImageView per page, drawn when bound at the given pixel width with the page's aspect
     * ratio. PdfRenderer allows one open page at a time, and binding happens on the main thread.
     */
    static class PdfPagesAdapter extends RecyclerView.Adapter<PdfPagesAdapter.PageViewHolder> {

        private PdfRenderer renderer;
        private int pageWidth;

        PdfPagesAdapter(PdfRenderer renderer, int pageWidth) {
            this.renderer = renderer;
            // 1080 pixels is used when the width passed in is not positive.
            this.pageWidth = pageWidth > 0 ? pageWidth : 1080;
        }

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Bottom padding leaves a gap between consecutive pages.
            int gap = (int) parent.getContext().getResources().getDimension(R.dimen.dimen_8dp);
            imageView.setPadding(0, 0, 0, gap);
            return new PageViewHolder(imageView);
        }

        @Override
        public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
            // Try-with-resources closes the page even when rendering fails, which is required
            // because the renderer allows only one open page at a time.
            try (PdfRenderer.Page page = renderer.openPage(position)) {
                // Height keeps the page's aspect ratio, multiplying before dividing to keep
                // precision: a 612 × 792 page at width 1080 gives 1080 * 792 / 612 = 1397 after
                // integer division.
                int height = page.getWidth() > 0 ? pageWidth * page.getHeight() / page.getWidth() : pageWidth;
                // Math.max keeps the height at least 1, because Bitmap.createBitmap rejects a zero
                // height.
                Bitmap bitmap = Bitmap.createBitmap(pageWidth, Math.max(height, 1), Bitmap.Config.ARGB_8888);
                // Pages are transparent where nothing is drawn, so the paper is painted white first.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                holder.imgPage.setImageBitmap(bitmap);
            } catch (Exception | LinkageError e) {
                e.printStackTrace();
                // Clearing the image stops a recycled holder from showing the bitmap of another
                // page.
                holder.imgPage.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            try {
                // getPageCount throws once the renderer is closed; the list then counts as empty.
                return renderer != null ? renderer.getPageCount() : 0;
            } catch (Exception | LinkageError e) {
                return 0;
            }
        }

        static class PageViewHolder extends RecyclerView.ViewHolder {
            private ImageView imgPage;

            PageViewHolder(ImageView view) {
                super(view);
                imgPage = view;
            }
        }
    }


    /* Async Task Requests ***************************************************************************/

    /**
     * Downloads the PDF into the cache directory and hands the file to the fragment, or shows the
     * error text when the download fails. Holds the fragment weakly.
     */
    static class DownloadPdfTask extends AsyncTask<String, Void, File> {

        /**
         * A weak reference lets a running download avoid keeping a destroyed fragment in memory.
         */
        private WeakReference<PdfFragment> mFragment;
        private File cacheDir;

        DownloadPdfTask(PdfFragment fragment, File cacheDir) {
            mFragment = new WeakReference<>(fragment);
            this.cacheDir = cacheDir;
        }

        @Override
        protected File doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status other than 200 gives null, which onPostExecute turns into the error
                // text.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The file name comes from the URL's hash, so the same URL always writes to the
                // same cache file, e.g. "pdf_<hex>.pdf", overwriting it on each download.
                File outputFile = new File(cacheDir, "pdf_" + Integer.toHexString(urls[0].hashCode()) + ".pdf");
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(outputFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // Cancellation is checked between 8 KB chunks, so cancel(true) stops the
                        // copy at the next chunk.
                        if (isCancelled()) {
                            return null;
                        }
                        output.write(buffer, 0, count);
                    }
                }
                // By this point the streams are closed and the file holds the whole response body.
                return outputFile;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(File file) {
            // This runs on the main thread. If the fragment has been collected or its view
            // destroyed, the result is dropped.
            PdfFragment fragment = mFragment.get();
            if (fragment == null || fragment.getView() == null) {
                return;
            }
            if (file != null) {
                fragment.showPdf(file);
            } else {
                fragment.showError();
            }
        }
    }
}
