/*
 * Runs the whole app under Robolectric as a JUnit test started from main: the command-line
 * arguments reach the test through a system property, and the single test opens the start screen,
 * clicks its button, builds the main screen from the intent that click started, then hands each
 * argument to it as a navigation. After each URL it waits for any download to end, idles the main
 * looper and prints only what changed: the loaded URL, the last script run, a started activity and
 * newly shown dialogs.
 */
package jp.pelleria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

import jp.pelleria.activities.MainActivity;
import jp.pelleria.activities.StartUpActivity;
import jp.pelleria.support.ResourceManager;

/**
 * Starts the app in its host, Robolectric, as Android would: the start screen, a tap on start,
 * then the main screen, to which each URL given on the command line is handed as a page would.
 * It prints what the web view loaded and the dialogs shown. Not a test: the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * The property is how main passes arguments to the test, since JUnitCore creates the test
     * instance itself.
     */
    private static final String PAGES_PROPERTY = "pelleria.pages";
    /**
     * Dialogs already printed, so each dialog is printed once across all steps.
     */
    private final Set<Dialog> printed = new HashSet<>();

    public static void main(String[] args) {
        // Arguments are joined with spaces and split back on whitespace in launch, so an argument
        // that contains a space becomes two pages.
        System.setProperty(PAGES_PROPERTY, String.join(" ", args));
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only when the test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("pelleria://start?cid=launcher"));
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        Host.registerMedia(startUp);
        View startButton = startUp.findViewById(R.id.startButton);
        System.out.println("start screen: splash " + visibility(startUp.findViewById(R.id.startImageView))
                + ", start button " + visibility(startButton) + (startButton.getAnimation() != null ? " (blinking)" : ""));
        printDialogs();

        startButton.performClick();
        // The intent the start screen started is used to build the main screen, so the main screen
        // receives exactly what the start button sent.
        Intent next = shadowOf(startUp).getNextStartedActivity();
        System.out.println("tap on start: starts " + next.getComponent().getShortClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Host.idle();
        System.out.println("main screen loaded: " + Host.loadedUrl(main));

        // With no arguments the property is empty, and splitting it gives one empty string, which
        // the next line skips.
        for (String page : System.getProperty(PAGES_PROPERTY, "").trim().split("\\s+")) {
            if (page.isEmpty()) continue;
            String before = Host.loadedUrl(main);
            String scriptBefore = shadowOf(Host.webView(main)).getLastEvaluatedJavascript();
            boolean handled = Host.navigate(main, page);
            // Await gives up after ten seconds and its result is not checked, so a download that
            // never ends only delays the output.
            Host.await(() -> !ResourceManager.isDownloading(PreferenceManager.getDefaultSharedPreferences(main)));
            // A fixed pause before idling again, so work posted late by other threads runs before
            // the state is read.
            Thread.sleep(500);
            Host.idle();
            String after = Host.loadedUrl(main);
            System.out.println("page: " + page + (handled ? " (taken by the app)" : " (loaded by the web view)"));
            // Only a change in the loaded URL is printed; a URL the app took without loading
            // anything prints "nothing loaded".
            if (!after.equals(before)) System.out.println("  web view loaded: " + after);
            else if (handled) System.out.println("  nothing loaded");
            String script = shadowOf(Host.webView(main)).getLastEvaluatedJavascript();
            // The last script is compared with the one before this step, so a script from an
            // earlier page is not printed again.
            if (script != null && !script.equals(scriptBefore)) System.out.println("  script run: " + script);
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) System.out.println("  started: " + started.getAction() + " " + started.getDataString());
            printDialogs();
        }
    }

    private void printDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (printed.add(dialog)) System.out.println("  dialog shown: " + Host.describe(dialog));
        }
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
