/*
 * Fetches dialogs with their messages, optionally limited to online users by choosing the other
 * function. afterParsing turns the base error code into a ChatResult: a Success holding the
 * handler's dialogs, or an Error holding the code.
 */
package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxDialogsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetMessages extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "dialog/messages/get";
	private static final String HTTP_FUNCTION_ONLINE = "dialog/messages/get/usersonlines";
	
	/**
	 * Null until afterParsing runs.
	 */
	private ChatResult<ArrayList<Dialog>> result = null;
	private final SaxDialogsHandler saxHandler = new SaxDialogsHandler();
	
	public GetMessages(String configurationId, String sessionIdentifier, boolean onlineUsers)
	{
		super(onlineUsers ? HTTP_FUNCTION_ONLINE : HTTP_FUNCTION, sessionIdentifier, configurationId);
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		// errorCode comes from the base class. 0 is taken as success, and any other value becomes
		// an Error result carrying that code.
		if (errorCode == 0) {
			result = new Success<>(saxHandler.getDialogs());
		} else {
			// Fully qualified because the simple name Error would resolve to java.lang.Error.
			result = new com.m123.chat.android.library.utils.result.Error<>(errorCode);
		}
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
	public ChatResult<ArrayList<Dialog>> getResult()
	{
		return result;
	}
	
}
