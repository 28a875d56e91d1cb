/*
 * Sends a latitude and longitude to the localization function and reads back a country code and a
 * subdivision id. The SAX handler set on the reader parses the reply, and afterParsing copies both
 * values from it. Until then the getters return null.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxCountryCodeAndSubdivisionIdHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Define an HTTP request to call function "localization".
 */
public class Localization extends ChatRequest {

    private static final String HTTP_FUNCTION = "localization";

    private String countryCode;
    private String subdivisionId;

    private SaxCountryCodeAndSubdivisionIdHandler saxHandler;

    public Localization(String configurationId, UserLocation location) {
        super(null, HTTP_FUNCTION, configurationId);
        saxHandler = new SaxCountryCodeAndSubdivisionIdHandler();

        // With a null location, both latitude and longitude are passed to addArguments as null
        // instead of being skipped. With a location, they go as Double.toString text.
        addArguments("latitude", location != null ? Double.toString(location.getLatitude()) : null);
        addArguments("longitude", location != null ? Double.toString(location.getLongitude()) : null);
    }

    protected void beforeParsing(XMLReader rd) {
        rd.setContentHandler(saxHandler);
    }

    protected void afterParsing() {
        countryCode = saxHandler.getCountryCode();
        subdivisionId = saxHandler.getSubdivisionId();
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    /*
     * Getters
     */

    public String getCountryCode() {
        return countryCode;
    }

    public String getSubdivisionId() {
        return subdivisionId;
    }
}
