/*
 * Marks a single message as read by its id. The reply goes to an empty handler, and the outcome is
 * reported only as an error code through sendMessage.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class MarkMessageAsRead extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "dialog/messages/mark/read";
	
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();
	
	public MarkMessageAsRead(String configurationId, String sessionIdentifier, long messageId)
	{
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		// A single id is sent as a decimal string under the plural name messagesIds.
		addArguments("messagesIds", Long.toString(messageId));
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		// The error code is passed on whatever its value, 0 included.
		sendMessage(errorCode);
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
}
