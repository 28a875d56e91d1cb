/*
 * Sends a session-bound profile content upload for a session and configuration and, when errorCode
 * is 0 after parsing, exposes the contents read by its SAX handler.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class UploadPictureProfile extends LoggedRequest {
	private static final String HTTP_FUNCTION = "profile/content/upload";
	
	private SaxContentsHandler saxHandler;
	private List<Content> contents;
	
	public UploadPictureProfile(String configurationId, String sessionId) {
		super(HTTP_FUNCTION, sessionId, configurationId);
		this.saxHandler = new SaxContentsHandler();
		// Starts as an empty list, so getContents returns an empty list rather than null when the
		// reply carries a non-zero error code.
		this.contents = new ArrayList<Content>();
	}
	
	@Override
    protected void beforeParsing(XMLReader xr) {
    	xr.setContentHandler(this.saxHandler);
    }

	@Override
    protected void afterParsing() {
		// A non-zero errorCode keeps the list from before parsing.
		if (errorCode == 0) {
			this.contents = this.saxHandler.getContents();
		}
	}
	
	@Override
    protected SaxHandler getSaxHandler() {
		return saxHandler;
    }
	
	public List<Content> getContents() {
		return contents;
	}
}
