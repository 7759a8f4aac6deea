/*
 * Runs a simulated fingerprint scanner screen whose result is decided by a toggle on the title
 * image, not by any sensor data. onCreate counts launches in private preferences and picks at most
 * one of a help dialog, a rating prompt or a new-apps check. onResume rebuilds every view setting,
 * bitmap and both timers, and onStop tears them down again, so the two must stay paired. A press
 * on the scanner view runs the sweep timer, whose finish starts the print timer, whose finish
 * shows granted or denied. The flags isScanning, isChecking and isOutput mark those three phases,
 * and isRunning lets late callbacks skip views that onStop has released.
 */
package de.lanrotro.fingerprintlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.lanrotro.fingerprintlock.helper.MyHelper;
import de.lanrotro.fingerprintlock.helper.MyNewAppsChecker;

public class FingerprintLockActivity extends Activity {

	private static final String APP_TAG = "de.lanrotro.fingerprint";
	/**
	 * Seconds in a day (60*60*24 = 86400), compared against timeNow, which is also in seconds, so
	 * the new-apps check needs at least 86400 seconds since the stored appLastNewMsg time.
	 */
	private static final int newAppCheckDelay = 60 * 60 * 24;

    /**
     * Unix time in whole seconds, fixed when the activity object is built; the int cast holds
     * seconds but would not hold milliseconds.
     */
    private final Integer timeNow = (int) (System.currentTimeMillis() / 1000);
	private int getDisplayWidth;
	private int getDisplayHeight;
	/**
	 * Ratio of the screen width to a 480-pixel reference; every size and margin below multiplies
	 * by it, e.g. a 1080-pixel-wide screen gives 2.25, so the 200x270 scanner becomes 450x607.
	 */
	private float getDisplayScale;
	private DisplayMetrics getDisplay = new DisplayMetrics();
	private ImageView ivTitle = null;
	private TextView tvFingerprintStatus = null;
	private ImageView ivFingerprintScanner = null;
	private int ivFingerprintScannerWidth = 0;
	private int ivFingerprintScannerHeight = 0;
	/**
	 * Sweep timer, built in onResume and nulled in onStop; its total time is kept in the next
	 * field so onTick can split it into halves.
	 */
	private CountDownTimer countdownFingerprintScroller = null;
	private int countdownFingerprintScrollerTime = 0;
	private CountDownTimer countdownFingerprintPrintscan = null;
	/**
	 * Frame index for the print animation, cycled 1, 2, 3 by the print timer and reset to 0 before
	 * each run.
	 */
	private int countdownFingerprintPrintscanCount = 0;
    private boolean prefGeneralVibrate = true;
    private boolean prefGeneralSound = true;
	/**
	 * When true, the Back key is dropped by onKeyDown instead of opening the quit dialog.
	 */
	private boolean prefGeneralBackbutton = false;
	/**
	 * Phase flags: a press starts a scan only when all three are false. isScanning covers the
	 * sweep, isChecking the print animation, isOutput the shown result until it is cleared.
	 */
	private boolean isScanning = false;
	private boolean isChecking = false;
	private boolean isOutput = false;
	private Bitmap imgFingerprint01 = null;
	private Bitmap imgFingerprint02 = null;
	private Bitmap imgFingerprint03 = null;
	private Bitmap imgAccessGranted = null;
	private Bitmap imgAccessDenied = null;
	/**
	 * Flipped by each tap on the title image; at the end of a scan it alone decides whether
	 * granted or denied is shown.
	 */
	private boolean isAdmin = false;
	
	private Typeface layoutFontFace;
	private Vibrator vib = null;
    private Handler handler = new Handler();
	/**
	 * True from onResume until onStop; timer callbacks, delayed runnables and the draw methods
	 * check it, so they leave released views alone and return blank bitmaps.
	 */
	private boolean isRunning = false;
    private Context context = FingerprintLockActivity.this;
	/**
	 * The one media player in use; any old instance is stopped and released before a new one is
	 * created, so only one sound plays at a time.
	 */
	private MediaPlayer mp = null;
	
	// activity's onCreate (if not running); happens when app is launched
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i(APP_TAG, "onCreate FingerprintLockActivity");

		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.fingerprintlock_activity);

        // admob
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // app counters
        MyHelper myHelper = new MyHelper(FingerprintLockActivity.this);
        // Launch statistics live in their own file "app_prefs", apart from the default preferences
        // read in onResume.
        SharedPreferences prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        int prefsStartCounter = prefs.getInt("appStartCounter", 0);
        int prefsStartFirst = prefs.getInt("appStartFirst", 0);
        int prefsLastNewAppCheck = prefs.getInt("appLastNewMsg", 0);
        prefsStartCounter++;
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt("appStartCounter", prefsStartCounter);
        // The first-launch time is written only when none is stored yet, while appStartLast is
        // overwritten on every launch; apply writes in the background.
        if (prefsStartFirst <= 0) {
            prefEditor.putInt("appStartFirst", timeNow);
        }
        prefEditor.putInt("appStartLast", timeNow);
        prefEditor.apply();

        // show help
        if (prefsStartCounter <= 2) {
            AlertDialog.Builder dlgHelp = new AlertDialog.Builder(FingerprintLockActivity.this);
            dlgHelp.setTitle(getResources().getString(R.string.about_dialog_help_title, "name"));
            dlgHelp.setMessage(getResources().getString(R.string.about_dialog_help_summary, "name"));
            dlgHelp.setPositiveButton(getResources().getString(R.string.dialog_button_close, "name"), new OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialogHelp = dlgHelp.create();
            dialogHelp.show();
        }

        // ask to rate
        else if (prefsStartCounter == 10 || prefsStartCounter == 20 || prefsStartCounter == 30) {
            AlertDialog.Builder dlgExit = new AlertDialog.Builder(FingerprintLockActivity.this);
            dlgExit.setIcon(android.R.drawable.ic_dialog_alert);
            dlgExit.setTitle(getResources().getString(R.string.app_name, "name"));
            dlgExit.setMessage(getResources().getString(R.string.dialog_ratemarket_question, "name"));
            dlgExit.setPositiveButton(getResources().getString(R.string.dialog_button_yes, "name"), new OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Yes opens the store link from resources in whatever app handles ACTION_VIEW
                    // for it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink, "name")));
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            dlgExit.setNegativeButton(getResources().getString(R.string.dialog_button_no, "name"), new OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = dlgExit.create();
            dialog.show();
        }

        // check for new apps
        else if (prefsStartCounter >= 2 && myHelper.isNetworkConnected() && newAppCheckDelay + prefsLastNewAppCheck <= timeNow) {
            MyNewAppsChecker myNewAppsChecker = new MyNewAppsChecker(FingerprintLockActivity.this);
            myNewAppsChecker.doRequest(getResources().getString(R.string.app_newjson, "name"));
        }
			
	}
    // activity's onResume
	@Override
	public void onResume() {
		super.onResume();
        Log.i(APP_TAG, "onResume FingerprintLockActivity");

		// get Displaymetrics
        getDisplay = new DisplayMetrics();
        // Metrics are re-read on every resume, so all sizes below follow the width at that moment.
        getWindowManager().getDefaultDisplay().getMetrics(getDisplay);
		getDisplayWidth = getDisplay.widthPixels;
		getDisplayHeight = getDisplay.heightPixels;
		getDisplayScale = ((float) getDisplayWidth / 480);
		
		// try to read custom font
		try {
			// If the asset cannot be loaded, the default typeface is used so drawTitle still has a
			// font.
			layoutFontFace = Typeface.createFromAsset( getAssets(), "fonts/Roboto-Regular.ttf" );
		} catch (Exception e) {
            Log.e(APP_TAG, "Typeface.createFromAsset: " + e);
			layoutFontFace = Typeface.DEFAULT;
		}
		
		// get prefs-activity values
		SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefGeneralSound = prefsSettings.getBoolean("pref_general_sound", true);
        prefGeneralVibrate = prefsSettings.getBoolean("pref_general_vibrate", true);
		prefGeneralBackbutton = prefsSettings.getBoolean("pref_general_backbutton", false);
		
		// view initialized
		isRunning = true;
		
		// get vibrate service
		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		// get title
		ivTitle = (ImageView) findViewById(R.id.ivTitle);
	    ivTitle.setImageBitmap(drawTitle());
	    // A short tap toggles the outcome of the next scan; the 20 ms buzz is the only feedback,
	    // since the title image does not change.
	    ivTitle.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	            // toggle admin mode
	    	   Log.d(APP_TAG,"set admin -> " + (isAdmin ? "false" : "true"));
	    	   if(prefGeneralVibrate==true && vib!=null) vib.vibrate(20);
	    	   isAdmin = !isAdmin;
	         }
	    });
	    
	    // Returning true consumes the long press, so the short-tap listener does not also fire and
	    // toggle isAdmin.
	    ivTitle.setOnLongClickListener(new ImageView.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Log.d(APP_TAG,"longclick -> open settings");
				Intent intent = new Intent(context, PrefsActivity.class);
				startActivity(intent);
				return true;
			}
		});
	    ivTitle.setLongClickable(true);
	    
	    LinearLayout.LayoutParams layoutParams01 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams01.setMargins(0,(int)(50*getDisplayScale),0,(int)(50*getDisplayScale));
		layoutParams01.gravity = Gravity.CENTER_HORIZONTAL;
        ivTitle.setLayoutParams(layoutParams01);
	    
        // get fingerprint status
        tvFingerprintStatus = (TextView) findViewById(R.id.tvFingerprintStatus);
        tvFingerprintStatus.setTypeface(Typeface.MONOSPACE);
        tvFingerprintStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*getDisplayScale);
        tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_scan, "name"));
        
        LinearLayout.LayoutParams layoutParams02 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams02.setMargins(0,0,0,(int)(140*getDisplayScale));
		layoutParams02.gravity = Gravity.CENTER_HORIZONTAL;
        tvFingerprintStatus.setLayoutParams(layoutParams02);
	    
		// draw fingerprint scanner
		ivFingerprintScanner = (ImageView) findViewById(R.id.ivFingerprintScanner);
        ivFingerprintScannerWidth = (int) (200*getDisplayScale);
        ivFingerprintScannerHeight = (int) (270*getDisplayScale);
        // The frame is set as the background, so the setImageBitmap calls for the sweep, prints
        // and result draw over it without replacing it.
        final BitmapDrawable drawableFingerprintscannerBackground = new BitmapDrawable(getResources(), drawFingerprintscannerBackground("#000000"));
        ivFingerprintScanner.setBackgroundDrawable(drawableFingerprintscannerBackground);

        // fingerprintscanner touch event listener
        ivFingerprintScanner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
    			
            	// check on touch down
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	
                	// A press counts only when idle: during a sweep, print animation or shown
                	// result it is ignored, so repeated presses cannot restart the timers.
                	if (!isScanning && !isChecking && !isOutput){
        			
	        			if(prefGeneralVibrate==true && vib!=null) vib.vibrate(30);
	        			
	                	isScanning = true;
	        	        tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_scanning, "name"));

	            		// Any earlier sound is stopped and released first so two players never
	            		// overlap.
	            		if(prefGeneralSound==true) {
	        				if (mp!=null) {
	        					if (mp.isPlaying()) {
	        						mp.stop();
	        				    }
	        					mp.release();
	        					mp = null;
	        				}
	            			mp = MediaPlayer.create(getApplicationContext(), R.raw.fingerprint_scanning);
	        				mp.start();
	        			}
            			
	            		// start scrollanimation
	                	countdownFingerprintScroller.start();

                	}
                	
                	// check on touch up or cancel
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
    			
                	// Lifting or cancelling the touch before the sweep ends aborts the scan; once
                	// onFinish has cleared isScanning, a release no longer aborts and the print
                	// phase runs on.
                	if (isScanning) {
        				
		                countdownFingerprintScroller.cancel();
						ivFingerprintScanner.setImageBitmap(null);
				        tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_abort, "name"));
						// isScanning stays true for these 500 ms, so the abort text stays visible
						// and a new press during that time is ignored.
						handler.postDelayed(new Runnable() { public void run() {
							if (isRunning){
								tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_scan, "name"));
								isScanning = false;
							}
						}}, 500);
	    			
                	}
                	
                }
                // Returning false hands the event on to the view's own touch handling; because the
                // view is long-clickable that handling consumes ACTION_DOWN, which is what makes
                // ACTION_UP and ACTION_CANCEL arrive here.
                return false;
            }
        });
        // Without this the view would not consume the press, and the release that aborts a scan
        // would never reach the listener above.
        ivFingerprintScanner.setLongClickable(true);
        
        // init fingerprint scanner
        isScanning = false;
        isChecking = false;
        isOutput = false;
        
        // draw fingerprint
        imgFingerprint01 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint01), (int) (133*getDisplayScale), (int) (200*getDisplayScale), true);
        imgFingerprint02 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint02), (int) (133*getDisplayScale), (int) (200*getDisplayScale), true);
        imgFingerprint03 = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fingerprint03), (int) (133*getDisplayScale), (int) (200*getDisplayScale), true);
        imgAccessGranted = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.access_granted), (int) (133*getDisplayScale), (int) (141*getDisplayScale), true);
        imgAccessDenied = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.access_denied), (int) (133*getDisplayScale), (int) (141*getDisplayScale), true);
        
        // init scrollanimation
        countdownFingerprintScrollerTime = 2000;
        // Ticks every 10 ms for 2000 ms; the line moves down in the first half and back up in the
        // second. With H = scanner height minus 30 scaled pixels, 1500 ms left gives H -
        // H*500/1000 = H/2, 1000 ms gives H, and 500 ms gives H/2 again; at scale 1, H = 240, so y
        // runs 0 to 240 and back.
        countdownFingerprintScroller = new CountDownTimer(countdownFingerprintScrollerTime, 10) {
             public void onTick(long millisUntilFinished) {
            	 int y = 0;
            	 // countdownFingerprintScrollerTime/2*1 is the midpoint, 1000 ms; the integer
            	 // division is exact because the total is even.
            	 if (millisUntilFinished>countdownFingerprintScrollerTime/2*1){
            		 y = (int) ( ivFingerprintScannerHeight-30*getDisplayScale-(ivFingerprintScannerHeight-30*getDisplayScale)*(millisUntilFinished-(countdownFingerprintScrollerTime/2*1))/(countdownFingerprintScrollerTime/2) );
            	 } else if (millisUntilFinished>0){
            		 y = (int) ( (ivFingerprintScannerHeight-30*getDisplayScale)*(millisUntilFinished)/(countdownFingerprintScrollerTime/2) );
            	 }
            	 // Each tick builds a fresh scanner-sized bitmap holding only the line.
            	 if (isRunning) ivFingerprintScanner.setImageBitmap(drawFingerprintscannerScanning(y));
             }
             // Moves from scanning to checking and chains into the print timer; isScanning is
             // cleared even when stopped, and the null check covers onStop having dropped the
             // print timer.
             public void onFinish() {
            	 isScanning = false;
            	 if (isRunning) {
            		 
            		if(prefGeneralVibrate==true && vib!=null) vib.vibrate(30);
        			tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_analyze, "name"));
            		
        			isChecking = true;
            		
            		countdownFingerprintPrintscanCount = 0;
                	if (countdownFingerprintPrintscan != null) {
                		countdownFingerprintPrintscan.start();
                	}
            	 }
            }
        };
        
        // init fingerprint printscaanimation
        countdownFingerprintPrintscan = new CountDownTimer(countdownFingerprintScrollerTime, 250) {
            public void onTick(long millisUntilFinished) {
           	 	if (isRunning) {
           	 		countdownFingerprintPrintscanCount++;
	            	 if (isRunning) {
	            		 ivFingerprintScanner.setImageBitmap(drawFingerprintscannerPrintscan(countdownFingerprintPrintscanCount));
	            	 }
            		 // After frame 3 the counter goes back to 0, so the next tick's increment
            		 // shows frame 1 again.
            		 if (countdownFingerprintPrintscanCount>=3){
            			 countdownFingerprintPrintscanCount = 0;
		            }	 
           	 }
            }
            // Ends the checking phase and shows the result; isOutput stays true until the delayed
            // runnable below clears it (denied) or the process quits (granted).
            public void onFinish() {
           	 	if (isRunning) {
           	 		 	isChecking = false;
           	 		 	isOutput = true;
           	 		 	
           	 		 	ivFingerprintScanner.setImageBitmap(drawAccess(isAdmin));
           	 		 	
           	 		 	// The scanning sound, if still playing, is stopped before the result sound
           	 		 	// is created below.
           	 		 	if(prefGeneralSound==true) {
           					if (mp!=null) {
       	        				if (mp.isPlaying()) {
       	        					mp.stop();
       	        				}
       	        				mp.release();
       	        				mp = null;
           					}
           	 		 	}
           	 		 	
           	 		 	if (isAdmin) {
           	 		 		// Granted ends the whole process after 2000 ms, with finish() and then
           	 		 		// System.exit(0), unless the screen has been stopped by then.
           	 		 		handler.postDelayed(new Runnable() { public void run() {
           	 		 			if(isRunning){
           	 		 				isOutput = false;
	       	 		 				Log.i(APP_TAG,"Access => quit app");
	       	 		 				finish();
	       	 		 				System.exit(0);
           	 		 			}
           	 		 		}}, 2000);
           	 		 		// Status text, vibration and sound are set right away, while the exit
           	 		 		// waits the 2000 ms posted above.
           	 		 		tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_granted, "name"));
           	 		 		
           	 		 		if(prefGeneralVibrate==true && vib!=null) vib.vibrate(30);
           	 		 		if(prefGeneralSound==true) mp = MediaPlayer.create(getApplicationContext(), R.raw.fingerprint_access_granted);
           	 		 		
           	 		 		// The touch gate stays closed until the app quits.
           	 		 		isOutput = true;
           	 		 	} else {
           	 		 		// Denied returns to the idle screen after 2500 ms by clearing the
           	 		 		// result image, restoring the scan prompt and reopening the touch
           	 		 		// gate; if stopped first, onResume resets the flags instead.
           	 		 		handler.postDelayed(new Runnable() { public void run() {
       	 		 				if(isRunning){
           	 		 				ivFingerprintScanner.setImageBitmap(null);
	       	 		 				tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_scan, "name"));
	       	 		 				isOutput = false;
       	 		 				}
       	 		 			}}, 2500);
           	 		 		tvFingerprintStatus.setText(getResources().getString(R.string.fingerprintlock_status_denied, "name"));

           	 		 		// A one-second vibration marks denial, against the 30 ms buzz used for
           	 		 		// the other steps.
           	 		 		if(prefGeneralVibrate==true && vib!=null) vib.vibrate(1000);
           	 		 		if(prefGeneralSound==true) mp = MediaPlayer.create(getApplicationContext(), R.raw.fingerprint_access_denied);
           	 		 	}

        				// One start call serves both branches; mp stays null when sound is off,
        				// and MediaPlayer.create returns null when it fails, which the null check
        				// also covers.
        				if(prefGeneralSound==true && mp!=null) mp.start();
           	 	}
            }
        };
        
	
	}
	
    // activity's onPause
	@Override
	public void onPause() {
		super.onPause();
        Log.i(APP_TAG, "onPause FingerprintLockActivity");
	}
	
    // activity's onStop
	@Override
	public void onStop() {
		super.onStop();
        Log.i(APP_TAG, "onStop FingerprintLockActivity");
		
		// clean up; pending result callbacks see isRunning and leave the released views alone
		isRunning = false;
		if (mp!=null) {
			if (mp.isPlaying()) {
				mp.stop();
		    }
			mp.release();
			mp = null;
		}
		
		// Timers are cancelled and dropped here and rebuilt in onResume, so a scan running when
		// the screen stops is abandoned, not finished.
		if (countdownFingerprintScroller != null) {
            countdownFingerprintScroller.cancel();
            countdownFingerprintScroller = null;
		}
		if (countdownFingerprintPrintscan != null) {
			countdownFingerprintPrintscan.cancel();
			countdownFingerprintPrintscan = null;
		}
		if (vib != null) {
			vib.cancel();
			vib = null;
		}
		
		// Bitmaps made by the draw methods are recycled here to free their pixel memory; onResume
		// draws new ones, so a resumed screen never reuses them.
		Bitmap tmpBitmap = null;
		BitmapDrawable tmpBitmapDrawable = null;
		
		if (ivTitle != null) {
			tmpBitmapDrawable = (BitmapDrawable) ivTitle.getDrawable();
			
			ivTitle.setImageBitmap(null);
			ivTitle.setImageDrawable(null);
			ivTitle = null;
	
			if (tmpBitmapDrawable!=null) {
				tmpBitmap=tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null) {
					if (!tmpBitmap.isRecycled()) {
						tmpBitmap.recycle();
					}
				}
			}
		}
		if (ivFingerprintScanner != null) {
			// ivFingerprintScanner is non-null only after onResume, which always sets a
			// BitmapDrawable background, so this cast holds.
			tmpBitmapDrawable = (BitmapDrawable) ivFingerprintScanner.getBackground();
			tmpBitmap=tmpBitmapDrawable.getBitmap();
			if (tmpBitmap != null) {
				if (!tmpBitmap.isRecycled()) {
					tmpBitmap.recycle();
				}
			}
			// The image is null if no scan has drawn on it or an abort cleared it, which the null
			// check below covers.
			tmpBitmapDrawable = (BitmapDrawable) ivFingerprintScanner.getDrawable();

			ivFingerprintScanner.setImageBitmap(null);
			ivFingerprintScanner.setImageDrawable(null);
			ivFingerprintScanner = null;
	
			if (tmpBitmapDrawable!=null) {
				tmpBitmap=tmpBitmapDrawable.getBitmap();
				if (tmpBitmap != null) {
					if (!tmpBitmap.isRecycled()) {
						tmpBitmap.recycle();
					}
				}
			}
		}
	}
	
	// activity's onDestroy
	@Override
	protected void onDestroy() {
        super.onDestroy();
        Log.i(APP_TAG, "onDestroy FingerprintLockActivity");
	}
		
	// activity's onSaveInstanceState
	@Override
	protected void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       Log.i(APP_TAG, "onSaveInstanceState FingerprintLockActivity");
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
       Log.i(APP_TAG, "onRestoreInstanceState FingerprintLockActivity");
        super.onRestoreInstanceState(savedInstanceState);
	}
	
	// create options menu
    @Override public boolean onCreateOptionsMenu(Menu menu) {		
		getMenuInflater().inflate(R.menu.defaultmenu, menu);
		return true;
	}
	    
    // handle menu selection
    @Override public boolean onOptionsItemSelected(MenuItem item) {	
		Intent intent;
		
		switch (item.getItemId()) {
			case R.id.menu_sharefriends:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_app_subject, "name"));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_sharelink, "name"));
                startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_via, "name")));
			break;
			
			case R.id.menu_moreapps:
		        intent = new Intent(this, MoreGamesActivity.class);
				startActivity(intent);
			break;
			
			case R.id.menu_rateapp:
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_marketlink, "name")));
			    startActivity(intent);
			break;
			
		}
		return true;
	}
	
    /**
     * Back never reaches super.onKeyDown: it either opens the quit dialog or, with the back-button
     * preference on, is simply dropped.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!prefGeneralBackbutton) {
				quitApp();
			}
			return false;
		}
		return super.onKeyDown(keyCode, msg);
	}
    	
	/**
	 * Three outcomes: yes opens MoreGamesActivity with a QuitApp flag and finishes this one
	 * without a transition animation, no-thanks only finishes, and cancel leaves everything as it
	 * was, since the dialog dismisses itself.
	 */
	public void quitApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_quitapp, "name"));
        builder.setMessage(getResources().getString(R.string.dialog_quitapp_morequestion, "name"));
        
        builder.setPositiveButton(getResources().getString(R.string.dialog_button_yes, "name"), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
      	       Log.d(APP_TAG,"load more apps (user clicked yes)");
        	   Intent intent = new Intent(context, MoreGamesActivity.class);
               intent.putExtra("QuitApp", true);
               startActivity(intent);
               finish();
               overridePendingTransition(0, 0);
           }
        });
        
        builder.setNeutralButton(getResources().getString(R.string.dialog_button_nothanks, "name"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1)  {
            	Log.d(APP_TAG,"quit app");
                finish();
            }
        });
        
        builder.setNegativeButton(getResources().getString(R.string.dialog_button_cancel, "name"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	Log.d(APP_TAG,"cancel quit");
            }
        });
        
        builder.show();
	}
	
	/**
	 * Draws the title banner across the full display width and 90 reference pixels high: a
	 * translucent blue fill, blue lines on the top and bottom edges, and centered text with its
	 * baseline at 60 reference pixels. Called in onResume after isRunning is set; otherwise it
	 * returns a blank bitmap of that size.
	 */
	public Bitmap drawTitle(){
		Bitmap bitmap = Bitmap.createBitmap(getDisplayWidth, (int) (90*getDisplayScale), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		if (isRunning) {
			paint.setAntiAlias(false);
			paint.setColor(Color.parseColor("#79A2CE"));
			paint.setAlpha(100);
			canvas.drawRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
			paint.setColor(Color.parseColor("#79A2CE"));
			paint.setAlpha(250);
			paint.setStrokeWidth(2);
			canvas.drawLine(0, 0, bitmap.getWidth(), 0, paint);
			canvas.drawLine(0, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);
			paint.setAntiAlias(true);
			paint.setAlpha(200);
			paint.setColor(Color.parseColor("#FFFFFF"));
		    paint.setTypeface(layoutFontFace);
		    paint.setFakeBoldText(true);
		    paint.setTextSize(38*getDisplayScale);
		    paint.setTextScaleX(1.25f);
		    paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("FINGERPRINT LOCK", bitmap.getWidth()/2, (int) (60*getDisplayScale), paint);
		}
		
		return bitmap;
	}

	/**
	 * Builds the scanner frame at the scanner size: a 2-pixel rounded border in a colour string
	 * for Color.parseColor, such as the "#000000" passed in onResume, and a faint white fill inset
	 * by 2 pixels. The corner radius is a fixed 15 pixels, not scaled.
	 */
	public Bitmap drawFingerprintscannerBackground(String bordercolor) {
		Bitmap bitmap = Bitmap.createBitmap(ivFingerprintScannerWidth, ivFingerprintScannerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		
		if (isRunning) {
			paint.setAntiAlias(true);
			paint.setColor(Color.parseColor(bordercolor));
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), 15, 15, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#FFFFFF"));
			paint.setAlpha(75);
			canvas.drawRoundRect(new RectF(2, 2, bitmap.getWidth()-2, bitmap.getHeight()-2), 15, 15, paint);
		}
		
		return bitmap;
	}
	
	/**
	 * Draws only the sweep line on a transparent scanner-sized bitmap, 9 pixels thick and 2 pixels
	 * in from each side, at y + 15; the frame stays visible because it is the view's background.
	 */
	public Bitmap drawFingerprintscannerScanning(int y){
		Bitmap bitmap = Bitmap.createBitmap(ivFingerprintScannerWidth, ivFingerprintScannerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		if (isRunning) {
			paint.setColor(Color.parseColor("#00FFFF"));
			paint.setAlpha(125);
			paint.setStrokeWidth(9);
			canvas.drawLine(2, y+15, bitmap.getWidth()-2, y+15, paint);
		}
		
		return bitmap;
	}
	
	/**
	 * Shows print frame n (1, 2 or 3) centered in the scanner; any other n gives a transparent
	 * bitmap. Centering uses imgFingerprint01's size, valid because all three frames are scaled
	 * alike; at scale 1 the offset is (200-133)/2 = 33 and (270-200)/2 = 35.
	 */
	public Bitmap drawFingerprintscannerPrintscan(int n){
		Bitmap bitmap = Bitmap.createBitmap(ivFingerprintScannerWidth, ivFingerprintScannerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		if (isRunning) {
			paint.setAlpha(150);
			int x = (bitmap.getWidth()-imgFingerprint01.getWidth())/2;
			int y = (bitmap.getHeight()-imgFingerprint01.getHeight())/2;
			if (n==1){
				canvas.drawBitmap(imgFingerprint01, x, y, paint);
			} else if (n==2){
				canvas.drawBitmap(imgFingerprint02, x, y, paint);
			} else if (n==3){
				canvas.drawBitmap(imgFingerprint03, x, y, paint);
			}
		}
		
		return bitmap;
	}
	
	/**
	 * Same pattern for the result: true draws the granted image, false the denied one, both
	 * centered by the granted image's size since they share 133x141 reference pixels; at scale 1
	 * the offset is (33, 64).
	 */
	public Bitmap drawAccess(boolean access){
		Bitmap bitmap = Bitmap.createBitmap(ivFingerprintScannerWidth, ivFingerprintScannerHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		if (isRunning) {
			paint.setAlpha(175);
			int x = (bitmap.getWidth()-imgAccessGranted.getWidth())/2;
			int y = (bitmap.getHeight()-imgAccessGranted.getHeight())/2;
			if (access){
				canvas.drawBitmap(imgAccessGranted, x, y, paint);
			} else {
				canvas.drawBitmap(imgAccessDenied, x, y, paint);
			}
		}
		
		return bitmap;
	}
	
}
