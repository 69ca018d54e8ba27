/*
 * Tests StartUpActivity's launch work and its buttons. A cid in the launch URI is kept as the
 * installation referrer, and launches without one leave the stored referrer unchanged. An appToken
 * in the activities.MainActivity preferences is copied into the default preferences, only on the
 * first launch. The start button opens MainActivity in a new, cleared task. The clear-cache button
 * asks first and deletes cached files only on OK.
 */
package jp.pelleria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jp.pelleria.Host;
import jp.pelleria.R;
import jp.pelleria.support.EventTracker;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    private StartUpActivity start(String data) {
        // A null argument gives an intent with no data URI, the case with no cid at all.
        Intent intent = new Intent(Intent.ACTION_MAIN, data == null ? null : Uri.parse(data));
        return Robolectric.buildActivity(StartUpActivity.class, intent).setup().get();
    }

    @Test
    public void startKeepsReferrerAndOpensMainScreen() {
        // The token sits in the older preferences file; launching must copy it to the default
        // preferences.
        app.getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE).edit()
                .putString("appToken", "old").commit();
        StartUpActivity activity = start("pelleria://start?cid=abc");

        assertEquals("abc", EventTracker.loadInstallationReferrer(activity));
        assertEquals("old", sp.getString("appToken", null));
        View startButton = activity.findViewById(R.id.startButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startImageView).getVisibility());
        assertEquals(View.VISIBLE, startButton.getVisibility());
        assertNotNull(startButton.getAnimation());

        startButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    @Test
    public void migrationRunsOnce() {
        app.getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE).edit()
                .putString("appToken", "old").commit();
        start(null);
        // A newer token written after the first launch must survive the second launch, so the copy
        // runs only once.
        sp.edit().putString("appToken", "new").commit();
        start(null);
        assertEquals("new", sp.getString("appToken", null));
    }

    @Test
    public void launchWithoutCidKeepsStoredReferrer() {
        start("pelleria://start?cid=abc");
        // Neither a URI without cid nor no URI at all replaces the referrer abc from the first
        // launch.
        start("pelleria://start?other=1");
        start(null);
        assertEquals("abc", EventTracker.loadInstallationReferrer(app));
    }

    private File cachedFile() throws Exception {
        // A nested path under the cache dir; createNewFile is asserted so the file really exists
        // before the clear.
        File file = new File(app.getCacheDir(), "crz7/v1/main.css");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * Checks the question and the OK label before the caller picks a button.
     */
    private AlertDialog askClearCache(StartUpActivity activity) {
        activity.findViewById(R.id.clearCacheButton).performClick();
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Clear cache: Delete the cached game files?", Host.describe(dialog));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    @Test
    public void clearCacheYesDeletesCachedFiles() throws Exception {
        File file = cachedFile();
        StartUpActivity activity = start(null);
        // OK deletes the file and shows a confirmation dialog.
        askClearCache(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertFalse(file.exists());
        assertEquals(": The cache has been cleared.", Host.describe(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void clearCacheNoKeepsFiles() throws Exception {
        File file = cachedFile();
        StartUpActivity activity = start(null);
        // Cancelling must leave the cached file in place.
        askClearCache(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        assertTrue(file.exists());
    }
}
