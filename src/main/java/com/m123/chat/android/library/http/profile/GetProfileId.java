/*
 * Looks up a numeric profile id from a user GUID and a pseudo, without a session. Both values are
 * sent as given, and afterParsing copies the int handler's value into userId.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

public class GetProfileId extends ChatRequest {

	private static final String HTTP_FUNCTION = "profile/id";

	private final SaxIntHandler saxHandler = new SaxIntHandler();
	/**
	 * Boxed, so it can hold null before the response is parsed.
	 */
	private Integer userId = null;

	public GetProfileId(String configurationId, String userGuid, String pseudo) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("userGuid", userGuid);
		addArguments("pseudo", pseudo);
	}

	public Integer getUserId() {
		return userId;
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		userId = saxHandler.getValue();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
