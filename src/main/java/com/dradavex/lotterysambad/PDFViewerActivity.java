/*
 * Downloads one PDF from the URL in the launch intent and shows its first page as an image.
 * DownloadPDF streams the file into the cache directory on a background thread and checks that
 * PdfRenderer opens it with at least one page. After a short delay it either hands the file to
 * openRenderer or shows an error dialog that closes the screen. openRenderer renders on its own
 * thread, posts the bitmap to the UI and may show the interstitial that onCreate asked
 * MyApplication to preload. The render thread and onDestroy share the renderer objects and both
 * lock the activity instance. Each successful download increments the view count that MainActivity
 * reads.
 */
package com.dradavex.lotterysambad;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.otaliastudios.zoom.ZoomLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDFViewerActivity extends Activity {

    private ImageView pdfImageView;
    /**
     * openRenderer opens the descriptor, renderer and page in that order, and closeRenderer closes
     * them in reverse. All three are accessed only while holding the activity's monitor.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ProgressBar progressBar;
    private TextView errorTextView;

    private ZoomLayout zoomLayout;
    private boolean isPdfOpened = false;
    private static final String PREFS_NAME = "MyAppPrefs";
    private static final String VIEW_COUNT_KEY = "ViewCount";
    /**
     * Loaded in onCreate and written back after each successful download; MainActivity reads the
     * same key to decide on a review prompt.
     */
    private int viewCount = 0;


    private static final String TAG = "PDFViewerActivity"; // Debugging tag

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        pdfImageView = findViewById(R.id.pdfImageView);
        progressBar = findViewById(R.id.progressBar);


        String url = getIntent().getStringExtra("PDF_URL");
        // The download starts at once, and the interstitial is requested alongside it so it may be
        // ready when the page appears.
        new DownloadPDF().execute(url);

        // Preload the interstitial ad
        MyApplication.getInstance().loadInterstitialAd();

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read before the download finishes, so the increment in onPostExecute starts from the
        // stored value.
        viewCount = prefs.getInt(VIEW_COUNT_KEY, 0);

    }

    private void showInterstitialAd() {
        MyApplication.getInstance().showInterstitialAd(this);
    }

    @Override
    protected void onDestroy() {
        // closeRenderer locks the same monitor as the render thread, so it waits for a render in
        // progress and then closes what that render opened.
        try {
            closeRenderer();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void openRenderer(final File file) {
        new Thread(() -> {
            // Inside the lambda, this is the activity, so this block and the synchronized
            // closeRenderer exclude each other.
            synchronized (this) {
                try {
                    // If onDestroy has already run, closeRenderer found nothing to close, so
                    // opening now would leave the renderer open; returning avoids that.
                    if (isDestroyed()) {
                        return; // The viewer was closed before the page was opened
                    }
                    parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                    // Only page 0 is opened, so later pages are never displayed.
                    currentPage = pdfRenderer.openPage(0);

                    // Higher resolution Bitmap
                    final Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth() * 2, currentPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
                    // Both dimensions are doubled, so a 600×800 page gives 1200×1600 pixels, at 4
                    // bytes each about 7.7 MB. Null clip and transform scale the page to fill the
                    // whole bitmap.
                    currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                    // Views may only be touched on the UI thread, so the bitmap is posted there.
                    runOnUiThread(() -> {
                        pdfImageView.setImageBitmap(bitmap);
                        isPdfOpened = true;

                        // Show the interstitial ad only if the ad is loaded
                        if (MyApplication.getInstance().isAdLoaded()) {
                            showInterstitialAd();
                        }
                    });
                } catch (Exception e) {
                    // A render failure leaves the image empty; the progress views are already
                    // hidden and no dialog is shown.
                    Log.e(TAG, "Error opening PDF renderer", e);
                } finally {
                    file.delete(); // The page is drawn once: the downloaded copy is not needed after this
                }
            }
        }).start();
    }

    /**
     * Each close is null-checked, so calling this when nothing was opened, for example after a
     * failed download, does nothing.
     */
    private synchronized void closeRenderer() {
        if (currentPage != null) {
            currentPage.close();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        try {
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground runs off the UI thread and the pre and post hooks run on it. The result is
     * the validated temp file, or null on any failure.
     */
    private class DownloadPDF extends AsyncTask<String, Void, File> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "Starting PDF download");
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.progressBarLayout).setVisibility(View.VISIBLE); // Show both the progressBar and pleaseWaitTextView
            TextView pleaseWaitTextView = findViewById(R.id.pleaseWaitTextView);
            pleaseWaitTextView.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(String... strings) {
            String pdfUrl = strings[0];
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            File outputFile = null;

            try {
                URL url = new URL(pdfUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                Log.d(TAG, "Connected to URL: " + pdfUrl);

                // For HTTP error statuses, getInputStream throws, which sends control to the catch
                // block.
                input = new BufferedInputStream(connection.getInputStream());
                // createTempFile picks a unique name in the cache directory, so repeated views
                // never overwrite each other's downloads.
                outputFile = File.createTempFile("temp", ".pdf", getCacheDir());
                output = new FileOutputStream(outputFile);

                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                // sync forces the bytes to disk before PdfRenderer reopens the file for
                // validation.
                output.getFD().sync();
                output.close();
                input.close();
                Log.d(TAG, "PDF file downloaded: " + outputFile.getAbsolutePath());

                // Validate the PDF file
                if (outputFile.exists() && outputFile.canRead()) {
                    try (ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(outputFile, ParcelFileDescriptor.MODE_READ_ONLY)) {
                        PdfRenderer renderer = new PdfRenderer(parcelFileDescriptor);
                        if (renderer.getPageCount() > 0) {
                            renderer.close();
                            return outputFile;
                        }
                        renderer.close();
                    }
                }
                outputFile.delete();
                return null;
            } catch (Exception e) {
                Log.e(TAG, "Error downloading or validating PDF", e);
                if (outputFile != null) {
                    outputFile.delete();
                }
                return null;
            } finally {
                try {
                    // On the success path the streams are already closed; closing them here covers
                    // the exits caused by exceptions.
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }


        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            // The 1.5 s delay keeps the please-wait view up even on fast downloads; posting to the
            // main looper runs the block on the UI thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.progressBarLayout).setVisibility(View.GONE); // Hide both the progressBar and pleaseWaitTextView
                TextView pleaseWaitTextView = findViewById(R.id.pleaseWaitTextView);
                pleaseWaitTextView.setVisibility(View.GONE);

                // doInBackground returns null for every failure, so the else branch covers network
                // errors, unpublished results and invalid PDFs alike.
                if (result != null && result.exists() && result.length() > 0) {
                    openRenderer(result);
                    // The view is counted when the file is handed over for rendering, before the
                    // render thread finishes.
                    viewCount++;
                    // Save the updated view count
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt(VIEW_COUNT_KEY, viewCount);
                    editor.apply();

                } else {
                    // The delayed block can run after the user has left the screen; in that case
                    // no dialog is shown and only a warning is logged.
                    if (!isFinishing() && !isDestroyed()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(PDFViewerActivity.this);
                        builder.setTitle("Error"); // Set the title
                        builder.setMessage("Network Error or result not published"); // Set the error message
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish(); // Close the activity when the "OK" button is clicked
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setCancelable(false);
                        alertDialog.show(); // Show the AlertDialog
                    } else {
                        Log.w(TAG, "Activity not found");
                    }
                }
            }, 1500); // 1.5 seconds delay
        }
    }
}
