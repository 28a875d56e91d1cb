/*
 * Fetches from "rtdn/user/get" the last known state of each named store product for one user and
 * turns the reply into a list of LastRTDNProductState. Unlike the album requests it extends
 * ChatRequest and passes null as the first constructor argument. beforeParsing attaches the
 * handler, parsing builds one entry per results element, and afterParsing swaps in the handler's
 * list.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetLastRTDNProductStateHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetLastRTDNProductsState extends ChatRequest {

    /**
     * Starts empty, so the getter returns an empty list rather than null before parsing or when
     * nothing matched.
     */
    private ArrayList<LastRTDNProductState> lastRTDNProductsState = new ArrayList<>();

    private static final String HTTP_FUNCTION = "rtdn/user/get";

    private final SaxGetLastRTDNProductStateHandler saxHandler = new SaxGetLastRTDNProductStateHandler();

    public GetLastRTDNProductsState(final String sessionId, final int userId, final String[] storeProductNames) {
        super(null, HTTP_FUNCTION, sessionId);
        addArguments("userId", Integer.toString(userId));
        // All product names go under the single argument name "storeProductName".
        addArguments("storeProductName", storeProductNames);
    }

    @Override
    protected void beforeParsing(final XMLReader xmlReader) {
        xmlReader.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {
        // Takes the handler's own list object, not a copy of its elements.
        lastRTDNProductsState = saxHandler.getLastRTDNProductsState();
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
        return lastRTDNProductsState;
    }

}
