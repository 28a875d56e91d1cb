/*
 * Calls the profile content delete function within a logged session and sends no arguments beyond
 * session and configuration. An empty SAX handler is installed and afterParsing does nothing, so
 * no data comes back to the caller.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeletePictureProfile extends LoggedRequest {

	private final static String HTTP_FUNCTION = "profile/content/delete";

	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	public DeletePictureProfile(String configurationId, String sessionId) {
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
