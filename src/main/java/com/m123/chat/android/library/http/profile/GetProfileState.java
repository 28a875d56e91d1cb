/*
 * Reads the integer state of a profile, identified by its id, within a logged session. The id is
 * sent as its decimal string. afterParsing stores the int handler's value in state, which getState
 * returns.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

public class GetProfileState extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profile/get/state";

	private final SaxIntHandler saxHandler = new SaxIntHandler();
	/**
	 * Primitive int, so it reads 0 rather than null before parsing.
	 */
	private int state;

	public GetProfileState(String configurationId, String sessionId, int userId) {
		super(HTTP_FUNCTION, sessionId, configurationId);
		addArguments("profileId", Integer.toString(userId));
		// sessionId goes to the constructor and is also sent, under the name configurationId.
		addArguments("configurationId",sessionId);

	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		state = saxHandler.getValue();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public int getState() {
		return state;
	}
}
