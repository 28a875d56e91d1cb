/*
 * Asks, within a logged session, whether the current profile picture is censored, and sends no
 * arguments beyond session and configuration. afterParsing copies the boolean handler's value into
 * censored, which getCensored returns. Before parsing it reads false.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetPicureProfileCensored extends LoggedRequest {

	private static final String HTTP_FUNCTION = "isprofilepicturecensored";

	private final SaxBooleanHandler saxHandler = new SaxBooleanHandler();
	private boolean censored;

	public GetPicureProfileCensored(String configurationId, String sessionId) {
		super(HTTP_FUNCTION, sessionId, configurationId);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		censored = saxHandler.isValue();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public boolean getCensored() {
		return censored;
	}
}
