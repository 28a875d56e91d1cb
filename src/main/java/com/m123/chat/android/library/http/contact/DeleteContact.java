/*
 * Sends a request that removes a profile from the buddy list or, for any other type value, from
 * the blacklist. The reply goes to an empty SAX handler, and afterParsing reads nothing.
 */
package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeleteContact extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION_BUDDY = "buddy/remove";
	private static final String HTTP_FUNCTION_BLOCKED = "blacklist/remove";
	
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();
	
	public DeleteContact(String configurationId, String sessionIdentifier, int type, int profileId)
	{
		super(type == Constants.TYPE_CONTACT_BUDDY ? HTTP_FUNCTION_BUDDY : HTTP_FUNCTION_BLOCKED, sessionIdentifier, configurationId);
		// profileId is always sent, even when zero or negative, unlike the add request, which
		// skips ids below 1.
		addArguments("profileId", Integer.toString(profileId));
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
	@Override
	protected void afterParsing()
	{
	}
	
}
