package com.dradavex.lotterysambad;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/**
 * The start (not a test; see the README): runs the app from its launcher activity under Robolectric, with the
 * stand-in servers up and the result sheets in the folder results/, lets the 3 s splash pass and prints the screen
 * that then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A relative path, so results/ lies under the working directory. mkdirs leaves an existing
        // folder as it is.
        File results = new File("results");
        results.mkdirs();
        try (StandInServer server = new StandInServer(results)) {
            server.useAsProxy();
            // Background tasks run as they are started, as in AppJobsTest.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // 3 s is when the splash starts the next activity, so it has been started by now.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
            Intent next = shadowOf(splash).getNextStartedActivity();
            // It is built from the splash's intent, so it carries CURRENT_DATE and IS_DATE_LOADED.
            Activity screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            List<String> buttons = new ArrayList<>();
            collectVisibleButtons(screen.getWindow().getDecorView(), buttons);
            System.out.println("Screen: " + screen.getClass().getSimpleName() + "; buttons: " + String.join(", ", buttons));
        }
    }

    private static void collectVisibleButtons(View view, List<String> labels) {
        // isShown needs the button and all its ancestors visible, so buttons in a hidden
        // container, as when offline, are left out.
        if (view instanceof Button && view.isShown()) {
            labels.add(((Button) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectVisibleButtons(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }
}
