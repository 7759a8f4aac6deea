/*
 * Shows the about screen: onCreate builds the untitled layout and loads an ad banner, and each
 * onResume rescales the about text to the current display width. onStop releases the title image's
 * bitmap if one is held. The options menu and the back key lead to sharing, the more-apps screen,
 * a rating link or finishing the activity. The other lifecycle callbacks only log.
 */
package de.lanrotro.fingerprintlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AboutActivity extends Activity {
    private static final String APP_TAG = "de.lanrotro.fingerprint";

    // Views
    private ImageView ivTitle = null;

    // variables
    private DisplayMetrics getDisplay = new DisplayMetrics();
    /**
     * Display size in pixels, refreshed on every onResume; the scale is the width divided by a
     * 1080-pixel reference width.
     */
    private int getDisplayWidth, getDisplayHeight;
    private float getDisplayScale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(APP_TAG, "onCreate AboutActivity");

        // Must run before setContentView, because the framework rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.about_activity);

		// set up the AdMob banner
		AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onResume() {
		super.onResume();
        Log.i(APP_TAG, "onResume AboutActivity");

        getDisplay = new DisplayMetrics() ;
        getWindowManager().getDefaultDisplay().getMetrics(getDisplay);

        getDisplayWidth = getDisplay.widthPixels ;
        getDisplayHeight = getDisplay.heightPixels ;
        // Example: a 720-pixel-wide display gives 720 / 1080 ≈ 0.667, and 52 × 0.667 ≈ 34.7 is
        // truncated to 34 in the next step; a 1080-pixel display keeps 52.
        getDisplayScale = (float)getDisplayWidth / 1080 ;

        TextView tvAbout = (TextView) findViewById(R.id.tvAbout);
        // setTextSize(float) takes scaled pixels, so the final size follows both this width ratio
        // and the user's font scale.
        tvAbout.setTextSize((int)(52 * getDisplayScale));
	}

    @Override
    public void onPause() {
        super.onPause();
        Log.i(APP_TAG, "onPause AboutActivity");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(APP_TAG, "onStop AboutActivity");

        // Detaches the drawable from the view before recycling its bitmap, so the view never draws
        // a recycled bitmap; the field is cleared so a second onStop skips this block.
        if(ivTitle != null) {
            BitmapDrawable tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
            ivTitle.setImageBitmap(null);
            ivTitle.setImageDrawable(null);
            ivTitle = null;

            if(tmpBitmapDrawable != null) {
                Bitmap tmpBitmap = tmpBitmapDrawable.getBitmap();
                if(tmpBitmap != null && !tmpBitmap.isRecycled()) tmpBitmap.recycle();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(APP_TAG, "onDestroy AboutActivity");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(APP_TAG, "onSaveInstanceState AboutActivity");

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(APP_TAG, "onRestoreInstanceState AboutActivity");
        super.onRestoreInstanceState(savedInstanceState);

    }

    /*
     * Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.defaultmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent = null;
        // Every listed branch starts an activity; the method returns true even for ids not listed
        // here, which marks every item as handled.
        switch (item.getItemId()) {
            case R.id.menu_sharefriends:
                // Plain-text share whose subject, body and chooser title come from string
                // resources formatted with the argument "name".
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject, "name"));
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink, "name"));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via, "name")));
                break;

            case R.id.menu_moreapps:
                intent = new Intent(this, MoreGamesActivity.class);
                startActivity(intent);
                break;

            case R.id.menu_rateapp:
                // Opens the store link from the app_marketlink string in whatever app handles
                // ACTION_VIEW for that URI.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink, "name")));
                startActivity(intent);
                break;


        }
        return true;
    }

    /*
     * Hardware-Key listener
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back finishes this activity and reports the key as unhandled by returning false; any
        // other key gets the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)  {
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event); //normal behaviour for other buttons
        }
    }
}
