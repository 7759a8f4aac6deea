/*
 * Utility methods bound to one activity: a network check, file decoding with subsampling and
 * optional cropping, resolving a content URI to a file path, and parsing small integers from
 * preference strings. samplePicture calls the static inSampleSize to pick a decode factor, then
 * cropPicture when crop anchors are given. The activity supplies system services and the content
 * resolver.
 */
package de.lanrotro.fingerprintlock.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class MyHelper {
    private static final String APP_TAG = "de.lanrotro.helper";

    // constants
    public static final int PICTURECROP_TOP = 0;
    /**
     * Crop anchors per axis: 0 keeps the top or left edge, 1 centers, 2 aligns right or bottom; -1
     * in samplePicture means no crop.
     */
    public static final int PICTURECROP_LEFT = 0;
    public static final int PICTURECROP_CENTER = 1;
    public static final int PICTURECROP_RIGHT = 2;
    public static final int PICTURECROP_BOTTOM = 2;

    // Settings
    private Activity activity = null;

    public MyHelper(Activity activity) {
        Log.d(APP_TAG, "init");
        this.activity = activity;
    }

    public boolean isNetworkConnected() {
        boolean result = false;
        boolean bWifi = false;
        boolean bMobile = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only networks whose type name is WIFI or MOBILE, in any letter case, count; a connected
        // network of another type leaves the result false.
        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    bWifi = true;
                    Log.d(APP_TAG, "connection found: wifi");
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    bMobile = true;
                    Log.d(APP_TAG, "connection found: mobile");
                }
            }
        }

        if (bWifi || bMobile) {
            result = true;
        }

        return result;
    }

    public Bitmap samplePicture(String f, int w, int h) {
        return samplePicture(f, w, h, -1, -1);
    }

    public Bitmap samplePicture(String f, int w, int h, boolean b) {
        // true crops centered on both axes; false decodes without cropping.
        return (b) ? samplePicture(f, w, h, PICTURECROP_CENTER, PICTURECROP_CENTER) : samplePicture(f, w, h, -1, -1);
    }

    public Bitmap samplePicture(String f, int w, int h, int cx, int cy) {
        Log.d(APP_TAG, "samplePicture(f=" + f + "/ w=" + w + " / h=" + h + " / cx=" + cx + " / cy=" + cy + ")");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the file's width and height into options, so the sample
        // factor can be chosen before pixels are allocated.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(f, options);

        options.inSampleSize = inSampleSize(options, w, h);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(f, options);

        if(cx != -1 && cy != -1) bitmap = cropPicture(bitmap, w, h, cx, cy);

        return bitmap;
    }

    public Bitmap cropPicture(Bitmap bitmap, int w, int h, int cx, int cy) {
        // Skips cropping when w or h is 0 or the bitmap already has exactly that size. The window
        // must lie inside the bitmap, since Bitmap.createBitmap rejects a region past its edges.
        if(w != 0 && h != 0 && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
            Log.d(APP_TAG, "cropPicture(w=" + w + " / h=" + h + " / cx=" + cx + " / cy=" + cy + ")");

            int x = 0;
            int y = 0;

            switch(cx) {
                // Example: a 2000×1500 bitmap cropped to 1000×750 centered gives x = 1000 − 500 =
                // 500 and y = 750 − 375 = 375. Anchor 0, or any unlisted value, leaves the offset
                // at 0.
                case PICTURECROP_CENTER: x = (int)((float)bitmap.getWidth() / 2 - (float)w / 2);
                    break;
                case PICTURECROP_RIGHT: x = bitmap.getWidth() - w;
            }
            switch(cy) {
                case PICTURECROP_CENTER: y = (int)((float)bitmap.getHeight() / 2 - (float)h / 2);
                    break;
                case PICTURECROP_BOTTOM: y = bitmap.getHeight() - h;
            }

            bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
        } else {
            Log.d(APP_TAG, "cropPicture(w=" + w + " / h=" + h + " / cx=" + cx + " / cy=" + cy + ") -> false");
        }

        return bitmap;
    }

    public String getFilename(Uri uri) {
        Log.d(APP_TAG, "getFilename()");
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
        String filename = null;
        if(cursor != null) {
            // Only the first row's DATA column is read, when there is a row with that column.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) filename = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        return filename;
    }

    public static int inSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        Log.d(APP_TAG, "inSampleSize()");
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles the factor while both halved sides divided by it stay above the request.
        // Example: 4000×3000 with 1000×750 requested gives halves 2000 and 1500; at 1 both exceed,
        // so the factor becomes 2; at 2, 2000/2 = 1000 is not above 1000, so 2 is returned and the
        // decode is about 2000×1500.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    // represent Preference-String in a Integer
    public static int getPrefsStringToInt(String s) {
        return getPrefsStringToInt(s, 100);
    }

    public static int getPrefsStringToInt(String s, int max) {
        int returnInt = 0;
        s = s.trim();

        // Returns the first i from 0 to max whose decimal text equals the trimmed string, else 0;
        // so " 7 " gives 7, while "07", "-3", or "150" with max 100 give 0. A null string throws
        // at trim.
        for(int i=0; i<=max; i++) {
            if(Integer.toString(i).equals(s)) {
                returnInt = i;
                Log.d(APP_TAG, "getPrefsStringToInt(s=" + s + " / i=" + Integer.toString(i) + ")");
                break;
            }
        }

        return returnInt;
    }
}
