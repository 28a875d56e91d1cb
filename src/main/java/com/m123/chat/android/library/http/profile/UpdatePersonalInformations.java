package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class UpdatePersonalInformations extends LoggedRequest {

	/**
	 * Web service URI for member.
	 */
	private final static String HTTP_FUNCTION = "profile/update";

	/**
	 * Web service URI for visitor.
	 */
	private final static String HTTP_FUNCTION_VISITOR = "visitor/live/update";

	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	/**
	 * Construct the WS parameters depending on user type (visitor/member).
	 * 
	 * @param configurationId
	 * @param sessionId
	 * @param isMember
	 * @param serviceType
	 * @param datingType
	 * @param datingSex
	 * @param weight
	 * @param height
	 */
	public UpdatePersonalInformations(String configurationId, String sessionId, boolean isMember,
			int serviceType, int datingType, int datingSex, int weight, int height) {
		// Members and visitors are sent to different URIs, but both get the same parameters.
		super(isMember ? HTTP_FUNCTION : HTTP_FUNCTION_VISITOR, sessionId, configurationId);
		addArguments("serviceType", Integer.toString(serviceType));
		addArguments("datingType", Integer.toString(datingType));
		addArguments("datingSex", Integer.toString(datingSex));
		// Weight and height are sent only when positive, so 0 leaves them out. For example, weight
		// 0 and height 175 sends only height=175.
		if (weight > 0) {
			addArguments("weight", Integer.toString(weight));
		}
		if (height > 0) {
			addArguments("height", Integer.toString(height));
		}
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	public SaxHandler getSaxHandler() {
		return saxHandler;
	}

	@Override
	public void afterParsing() {
	}
}
