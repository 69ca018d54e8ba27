/*
 * Tests the resource download end to end. Each test serves zips from a loopback HTTP server,
 * points the resource prefix preference at it, opens the main screen and navigates to a
 * DOWNLOADcheck URL. It then waits until the downloading flag is off and the download dialog
 * fragment is gone. Afterwards the tests check the unpacked files under the sounds folder, the
 * queue preference, the complete page and its version parameter, the error dialog, and which zip
 * entries are skipped.
 */
package jp.pelleria.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.pelleria.Host;
import jp.pelleria.audio.AudioPlayerBase;
import jp.pelleria.support.ResourceManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Robolectric gives each test a fresh application, so values written here do not carry over
     * between tests.
     */
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Shared with the server's handler; filled before download starts the server, and any path
     * missing from it answers 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    @After
    public void tearDown() {
        // The server is set in download, which every test calls.
        server.stop(0);
    }

    /**
     * Each entry's content is its own name, so each unpacked file is non-empty.
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Serves the zips, lets a page ask for the paths, and waits until the download has ended. */
    private MainActivity download(String paths) throws Exception {
        server = Host.serve(served);
        // Committed synchronously so the value is stored before the activity reads it; with the
        // prefix ending in /r/, the path "a.zip" is fetched from /r/a.zip.
        sp.edit().putString("prefixResourceSetting", Host.address(server) + "/r/").commit();
        Host.registerMedia(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The DOWNLOADcheck branch takes the URL, so navigate must report it as handled.
        assertTrue(Host.navigate(main, "https://app.example/x?DOWNLOADcheck{" + paths + "}"));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
                dialog -> Host.describe(dialog).equals("Downloading: Downloading game data. Please wait.")));
        // Waits for both the flag and the removal of the fragment tagged "download", so the checks
        // run only after the download dialog has closed.
        assertTrue(Host.await(() -> !ResourceManager.isDownloading(sp)
                && main.getFragmentManager().findFragmentByTag("download") == null));
        return main;
    }

    private File sounds(String name) {
        // Unpacked files land under the app's files folder, in sounds.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "sounds/" + name);
    }

    @Test
    public void queuedZipsAreUnpackedThenTheCompletePageLoadsAndCvexPlays() throws Exception {
        served.put("/r/a.zip", zip("a1.wav"));
        served.put("/r/b.zip", zip("b/b1.wav"));
        // A zip left from an earlier run is replaced.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.zip").createNewFile());
        MainActivity main = download("a.zip,b.zip");

        assertTrue(sounds("a1.wav").exists());
        assertTrue(sounds("b/b1.wav").exists());
        // A queue that downloaded fully is saved as an empty string.
        assertEquals("", sp.getString("soundsQueue", null));
        Uri complete = Uri.parse(Host.loadedUrl(main));
        assertEquals("/api/download/complete", complete.getPath());
        // The version map names b.zip, the last zip of the queue, under key "1".
        assertEquals("{\"1\":\"b.zip\"}", complete.getQueryParameter("ver"));

        // The unpacked file is registered with the media shadow only now, because it exists only
        // after the download.
        Host.registerMedia(main, sounds("a1.wav"));
        Host.navigate(main, "https://app.example/x?CVEXcheck{a1.wav}");
        // The private player field is read by reflection to see that the voice sound started.
        assertTrue(ReflectionHelpers.<AudioPlayerBase>getField(main, "cvexPlayer").getPlayer().isPlaying());
    }

    @Test
    public void missingFileFailsAndStaysQueued() throws Exception {
        download("missing.zip");
        assertEquals("Download error: The game data could not be downloaded.", Host.describe(ShadowDialog.getLatestDialog()));
        // A failed download leaves the path in the queue.
        assertEquals("missing.zip", sp.getString("soundsQueue", null));
    }

    @Test
    public void entriesTheMapperDropsAreNotWritten() throws Exception {
        // Only keep.wav may be written: the entries under __MACOSX, .DS_Store, Thumbs.db and the
        // one naming a parent folder are dropped by the mapper.
        served.put("/r/junk.zip", zip("__MACOSX/._keep.wav", ".DS_Store", "Thumbs.db", "../escape.wav", "keep.wav"));
        download("junk.zip");

        assertTrue(sounds("keep.wav").exists());
        assertFalse(sounds("__MACOSX").exists());
        assertFalse(sounds(".DS_Store").exists());
        assertFalse(sounds("Thumbs.db").exists());
        assertFalse(sounds("../escape.wav").exists());
    }
}
