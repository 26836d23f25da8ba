/*
 * Drives the app's screens under Robolectric against a StandInServer, which the JVM's http and
 * https proxy settings put in front of the app's requests. Downloads come from sheets a test
 * writes into its temporary folder, and the network clock answers with this machine's time. Each
 * test builds activities, clicks views, then checks the Intent the app starts next (usually the
 * PDF_URL handed to PDFViewerActivity) or the viewer's page, dialogs and shared preferences. The
 * setup starts the server before any activity exists, and helpers advance the main looper, since
 * dialogs, the splash timer and ad callbacks are posted there. A sheet must be written before
 * openViewer, which fetches it as the viewer starts.
 */
package com.dradavex.lotterysambad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * Every expected URL is built on this prefix; the server answers requests for it only on the
     * two result paths it knows.
     */
    private static final String SITE = "http://www.dhankesari.com/";

    /**
     * JUnit gives each test a new empty folder, so a sheet exists only if that test wrote it, and
     * any other name gets a 404.
     */
    @Rule
    public TemporaryFolder results = new TemporaryFolder();
    private StandInServer server;

    @Before
    public void startStandIns() throws Exception {
        // The app's background tasks run as they are started, so that the test sees their results in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server is built on the same folder that servePdf writes into, and is pointed to as
        // proxy before any activity can make a request.
        server = new StandInServer(results.getRoot());
        server.useAsProxy();
    }

    @After
    public void stopStandIns() throws Exception {
        // The first test closes the server itself, so this second close must be harmless, which it
        // is because closing a closed ServerSocket does nothing.
        server.close();
    }

    @Test
    public void splashOpensMainWithoutNetworkDateWhenClockIsUnreachable() throws Exception {
        // With the server closed, the clock request fails, so the splash still passes a
        // CURRENT_DATE but marks it as not loaded.
        server.close();
        Intent main = afterSplash();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.hasExtra("CURRENT_DATE"));
        // The default of true means this passes only if the extra is present and set to false.
        assertFalse(main.getBooleanExtra("IS_DATE_LOADED", true));
    }

    @Test
    public void networkDateReachesMainAndTodaysButtonsUseIt() {
        Intent intent = afterSplash();
        // The default of false makes this pass only if the extra is present and true.
        assertTrue(intent.getBooleanExtra("IS_DATE_LOADED", false));
        // The server's Date header comes from this machine's clock, so the network date equals
        // today formatted ddMMyy; for example, 12 March 2024 gives 120324.
        String clockDate = LocalDate.now().format(DateTimeFormatter.ofPattern("ddMMyy"));
        assertEquals(clockDate, intent.getStringExtra("CURRENT_DATE"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        main.findViewById(R.id.button2).performClick();
        // button2 puts DD before the date taken from the splash intent.
        assertEquals(SITE + "download.php?filename=DD" + clockDate + ".PDF", nextUrl(main));
    }

    @Test
    public void todaysButtonUsesDeviceDateWithoutNetworkDate() {
        // Built with no intent, MainActivity has no CURRENT_DATE and falls back to the device
        // calendar, which button1 formats after MD.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button1).performClick();
        String deviceDate = new SimpleDateFormat("ddMMyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        assertEquals(SITE + "download.php?filename=MD" + deviceDate + ".PDF", nextUrl(main));
    }

    @Test
    public void pickedEarlierDateOpensItsResultAndClosesTimeSelection() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button4).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's upper bound is no later than now, so future dates cannot be picked.
        assertTrue(picker.getDatePicker().getMaxDate() <= Calendar.getInstance().getTimeInMillis());
        // 12 March 2024 must show as 12/03/24 on the time screen and become 120324 in the file
        // name.
        picker.updateDate(2024, Calendar.MARCH, 12);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));

        Intent intent = shadowOf(main).getNextStartedActivity();
        TimeSelectionActivity time = Robolectric.buildActivity(TimeSelectionActivity.class, intent).setup().get();
        assertEquals("12/03/24", ((TextView) time.findViewById(R.id.date)).getText().toString());
        time.findViewById(R.id.button6pm).performClick();
        // The 6 pm button picks the DD prefix and the old-results path for a picked date.
        assertEquals(SITE + "oldresultsdownload.php?filename=DD120324.PDF", nextUrl(time));
        assertTrue(time.isFinishing());
    }

    @Test
    public void servedSheetShowsFirstPageAtTwiceItsSizeAndCountsTheView() throws Exception {
        // The sheet is written first because the viewer fetches it while openViewer idles the
        // looper.
        servePdf("ED120324.PDF");
        PDFViewerActivity viewer = openViewer("download.php?filename=ED120324.PDF");
        Bitmap page = waitForPage(viewer);
        // ShadowPage reports A6 width in whole points, 297, so twice its size is a bitmap 594
        // pixels wide.
        assertEquals(2 * (int) PDRectangle.A6.getWidth(), page.getWidth());
        // The centre falls inside the 40-point black square and the corner outside it, on the
        // white the renderer clears to.
        assertEquals(Color.BLACK, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        assertEquals(Color.WHITE, page.getPixel(1, 1));
        assertEquals(View.GONE, viewer.findViewById(R.id.progressBarLayout).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.pleaseWaitTextView).getVisibility());
        // A successful view raises the count from the default 0 to 1.
        assertEquals(1, viewer.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).getInt("ViewCount", 0));
    }

    @Test
    public void missingSheetShowsErrorWhoseOkClosesTheViewer() {
        // No sheet is written, so the server answers 404 and the viewer must show its error
        // dialog.
        PDFViewerActivity viewer = openViewer("oldresultsdownload.php?filename=MD010101.PDF");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Network Error or result not published",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(viewer.isFinishing());
        // A failed load leaves the view count untouched.
        assertEquals(0, viewer.getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE).getInt("ViewCount", 0));
    }

    @Test
    public void loadedInterstitialIsShownWithThePageAndTheNextViewerLoadsAnother() throws Exception {
        servePdf("MD120324.PDF");
        PDFViewerActivity viewer = openViewer("download.php?filename=MD120324.PDF");
        // InterstitialAd.load posts its callback to the main looper, which openViewer's idle has
        // already run, so an ad is ready before the page arrives.
        assertTrue(MyApplication.getInstance().isAdLoaded());
        waitForPage(viewer);
        // The ad's show reports shown and then dismissed at once, and the app then counts no
        // loaded ad.
        assertFalse(MyApplication.getInstance().isAdLoaded());

        openViewer("download.php?filename=MD120324.PDF");
        assertTrue(MyApplication.getInstance().isAdLoaded());
    }

    @Test
    public void offlineHidesButtonsBehindOneDialogUntilBackOnline() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        // The online state is kept so it can be restored after the offline part.
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        // A null active network makes NetworkChangeReceiver report offline.
        connectivity.setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View buttons = main.findViewById(R.id.buttonContainer);
        assertEquals(View.GONE, buttons.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.internet_required),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog cannot be cancelled, so only coming back online removes it.
        assertFalse(shadowOf(dialog).isCancelable());

        // Android repeats the current state to a receiver as it registers.
        broadcastConnectivity(main);
        // The broadcast while still offline must not leave a second dialog behind, which the loop
        // over all shown dialogs checks once the network returns.
        connectivity.setActiveNetworkInfo(online);
        broadcastConnectivity(main);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }

        connectivity.setActiveNetworkInfo(null);
        broadcastConnectivity(main);
        assertEquals(View.GONE, buttons.getVisibility());
        // The dialog's positive button opens the system panel for internet connectivity.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void reviewIsAskedOnlyAtViewCountsTwoToSeven() {
        // 1 and 8 fall just outside the asked range of 2 to 7, and 2 and 7 are its edges.
        for (int viewCount : new int[] {1, 2, 7, 8}) {
            RuntimeEnvironment.getApplication().getSharedPreferences("MyAppPrefs", Context.MODE_PRIVATE)
                    .edit().putInt("ViewCount", viewCount).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // A review is taken as asked when MainActivity has created its reviewManager.
            assertEquals("ViewCount " + viewCount, viewCount >= 2 && viewCount <= 7, main.reviewManager != null);
        }
    }

    private Intent afterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 2900 ms nothing has started yet; the next 100 ms reaches 3000 ms, when the splash
        // must start main and finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String nextUrl(android.app.Activity activity) {
        // This checks that the started activity is the viewer before its URL is read.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFViewerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("PDF_URL");
    }

    /** Dialog buttons answer through the main looper. */
    private static void click(View button) {
        button.performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void broadcastConnectivity(Context context) {
        // Receivers registered by the activity get this action, and idling delivers it before the
        // caller checks the views.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    /** A one-page A6 sheet, white with a black square in its middle. */
    private void servePdf(String fileName) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A6);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                // A6 is about 297.6 by 419.5 points, so the square starts about 20 points left of
                // and below the centre and is 40 points wide and high.
                content.addRect(page.getMediaBox().getWidth() / 2 - 20, page.getMediaBox().getHeight() / 2 - 20, 40, 40);
                // Fill uses the default black, which the pixel check relies on.
                content.fill();
            }
            document.save(new File(results.getRoot(), fileName));
        }
    }

    private static PDFViewerActivity openViewer(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFViewerActivity.class).putExtra("PDF_URL", SITE + path);
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        // The progress views must be visible straight after setup, before the posted work that
        // these 1500 ms of idling let run.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.progressBarLayout).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.pleaseWaitTextView).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        return viewer;
    }

    /** The page is drawn on a thread of the viewer's own: waits for it to reach the view. */
    private static Bitmap waitForPage(PDFViewerActivity viewer) throws InterruptedException {
        ImageView pageView = viewer.findViewById(R.id.pdfImageView);
        // The wait is capped at 1000 rounds of 10 ms, about 10 s; if the page never arrives, the
        // cast of a null drawable fails the test.
        for (int i = 0; i < 1000 && pageView.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return ((BitmapDrawable) pageView.getDrawable()).getBitmap();
    }
}
