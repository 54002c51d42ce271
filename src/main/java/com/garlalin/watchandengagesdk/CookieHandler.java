/*
 * Builds the cookie string for the next request by combining the cookies a response sets with the
 * cookies the previous request sent. The seed value comes from DefaultManager. mergeReqRespCookies
 * first collects the name=value part of each non-blank header value. It then appends each request
 * cookie whose name the response did not set. When the response sets none, the request string is
 * returned unchanged.
 */
package com.garlalin.watchandengagesdk;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.Header;

public class CookieHandler {
	
	public static String initializeCookie() {
		return DefaultManager.initialCookie;
	}
	
	/**
	 * reqCookie must not be null, since both branches use it. Example: headers "A=1; Path=/" and
	 * "B=2" with request "A=0;C=3" give "A=1;B=2". "A=" is marked as overridden, then ";C=3" is
	 * appended, so the result is "A=1;B=2;C=3".
	 */
	public static String mergeReqRespCookies(Header[] headers, String reqCookie) {
		StringBuilder cookie = new StringBuilder();
		
		if (headers != null && headers.length > 0) {
			for (Header h : headers) {

				Log.d(DefaultManager.WELogTag, "Cookie from the server is: "+h.getName()+" - "+h.getValue());
				if (h.getValue() != null && h.getValue().trim().length() > 0) {
					// Every header passed in is treated as a cookie, and only the text before the
					// first semicolon is kept, so attributes such as Path or Expires are dropped.
					String tmpCookie = h.getValue().split(";")[0];
					
					if (cookie.toString().length() > 0) {
						cookie.append(";");
					}
					cookie.append(tmpCookie);
				}
			}
		}
		
		Log.i(DefaultManager.WELogTag, "Final list of Cookies from the server is: "+cookie.toString());
		
		if (cookie.toString().length() > 0) {
			String[] sCookies = cookie.toString().split(";");
			String[] reqCookies = reqCookie.split(";");
			
			// Names ("name=") of request cookies that the response overrides
			ArrayList<String> rcNotToAppend = new ArrayList<String>();
			
			for (String sCookie : sCookies) {
				for (String rCookie : reqCookies) {
					if (sCookie != null && sCookie.length() > 0 && sCookie.contains("=")) {
						if (rCookie != null && rCookie.length() > 0 && rCookie.contains("=")) {
							if (!rcNotToAppend.contains(rCookie.substring(0, rCookie.indexOf("=")+1))) {
								// Names are compared with their trailing "=", so "A=" does not
								// match "AB=".
								if ((sCookie.substring(0, sCookie.indexOf("=")+1)).equals(rCookie.substring(0, rCookie.indexOf("=")+1))) {
									rcNotToAppend.add(rCookie.substring(0, rCookie.indexOf("=")+1));
								}
							}
						}
					}
				}
			}
			for (String rCookie : reqCookies) {
				if (rCookie != null && rCookie.length() > 0 && rCookie.contains("=")) {
					if (!rcNotToAppend.contains(rCookie.substring(0, rCookie.indexOf("=")+1))) {
						cookie.append(";").append(rCookie);
					}
				}
			}
			
		} else {
			Log.i(DefaultManager.WELogTag, "No cookies in Response received");
			cookie = new StringBuilder(reqCookie);
		}
		
		Log.i(DefaultManager.WELogTag, "Final list of merged Cookies for the new request is: "+cookie.toString());
		
		return cookie.toString();
	}
}
