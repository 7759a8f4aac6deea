/*
 * Drives FingerprintLockActivity under Robolectric through its launch, start counting, scan cycle,
 * dialogs and menus. Each test builds the activity with start(), which keeps the controller for
 * later lifecycle steps. It then acts through touches, clicks and key events, and moves the main
 * looper's clock with later() so that delayed steps fire. The app's preference files persist
 * across start() calls within one test, so a counter stored before a start steers which dialog
 * that start shows. Dialogs are read back as the latest one ShadowAlertDialog saw, and started
 * screens through the activity's shadow.
 */
package de.lanrotro.fingerprintlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerprintLockActivityTest {

    private ActivityController<FingerprintLockActivity> controller;
    private FingerprintLockActivity activity;

    @Before
    public void setUp() {
        // Runs before every test because the activity's MediaPlayer is created while start() runs,
        // and the scan test expects that player to be playing.
        Host.sound();
    }

    private void start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is on screen and any start-up dialog is already shown when this returns.
        controller = Robolectric.buildActivity(FingerprintLockActivity.class).setup();
        activity = controller.get();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tvFingerprintStatus)).getText().toString();
    }

    private void touchScanner(int action) {
        // Sends one event with down time and event time 0 at (10, 10) inside the scanner view. As
        // the tests below show, ACTION_DOWN starts a scan and ACTION_UP, sent on its own, aborts
        // it.
        activity.findViewById(R.id.ivFingerprintScanner).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private static void later(long millis) {
        // Moves the paused main looper's clock forward by the given time and runs every task due
        // up to then, so the activity's delayed steps are reached without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Vibrator vibrator() {
        return activity.getSystemService(Vibrator.class);
    }

    private static AlertDialog clickLatestDialog(int button) {
        // Clicks a button of whatever dialog was shown last, then idles the looper so that work
        // posted by the click, such as starting an activity, has run before the caller checks it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Host.idle();
        return dialog;
    }

    private Bitmap scannerImage() {
        // The tests expect a BitmapDrawable here even when the scanner is cleared: a null result
        // means the drawable holds no bitmap, because a missing drawable would make getBitmap()
        // throw.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivFingerprintScanner)).getDrawable()).getBitmap();
    }

    /** The scanner shows the given picture, centred. */
    private void assertScannerShows(int drawable) {
        Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), drawable);
        Bitmap shown = scannerImage();
        // Only the centre pixels are compared, and each channel may differ by 3, so small
        // differences between the freshly decoded resource and the copy on screen still pass; a
        // wanted red of 120 accepts 117 to 123.
        int want = expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2);
        int got = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        assertEquals(Color.red(want), Color.red(got), 3);
        assertEquals(Color.green(want), Color.green(got), 3);
        assertEquals(Color.blue(want), Color.blue(got), 3);
    }

    @Test
    public void launcherStartsFullScreenWithTitleStatusScannerAndBanner() {
        // The launch intent comes from the merged manifest, so this checks that the app's launcher
        // entry names this activity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("de.lanrotro.fingerprintlock");
        assertEquals(FingerprintLockActivity.class.getName(), launch.getComponent().getClassName());
        start();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // FLAG_FULLSCREEN is one bit of the flags mask, so it is tested by masking, not by
        // equality.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        Bitmap title = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivTitle)).getDrawable()).getBitmap();
        assertEquals(width, title.getWidth());
        assertEquals(activity.getString(R.string.fingerprintlock_status_scan), status());
        Bitmap frame = ((BitmapDrawable) activity.findViewById(R.id.ivFingerprintScanner).getBackground()).getBitmap();
        // The frame scales linearly with display width from 200 px at 480 px; on a 320 px wide
        // screen it would be (int) (200 * 320 / 480f) = 133.
        assertEquals((int) (200 * width / 480f), frame.getWidth());
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void startsAreCountedAndTheFirstTwoShowHelp() {
        SharedPreferences prefs = Host.appPrefs();
        start();
        // The first start raises the counter to 1 and stamps both first and last start with the
        // same positive value.
        assertEquals(1, prefs.getInt("appStartCounter", 0));
        assertTrue(prefs.getInt("appStartFirst", 0) > 0);
        assertEquals(prefs.getInt("appStartFirst", 0), prefs.getInt("appStartLast", 0));
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.about_dialog_help_title), shadowOf(help).getTitle().toString());
        assertEquals(activity.getString(R.string.about_dialog_help_summary), shadowOf(help).getMessage().toString());
        assertEquals(activity.getString(R.string.dialog_button_close), help.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Storing 1 as the first start makes it distinguishable from the second start's stamp,
        // which must be greater than 1 while leaving appStartFirst untouched.
        prefs.edit().putInt("appStartFirst", 1).commit();
        start();
        assertEquals(2, prefs.getInt("appStartCounter", 0));
        assertEquals(1, prefs.getInt("appStartFirst", 0));
        assertTrue(prefs.getInt("appStartLast", 0) > 1);
        AlertDialog secondHelp = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog object proves that the second start showed help again.
        assertNotSame(help, secondHelp);

        // The third start is the first that looks for new apps (see NewAppsTest). With both
        // networks down it shows nothing, so an unchanged latest dialog proves that no help
        // appears on the third start.
        Host.network(false, false);
        start();
        assertEquals(3, prefs.getInt("appStartCounter", 0));
        assertSame(secondHelp, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tenthStartAsksToRate() {
        // The stored counter is raised on start, so 9 makes this the tenth start, which asks for a
        // rating; the positive button opens the market link.
        Host.appPrefs().edit().putInt("appStartCounter", 9).commit();
        start();
        AlertDialog rate = clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.dialog_ratemarket_question), shadowOf(rate).getMessage().toString());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(activity.getString(R.string.app_marketlink), market.getDataString());

        // 19 makes this the twentieth start, which asks again. Declining closes the dialog and
        // starts nothing.
        Host.appPrefs().edit().putInt("appStartCounter", 19).commit();
        start();
        assertFalse(clickLatestDialog(AlertDialog.BUTTON_NEGATIVE).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void scanRunsTwoSecondsThenAnalysesAndDenies() {
        start();
        touchScanner(MotionEvent.ACTION_DOWN);
        assertEquals(activity.getString(R.string.fingerprintlock_status_scanning), status());
        // A 30 ms vibration and the playing sound mark the start of the scan. The player is read
        // by reflection from the activity's field named mp.
        assertEquals(30, shadowOf(vibrator()).getMilliseconds());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mp")).isPlaying());
        later(1000);
        assertEquals(activity.getString(R.string.fingerprintlock_status_scanning), status());

        // The host's clock runs a little ahead of the timers (steps of 15 ms were seen), so each
        // check comes 100 ms after its step is due.
        later(1100);
        // At about 2.1 s analysis has begun, and the scanner shows three fingerprint pictures in
        // turn, 250 ms apart.
        assertEquals(activity.getString(R.string.fingerprintlock_status_analyze), status());
        assertScannerShows(R.drawable.fingerprint01);
        later(250);
        assertScannerShows(R.drawable.fingerprint02);
        later(250);
        assertScannerShows(R.drawable.fingerprint03);

        // At about 4.1 s the denial replaces the analysis, with a 1000 ms vibration. A further
        // touch while it shows leaves the status unchanged.
        later(1500);
        assertEquals(activity.getString(R.string.fingerprintlock_status_denied), status());
        assertScannerShows(R.drawable.access_denied);
        assertEquals(1000, shadowOf(vibrator()).getMilliseconds());
        touchScanner(MotionEvent.ACTION_DOWN);
        assertEquals(activity.getString(R.string.fingerprintlock_status_denied), status());

        later(2500);
        // About 2.5 s after the result (about 6.6 s in all), the idle status returns and the
        // scanner is cleared.
        assertEquals(activity.getString(R.string.fingerprintlock_status_scan), status());
        assertNull(scannerImage());

        // Leaving while the result shows: its delayed reset must leave the stopped screen alone.
        touchScanner(MotionEvent.ACTION_DOWN);
        // 4.1 s after the touch the denial is showing. The next 2.5 s pass while the activity is
        // stopped, which covers the time at which its reset would run.
        later(4100);
        controller.pause().stop();
        later(2500);
        controller.restart().resume();
        assertEquals(activity.getString(R.string.fingerprintlock_status_scan), status());
    }

    @Test
    public void liftingTheFingerEarlyAbortsTheScan() {
        start();
        touchScanner(MotionEvent.ACTION_DOWN);
        later(1000);
        // Lifting after 1 s, before the 2 s scan ends, aborts the scan and clears the scanner at
        // once.
        touchScanner(MotionEvent.ACTION_UP);
        assertEquals(activity.getString(R.string.fingerprintlock_status_abort), status());
        assertNull(scannerImage());

        // The abort message gives way to the idle status within 0.5 s. The 3 s wait after that
        // shows that no analysis or result follows an aborted scan.
        later(500);
        assertEquals(activity.getString(R.string.fingerprintlock_status_scan), status());
        later(3000);
        assertEquals(activity.getString(R.string.fingerprintlock_status_scan), status());
    }

    @Test
    public void titleTapTogglesAdminSoTheScanGrants() {
        start();
        // A title tap gives a 20 ms vibration and switches admin mode, so the next scan ends
        // granted rather than denied.
        activity.findViewById(R.id.ivTitle).performClick();
        assertEquals(20, shadowOf(vibrator()).getMilliseconds());
        touchScanner(MotionEvent.ACTION_DOWN);
        // Stops before the runnable that quits the process 2 s after the result (at about 6 s).
        later(4100);
        assertEquals(activity.getString(R.string.fingerprintlock_status_granted), status());
        assertScannerShows(R.drawable.access_granted);
    }

    @Test
    public void titleLongPressOpensSettings() {
        start();
        // performLongClick returns true only when a listener consumed the long press.
        assertTrue(activity.findViewById(R.id.ivTitle).performLongClick());
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTurnOffSoundVibrationAndBack() {
        // These values go into the default preferences before start so the activity reads them on
        // creation: sound and vibration off, and the back-button setting on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_general_sound", false)
                .putBoolean("pref_general_vibrate", false)
                .putBoolean("pref_general_backbutton", true).commit();
        start();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        touchScanner(MotionEvent.ACTION_DOWN);
        activity.findViewById(R.id.ivTitle).performClick();
        assertEquals(activity.getString(R.string.fingerprintlock_status_scanning), status());
        // With sound off no player is created, so the field stays null.
        assertNull(ReflectionHelpers.getField(activity, "mp"));
        // Neither the scan touch nor the title tap vibrates.
        assertFalse(shadowOf(vibrator()).isVibrating());

        // With the back-button setting on, back shows no quit dialog (the latest is still the
        // help) and does not finish the activity.
        Host.back(activity, KeyEvent.ACTION_DOWN);
        assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksToQuit() {
        start();
        Host.back(activity, KeyEvent.ACTION_DOWN);
        // Back asks whether to quit. The negative button keeps the app running, and the neutral
        // one finishes it without starting another screen.
        AlertDialog quit = clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.dialog_quitapp), shadowOf(quit).getTitle().toString());
        assertFalse(activity.isFinishing());
        Host.back(activity, KeyEvent.ACTION_DOWN);
        clickLatestDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        start();
        Host.back(activity, KeyEvent.ACTION_DOWN);
        // The positive button quits by way of MoreGamesActivity, flagged with the QuitApp extra,
        // and finishes this activity as well.
        clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoreGamesActivity.class.getName(), more.getComponent().getClassName());
        assertTrue(more.getBooleanExtra("QuitApp", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuSharesOpensMoreAppsAndRates() {
        start();
        // Share wraps an ACTION_SEND plain-text intent in a chooser; the chooser's title and the
        // inner intent are checked in turn.
        shadowOf(activity).clickMenuItem(R.id.menu_sharefriends);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_via), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.share_app_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.app_sharelink), send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_moreapps);
        assertEquals(MoreGamesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_rateapp);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(activity.getString(R.string.app_marketlink), rate.getDataString());
    }
}
