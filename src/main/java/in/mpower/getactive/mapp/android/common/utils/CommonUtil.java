package in.mpower.getactive.mapp.android.common.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the modules: image URLs, picked-media files, dialogs, names and sizes.
 */
public class CommonUtil {

    /**
     * Where picked media is copied; set on the first copy and emptied on logout.
     */
    private static File mediaDir;

    /**
     * Deletes the media copied for the signed-out user.
     */
    public static void clearOnLogout() {
        File dir = mediaDir;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * An image key resolved to its download URL on the image server; absolute URLs stay as given.
     */
    public static String getImageUrl(String image) {
        if (!Assert.isValid(image) || image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        return Constants.URL_IMAGE_UPLOAD + "/" + image;
    }

    /**
     * A loadable URL for an absolute URL or an image key; null when there is none.
     */
    public static String validateImageUrl(String url) {
        return Assert.isValid(url) ? getImageUrl(url.trim()) : null;
    }

    public static String getValidImageUrl(String url) {
        return validateImageUrl(url);
    }

    /**
     * "john  SMITH" gives "John Smith".
     */
    public static String getFormattedUserName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word.substring(0, 1).toUpperCase()).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Full years from the date of birth (in the given format) until today; 0 when it can't be read.
     */
    public static int getAge(String dob, String format) {
        if (!Assert.isValid(dob)) {
            return 0;
        }
        try {
            Date birth = new SimpleDateFormat(format, Locale.ENGLISH).parse(dob);
            Calendar born = Calendar.getInstance();
            born.setTime(birth);
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            return Math.max(age, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static float convertDpToPixel(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The app's version code, or null when the package info can't be read.
     */
    public static Integer getVersionNumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The text after the last dot, "" when there is none.
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /**
     * The display name of a content uri, or the last path segment of any other uri.
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                GALogger.i("CommonUtil", "No display name for " + uri);
            }
        }
        return uri.getLastPathSegment();
    }

    public static String getMimeType(Context context, Uri uri) {
        String type = "content".equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        if (type == null) {
            String ext = getExtension(getFileName(context, uri)).toLowerCase();
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type;
    }

    /**
     * The file system path of a file or media-store uri. Other content is copied into the media
     * folder first; null when it can't be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            GALogger.i("CommonUtil", "No path column for " + uri);
        }
        File copy = getFileFromURI(context, uri, getFileName(context, uri));
        return copy == null ? null : copy.getAbsolutePath();
    }

    /**
     * Copies the picked media into the app's media folder, so it stays readable after the picker's
     * grant ends; the original uri when the copy fails.
     */
    public static Uri copySelectedMedia(Uri uri, FragmentActivity activity) {
        if (uri == null || activity == null) {
            return uri;
        }
        File copy = getFileFromURI(activity, uri, getFileName(activity, uri));
        return copy == null ? uri : Uri.fromFile(copy);
    }

    /**
     * The uri's content written to a file of the given name in the media folder; null on failure.
     */
    public static File getFileFromURI(Context context, Uri uri, String fileName) {
        File dir = getMediaDir(context);
        String name = Assert.isValid(fileName) ? new File(fileName).getName() : "media_" + System.currentTimeMillis();
        File out = new File(dir, name);
        if ("file".equals(uri.getScheme()) && out.getAbsolutePath().equals(uri.getPath())) {
            return out;
        }
        for (int i = 1; out.exists(); i++) {
            out = new File(dir, i + "_" + name);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > -1) {
                os.write(buf, 0, r);
            }
            return out;
        } catch (IOException | RuntimeException e) {
            GALogger.i("CommonUtil", "Unable to copy " + uri + ": " + e.getMessage());
            out.delete();
            return null;
        }
    }

    private static File getMediaDir(Context context) {
        File dir = new File(context.getCacheDir(), "media");
        dir.mkdirs();
        mediaDir = dir;
        return dir;
    }

    /**
     * A blurred copy of the bitmap (box blur of the given radius on a quarter-size copy).
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        int w = Math.max(1, source.getWidth() / 4);
        int h = Math.max(1, source.getHeight() / 4);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int r = Math.max(1, radius / 4);
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        pix = blurPass(blurPass(pix, w, h, r, true), w, h, r, false);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static int[] blurPass(int[] in, int w, int h, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
                    int p = in[horizontal ? line * w + k : k * w + line];
                    a += p >>> 24;
                    red += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }

    /**
     * A modal dialog with a progress bar and the message; the caller shows and dismisses it.
     */
    public static AlertDialog getBarLoaderLayoutDialog(AppCompatActivity activity, String message) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) convertDpToPixel(24, activity);
        layout.setPadding(pad, pad, pad, pad);
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView text = new TextView(activity);
        text.setId(in.mpower.getactive.mapp.android.common.R.id.loading_message);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        return new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
    }

    /**
     * An error dialog with one button that runs the listener (if any) and closes it.
     */
    public static AlertDialog getErrorPopupDialog(Context context, String title, String message, String buttonText,
                                                  DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(buttonText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    dialog.dismiss();
                });
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
