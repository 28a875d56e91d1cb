/*
 * Sends tracking information for a configuration to the ad-tracking function and expects no data
 * back. Both values are added as arguments, and the reply goes through an empty SAX handler.
 * afterParsing is left blank because there is nothing to keep.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SetAdsTracking extends ChatRequest {

    private static final String HTTP_FUNCTION = "adtracking";

    private final SaxEmptyHandler saxHandler;

    public SetAdsTracking(final String configurationId, final String trackingInformation) {
        super(null, HTTP_FUNCTION, configurationId);
        saxHandler = new SaxEmptyHandler();

        addArguments("configurationId", configurationId);
        addArguments("trackingInformation", trackingInformation);
    }

    @Override
    protected void beforeParsing(XMLReader rd) {
        rd.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
