/*
 * Checks the settings, about and more-apps screens, each built on its own under Robolectric.
 * Settings are read through the preference activity's switches and list. The about screen is built
 * from the intent that the settings produced. The more-apps WebView is driven through its shadow,
 * including a reported load error. On each screen, back is judged by whether the activity ends up
 * finishing.
 */
package de.lanrotro.fingerprintlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void settingsHoldTheThreeSwitchesWithTheirDefaults() {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        // With nothing stored, the switches show their defaults: sound and vibration on, the
        // back-button setting off.
        assertTrue(((SwitchPreference) prefs.findPreference("pref_general_sound")).isChecked());
        assertTrue(((SwitchPreference) prefs.findPreference("pref_general_vibrate")).isChecked());
        assertFalse(((SwitchPreference) prefs.findPreference("pref_general_backbutton")).isChecked());
    }

    @Test
    public void aboutOpensFromTheSettingsSizedToTheDisplay() {
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The about entry is found by identity in the list adapter and clicked at its
            // position, as a tap would do, so its index need not be known.
            if (list.getAdapter().getItem(i) == prefs.findPreference("pref_about")) list.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(prefs).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Building AboutActivity from that intent continues the flow as the system would.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView text = about.findViewById(R.id.tvAbout);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
        int width = about.getResources().getDisplayMetrics().widthPixels;
        // The expected size scales linearly from 52 sp at 1080 px width and is truncated to whole
        // sp before it is turned into pixels; at 720 px that is (int) (52 * 720 / 1080f) = 34 sp.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (int) (52 * width / 1080f), about.getResources().getDisplayMetrics());
        assertEquals(size, text.getTextSize(), 0.01f);

        shadowOf(about).clickMenuItem(R.id.menu_moreapps);
        assertEquals(MoreGamesActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        Host.back(about, KeyEvent.ACTION_DOWN);
        assertTrue(about.isFinishing());
    }

    @Test
    public void moreAppsLoadsTheListAndFallsBackOffline() {
        MoreGamesActivity more = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
        WebView web = more.findViewById(R.id.wvBrowser);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(more.getString(R.string.app_moreappsbydeveloper), shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Equality with the whole string shows that the user agent is replaced, not extended.
        assertEquals("de.lanrotro.fingerprint", web.getSettings().getUserAgentString());

        // A load error is reported to the screen's own client as the WebView would report it. The
        // client then loads the bundled offline page and shows a toast.
        shadow.getWebViewClient().onReceivedError(web, -2, "offline", shadow.getLastLoadedUrl());
        assertEquals("file:///android_asset/html/offline.html", shadow.getLastLoadedUrl());
        assertEquals(more.getString(R.string.app_moreappsbydeveloper_offline), ShadowToast.getTextOfLatestToast());

        Host.back(more, KeyEvent.ACTION_DOWN);
        assertTrue(more.isFinishing());
    }

    @Test
    public void moreAppsAfterQuitLeavesBackToItsDefault() {
        // QuitApp is the extra that the main screen sets when it quits through this screen.
        Intent intent = new Intent().putExtra("QuitApp", true);
        MoreGamesActivity more = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
        // In this mode the screen acts on key up, not key down: the down event leaves the activity
        // open and the up event finishes it.
        Host.back(more, KeyEvent.ACTION_DOWN);
        assertFalse(more.isFinishing());
        Host.back(more, KeyEvent.ACTION_UP);
        assertTrue(more.isFinishing());
    }
}
