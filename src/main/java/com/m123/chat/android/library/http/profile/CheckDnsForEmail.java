/*
 * Asks the server, without a session, whether an email address passes its DNS check, and exposes
 * the answer as a boolean. The email is the only argument, and afterParsing copies the boolean
 * handler's value into dnsValid, which isDnsValid returns.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class CheckDnsForEmail extends ChatRequest {

	private final static String HTTP_FUNCTION = "checkdnsforemail";

	private final SaxBooleanHandler saxHandler = new SaxBooleanHandler();
	/**
	 * Reads as false before parsing completes.
	 */
	private boolean dnsValid = false;

	public CheckDnsForEmail(String configurationId, String email) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("email", email);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		dnsValid = saxHandler.isValue();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public boolean isDnsValid() {
		return dnsValid;
	}
}
