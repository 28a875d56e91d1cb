/*
 * Calls the profile delete function within a logged session and sends no arguments beyond session
 * and configuration. The empty SAX handler and the empty afterParsing mean nothing is read back
 * from the response.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeleteProfile extends LoggedRequest {

	private final static String HTTP_FUNCTION = "profile/delete";

	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	public DeleteProfile(String configurationId, String sessionId) {
		super(HTTP_FUNCTION, sessionId, configurationId);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	@Override
	protected void afterParsing() {
	}
}
