/*
 * Shows a settings screen whose preference entries are inflated from the preferences layout
 * resource by addPreferencesFromResource in onCreate.
 */
package de.lanrotro.fingerprintlock;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity {
    private static final String APP_TAG = "de.lanrotro.ghostradar";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(APP_TAG, "PrefsActivity");
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.preferences);

 	}
}
