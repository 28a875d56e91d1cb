/*
 * Sends the session's GPS coordinates as a single string to live/update. The reply goes to an
 * empty handler, so there is no result to read.
 */
package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class UpdateGPSCoordinatesToLive extends LoggedRequest
{
	
	private static final String HTTP_FUNCTION = "live/update";
	
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();
	
	public UpdateGPSCoordinatesToLive(String configurationId, String sessionIdentifier, String gpsCoordinates)
	{
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		
		// With null coordinates the request is still sent, only without the gpsCoordinates
		// argument.
		if (gpsCoordinates != null) {
			addArguments("gpsCoordinates", gpsCoordinates);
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
