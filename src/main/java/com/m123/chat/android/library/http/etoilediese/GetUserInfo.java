/*
 * Asks getUserInfo.php for the balance and keeps it as credit when the plain-number reply is above
 * zero.
 */
package com.m123.chat.android.library.http.etoilediese;

import android.util.Log;

public class GetUserInfo extends EtoileDieseRequest {
	
	private final static String HTTP_FUNCTION = "getUserInfo.php";
	private int credit = 0;
	
	public GetUserInfo(String httpMiminumRequestUri, String userName,
			String password, String cptSip, String usip) {
		super(httpMiminumRequestUri, HTTP_FUNCTION, userName, password, cptSip);
		if (usip != null) {
			addArguments("usip", usip);
		}
		addArguments("param", "balance");
	}
	
	
	protected void parseResponse(String httpResponse) {
		Log.i("EtoileDiese", "GetUserInfo - parseResponse : " + httpResponse);
		httpResponse = httpResponse.replaceAll(System.getProperty("line.separator"), "");
		// Zero or a negative value leaves credit at 0; a non-numeric reply makes parseInt throw,
		// which the base run catches and reports as KO.
		if (Integer.parseInt(httpResponse) > 0) {
			credit = Integer.parseInt(httpResponse);
		}
	}
	
	public int getCredit() {
		return credit;
	}
}
