package in.mpower.getactive.mapp.android.common.urlPreview;

import java.util.HashMap;

/**
 * Told on the main thread when a link preview fetch starts and when it ends. The result holds
 * url, title, description and image, or an "error" entry.
 */
public interface URLParserCallback {
    void init();

    void onComplete(HashMap<String, String> result);
}
