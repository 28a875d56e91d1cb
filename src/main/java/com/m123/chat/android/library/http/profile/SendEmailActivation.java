/*
 * Asks the server to send an email activation for a profile, passing configuration id, profile id
 * and country; the reply is parsed with an empty handler and nothing is kept from it.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SendEmailActivation extends ChatRequest {

	private static final String HTTP_FUNCTION = "profile/emailactivation/send";

	private SaxEmptyHandler	saxHandler;

	public SendEmailActivation(String configurationId, int profileId, String country) {
		// configurationId goes both to the base constructor and into the arguments under the name
		// configurationId.
		super(HTTP_FUNCTION, configurationId);
		this.saxHandler = new SaxEmptyHandler();
		addArguments("configurationId", configurationId);
		addArguments("profileId", Integer.toString(profileId));
		addArguments("country", country);
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(this.saxHandler);
	}

	@Override
    protected SaxHandler getSaxHandler() {
		return saxHandler;
    }

	@Override
	protected void afterParsing() {
		
	}
}
