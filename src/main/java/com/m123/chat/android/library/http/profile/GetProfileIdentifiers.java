/*
 * Retrieves the pseudo and password linked to an email address, without a session. The email and
 * the configuration id are both sent as arguments; the configuration id is also passed to the
 * superclass. afterParsing copies both strings from the handler, and the getters return null until
 * it runs.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxPseudoAndPwdHandler;

import org.xml.sax.XMLReader;

public class GetProfileIdentifiers extends ChatRequest {

	private static final String HTTP_FUNCTION = "profile/identifiers/get";

	private final SaxPseudoAndPwdHandler saxHandler = new SaxPseudoAndPwdHandler();
	/**
	 * Both fields are filled together from one response.
	 */
	private String pseudo;
	private String password;

	public GetProfileIdentifiers(String configurationId, String email) {
		super(HTTP_FUNCTION, configurationId);
		addArguments("email", email);
		addArguments("configurationId",configurationId);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		pseudo = saxHandler.getPseudo();
		password = saxHandler.getPassword();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public String getPseudo() {
		return pseudo;
	}

	public String getPassword() {
		return password;
	}
}
