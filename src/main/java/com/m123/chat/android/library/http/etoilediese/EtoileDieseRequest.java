/*
 * Base for the requests in this package: a subclass sets its script name and extra arguments in
 * its constructor, then run or synchronousSend builds a GET address from the base URI, the script
 * name, the encoded u, p and cptsip values and the extra arguments. It reads the whole reply and
 * passes it to the subclass's parseResponse. errorCode is shared with subclasses; it is set to KO
 * here on failure and otherwise by parseResponse. Because it implements Runnable, a request can be
 * run on another thread, while synchronousSend runs it on the caller's thread.
 */
package com.m123.chat.android.library.http.etoilediese;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

public abstract class EtoileDieseRequest implements Runnable {

	/**
	 * Applied in milliseconds to both connecting and reading, so a silent server can block run for
	 * up to 30 seconds per phase.
	 */
	private final static int HTTP_TIMEOUT = 30000;

	// HTTP
	private String httpMiminumRequestUri = null;
	private String function = null;
	private String userName = null;
	private String password = null;
	private String cptSip = null;

	String errorCode = null;
	private HashMap<String, Object> arguments = new HashMap<String, Object>();

	// constructeur
	EtoileDieseRequest(String httpMiminumRequestUri, String function, String userName, String password, String cptSip) {
		this.httpMiminumRequestUri = httpMiminumRequestUri;
		this.function = function;
		this.userName = userName;
		this.password = password;
		this.cptSip = cptSip;
	}

	@SuppressWarnings("unchecked")
	void addArguments(String name, String value) {
		this.arguments.put(name, value);
	}

	public void synchronousSend() { run(); }

	public void run() {
		String strArguments = getStrArguments();
		// Only u, p and cptsip are URL-encoded; names and values from addArguments go in as given.
		// A null credential becomes the text null, so cptSip null gives cptsip=null.
		String args = "u=" + encodeValue(this.userName) + "&p=" + encodeValue(this.password) + "&cptsip=" + encodeValue(this.cptSip) + strArguments;
		run(this.httpMiminumRequestUri + this.function + "?" + args);
	}

	private void run(String requestURL) {
		InputStream is;
		BufferedReader in;
		URL url;
		URLConnection urlConnection;
		String httpResponse;
		String inputLine;
		StringBuilder stringBuilder;

		httpResponse = "";
		stringBuilder = new StringBuilder();
		try {
			url = new URL(requestURL);
			urlConnection = url.openConnection();
			urlConnection.setConnectTimeout(HTTP_TIMEOUT);
			urlConnection.setReadTimeout(HTTP_TIMEOUT);
			is = urlConnection.getInputStream();
			in = new BufferedReader(new InputStreamReader(is));
			// reading response
			try {
				// Each line gets a trailing \n, so a one-line reply OK reaches parseResponse as
				// OK\n.
				while ((inputLine = in.readLine()) != null) {
					stringBuilder.append(inputLine);
					stringBuilder.append("\n");
				} // end while
			} catch (Exception e) {
				// A read failure marks KO, but the partial body is still parsed below, and the
				// subclass may overwrite errorCode.
				errorCode = "KO";				
			}

			in.close();
			
			httpResponse = stringBuilder.toString();
			processHttpResponse(httpResponse);
		} 
		catch (Exception e) {
			// the query string carries the password, so only the address is logged
			Log.e("chat-android-library", this.function + "etoilediese exception (" + this.httpMiminumRequestUri + this.function + "), http response : '" + stringBuilder + "'", e);
			errorCode = "KO";
		}

	}

	private static String encodeValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	private void processHttpResponse(String httpResponse) {
		parseResponse(httpResponse);
	}

	protected abstract void parseResponse(String httpResponse);

	@SuppressWarnings("unchecked")
	private String getStrArguments() {
		StringBuilder argumentsStrBuilder = new StringBuilder();
		String name = null;
		for (Iterator keys = this.arguments.keySet().iterator(); keys.hasNext();) {
			name = (String) keys.next();

			if (this.arguments.get(name) instanceof String[]) {
				for (String value : (String[]) this.arguments.get(name)) {
					argumentsStrBuilder.append("&").append(name).append("=").append(value);
				}
			} else if (this.arguments.get(name) instanceof String) {
				argumentsStrBuilder.append("&").append(name).append("=").append(this.arguments.get(name));
			}

		}
		return argumentsStrBuilder.toString();
	}

	public String getErrorCode() {
		return errorCode;
	}
}
