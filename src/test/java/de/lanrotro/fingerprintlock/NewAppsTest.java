/*
 * Serves a fixed body from a local HttpServer at the address in app_newjson, then starts the
 * activity on its third and later runs with Wi-Fi up. Each start downloads the list in its
 * AsyncTask, which runs at once because of the executor override. idle() then lets the resulting
 * dialog appear. assertOffered reads that dialog, the stored appLastNewMsg value and the link it
 * opens. The server is kept in a field so that tearDown stops it whatever the test did.
 */
package de.lanrotro.fingerprintlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The new-app check of the third and later starts, against the app list at app_newjson. */
@RunWith(RobolectricTestRunner.class)
public class NewAppsTest {

    private HttpServer server;

    @Before
    public void setUp() {
        Host.network(true, false);
        // The download runs inside execute(); idling the main looper then shows the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A stored counter of 2 makes the first start() the third start, the first that checks for
        // new apps; a second start() in the same test is the fourth.
        Host.appPrefs().edit().putInt("appStartCounter", 2).commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Serves the body at the address that app_newjson names, on this machine. */
    private void serve(byte[] body) throws Exception {
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.app_newjson));
        // Binds to the host and port taken from the URL so that the app's request reaches this
        // server; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            // The content length is exactly the body length, so the response ends after the body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static void start() {
        Robolectric.buildActivity(FingerprintLockActivity.class).setup();
        Host.idle();
    }

    private static void assertOffered(String name, int time, String address) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(name, shadowOf(dialog).getTitle().toString());
        // The stamp equals the time of the app on offer, and the second start in the offers test
        // moves on to the next entry.
        assertEquals(time, Host.appPrefs().getInt("appLastNewMsg", 0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(address, open.getDataString());
    }

    @Test
    public void offersTheNextNewAppOfAnotherPackageEachRun() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root.
        serve(Files.readAllBytes(Paths.get("stubs/newapps.json")));
        start();
        assertOffered("Example Notes", 1700000100, "https://example.com/notes");
        start();
        assertOffered("Example Compass", 1700000200, "market://details?id=com.example.compass");
    }

    @Test
    public void brokenJsonOrNoServerShowsNothing() throws Exception {
        // The body is cut off inside an object, so parsing fails. After the server stops, the
        // fourth start's download fails too, and neither start shows a dialog or stores a stamp.
        serve("{\"apps\":[{\"time\":".getBytes("UTF-8"));
        start();
        server.stop(0);
        server = null;
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, Host.appPrefs().getInt("appLastNewMsg", 0));
    }
}
