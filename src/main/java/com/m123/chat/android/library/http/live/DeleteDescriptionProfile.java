/*
 * Sends the logged request for "profile/description/delete" with no extra arguments. It parses the
 * reply with an empty SAX handler, so no value is read back from it.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeleteDescriptionProfile extends LoggedRequest {

	private final static String HTTP_FUNCTION = "profile/description/delete";

	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	public DeleteDescriptionProfile(String configurationId, String sessionIdentifier) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
	}

	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * The empty handler collects nothing, so there is no result to copy out here.
	 */
	@Override
	public void afterParsing() {
	}
}
