/*
 * File and stream helpers: byte copying through a 4 KB buffer, timestamped temp-file paths in the
 * working directory, splitting a name at its first dot, closing without exceptions, a URL syntax
 * check, and a stored boolean for the third-party device registration flow. Every method is static
 * and keeps no state between calls, except the preference, which persists in a private
 * SharedPreferences file.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/**
 * Custom IO Utils
 */
public final class IOUtils {

    /**
     * The nested try/finally blocks close the input even if opening the output throws, and close
     * the output before the input. The loop ends when read returns -1 at end of file.
     */
    public static void copy(final File src, final File dest) throws IOException {
        final InputStream is = new FileInputStream(src);
        try{
           final OutputStream os = new FileOutputStream(dest);
           try {
               final byte[] buffer = new byte[4096];
               int len;
               while ( (len = is.read(buffer)) > 0 ) {
                   os.write(buffer, 0, len);
               }

               os.flush();
           } finally {
               os.close();
           }
        } finally {
            is.close();
        }
    }

    /**
     * The caller owns both streams. This overload only flushes the output and closes neither
     * stream.
     */
    public static void copy(final InputStream is, final OutputStream os) throws IOException {
        final byte[] buffer = new byte[4096];
        int len;
        while ( (len = is.read(buffer)) > 0) {
            os.write(buffer, 0, len);
        }

        os.flush();
    }

    /**
     * nextInt(8999) yields 0 to 8998, so the suffix is a four-digit number from 1000 to 9998. For
     * example, "photo.jpg" becomes "gatmp_<millis>_4821.jpg".
     */
    public static File getTempFileWithExt(final String filename) {
        return new File(
                Constants.getWorkingDirectory().getPath() + '/' +
                        "gatmp_" +
                        System.currentTimeMillis() +
                        '_' +
                        ((new Random().nextInt(8999)) + 1000) +
                        "." + getExt(filename)
        );
    }

    /**
     * There is no random part, so two calls with the same name within one millisecond return the
     * same path.
     */
    public static File getTempFile(final String filename) {
        return new File(
            Constants.getWorkingDirectory().getPath() + '/' +
            getNameWOExt(filename) +  '_' +
            System.currentTimeMillis() +
            "." + getExt(filename)
        );
    }

    /**
     * Cuts at the first dot, so "a.tar.gz" gives "a". Input that Assert.isValid rejects gives "".
     */
    public static String getNameWOExt(final String file) {
        String name = "";
        if (Assert.isValid(file)) {
            final int n = file.indexOf(".");
            name = (n >= 0) ? file.substring(0, n) : file;
        }

        return name;
    }

    /**
     * Takes everything after the first dot: "a.tar.gz" gives "tar.gz", while "name." and "name"
     * both give "". The temp-file builders then end such names with a bare ".".
     */
    public static String getExt(final String file) {
        String ext = "";
        if (Assert.isValid(file)) {
            final int x = file.indexOf(".");
            if (x < 0 || x == file.length() - 1) {
                ext = "";
            } else {
                ext = file.substring(x + 1);
            }
        }
        return ext;
    }

    /**
     * Every resource is tried in turn, and nulls are skipped. An IOException from one is dropped
     * so the rest still close. Unchecked exceptions are not caught.
     */
    public static void closeQuietly(final Closeable... resources) {
            for (Closeable resource : resources) {
                try {
                    if (resource != null) {
                        resource.close();
                    }
                } catch (IOException ex) {}
            }
    }

    public static void disconnectQuietly (final HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Only checks that java.net.URL can parse the string with a known protocol. No connection is
     * opened.
     */
    public static boolean isValidURL(final String sURL) {
        try {
            final URL url = new URL(sURL);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * apply() writes in the background. The file and key match the reader below, which returns
     * false until a value has been stored.
     */
    public static void setIsThirdPartyDeviceRegistrationFollowiingOldFlow(boolean isOldFlow, @NonNull final Context context){
        final SharedPreferences preferences = context.getSharedPreferences("third_party_flow_preference", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_old_flow", isOldFlow);
        editor.apply();
    }

    public static boolean isOldFlowForThirdPartyDeviceRegistration(@NonNull final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("third_party_flow_preference", Context.MODE_PRIVATE);
        return preferences.getBoolean("is_old_flow", false);
    }
}
