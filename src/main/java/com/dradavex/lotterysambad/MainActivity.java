/*
 * Home screen of the app: three buttons open a result PDF for one date, and a fourth picks an
 * older date and hands it to a time-selection screen. The date comes from the launch intent when a
 * server date was obtained, otherwise from the device clock at click time. Connectivity is checked
 * once in onCreate and then tracked through NetworkChangeReceiver callbacks, which hide the button
 * container and show a non-cancelable dialog while offline. A view counter kept in shared
 * preferences, and written by the PDF viewer, decides whether the Play in-app review flow is
 * requested at launch.
 */
package com.dradavex.lotterysambad;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity implements NetworkChangeReceiver.NetworkChangeListener {

    /**
     * Download address prefix; each result button appends a two-letter code, the six-digit ddMMyy
     * date and PDF_EXTENSION to form the full file name.
     */
    private static final String BASE_URL = "http://www.dhankesari.com/download.php?filename=";
    private static final String PDF_EXTENSION = ".PDF";
    private NetworkChangeReceiver networkChangeReceiver;
    private LinearLayout buttonContainer;
    private Button button1, button2, button3, oldResultsButton;
    private AlertDialog noInternetDialog;
    /**
     * Keeps no-internet dialogs from stacking: it is set when one is shown and cleared only when a
     * connected callback arrives.
     */
    private boolean isDialogShowing = false;
    private String currentDate = null;
    /**
     * True only when the launch intent carried a server date; the three result buttons then use
     * currentDate as is.
     */
    private boolean isDateLoaded = false;
    private static final String PREFS_NAME = "MyAppPrefs";
    private static final String VIEW_COUNT_KEY = "ViewCount";
    ReviewInfo reviewInfo;
    ReviewManager reviewManager;
    private int viewCount = 0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras come from SplashActivity; without them currentDate stays null and
            // isDateLoaded false, so the buttons fall back to the device date.
            currentDate = intent.getStringExtra("CURRENT_DATE");
            isDateLoaded = intent.getBooleanExtra("IS_DATE_LOADED", false);
        }

        networkChangeReceiver = new NetworkChangeReceiver(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver outlives this activity.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        buttonContainer = findViewById(R.id.buttonContainer);

        button1 = findViewById(R.id.button1);
        button2 = findViewById(R.id.button2);
        button3 = findViewById(R.id.button3);

        oldResultsButton = findViewById(R.id.button4);
        oldResultsButton.setOnClickListener(v -> showDatePickerDialog());

        // The first check runs straight away, so an offline start hides the buttons and shows the
        // dialog without waiting for a receiver callback.
        checkInternetConnection();
        setupButtonListeners();


        // Retrieve stored view count from SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // PDFViewerActivity uses the same preference file and key and increments them after each
        // successful download, so this is the number of results viewed so far.
        viewCount = prefs.getInt(VIEW_COUNT_KEY, 0);

        // Show in-app review dialog when the view count is between 2 and 7
        if (viewCount >= 2 && viewCount <= 7) {
            // With the 2 to 7 window the request is made on every launch while the count is 2, 3
            // and so on up to 7, and no longer once the viewer has raised it to 8, since the shown
            // code only increases it.
            checkAndShowReviewDialog();
        }
    }


    /**
     * The three result buttons share one pattern: choose the date string, build the URL and open
     * it in PDFViewerActivity. They differ only in the two-letter code.
     */
    private void setupButtonListeners() {
        button1.setOnClickListener(v -> {
            // When the splash screen obtained a server date, that same date is reused for every
            // click while this activity lives, even if the day changes while it is open.
            if (isDateLoaded) {
                String url = BASE_URL + "MD" + currentDate + PDF_EXTENSION;
                openPDFViewer(url);
            } else {
                // Fallback: formats the device's current date as ddMMyy at click time; this local
                // variable shadows the field and leaves it untouched.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.ENGLISH);
                String currentDate = sdf.format(calendar.getTime());
                String url = BASE_URL + "MD" + currentDate + PDF_EXTENSION;
                openPDFViewer(url);
            }
        });

        button2.setOnClickListener(v -> {
            if (isDateLoaded) {
                String url = BASE_URL + "DD" + currentDate + PDF_EXTENSION;
                openPDFViewer(url);
            } else {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.ENGLISH);
                String currentDate = sdf.format(calendar.getTime());
                String url = BASE_URL + "DD" + currentDate + PDF_EXTENSION;

                openPDFViewer(url);
            }
        });

        button3.setOnClickListener(v -> {
            if (isDateLoaded) {
                String url = BASE_URL + "ED" + currentDate + PDF_EXTENSION;
                openPDFViewer(url);
            } else {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.ENGLISH);
                String currentDate = sdf.format(calendar.getTime());
                String url = BASE_URL + "ED" + currentDate + PDF_EXTENSION;
                openPDFViewer(url);
            }
        });

        oldResultsButton.setOnClickListener(v -> showDatePickerDialog());
    }


    /**
     * Opens a date picker preset to today; the chosen date is converted to ddMMyy and sent to
     * TimeSelectionActivity rather than opened here.
     */
    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Log.d("MainActivity", "showDatePickerDialog: year=" + year + ", month=" + month + ", day=" + day);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, selectedYear, selectedMonth, selectedDay) -> {
            // Format the selected date as ddMMyy
            String yearString = String.valueOf(selectedYear);
            // selectedYear is a full year number, so its last two characters give the yy part.
            String shortenedYear = yearString.substring(yearString.length() - 2); // Take the last two characters
            // %02d pads the day and the month to two digits, and 1 is added because the month is
            // zero-based: day 5 with month index 2 becomes "0503", followed by the two-digit year.
            String selectedDate = String.format(Locale.ENGLISH, "%02d%02d%s", selectedDay, selectedMonth + 1, shortenedYear);
            Log.d("MainActivity", "Selected date: " + selectedDate);

            // The date travels under the key SELECTED_DATE; the receiving screen builds its own
            // download from it.
            Intent intent = new Intent(MainActivity.this, TimeSelectionActivity.class);
            intent.putExtra("SELECTED_DATE", selectedDate);
            startActivity(intent);
        }, year, month, day);

        // Restrict the date range to exclude future dates
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Only passes the URL; downloading, validation and error handling all happen in
     * PDFViewerActivity.
     */
    private void openPDFViewer(String url) {
        Intent intent = new Intent(MainActivity.this, PDFViewerActivity.class);
        intent.putExtra("PDF_URL", url);
        startActivity(intent);
    }

    /**
     * Asks the Play review API for a ReviewInfo asynchronously. Only a successful request leads to
     * showReviewbox, and a failed one is dropped without any message.
     */
    private void checkAndShowReviewDialog() {
        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
            // We got the ReviewInfo object
                reviewInfo = task.getResult();
                showReviewbox();
            }
        });


    }

    /**
     * Depends on reviewInfo set by checkAndShowReviewDialog; the null check means no launch is
     * attempted without it.
     */
    private void showReviewbox() {
        if(reviewInfo != null){
            Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
            flow.addOnCompleteListener(empty -> {
                // The flow has finished. The API does not indicate whether the user
                // reviewed or not, or even whether the review dialog was shown. Thus, no
                // matter the result, we continue our app flow
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before onCreate reached the registration.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * Called by NetworkChangeReceiver on connectivity changes. At most one dialog is shown per
     * offline period, and the button container is synced with the new state on every call.
     */
    @Override
    public void onNetworkChange(boolean isConnected) {
        if (!isConnected) {
            // Tapping the dialog button closes the dialog but leaves isDialogShowing true, so no
            // second dialog appears until a connected event resets it.
            if (!isDialogShowing) {
                showNoInternetDialog();
                isDialogShowing = true;
            }
        } else {
            if (noInternetDialog != null && noInternetDialog.isShowing()) {
                noInternetDialog.dismiss();
            }
            isDialogShowing = false;
        }
        updateUI(isConnected);
    }

    private void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.internet_required))
                .setCancelable(false)
                .setPositiveButton(R.string.turn_on, (dialog, id) -> {
                    Intent intent;
                    // On Android 10 and later the connectivity settings panel opens over the app;
                    // older versions open the full wireless settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                    } else {
                        intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                    }
                    startActivity(intent);
                });
        noInternetDialog = builder.create();
        noInternetDialog.show();
    }

    /**
     * GONE removes the whole container from the layout, so every view inside buttonContainer
     * disappears together while offline.
     */
    private void updateUI(boolean isConnected) {
        if (isConnected) {
            buttonContainer.setVisibility(View.VISIBLE);
        } else {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the active network once, and a null result means there is no network at all. Like
     * onNetworkChange, it sets isDialogShowing after showing the dialog, so a later offline
     * callback adds no second dialog.
     */
    private void checkInternetConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        updateUI(isConnected);
        if (!isConnected) {
            showNoInternetDialog();
            isDialogShowing = true;
        }
    }
}
