/*
 * Sends a logged request to "rtdn/user/set" that links a purchase token and a subscription product
 * id to a user. The reply is consumed by an empty handler and afterParsing does nothing, so
 * success or failure only surfaces through the superclass.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SetRTDNPurchaseToken extends LoggedRequest {

    private static final String HTTP_FUNCTION = "rtdn/user/set";

    private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

    public SetRTDNPurchaseToken(final String sessionId, final String urlApi, final int userId,
            final String purchaseToken, final String subscriptionProductId) {
        super(HTTP_FUNCTION, urlApi, sessionId);
        // The user id travels as decimal text; the two strings are passed as given.
        addArguments("userId", Integer.toString(userId));
        addArguments("purchaseToken", purchaseToken);
        addArguments("subscriptionProductId", subscriptionProductId);
    }

    @Override
    protected void beforeParsing(final XMLReader xmlReader) {
        xmlReader.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {

    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

}
