/*
 * Static helpers for an Android app: bitmap scaling, EXIF-based rotation and circular or rounded
 * cropping; font assignment across view trees from typefaces loaded lazily from assets; device,
 * version, network, location and screen queries; and analytics hits sent through one shared
 * Tracker. App preferences and the app rating are stored as JSON strings under fixed keys in the
 * default data store. getAppPreferencesFromLocal seeds the store from the profile when it is
 * empty. updateAppPreferencesInLocal compares modified times to either push the local copy to the
 * server or overwrite it with the server copy. The font helpers depend on createFontTypeFaces
 * having run with a non-null Activity; otherwise the cached typefaces stay null.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.profile.JAppPreferences;
import in.mpower.getactive.mapp.android.common.profile.JAppRating;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.IOException;

public class AndroidUtils {
    /**
     * Font choices; MEGA is also the fallback getTypeFace returns for any value it does not match,
     * including null.
     */
    public static enum Font {
        MEGA, OPENSANS, CABIN, MONT_B, CABIN_B;
    }

    /**
     * Circular default avatar shared by getDefaultUserImage and getDefaultUserImageDrawable; it is
     * built on first use and then reused, since it lives in a static field.
     */
    private static Bitmap defaultUserImage = null;

    /**
     * Only spaces are percent-encoded and every other character is left as is, e.g. "my pic.jpg"
     * becomes "my%20pic.jpg".
     */
    public static String encodeUri(String uri) {
        return uri.replaceAll(" ", "%20");
    }

    /**
     * Shrinks the image so its longer side is 400 px, keeping the aspect ratio; images already
     * within 400x400 come back as the same instance. Example: 800x600 gives ratio 0.5 and 400x300;
     * 300x900 gives ratio 400/900 and 133x400 after truncation.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float aspectRatio = (float) width / height;
        if (width <= 400 && height <= 400)
            return bitmap;
        float ratio = aspectRatio >= 1 ? 400f / width : 400f / height;
        return Bitmap.createScaledBitmap(bitmap, (int) (width * ratio), (int) (height * ratio), false);
    }

    /**
     * Fits the image into a 250 px box by its longer side and rounds the other side; smaller
     * images still go through createScaledBitmap at their own size. Example: 1000x500 becomes
     * 250x125, and a square 600x600 takes the else branch and becomes 250x250.
     */
    public static Bitmap scaleProfilePic(Bitmap image) {

        if (image == null) {
            return null;
        }
        final int THUMBSIZE_PX = 250;

        int width = image.getWidth(), height = image.getHeight();

        if (width > height) {
            if (width > THUMBSIZE_PX) {
                height = Math.round(height * ((float) THUMBSIZE_PX / width));
                width = THUMBSIZE_PX;
            }
        } else {
            if (height > THUMBSIZE_PX) {
                width = Math.round(width * ((float) THUMBSIZE_PX / height));
                height = THUMBSIZE_PX;
            }
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Resolves a content URI to a filesystem path through the MediaStore DATA column; the finally
     * block closes the cursor even when reading throws.
     */
    public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        String result;
        Cursor cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            // Only the first row's DATA column is read. A null or empty cursor, or a missing
            // column, falls back to the URI's own path.
            try {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                result = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : contentUri.getPath();
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the EXIF orientation tag of the file at path; a file without the tag reports
     * ORIENTATION_NORMAL, and reading the file can raise IOException.
     */
    public static int getBitmapOrientation(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * Only the two plain flips and the 90/180/270 rotations change anything; transpose,
     * transverse, undefined, normal and unknown values all return the input bitmap itself.
     */
    public static Bitmap performBitmapOrientation(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                return bitmap;
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flip(bitmap, true, false);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(bitmap, 180);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flip(bitmap, false, true);
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(bitmap, 270);
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return bitmap;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return bitmap;
            default:
                return bitmap;
        }
    }

    /**
     * Rotates through a matrix, and createBitmap sizes the result to the rotated bounds, so 90 and
     * 270 swap width and height (400x300 becomes 300x400); filter=true smooths the resampled
     * pixels.
     */
    public static Bitmap rotate(Bitmap b, float degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        return bitmap;
    }

    /**
     * A scale of -1 mirrors along that axis; with both flags false the result is an unmirrored
     * copy of the same size.
     */
    public static Bitmap flip(Bitmap b, boolean horizontal, boolean vertical) {
        Matrix m = new Matrix();
        m.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    /**
     * Picks a power-of-two decode factor from options.outWidth/outHeight, which must already be
     * set, for example by a decode with inJustDecodeBounds. Example: 2000x1500 with a 500x500
     * request has halves 1000 and 750; factor 1 passes (1000>500, 750>500) and doubles to 2, then
     * 500>500 fails, so 2 is returned and the decode gives 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // When the image already fits within the request, the factor stays 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight &&
                    (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Example: at density 1.5, 3 dp gives 4.5, which rounds to 5 px.
     */
    public static int dpToPx(int dp, Context ctx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Builds a full-width view 1 dp tall, painted with the theme's listDivider drawable.
     */
    public static View getHorizontalDivider(Context context) {
        View v = new View(context);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1, context)));
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable divider = ta.getDrawable(0);
        // The TypedArray is recycled right after the drawable is read from it; the drawable itself
        // remains in use.
        ta.recycle();
        v.setBackgroundDrawable(divider);
        return v;
    }

    /**
     * Decodes the resource, makes a mutable copy and draws the text on it in white at 14 dp,
     * centred horizontally and about a third of the way down.
     */
    public static Bitmap drawTextToBitmap(Context gContext,
                                          int gResId,
                                          String gText) {
        Resources resources = gContext.getResources();
        Bitmap bitmap;

        float scale = resources.getDisplayMetrics().density;

        bitmap = BitmapFactory.decodeResource(resources, gResId);

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
        // set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // new antialised Paint
        paint.setColor(Color.WHITE);
        // text size in pixels
        paint.setTextSize((int) (14 * scale));
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        // draw text horizontally centered, in the upper part of the Canvas
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        // The baseline is a third of bitmap height plus text height; a 300 px bitmap with 30 px
        // tall text gives y=110.
        int y = (bitmap.getHeight() + bounds.height()) / 3;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

    /**
     * Draws an opaque rounded rectangle as a mask, with cornerWidth as both corner radii. SRC_IN
     * then draws the source only where the mask is, so the bitmap is kept inside the rounded shape
     * and the corners stay transparent. The mask colour itself never shows.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int cornerWidth) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = cornerWidth;

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * A network that is still connecting already counts as online.
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * A null context gives null; otherwise the system ID is returned upper-cased.
     */
    public static String getAndroidID(Context ctx) {
        if (ctx == null) {
            return null;
        }
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
    }

    /**
     * Returns -1 for a null context or when the app's own package cannot be found.
     */
    public static int getAppVersionCode(Context ctx) {
        if (ctx == null) {
            return -1;
        }

        PackageInfo pInfo = null;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        return pInfo != null ? pInfo.versionCode : -1;
    }

    /**
     * A null context gives null, but a failed package lookup gives the fixed string "2.0".
     */
    public static String getAppVersion(Context ctx) {
        if (ctx == null) {
            return null;
        }
        PackageInfo pInfo = null;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return pInfo != null ? pInfo.versionName : "2.0";
    }

    /**
     * Device model and OS release, joined by an underscore.
     */
    public static String getOSVersion() {
        return android.os.Build.MODEL + "_" + android.os.Build.VERSION.RELEASE;
    }

    public static boolean isAndroidMOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Walks the view tree depth-first, sets one typeface on every EditText, Button and TextView,
     * and recurses into nested ViewGroups; other views are left alone. Edit texts and buttons are
     * TextViews, so every branch ends in the same setTypeface call.
     */
    public static void changeFonts(Activity activity, ViewGroup root, Font font) {
        if (root == null) {
            return;
        }
        createFontTypeFaces(activity);
        // Passing null skips loading, so this line relies on the createFontTypeFaces call above;
        // with a null activity the cached typefaces may still be null.
        Typeface typeFace = getTypeFace(null, font);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof AppCompatEditText) {
                ((EditText) v).setTypeface(typeFace);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(typeFace);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(typeFace);
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(typeFace);
            } else if (v instanceof ViewGroup) {
                changeFonts(activity, (ViewGroup) v, font);
            }
        }
    }

    /**
     * Same walk as changeFonts, except that a String tag on a view picks the typeface by name
     * through getTFFromTag and overrides font; untagged views get font.
     */
    public static void changeFontsWithTags(Activity activity, ViewGroup root, Font font) {
        if (root == null) {
            return;
        }
        createFontTypeFaces(activity);
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            Typeface tf = null;
            if (v.getTag() != null && v.getTag() instanceof String) {
                tf = getTFFromTag((String) v.getTag());
            } else {
                tf = getTypeFace(null, font);
            }
            if (v instanceof AppCompatEditText) {
                ((EditText) v).setTypeface(tf);
            } else if (v instanceof EditText) {
                ((EditText) v).setTypeface(tf);
            } else if (v instanceof Button) {
                ((Button) v).setTypeface(tf);
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(tf);
            } else if (v instanceof ViewGroup) {
                changeFontsWithTags(activity, (ViewGroup) v, font);
            }
        }
    }

    /**
     * Maps the tags mega, opensans, cabin and mont_b to cached typefaces; every other tag, cabin_b
     * included, gets the mega typeface.
     */
    private static Typeface getTFFromTag(String tag) {

        Typeface tf = null;
        if (tag.equals("mega")) {
            tf = megaTF;
        } else if (tag.equals("opensans")) {
            tf = opensansTF;
        } else if (tag.equals("cabin")) {
            tf = cabinTF;
        } else if (tag.equals("mont_b")) {
            tf = montBTF;
        } else {
            tf = megaTF;
        }
        return tf;
    }

    /**
     * Store key for the JSON-serialised preferences, shared by the save and load methods below.
     */
    private static final String KEY_GA_LOCAL_APP_PREFERENCES = "KEY_GA_LOCAL_APP_PREFERENCES";

    public static void saveAppPreferencesToLocal(JAppPreferences pref) {
        saveAppPreferencesToLocal(pref, false);
    }

    /**
     * With updateModifiedTime the timestamp is set to now before saving, so this copy counts as
     * newer in the comparison in updateAppPreferencesInLocal. A serialisation failure is only
     * printed, and nothing is stored.
     */
    public static void saveAppPreferencesToLocal(JAppPreferences pref, boolean updateModifiedTime) {
        if (updateModifiedTime) {
            pref.setLastModifiedTime(System.currentTimeMillis());
        }
        try {
            DataStoreManager.saveToDefault(KEY_GA_LOCAL_APP_PREFERENCES, JSONAdapter.toJSON(pref));
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
    }

    /**
     * When logged out, this returns a fresh default object without touching the store. When logged
     * in with nothing stored, it saves the profile's preferences (or a new default) under the key
     * and returns them, so the next call reads them from the store. A parse or serialisation
     * failure falls through to a fresh default.
     */
    public static JAppPreferences getAppPreferencesFromLocal() {
        if (AuthManager.getInstance().isLoggedIn()) {
            DataStoreManager.StoredItem storedItem = DataStoreManager.getFromDefault(KEY_GA_LOCAL_APP_PREFERENCES);
            try {
                if (storedItem.getData() == null) {
                    JAppPreferences pref = ProfileDataManager.getInstance().getData(null).getAppPreferences();
                    if (pref == null) {
                        pref = new JAppPreferences();
                    }
                    DataStoreManager.saveToDefault(KEY_GA_LOCAL_APP_PREFERENCES, JSONAdapter.toJSON(pref));
                    return pref;
                } else {
                    return JSONAdapter.toObject((String) storedItem.getData(), JAppPreferences.class);
                }
            } catch (DataAdapterException e) {
                e.printStackTrace();
            }
        }
        return new JAppPreferences();
    }

    /**
     * Reconciles by last modified time. A negative server time, or one older than the local time,
     * pushes the local copy to the server; an equal or newer server time overwrites the local
     * copy. Example: server 100 and local 200 pushes local, while server 200 and local 200 saves
     * the server copy locally.
     */
    public static void updateAppPreferencesInLocal(UserProfile serverData) {
        JAppPreferences localPref = getAppPreferencesFromLocal();
        if (localPref == null || serverData == null || serverData.getAppPreferences() == null) {
            return;
        }
        if (serverData.getAppPreferences().getLastModifiedTime() < 0 ||
                serverData.getAppPreferences().getLastModifiedTime() < localPref.getLastModifiedTime()) {
            // update server
            updateAppPreferencesToServer(localPref);
        } else {
            // update local
            saveAppPreferencesToLocal(serverData.getAppPreferences(), false);
        }
    }

    /**
     * Request body that wraps the preferences for the update endpoint; isValid reports true
     * whatever it holds, including a null appPreferences.
     */
    public static class UpdateAppPrefRequest extends JSONAdapter {
        private JAppPreferences appPreferences = null;

        public UpdateAppPrefRequest() {
        }

        public UpdateAppPrefRequest(JAppPreferences appPreferences) {
            this.appPreferences = appPreferences;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }

    static final String APP_V1_DATA_SERVER_DOMAIN = "https://www.app.example/api/0.1/";
    /**
     * Profile update endpoint that updateAppPreferencesToServer posts to.
     */
    static final String URL_UPDATE_APPPREF = APP_V1_DATA_SERVER_DOMAIN + "user/data/profile/update";

    /**
     * Builds a user-mode POST that carries the preferences, runs it through DataDownloadManager
     * and reads the status once download returns. It returns 1 for success with a non-null body
     * and 0 for anything else; updateAppPreferencesInLocal does not use this result.
     */
    public static Integer updateAppPreferencesToServer(JAppPreferences appPref) {

        UpdateAppPrefRequest updatePrefilesRequest = new UpdateAppPrefRequest(appPref);
        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(URL_UPDATE_APPPREF, null);
        builder.asUserMode()
                .method(HTTP_METHOD.POST)
                .postUserDataParameter(updatePrefilesRequest);
        DataDownloadManager.DownloadRequest req = builder.build();

        DataDownloadManager.DownloadStatus dlStatus = DataDownloadManager.getInstance().download(req);
        if (dlStatus.isSuccess() && dlStatus.data != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Typeface cache shared by every font helper; createFontTypeFaces loads each field from assets
     * the first time it finds that field null, and the value then stays.
     */
    private static Typeface megaTF = null;

    private static Typeface opensansTF = null;

    private static Typeface cabinTF = null, montBTF = null, cabinBTF = null;

    /**
     * A null activity loads nothing, so any typeface still null stays null for getTypeFace to
     * return.
     */
    private static void createFontTypeFaces(Activity a) {
        if (a == null) {
            return;
        }
        if (megaTF == null) {
            megaTF = Typeface.createFromAsset(a.getAssets(), "fonts/Megaphone_Regular.OTF");
        }
        if (opensansTF == null) {
            opensansTF = Typeface.createFromAsset(a.getAssets(), "fonts/OpenSans-Regular.ttf");
        }
        if (cabinTF == null) {
            cabinTF = Typeface.createFromAsset(a.getAssets(), "fonts/Cabin-Regular.ttf");
        }
        if (montBTF == null) {
            montBTF = Typeface.createFromAsset(a.getAssets(), "fonts/Montserrat-Bold.ttf");
        }
        if (cabinBTF == null) {
            cabinBTF = Typeface.createFromAsset(a.getAssets(), "fonts/Cabin-Bold.ttf");
        }
    }

    /**
     * Returns the cached typeface for f and loads the cache first only when an activity is given;
     * MEGA, null and unmatched values get the mega typeface.
     */
    public static Typeface getTypeFace(Activity activity, Font f) {
        if (activity != null) {
            createFontTypeFaces(activity);
        }
        if (Font.OPENSANS == f) {
            return opensansTF;
        } else if (Font.CABIN == f) {
            return cabinTF;
        } else if (Font.MONT_B == f) {
            return montBTF;
        } else if (Font.CABIN_B == f) {
            return cabinBTF;
        }
        return megaTF;
    }

    /**
     * Crops the bitmap to a circle on a canvas enlarged by borderWidth, then optionally strokes a
     * border ring; a null or recycled bitmap gives null. Example: 100x80 with border 10 gives a
     * 110x90 canvas, centre (55,45) and radius 45. The ring is drawn at radius 40 with stroke 10,
     * covering 35 to 45, so it stays inside the circle.
     */
    public static Bitmap getCircularBitmapWithBorder(Bitmap bitmap, int borderWidth, int borderColor) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        final int width = bitmap.getWidth() + borderWidth;
        final int height = bitmap.getHeight() + borderWidth;

        //Bitmap with specified width/height for painting the bitmap
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        //Initializing shader
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        //Paint object with anti aliasing enabled (to make edges smoother)
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The CLAMP shader paints the bitmap from the canvas origin, so the canvas area beyond the
        // image repeats the image's edge pixels inside the circle.
        paint.setShader(shader);

        //Instantiating canvas object to draw circle
        Canvas canvas = new Canvas(canvasBitmap);

        float radius = width > height ? height : width;
        radius /= 2;
        // Integer division happens before widening, so 111/2 puts the centre at 55, not 55.5.
        final float x = width / 2;
        final float y = height / 2;

        //Drawing circle which holds the bitmap
        canvas.drawCircle(x, y, radius, paint);

        //If border is needed
        if (borderWidth > 0) {
            paint.setShader(null); //removing shader to make sure previous shader won't effect border

            paint.setStyle(Paint.Style.STROKE); //stroke means unfilled region of circle
            paint.setColor(borderColor);
            //Stroke border inside with specified color
            paint.setStrokeWidth(borderWidth);
            //Drawing border over bitmap.
            //Radius should reduce by half of borderWidth, so that border should not appear outer region of bitmap.
            canvas.drawCircle(x, y, radius - borderWidth / 2, paint);
        }

        return canvasBitmap;
    }

    /**
     * Action sent when an event has no valid action.
     */
    private static final String defaultAction = "OPEN";
    /**
     * Single Tracker shared by all the analytics helpers; until setAnalyticsTracker supplies one,
     * every analytics call returns without sending.
     */
    private static Tracker mTracker = null;

    public static void setAnalyticsTracker(Tracker tracker) {
        mTracker = tracker;
    }

    public static Tracker getAnalyticsTracker() {
        return mTracker;
    }

    /**
     * Screen names are upper-cased before the screen view is sent; null or blank names are
     * dropped.
     */
    public static void analyticsScreenOpened(String screenName) {
        if (mTracker == null || !Assert.isValid(screenName)) {
            return;
        }
        mTracker.setScreenName(screenName.toUpperCase());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void analyticsEventTriggered(String category, String action, String label) {
        analyticsEventTriggered(category, action, label, 0);
    }

    /**
     * The category is required and upper-cased. A blank action becomes OPEN and a blank label is
     * omitted. The value is set only when positive, so the 0 passed by the shorter overload sends
     * no value.
     */
    public static void analyticsEventTriggered(String category, String action, String label, long value) {
        if (mTracker == null || !Assert.isValid(category)) {
            return;
        }
        HitBuilders.EventBuilder ev = new HitBuilders.EventBuilder();
        ev.setCategory(category.toUpperCase());
        if (Assert.isValid(action)) {
            ev.setAction(action.toUpperCase());
        } else {
            ev.setAction(defaultAction);
        }

        if (Assert.isValid(label)) {
            ev.setLabel(label.toUpperCase());
        }
        if (value > 0) {
            ev.setValue(value);
        }
        mTracker.send(ev.build());
    }

    /**
     * Either provider being enabled counts; a provider check that throws is treated as disabled
     * instead of failing the call.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        return gps_enabled | network_enabled;
    }

    /**
     * Image loader options that show the circular default avatar while loading, for an empty URI
     * and on failure, with memory and disk caching on; the application context is used to build
     * the drawable.
     */
    public static DisplayImageOptions initImageLoader(Context ctx) {
        Drawable defaultResourceDrawable = getDefaultUserImageDrawable(ctx.getApplicationContext());
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultResourceDrawable)
                .showImageForEmptyUri(defaultResourceDrawable)
                .showImageOnFail(defaultResourceDrawable)
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
    }

    /**
     * Builds the shared circular avatar on first use; a border of 0 only crops, so the avatar
     * keeps the source size.
     */
    public static Bitmap getDefaultUserImage(Context ctx) {
        if (defaultUserImage == null) {
            defaultUserImage = ((BitmapDrawable) ContextCompat.getDrawable(ctx, R.drawable.default_user_image)).getBitmap();
            defaultUserImage = getCircularBitmapWithBorder(defaultUserImage, 0, Color.WHITE);
        }
        return defaultUserImage;
    }

    /**
     * Shares the same cached bitmap, but wraps it in a new BitmapDrawable on every call.
     */
    public static Drawable getDefaultUserImageDrawable(Context ctx) {
        if (defaultUserImage == null) {
            defaultUserImage = ((BitmapDrawable) ContextCompat.getDrawable(ctx, R.drawable.default_user_image)).getBitmap();
            defaultUserImage = getCircularBitmapWithBorder(defaultUserImage, 0, Color.WHITE);
        }
        return new BitmapDrawable(ctx.getResources(), defaultUserImage);
    }

    /**
     * Store key for the JSON-serialised app rating.
     */
    private static final String STORE_KEY_APP_RATING = "in.mpower.ga.store.apprating";

    /**
     * Returns null when nothing is stored or when the stored JSON cannot be parsed; the parse
     * error is swallowed.
     */
    public static JAppRating getLocalAppRating() {
        Object obj = DataStoreManager.getFromDefault(STORE_KEY_APP_RATING).getData();
        if (obj == null) {
            return null;
        }
        JAppRating jAppRating = null;
        try {
            jAppRating = JSONAdapter.toObject((String) obj, JAppRating.class);
        } catch (DataAdapterException e) {
        }
        return jAppRating;
    }

    /**
     * Null removes the stored rating; otherwise its JSON replaces the stored one, and a
     * serialisation failure is only printed.
     */
    public static void setLocalAppRating(JAppRating rating) {
        if (rating == null) {
            DataStoreManager.removeFromDefault(STORE_KEY_APP_RATING);
            return;
        }
        try {
            DataStoreManager.saveToDefault(STORE_KEY_APP_RATING, rating.toJSON());
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the activity with its own intent; the zero transitions after both finish and
     * startActivity suppress the exit and enter animations.
     */
    public static void reloadActivity(Activity activity) {
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(activity.getIntent());
        activity.overridePendingTransition(0, 0);
    }

    private String generateDeviceUUID(String model) {
        return model + "_" + System.currentTimeMillis() + "_" + ((int) (Math.random() * 9000) + 1000);
    }

    /**
     * Uses isInteractive from API 20 (KITKAT_WATCH) on and the older isScreenOn below it; only one
     * of the two branches can match.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && pw.isInteractive()) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH && pw.isScreenOn()));
    }
}
