/*
 * Asks the server whether this app may connect and, when it may not, which app name and URL the
 * reply gives. The constructor always sends the configuration id and adds the mobile id and
 * coordinates only when they are given. The SAX handler parses the reply, and afterParsing reads
 * the allowed flag first, copying url and name only on refusal.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIsAllowedToConnectHandler;

import org.xml.sax.XMLReader;

/**
 * Define an HTTP request to call function "isallowedtoconnect".
 */
public class IsAllowedToConnect extends ChatRequest {

    private static final String HTTP_FUNCTION = "isallowedtoconnect";

    private SaxIsAllowedToConnectHandler saxHandler;

    /**
     * url and name stay null whenever the connection is allowed, because afterParsing reads them
     * only when allowed is false.
     */
    private String url;
    private String name;
    private boolean allowed;

    public IsAllowedToConnect(String configurationId, String mobileId, UserLocation userLocation) {
        super(null, HTTP_FUNCTION, configurationId);
        saxHandler = new SaxIsAllowedToConnectHandler();

        // mandatory
        addArguments("configurationId", configurationId);

        // optional
        if (mobileId != null) {
            addArguments("mobileId", mobileId);
        }

        if (userLocation != null) {
            // Coordinates go as Double.toString text, for example 48.85 becomes "48.85". Both are
            // skipped together when no location is given.
            addArguments("latitude", Double.toString(userLocation.getLatitude()));
            addArguments("longitude", Double.toString(userLocation.getLongitude()));
        }
    }

    @Override
    protected void beforeParsing(XMLReader rd) {
        rd.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {
        allowed = saxHandler.isAllowed();
        if (!allowed) {
            url = saxHandler.getUrl();
            name = saxHandler.getAppName();
        }
    }

    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    /*
     * Getters
     */

    public boolean isAllowed() {
        return allowed;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }
}
