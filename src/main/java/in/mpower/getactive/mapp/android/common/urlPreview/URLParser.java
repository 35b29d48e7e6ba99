/*
 * Builds link previews off the main thread. fetchLinkPreview extracts a text's links, and a worker
 * thread downloads the first link's page and reads its tags with regular expressions; init and
 * onComplete are posted to the main looper. Only the latest fetch reports: the volatile current
 * field holds its thread, and a newer call or cancel replaces or clears it, so older threads drop
 * their results.
 */
package in.mpower.getactive.mapp.android.common.urlPreview;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the page of the first link in a text and reads its title, description and image (Open
 * Graph tags first, then the title tag and meta description).
 */
public class URLParser {

    /**
     * Reading stops once about 512 KiB (524288 bytes) are buffered, so tags further into the page
     * are not seen.
     */
    private static final int MAX_PAGE_BYTES = 512 * 1024;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Thread current;

    /**
     * The links in the text, each with a scheme ("www.x.example" gives "http://www.x.example").
     */
    public static List<String> getFormattedUrl(String text) {
        List<String> urls = new ArrayList<>();
        if (text == null) {
            return urls;
        }
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            // Patterns.WEB_URL also matches bare hosts, which new URL would reject without a
            // scheme.
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            urls.add(url);
        }
        return urls;
    }

    /**
     * Stops the fetch in progress; its callback is not called.
     */
    public void cancel() {
        Thread t = current;
        // Clearing current before interrupting makes the running thread's identity check fail, so
        // its result is dropped even if the interrupt does not stop a blocking read.
        current = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public void fetchLinkPreview(String text, URLParserCallback callback) {
        cancel();
        // Posted before the worker starts, so on the same looper init runs before onComplete.
        mainHandler.post(callback::init);
        List<String> urls = getFormattedUrl(text);
        Thread thread = new Thread(() -> {
            HashMap<String, String> result = urls.isEmpty() ? error("No link found") : parse(urls.get(0));
            if (current == Thread.currentThread()) {
                current = null;
                mainHandler.post(() -> callback.onComplete(result));
            }
        });
        current = thread;
        thread.start();
    }

    private HashMap<String, String> parse(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            // Any code of 300 or above becomes an error entry, e.g. 404 gives "HTTP 404".
            if (conn.getResponseCode() >= 300) {
                return error("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                int r;
                while (bytes.size() < MAX_PAGE_BYTES && (r = in.read(buf)) > -1) {
                    bytes.write(buf, 0, r);
                }
            }
            String html = bytes.toString("UTF-8");
            HashMap<String, String> result = new HashMap<>();
            result.put("url", url);
            // Falls back from og:title to the title tag to the url itself; blank values are
            // skipped.
            result.put("title", first(meta(html, "og:title"), tag(html, "title"), url));
            result.put("description", first(meta(html, "og:description"), meta(html, "description"), ""));
            String image = meta(html, "og:image");
            if (image != null) {
                result.put("image", new URL(new URL(url), image).toString());
            }
            return result;
        } catch (Exception e) {
            // Any failure, including one caused by cancel's interrupt, becomes an error entry; a
            // null message is stored as "null".
            return error(e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HashMap<String, String> error(String message) {
        HashMap<String, String> result = new HashMap<>();
        result.put("error", String.valueOf(message));
        return result;
    }

    private static String first(String... values) {
        for (String v : values) {
            // Returns the first non-blank value, trimmed, or null. The trailing "" for the
            // description is blank, so it is stored as null when neither tag has text.
            if (v != null && !v.trim().isEmpty()) {
                return v.trim();
            }
        }
        return null;
    }

    private static String meta(String html, String name) {
        // Finds the first meta tag whose property or name equals the name, then reads content
        // separately, so attribute order does not matter.
        Matcher tag = Pattern.compile("<meta[^>]+(?:property|name)\\s*=\\s*[\"']" + Pattern.quote(name) + "[\"'][^>]*>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        if (!tag.find()) {
            return null;
        }
        Matcher content = Pattern.compile("content\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE).matcher(tag.group());
        return content.find() ? content.group(1) : null;
    }

    private static String tag(String html, String name) {
        // Matches only text with no '<' inside; entities are returned as written.
        Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">", Pattern.CASE_INSENSITIVE).matcher(html);
        return m.find() ? m.group(1) : null;
    }
}
