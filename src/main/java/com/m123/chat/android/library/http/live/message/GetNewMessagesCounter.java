/*
 * Asks for the number of new messages and parses it as an int. afterParsing wraps it in a Success,
 * or wraps a non-zero error code in an Error, and getResult returns whichever was built.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import org.xml.sax.XMLReader;

public class GetNewMessagesCounter extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "dialog/messages/get/new/count";
	
	/**
	 * Null until afterParsing runs.
	 */
	private ChatResult<Integer> result = null;
	private final SaxIntHandler saxHandler = new SaxIntHandler();
	
	public GetNewMessagesCounter(String configurationId, String sessionIdentifier)
	{
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		if (errorCode == 0) {
			// The int is read only on success and autoboxed into Success<Integer>.
			int count = saxHandler.getValue();
			result = new Success<>(count);
		} else {
			// Fully qualified to avoid java.lang.Error; the handler's value is ignored on failure.
			result = new com.m123.chat.android.library.utils.result.Error<>(errorCode);
		}
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
	public ChatResult<Integer> getResult() 
	{
		return result;
	}
	
}
