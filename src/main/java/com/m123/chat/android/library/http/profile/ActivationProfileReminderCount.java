/*
 * Fetches one integer, the activation reminder count, within a logged session. The request carries
 * no arguments beyond session and configuration, and the int handler installed before parsing
 * supplies the value that afterParsing stores.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

public class ActivationProfileReminderCount extends LoggedRequest {

	private final static String HTTP_FUNCTION = "activationremindercount";

	private final SaxIntHandler saxHandler = new SaxIntHandler();
	/**
	 * Null until afterParsing runs; getCount returns it unchanged.
	 */
	private Integer count = null;

	public ActivationProfileReminderCount(String configurationId,
			String sessionId) {
		super(HTTP_FUNCTION, sessionId, configurationId);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		count = saxHandler.getValue();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public Integer getCount() {
		return count;
	}
}
