/*
 * Fetches a user list of buddies, blocked users or followers. beforeParsing routes the XML reply
 * into a users handler, and afterParsing copies that handler's list out for getUsers.
 */
package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetContacts extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION_BUDDIES = "buddies/get";
	private static final String HTTP_FUNCTION_BLOCKEDS = "blacklist/get";
	private static final String HTTP_FUNCTION_FOLLOWERS = "followers/get";
	
	/**
	 * Starts as an empty list, so getUsers returns an empty list rather than null before
	 * afterParsing replaces it with the handler's list.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	private final SaxUsersHandler saxHandler = new SaxUsersHandler();
	
	public GetContacts(String configurationId, String sessionIdentifier, int type)
	{
		// Buddy type gives buddies/get and blocked type gives blacklist/get. Any other value gives
		// followers/get, not only a followers constant.
		super(type == Constants.TYPE_CONTACT_BUDDY ? HTTP_FUNCTION_BUDDIES : type == Constants.TYPE_CONTACT_BLOCKED ? HTTP_FUNCTION_BLOCKEDS : HTTP_FUNCTION_FOLLOWERS, sessionIdentifier, configurationId);
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		users = saxHandler.getUsers();
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
	public ArrayList<User> getUsers()
	{
		return users;
	}
	
}
