/*
 * Checks with the server whether the device is blocked, either by its IP address or, when a mobile
 * id is known, by that id. The constructor picks the server function from whether mobileId is
 * empty, and a boolean SAX handler parses the reply. afterParsing stores its value for isBlocked.
 */
package com.m123.chat.android.library.http;

import android.text.TextUtils;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class IsIPAddressOrMobileIdBlocked extends ChatRequest {

    private static final String HTTP_FUNCTION_IP_ADDRESS = "isipaddressblocked";
    private static final String HTTP_FUNCTION_MOBILE_ID = "isBannedMobileId";

    private boolean blocked;

    private final SaxBooleanHandler saxHandler;

    public IsIPAddressOrMobileIdBlocked(final String configurationId, final String mobileId) {
        // TextUtils.isEmpty treats null and "" alike, so both select the IP-address function and
        // send no mobileId argument.
        super(null, TextUtils.isEmpty(mobileId) ? HTTP_FUNCTION_IP_ADDRESS : HTTP_FUNCTION_MOBILE_ID, configurationId);
        saxHandler = new SaxBooleanHandler();

        if (!TextUtils.isEmpty(mobileId)) {
            // optional
            addArguments("mobileId", mobileId);
        }
    }

    @Override
    protected void beforeParsing(XMLReader rd) {
        rd.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {
        blocked = saxHandler.isValue();
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    public boolean isBlocked() {
        return blocked;
    }
}
