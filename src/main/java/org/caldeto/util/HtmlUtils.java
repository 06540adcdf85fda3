package org.caldeto.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

import org.caldeto.dao.MiscellanyStore;

public class HtmlUtils {

    /**
     * The feed's origin as the callers name it. The system property org.caldeto.feed sends their
     * requests to another origin instead, such as a copy of the feed on this machine.
     */
    private static final String FEED_ORIGIN = "https://www.trialfeed.example";

    private static final Pattern SCRIPT = Pattern.compile("<script\\b.*?</script\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Returns the body of a GET on the URL, or null when the request fails.
     */
    public static String fetch(String url) {
        if (url.startsWith(FEED_ORIGIN)) {
            url = System.getProperty("org.caldeto.feed", FEED_ORIGIN) + url.substring(FEED_ORIGIN.length());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Drops script elements, since the pages are shown in a WebView that runs JavaScript.
     */
    public static String sanitize(String html) {
        return SCRIPT.matcher(html).replaceAll("");
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String wrapHtml(String head, String body) {
        return "<html><head><meta charset=\"utf-8\">" + (head == null ? "" : head) + "</head><body>"
                + body + "</body></html>";
    }

    /**
     * The head of an article page: the stored style sheet (Miscellany record 1).
     */
    public static String loadTemplate(Context context) {
        return "<style type=\"text/css\">" + MiscellanyStore.getInstance(context).getValue(1) + "</style>";
    }
}
