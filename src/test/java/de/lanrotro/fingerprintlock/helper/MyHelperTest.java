/*
 * Tests MyHelper's network check, picture sampling and cropping, filename lookup by content URI,
 * and number parsing from preference strings, with a real Activity as the helper's context.
 * Network state comes from Host.network. Pictures are written as PNGs into a temporary folder for
 * each test and decoded back. Filenames come from a content provider registered only for this
 * test. Native graphics make setPixel and getPixel hold real values, so crop positions can be told
 * apart by colour.
 */
package de.lanrotro.fingerprintlock.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import de.lanrotro.fingerprintlock.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MyHelper helper;

    @Before
    public void setUp() {
        // A plain Activity is enough as context, and the helper is built anew for every test.
        helper = new MyHelper(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void networkIsConnectedByWifiOrMobile() {
        Host.network(false, false);
        // Either network alone counts as connected; only both down gives false.
        assertFalse(helper.isNetworkConnected());
        Host.network(true, false);
        assertTrue(helper.isNetworkConnected());
        Host.network(false, true);
        assertTrue(helper.isNetworkConnected());
    }

    /** An 800 x 200 picture of 3 x 3 fields, coloured by column (red) and row (blue). */
    private String writePicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 200; y++) {
                // Integer division makes three bands each way. Columns 0-266, 267-533 and 534-799
                // give red 0, 100 and 200; rows 0-66, 67-133 and 134-199 give the same blues. For
                // example x = 400 gives 1200 / 800 = 1, so red 100.
                picture.setPixel(x, y, Color.rgb(x * 3 / 800 * 100, 0, y * 3 / 200 * 100));
            }
        }
        File file = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void samplePictureSamplesByPowersOfTwoAndCropsAtTheAnchors() throws Exception {
        String file = writePicture();
        Bitmap sampled = helper.samplePicture(file, 100, 50);
        // The test expects a factor of 2 for 100 x 50 (400 x 100) and full size for width 500,
        // where one halving to 400 would fall short of the requested width.
        assertEquals(400, sampled.getWidth());
        assertEquals(100, sampled.getHeight());
        assertEquals(800, helper.samplePicture(file, 500, 50).getWidth());

        // An exact 100 x 30 crop at an anchor lands in one field. Left-top has its centre in the
        // first field (black), the overload taking true is expected to crop at the centre (100, 0,
        // 100), and right-bottom lands in the last field (200, 0, 200).
        Bitmap leftTop = helper.samplePicture(file, 100, 30, MyHelper.PICTURECROP_LEFT, MyHelper.PICTURECROP_TOP);
        assertEquals(100, leftTop.getWidth());
        assertEquals(30, leftTop.getHeight());
        assertEquals(Color.rgb(0, 0, 0), centre(leftTop));
        assertEquals(Color.rgb(100, 0, 100), centre(helper.samplePicture(file, 100, 30, true)));
        assertEquals(Color.rgb(200, 0, 200), centre(helper.samplePicture(file, 100, 30, MyHelper.PICTURECROP_RIGHT, MyHelper.PICTURECROP_BOTTOM)));
    }

    @Test
    public void getFilenameReadsTheDataColumnOfTheFirstRow() {
        // Registers a provider under the authority pictures for this test only, and its path picks
        // the case. /none has the data column but no rows, /nodata has rows without that column,
        // and any other path gives two rows.
        ShadowContentResolver.registerProviderInternal("pictures", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                if (uri.getPath().equals("/none")) return new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                MatrixCursor cursor = new MatrixCursor(uri.getPath().equals("/nodata") ? new String[] {"_id", "_size"} : new String[] {"_id", MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[] {1, "/sdcard/first.jpg"});
                cursor.addRow(new Object[] {2, "/sdcard/second.jpg"});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // Only the first row's data value is returned. An unknown authority, an empty cursor and a
        // missing column each give null rather than an exception.
        assertEquals("/sdcard/first.jpg", helper.getFilename(Uri.parse("content://pictures/1")));
        assertNull(helper.getFilename(Uri.parse("content://nobody/1")));
        assertNull(helper.getFilename(Uri.parse("content://pictures/none")));
        assertNull(helper.getFilename(Uri.parse("content://pictures/nodata")));
    }

    @Test
    public void prefsStringToIntTakesOnlyPlainNumbersUpToMax() {
        // Surrounding spaces are trimmed, but leading zeros give 0. The one-argument form accepts
        // 42 but rejects 101, and an explicit limit of 5 accepts 5 but not 6.
        assertEquals(42, MyHelper.getPrefsStringToInt("  42 "));
        assertEquals(0, MyHelper.getPrefsStringToInt("101"));
        assertEquals(0, MyHelper.getPrefsStringToInt("007"));
        assertEquals(5, MyHelper.getPrefsStringToInt("5", 5));
        assertEquals(0, MyHelper.getPrefsStringToInt("6", 5));
    }
}
