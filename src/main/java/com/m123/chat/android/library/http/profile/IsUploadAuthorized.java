/*
 * Asks the server, through a logged request, whether this session may upload, and exposes two
 * flags from the XML reply. beforeParsing attaches the handler to the reader, and afterParsing
 * copies the handler's values into fields.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIsUploadAuthorizedHandler;

import org.xml.sax.XMLReader;

public class IsUploadAuthorized extends LoggedRequest {

	private final static String HTTP_FUNCTION = "profile/isUploadAuthorized";

	private boolean authorized;
	private boolean sendWarningAlert;

	private final SaxIsUploadAuthorizedHandler saxHandler = new SaxIsUploadAuthorizedHandler();

	public IsUploadAuthorized(String configurationId, String sessionId) {
		super(HTTP_FUNCTION, sessionId, configurationId);
	}

	/**
	 * Copies the flags from the handler once parsing ends. Until this runs, both getters return
	 * false.
	 */
	public void afterParsing() {
		authorized = saxHandler.isAuthorized();
		sendWarningAlert = saxHandler.isSendWarningAlert();
	}

	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public boolean isSendWarningAlert() {
		return sendWarningAlert;
	}
}
