/*
 * Checks a payment and turns the reply's prefix into result: -2, -1, 0 or 1.
 */
package com.m123.chat.android.library.http.fortumo;

public class PaymentCheck extends FortumoRequest {
	
	// -2 unknown, -1 pending, 0 nok, 1 ok
	private int result;

	public PaymentCheck(String userId, String productName, int tchatchePassId) {
		super(FORTUMO_HTTP_FUNCTION_PAYMENT_CHECK, userId, productName, tchatchePassId);
	}
	
	protected void parseResponse(String httpResponse) {
		// Matching is case-sensitive on the start, so ok\n gives 1 but OK\n gives -2; result is 0
		// until a reply is parsed.
		if (httpResponse == null || httpResponse.startsWith("unknown"))
			result = -2;
		else if (httpResponse.startsWith("pending"))
			result = -1;
		else if (httpResponse.startsWith("nok"))
			result = 0;
		else if (httpResponse.startsWith("ok"))
			result = 1;
		else
			result = -2;
	}
	
	public int getResult() {
		return result;
	}
}
