/*
 * Shows a date taken from the launching intent as day/month/year and offers three draw-time
 * buttons. Each button builds a download URL from its own prefix and the raw date, passes it to
 * PDFViewerActivity and closes this screen.
 */
package com.dradavex.lotterysambad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

public class TimeSelectionActivity extends Activity {

    public static final String BASE_URL = "http://www.dhankesari.com/";
    public static final String PDF_EXTENSION = ".PDF";

    private Button button1pm, button6pm, button8pm;
    private String selectedDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_selection);

        // Retrieve the selected date from the intent
        selectedDate = getIntent().getStringExtra("SELECTED_DATE");



        // The raw date is kept in the field for the click handlers; only the label gets the
        // slashed form.
        String formattedDate = formatDateString(selectedDate);

        TextView dateText = findViewById(R.id.date);
        dateText.setText(formattedDate);



        button1pm = findViewById(R.id.button1pm);
        button6pm = findViewById(R.id.button6pm);
        button8pm = findViewById(R.id.button8pm);

        // "MD", "DD" and "ED" are the file name prefixes for each draw time
        button1pm.setOnClickListener(v -> openPDFViewer(selectedDate, "MD"));
        button6pm.setOnClickListener(v -> openPDFViewer(selectedDate, "DD"));
        button8pm.setOnClickListener(v -> openPDFViewer(selectedDate, "ED"));
    }

    private String formatDateString(String rawDate) {
        // Any length other than six is shown unchanged.
        if (rawDate.length() != 6) {
            return rawDate; // Return raw date if format is unexpected
        }

        // For "010524" this yields "01", "05" and "24", giving "01/05/24".
        String day = rawDate.substring(0, 2);
        String month = rawDate.substring(2, 4);
        String year = rawDate.substring(4);

        return day + "/" + month + "/" + year;
    }

    private void openPDFViewer(String selectedDate, String prefix) {
        // With prefix "DD" and date "010524" the filename parameter becomes "DD010524.PDF",
        // appended after BASE_URL and the script path.
        String pdfUrl = String.format("%soldresultsdownload.php?filename=%s%s%s", BASE_URL, prefix, selectedDate, PDF_EXTENSION);
        Log.d("TimeSelectionActivity", "Opening PDF viewer for URL: " + pdfUrl);

        Intent intent = new Intent(TimeSelectionActivity.this, PDFViewerActivity.class);
        intent.putExtra("PDF_URL", pdfUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing here means Back from the viewer does not return to this screen.
        finish();
    }
}
