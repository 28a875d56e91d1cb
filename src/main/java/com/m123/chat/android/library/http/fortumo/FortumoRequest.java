/*
 * Base for payment-check requests: the constructor fixes the script name, user id, product name
 * and pass id, and subclasses may add arguments. run or synchronousSend then sends a GET to a
 * fixed billing address, reads the whole reply and hands it to the subclass's parseResponse. On
 * any failure errorCode is set to null rather than to a code, and this class assigns it no other
 * value.
 */
package com.m123.chat.android.library.http.fortumo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;

public abstract class FortumoRequest implements Runnable {
	private static final int HTTP_TIMEOUT = 30000;
	private static final String FORTUMO_HTTP_URI = "https://billing.example/";

	private static final String FORTUMO_HTTP_ARG_TCHATCHEPASSID = "tchatchepassid";
	private static final String FORTUMO_HTTP_ARG_PRODUCTNAME = "product_name";
	private static final String FORTUMO_HTTP_ARG_USERID = "user_id";

	public static final String FORTUMO_HTTP_FUNCTION_PAYMENT_CHECK = "FortumoInAppPaymentCheck.aspx";

	// HTTP
	private String function = null;
	private String userId = null;
	private String productName = null;

	String errorCode = null;
	private HashMap<String, Object> arguments = new HashMap<String, Object>();
	/**
	 * Sent as a plain number, so 7 gives tchatchepassid=7.
	 */
	private int tchatchePassId;

	// constructeur
	FortumoRequest(String function, String userId, String productName, int tchatchePassId) {
		this.function = function;
		this.userId = userId;
		this.productName = productName;
		this.tchatchePassId = tchatchePassId;
	}

	@SuppressWarnings("unchecked")
	void addArguments(String name, String value) {
		this.arguments.put(name, value);
	}

	public void synchronousSend() { run(); }

	public void run() {
		String strArguments = getStrArguments();
		// None of the values are URL-encoded, so user id and product name go into the query
		// exactly as given, followed by any extra &name=value pairs in map iteration order.
		String args = FORTUMO_HTTP_ARG_USERID + "=" + this.userId + "&" + FORTUMO_HTTP_ARG_PRODUCTNAME +
				"=" + this.productName + "&" + FORTUMO_HTTP_ARG_TCHATCHEPASSID + "=" + this.tchatchePassId
				+ strArguments;
		run(FORTUMO_HTTP_URI + this.function + "?" + args);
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
				while ((inputLine = in.readLine()) != null) {
					stringBuilder.append(inputLine);
					stringBuilder.append("\n");
				} // end while
			} catch (Exception e) {
				// A read failure still lets the partial body reach parseResponse, so a subclass
				// sees whatever lines arrived before the error.
				errorCode = null;
			}
			in.close();
			
			httpResponse = stringBuilder.toString();
			processHttpResponse(httpResponse);
		} catch (Exception e) {
			Log.e("chat-android-library", this.function + "fortumo exception (" + requestURL + "), http response : '" + stringBuilder + "'", e);
			// An exception while connecting, reading or parsing skips or interrupts parseResponse,
			// so subclass results keep their earlier values.
			errorCode = null;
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

			// Values stored as String[] would add one name=value pair per element; addArguments
			// stores only single Strings.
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
