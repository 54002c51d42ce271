/*
 * Each request resets the status, opens one connection with 15-second connect and read timeouts,
 * and closes it in finally. The status stays on the instance for the caller to read afterwards, so
 * it always reflects that instance's latest call.
 */
package velverix.service.network;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The analytics requests. A POST sends the content as a form body; otherwise it is appended to
 * the URL as its query. On failure request returns "" and the status is not 200.
 */
public class HttpClient {

    private static boolean debug = false;

    private final Context context;
    private int statusCode = 0;

    public HttpClient(Context context) {
        this.context = context;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String request(String url, String content, boolean post) {
        HttpURLConnection conn = null;
        statusCode = 0;
        try {
            // For GET the content is appended as it is, so the caller's URL must already end in
            // "?" or "&" for the content to form a query.
            String target = post ? url : url + content;
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    // The content goes out as UTF-8 bytes with no further encoding, so the caller
                    // must form-encode it beforehand.
                    out.write(content.getBytes("UTF-8"));
                }
            }
            statusCode = conn.getResponseCode();
            // Any status other than 200, such as 404, returns "" and leaves that code readable
            // through getStatusCode.
            if (statusCode != 200) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            // The whole body is buffered before decoding, so multi-byte UTF-8 characters split
            // across two reads are still joined correctly.
            String response = body.toString("UTF-8");
            if (debug) {
                Log.d("HttpClient", target + " -> " + statusCode + " " + response);
            }
            return response;
        } catch (Exception e) {
            if (debug) {
                Log.d("HttpClient", url + " failed: " + e);
            }
            // A body that fails to arrive after a 200 still counts as a failure.
            if (statusCode == 200) {
                statusCode = 0;
            }
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
