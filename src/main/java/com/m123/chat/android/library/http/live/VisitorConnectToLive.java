/*
 * Connects a visitor, not a logged-in user, to live from a login, sex, birth date, country,
 * department and optional location. The reply yields both a session identifier and a user.
 * afterParsing copies them from the visitor handler, and the two getters then return them.
 */
package com.m123.chat.android.library.http.live;

import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxVisitorHandler;

import java.util.Date;
import java.util.Locale;

import org.xml.sax.XMLReader;

public class VisitorConnectToLive extends ChatRequest
{
	
	private static final String HTTP_FUNCTION = "visitor/live/connect";
	
	private final SaxVisitorHandler saxHandler = new SaxVisitorHandler();
	
	private User user = null;
	/**
	 * Both fields stay null until afterParsing runs.
	 */
	private String sessionIdentifier = null;
	
	public VisitorConnectToLive(String configurationId, String login, int sex, Date birthDate, String country, String department, String latitude, String longitude, String mobileId)
	{
		// Extends ChatRequest directly, so no session identifier is sent. configurationId is both
		// handed to the base and added as an explicit argument.
		super(HTTP_FUNCTION, configurationId);
		addArguments("configurationId", configurationId);
		addArguments("login", login);
		// Sex is sent as its decimal int, for example 2 becomes "2".
		addArguments("sex", Integer.toString(sex));
		addArguments("birthdate", Constants.HTTP_DATE_FORMATER.format(birthDate));
		// A null or empty country is replaced by the default locale's three-letter ISO code, for
		// example "FRA" for a France locale. That code is an empty string when the locale has no
		// country.
		addArguments("country", TextUtils.isEmpty(country) ? Locale.getDefault().getISO3Country() : country);
		addArguments("department", department);

		if (latitude != null) {
			addArguments("latitude", latitude);
		}
		
		if (longitude != null) {
			addArguments("longitude", longitude);
		}
		
		if (mobileId != null) {
			addArguments("mobileId", mobileId);
		}
		
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		sessionIdentifier = saxHandler.getSessionIdentifier();
		user = saxHandler.getUser();
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
	public String getSessionIdentifier()
	{
		return sessionIdentifier;
	}
	
	public User getUser()
	{
		return user;
	}
	
}
