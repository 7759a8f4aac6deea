/*
 * Shows a web page listing more apps in a full-window WebView, and falls back to a bundled offline
 * page with a toast when loading fails. onCreate reads the QuitApp flag from the launching intent,
 * and onKeyDown uses that flag to decide whether back closes the screen. The WebView is configured
 * and the page reloaded on every onResume.
 */
package de.lanrotro.fingerprintlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MoreGamesActivity extends Activity {
	private static final String APP_TAG = "de.lanrotro.fingerprint";
	
	/**
	 * When true, the back key gets the default Activity handling instead of the explicit finish in
	 * onKeyDown.
	 */
	private boolean isQuitApp = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(APP_TAG, "onCreate MoreGamesActivity");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.webview_activity);

        Intent intent = getIntent();
        Bundle bnd = intent.getExtras();
        // Without extras the flag stays false.
        if (bnd != null) isQuitApp = bnd.getBoolean("QuitApp", false);

        if(isQuitApp) {
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        Log.i(APP_TAG, "onResume MoreGamesActivity");

		WebView wvBrowser = (WebView) findViewById(R.id.wvBrowser);
		// Setting a client keeps link navigation inside this WebView and lets loading errors be
		// handled here.
		wvBrowser.setWebViewClient(new WebViewClient()
		{
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	        {
	            Log.d(APP_TAG, "webview-error: " + errorCode);
	            // The offline page is loaded from the app's assets, so it shows without a network
	            // connection.
	            view.loadUrl("file:///android_asset/html/offline.html");
                Toast.makeText(context, getResources().getString(R.string.app_moreappsbydeveloper_offline, "name"),Toast.LENGTH_LONG).show();
	        }
		});
		wvBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		wvBrowser.getSettings().setJavaScriptEnabled(true);
		wvBrowser.getSettings().setSupportMultipleWindows(false);
		wvBrowser.getSettings().setSupportZoom(false);
		wvBrowser.setScrollbarFadingEnabled(true);
		wvBrowser.setVerticalScrollBarEnabled(false);
		// Servers see the log tag string as the user agent instead of the WebView default.
		wvBrowser.getSettings().setUserAgentString(APP_TAG);
		
		wvBrowser.loadUrl(getResources().getString(R.string.app_moreappsbydeveloper, "name"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
        Log.i(APP_TAG, "onPause MoreGamesActivity");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        Log.i(APP_TAG, "onStop MoreGamesActivity");
		
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.i(APP_TAG, "onDestroy MoreGamesActivity");
		
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        Log.i(APP_TAG, "onSaveInstanceState MoreGamesActivity");
		
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(APP_TAG, "onRestoreInstanceState MoreGamesActivity");
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	/**
	 * Initialized during construction, before onCreate runs, and used by the error callback as the
	 * toast's context.
	 */
	private Context context = this;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        // Example: with QuitApp false, back calls finish() and returns false; with QuitApp true,
        // it falls through to super.onKeyDown.
        if(keyCode == KeyEvent.KEYCODE_BACK && !isQuitApp)  {
            finish();
			return false;
        }
        else  {
            return super.onKeyDown(keyCode, event); //normal behaviour for other buttons
        }
    }
}
