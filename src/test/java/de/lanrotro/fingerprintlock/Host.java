/*
 * Static helpers shared by the tests. They fill in device behaviour that Robolectric lacks (media
 * info and network type names) and wrap common steps: reading the app's own preference file,
 * sending a back key and running the main looper's due tasks.
 */
package de.lanrotro.fingerprintlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The host's part that Robolectric leaves out, for the tests. */
public final class Host {

    /** Robolectric decodes no audio: MediaPlayer gets its media info here, as on a device. */
    public static void sound() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Robolectric's networks carry no type names; a device's do. */
    public static void network(boolean wifi, boolean mobile) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types are always set, so each call fully replaces the earlier network state;
        // network(false, false) marks both networks disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
    }

    private static NetworkInfo info(int type, String name, boolean connected) {
        // The detailed state and the state always agree with connected. Subtype 0 and an available
        // network are fixed.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // newInstance takes no name, so the type name is written into the field directly.
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    public static SharedPreferences appPrefs() {
        // This is the private file in which the tests read the activity's start counters and its
        // appLastNewMsg stamp.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static void back(Activity activity, int action) {
        // Only one key event with the given action is sent, never a down and up pair, so a test
        // chooses which of the two the screen reacts to.
        activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    public static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
