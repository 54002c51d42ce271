/*
 * Fetches a URL with GET and parses the response body as a JSON object. On each successful connect
 * it records in the "ZWE" preferences whether the response's Last-Modified value matches the one
 * seen on the previous call, using the keys isDateEqual and ModifiedDate. The RequestMethod enum
 * supplies the method names, though only GET leads to a request. Streams are closed and the
 * connection is disconnected before parsing. I/O failures are printed, not thrown.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Only sent as the Accept-Charset header; the body reader below is built without a charset, so
     * it decodes with the platform default.
     */
    String charset = "UTF-8";

    public JSONParser() {

    }

    /**
     * Each constant's toString returns its own name, the same text as name().
     */
    public enum RequestMethod {
        GET {
            public String toString() {
                return "GET";
            }
        },
        HEAD {
            public String toString() {
                return "HEAD";
            }
        },
        POST {
            public String toString() {
                return "POST";
            }
        },
        PUT {
            public String toString() {
                return "PUT";
            }
        },
        PATCH {
            public String toString() {
                return "PATCH";
            }
        },
        DELETE {
            public String toString() {
                return "DELETE";
            }
        },
        OPTIONS {
            public String toString() {
                return "OPTIONS";
            }
        },
        TRACE {
            public String toString() {
                return "TRACE";
            }
        }
    }

    /**
     * A connection is opened only when method equals "GET", compared case-sensitively. Returns
     * null for any other method or a malformed URL, and when the body is not valid JSON. I/O errors
     * are only printed and leave the body empty, and an empty string fails JSON parsing, so they
     * also yield null.
     */
    public JSONObject makeHttpRequest(String url, String method, Context context) {

        HttpURLConnection conn = null;
        StringBuilder sb = new StringBuilder();
        JSONObject jObj = null;

        // method must be non-null, since equals is called on it.
        if (method.equals(RequestMethod.GET.toString())) {
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod(RequestMethod.GET.toString());
                conn.setRequestProperty("Accept-Charset", charset);
                // A 15000 ms limit applies only to connecting. No read timeout is set, so reads
                // use the default of zero, which waits indefinitely.
                conn.setConnectTimeout(1000 * 15);
                conn.connect();


                // getLastModified returns 0 when the header is absent, so two responses without it
                // store "0" and count as equal.
                long lastModified = conn.getLastModified();
                String lastModifiedString = String.valueOf(lastModified);
                SharedPreferences sharedPreferences = context.getSharedPreferences("ZWE", Context.MODE_PRIVATE);
                // On the first call the default "" never equals a number string, so isDateEqual is
                // set false and the date is stored.
                String oldModifiedDate = sharedPreferences.getString("ModifiedDate", "");

                // Remember whether the resource changed since the last request
                if (oldModifiedDate.equals(lastModifiedString)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isDateEqual", true);
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("isDateEqual", false);
                    editor.putString("ModifiedDate", lastModifiedString);
                    editor.commit();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // conn stays null when method is not GET or when the URL or openConnection fails. An
        // exception from connect or later leaves conn set, so the read below is still attempted.
        if (conn == null) {
            return null;
        }

        BufferedInputStream bufferedInputStream = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            bufferedInputStream = new BufferedInputStream(conn.getInputStream());
            reader = new InputStreamReader(bufferedInputStream);
            bufferedReader = new BufferedReader(reader);
            String line = "";

            // readLine drops line terminators, so a multi-line body is joined into one line. JSON
            // parsing does not depend on those newlines.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            Log.d(DefaultManager.WELogTag, "result: " + sb.toString());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing bufferedReader already closes the streams it wraps, so the two closes after
            // it act on closed streams.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        conn.disconnect();
        // try parse the string to a JSON object
        try {
            // An empty body or a top-level JSON array throws JSONException here, leaving jObj
            // null. A body such as {"a":1} parses.
            jObj = new JSONObject(sb.toString());
        } catch (JSONException e) {
            Log.e(DefaultManager.WELogTag, "Error parsing data " + e.toString());
        }

        return jObj;

    }
}
