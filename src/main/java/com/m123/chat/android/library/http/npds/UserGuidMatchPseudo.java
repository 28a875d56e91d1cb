/*
 * Asks the server, without a session, whether a user GUID and a pseudo go together, and exposes
 * the boolean answer. The constructor fixes the function and both arguments, and afterParsing
 * copies the boolean handler's value into match.
 */
package com.m123.chat.android.library.http.npds;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class UserGuidMatchPseudo extends ChatRequest {

	private final static String HTTP_FUNCTION = "npds/guidmatchpseudo";

	private final SaxBooleanHandler saxHandler = new SaxBooleanHandler();
	/**
	 * Stays false until afterParsing copies the parsed value.
	 */
	private boolean match;

	public UserGuidMatchPseudo(String configurationId, String userGuid,
			String pseudo) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("guid", userGuid);
		addArguments("pseudo", pseudo);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		match = saxHandler.isValue();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public boolean isMatch() {
		return match;
	}
}
