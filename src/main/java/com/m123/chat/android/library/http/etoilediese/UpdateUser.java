/*
 * Sends an update.php request, optionally with usip and with credit only when it is positive, and
 * reads the text reply into errorCode by the same rules as the create request.
 */
package com.m123.chat.android.library.http.etoilediese;

import android.util.Log;

public class UpdateUser extends EtoileDieseRequest {
	private final static String HTTP_FUNCTION = "update.php";
	
	public UpdateUser(String httpMiminumRequestUri, String userName,
			String password, String cptSip, String usip, int credit) {
		super(httpMiminumRequestUri, HTTP_FUNCTION, userName, password, cptSip);
		if (usip != null) {
			addArguments("usip", usip);
		}
		// A credit of 0 or less sends no credit argument at all rather than credit=0.
		if (credit > 0) {
			addArguments("credit", String.valueOf(credit));
		}
	}
	
	
	protected void parseResponse(String httpResponse) {
		Log.i("EtoileDiese", "UpdateUser - parseResponse : " + httpResponse);
		httpResponse = httpResponse.replaceAll(System.getProperty("line.separator"), "");
		// For example, the reply NOK:UserSipExiste gives OK and NOK:other gives NOK; a reply
		// without a colon other than OK leaves errorCode untouched.
		if (httpResponse.contains(":")) {
			String[] resp = httpResponse.split(":");
			String request = resp[0];
			String message = resp[1].replaceAll(System.getProperty("line.separator"), "");
			if (request.replaceAll(System.getProperty("line.separator"), "").equals("NOK")) {
				if (message.equals("UserSipExiste")) {
					errorCode = "OK";
				} else {
					errorCode = "NOK";
				}
			} else {
				errorCode = "OK";
			}
		} else {
			if (httpResponse.equals("OK")) {
				errorCode = "OK";
			}
		}
	}
}
