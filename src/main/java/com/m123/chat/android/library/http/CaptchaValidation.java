/*
 * Sends a captcha token to the server's token-verification function and reads back a single
 * boolean verdict. The constructor sets the function name and the token argument, and the parsing
 * hooks give the XML reader a boolean SAX handler. afterParsing then copies the handler's value
 * into success, which isSuccess reports.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class CaptchaValidation extends ChatRequest {

    private static final String HTTP_FUNCTION = "captcha/tokenverification";

    private boolean success;

    private final SaxBooleanHandler saxHandler;

    public CaptchaValidation(final String configurationId, final String token) {
        super(null, HTTP_FUNCTION, configurationId);
        saxHandler = new SaxBooleanHandler();

        addArguments("token", token);
    }

    @Override
    protected void beforeParsing(XMLReader rd) {
        rd.setContentHandler(saxHandler);
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    @Override
    protected void afterParsing() {
        success = saxHandler.isValue();
    }

    public boolean isSuccess() {
        return success;
    }
}
