/*
 * Shows a splash layout for three seconds while a background task tries to read the current date
 * from an HTTP time server's Date header, formatted as ddMMyy. When the delay ends it starts
 * MainActivity with whatever the task has stored by then. That is either the date with a true
 * flag, or null with false if the task failed or has not finished, and MainActivity then uses the
 * device clock. Both fields are written and read under a lock on the activity.
 */
package com.dradavex.lotterysambad;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SplashActivity extends Activity {

    private static final int SPLASH_DELAY = 3000; // 3 seconds
    private String currentDate = null;
    private boolean isDateLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        new GetCurrentDateTask().execute();

        // The timer runs independently of the task, and a response arriving after it fires is not
        // passed on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // Taking the same lock as the task means the date and the flag are read as a
                // matching pair.
                synchronized (SplashActivity.this) {
                    intent.putExtra("CURRENT_DATE", currentDate);
                    intent.putExtra("IS_DATE_LOADED", isDateLoaded);
                }
                startActivity(intent);
                finish();
            }
        }, SPLASH_DELAY);
    }

    private class GetCurrentDateTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String date = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL("https://time.google.com");
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // getDate reads the response's Date header as epoch milliseconds; the
                    // formatter applies the device's default time zone.
                    long serverTime = connection.getDate();
                    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy", Locale.ENGLISH);
                    date = sdf.format(new Date(serverTime));
                    synchronized (SplashActivity.this) {
                        currentDate = date;
                        isDateLoaded = true;
                    }
                } else {
                    Log.e("SplashActivity", "Failed to get current date, response code: " + responseCode);
                }
            } catch (IOException e) {
                Log.e("SplashActivity", "Error getting current date: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return date;
        }
    }
}
