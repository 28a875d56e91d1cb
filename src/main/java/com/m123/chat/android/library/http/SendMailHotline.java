/*
 * Sends a message to the hotline along with details about the app and device, through a
 * LoggedRequest rather than a plain ChatRequest. The function name depends on whether a persistent
 * identification is given, and every other value is added as an argument. The reply is parsed with
 * an empty SAX handler, so afterParsing has nothing to store and the class exposes no result.
 */
package com.m123.chat.android.library.http;

import android.text.TextUtils;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SendMailHotline extends LoggedRequest {

    private static final String HTTP_FUNCTION = "hotline/send";
    private static final String HTTP_FUNCTION_ANONYMOUS = "hotline/sendanonymous";

    private SaxEmptyHandler saxHandler = new SaxEmptyHandler();

    public SendMailHotline(final String configurationId, final String language, final String persistentIdentification,
            final String senderAddressMail, final String hotlineAddressMail, final String title, final String message,
            final String appName, final String appVersion, final String mobileIdentifier,
            final String mobileResolutionScreen, final String mobileDensityScreen, final String sdkVersion,
            final String mobileModel, final String mobileConnectionType) {
        // A null or empty persistentIdentification selects the anonymous function, and any other
        // value selects the regular one. The language goes to LoggedRequest alongside the
        // configuration id.
        super(!TextUtils.isEmpty(persistentIdentification) ? HTTP_FUNCTION : HTTP_FUNCTION_ANONYMOUS, language,
                configurationId);

        addArguments("configurationId", configurationId);
        // The identification is added even on the anonymous path, passed as it is, null or empty.
        addArguments("persistendIdentification", persistentIdentification);
        addArguments("senderAddressMail", senderAddressMail);
        addArguments("hotlineAddressMail", hotlineAddressMail);
        addArguments("title", title);
        addArguments("message", message);
        addArguments("appName", appName);
        addArguments("appVersion", appVersion);
        addArguments("mobileIdentifier", mobileIdentifier);
        addArguments("mobileResolutionScreen", mobileResolutionScreen);
        addArguments("mobileDensityScreen", mobileDensityScreen);
        addArguments("sdkVersion", sdkVersion);
        addArguments("mobileModel", mobileModel);
        addArguments("mobileConnectionType", mobileConnectionType);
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
