/*
 * Deletes the dialogs with one or more other users, named by persistent id. The reply goes to an
 * empty handler, so nothing is read back.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.List;

import org.xml.sax.XMLReader;

public class DeleteDialog extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "dialog/delete";
	
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();
	
	public DeleteDialog(String configurationId, String sessionIdentifier, List<String> otherUserPersistentIds)
	{
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		// All ids go under the one name otherUserPersistentId through the array form. An empty
		// list gives an empty array, and a null list throws NullPointerException here.
		addArguments("otherUserPersistentId", otherUserPersistentIds.toArray(new String[0]));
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
