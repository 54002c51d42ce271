package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into the app's files folder. As a task it stores the file's path under its key,
 * in DefaultManager and in the "ZWE" preferences; downloadFile does the same work at once and
 * leaves the path in DefaultManager.DownloadedPath.
 */
public class UtilsDownloader extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String url;
    private final String key;

    public UtilsDownloader(Context context, String url, String key) {
        this.context = context;
        this.url = url;
        this.key = key;
    }

    @Override
    protected String doInBackground(Void... params) {
        String path = download(context, url);
        if (path != null) {
            DefaultManager.setDownloadPath(key, path);
            context.getSharedPreferences(DefaultManager.SHARED_PREF_SCOPE, Context.MODE_PRIVATE)
                    .edit().putString(key, path).commit();
        }
        return path;
    }

    public static boolean downloadFile(Context context, String url) {
        String path = download(context, url);
        if (path == null) {
            return false;
        }
        DefaultManager.DownloadedPath = path;
        return true;
    }

    /**
     * Returns the saved file's path, or null when the URL does not answer 200. The file is named
     * after the URL's last path segment; the copy buffer follows DefaultManager.ConnectionType.
     */
    private static String download(Context context, String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url.trim());
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestProperty("User-Agent", DefaultManager.getZedoUserAgent());
            conn.setConnectTimeout(1000 * 15);
            if (conn.getResponseCode() != 200) {
                return null;
            }
            String name = new File(u.getPath()).getName();
            File file = new File(context.getFilesDir(), name.length() > 0 ? name : "download");
            byte[] buffer = new byte[DefaultManager.ConnectionType == 1 ? DefaultManager.WifiBuffer : DefaultManager.DataBuffer];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.i(DefaultManager.WELogTag, "Download failed - " + url + " - " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
