/*
 * Sends a request that adds a profile to the buddy list or, for any other type value, to the
 * blacklist. The reply goes to an empty SAX handler, so nothing is read back and afterParsing does
 * nothing.
 */
package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class AddContact extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION_BUDDY = "buddy/add";
	private static final String HTTP_FUNCTION_BLOCKED = "blacklist/add";
	
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();
	
	public AddContact(String configurationId, String sessionIdentifier, int type, int profileId, long volatileId)
	{
		// Only TYPE_CONTACT_BUDDY selects buddy/add; every other type falls through to
		// blacklist/add.
		super(type == Constants.TYPE_CONTACT_BUDDY ? HTTP_FUNCTION_BUDDY : HTTP_FUNCTION_BLOCKED, sessionIdentifier, configurationId);
		
		// Ids of zero or below are left out of the request, so passing 0 skips that id.
		if (profileId > 0) {
			addArguments("profileId", Integer.toString(profileId));
		}
		
		if (volatileId > 0) {
			addArguments("volatileId", Long.toString(volatileId));
		}
		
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
