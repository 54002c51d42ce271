/*
 * Fetches a VAST wrapper URL and pulls the first MediaFile URL out of the returned XML, keeping
 * the raw XML in DefaultManager.WrapperResponse. A non-200 status or any exception sets
 * DefaultManager.excptn and gives null, and cycleRequester reads that flag to skip its next
 * request.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WrapperSupport {

    /**
     * Only status 200 counts as success. The parsed result is returned from the finally block,
     * after the client is shut down, when excptn is clear.
     */
    protected static String getResponse(Context cycleContext, String wrapperUrl) {
        HttpGet zget = new HttpGet();
        DefaultHttpClient zClient = new DefaultHttpClient();
        String wrapperResponse = null;
        try {
            zget.setURI(new URI(wrapperUrl.trim()));
            HttpResponse zResponse = zClient.execute(zget);
            int zResponseCode = zResponse.getStatusLine().getStatusCode();
            if (zResponseCode == 200) {
                wrapperResponse = EntityUtils.toString(zResponse.getEntity());
            } else {
                throw new Exception("Error from Example Server. Response Code is :" + zResponseCode);
            }
        } catch (Exception ex) {
            Log.i("ZWE_SDK", "Exception in Wrapper Support Class" + ex.getMessage());
            DefaultManager.excptn = true;
            return null;
        } finally{
            zClient.getConnectionManager().shutdown();
            if(!DefaultManager.excptn) {
                return parseWrapperResponse(cycleContext, wrapperResponse);
            }
        }
        return null;
    }

    /**
     * Keeps the wrapped VAST in DefaultManager.WrapperResponse and returns its MediaFile URL, or
     * null when it has none or does not parse.
     */
    private static String parseWrapperResponse(Context context, String wrapperResponse) {
        DefaultManager.WrapperResponse = wrapperResponse;
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(wrapperResponse));
            // Walks the parser events until END_DOCUMENT and returns the trimmed text of the first
            // MediaFile start tag, matched case-insensitively; any later MediaFile elements are
            // never read.
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("MediaFile")) {
                    return parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Log.i("ZWE_SDK", "Exception parsing the wrapped VAST - " + e.getMessage());
        }
        return null;
    }



}
