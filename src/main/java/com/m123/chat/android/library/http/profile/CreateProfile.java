/*
 * Registers a new profile through either the plain or the social-network creation function, chosen
 * by fromSns, and keeps the pseudo and password the server sends back. The constructor turns each
 * typed value into a string argument: ints through Integer.toString, booleans as "true" or
 * "false", and the birthdate through the shared HTTP date formatter. afterParsing copies both
 * strings from the pseudo-and-password handler.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxPseudoAndPwdHandler;

import java.util.Date;

import org.xml.sax.XMLReader;

public class CreateProfile extends ChatRequest {

	private static final String HTTP_FUNCTION = "profile/create";
	private static final String HTTP_FUNCTION_FROM_SNS = "profile/create/facebook";

	private final SaxPseudoAndPwdHandler saxHandler = new SaxPseudoAndPwdHandler();
	private String pseudo;
	/**
	 * Holds the password parsed from the response, not the one passed in. The constructor's
	 * password parameter shadows this field, so the field stays null until afterParsing.
	 */
	private String password;

	public CreateProfile(String configurationId, String login, String password,

	String email, int sex, Date birthdate, String country, String department,
			boolean optin, int dating_sex, int serviceType, int datingType,
			boolean fromSns) {
		super(fromSns ? HTTP_FUNCTION_FROM_SNS : HTTP_FUNCTION, configurationId);
		// configurationId goes to the superclass and is also added here as an explicit argument.
		addArguments("configurationId", configurationId);
		addArguments("login", login);
		addArguments("password", password);
		addArguments("email", email);
		addArguments("sex", Integer.toString(sex));
		addArguments("birthdate", Constants.HTTP_DATE_FORMATER.format(birthdate));
		addArguments("country", country);
		addArguments("department", department);

		// Always sent as "true"; no constructor parameter controls it.
		addArguments("withFiltering", Boolean.toString(true));
		addArguments("optin", Boolean.toString(optin));

		addArguments("datingSex", Integer.toString(dating_sex));
		addArguments("serviceType", Integer.toString(serviceType));
		addArguments("datingType", Integer.toString(datingType));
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
