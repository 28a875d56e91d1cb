/*
 * Looks up one user by persistent id on live. The reply is parsed by a dedicated handler, and
 * afterParsing copies its user out for getUser.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetUserToLiveHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetUserToLive extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "live/get";
	
	private final SaxGetUserToLiveHandler saxHandler = new SaxGetUserToLiveHandler();
	/**
	 * Null until afterParsing copies the handler's user.
	 */
	private User user;
	
	public GetUserToLive(String configurationId, String sessionIdentifier, String persistentId)
	{
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		// The persistent id is sent under the argument name persistendIdentification, spelled as
		// written here.
		addArguments("persistendIdentification", persistentId);
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		user = saxHandler.getUser();
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
	public User getUser()
	{
		return user;
	}
	
}
