/*
 * Connects the session to live and reads back a volatile id as a long. Optional location and
 * mobile arguments are added only when present. afterParsing copies the parsed value from the long
 * handler, and getVolatileId then returns it.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLongHandler;

import org.xml.sax.XMLReader;

public class ConnectToLive extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "live/connect";
	
	/**
	 * Stays 0 until afterParsing copies the parsed long from the handler.
	 */
	private long volatileId = 0;
	private final SaxLongHandler saxHandler = new SaxLongHandler();
	
	public ConnectToLive(String configurationId, String sessionIdentifier, String latitude, String longitude, String mobileId)
	{
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);

		// Null latitude, longitude or mobileId are left out, but empty strings are still sent.
		if (latitude != null) {
			addArguments("latitude", latitude);
		}
		
		if (longitude != null) {
			addArguments("longitude", longitude);
		}
		
		if (mobileId != null) {
			addArguments("mobileId", mobileId);
		}

		// Always sends withContentsInMessage with the value "true".
		addArguments("withContentsInMessage", Boolean.TRUE.toString());
	}
	
	@Override
	protected void beforeParsing(XMLReader xmlReader)
	{
		xmlReader.setContentHandler(saxHandler);
	}
	
	@Override
	protected void afterParsing()
	{
		volatileId = saxHandler.getValue();
	}
	
	@Override
	protected SaxHandler getSaxHandler()
	{
		return saxHandler;
	}
	
	public long getVolatileId()
	{
		return volatileId;
	}
	
}
