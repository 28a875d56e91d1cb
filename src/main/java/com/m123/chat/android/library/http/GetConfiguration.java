/*
 * Fetches a configuration from the server for a given configuration id and exposes it as a
 * Configuration bean. The same id goes both to the ChatRequest constructor and into the request as
 * an explicit argument. The SAX handler set on the reader builds the bean, and afterParsing moves
 * it into the field.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxConfigurationHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetConfiguration extends ChatRequest {

    private static final String HTTP_FUNCTION = "configuration/get";

    private SaxConfigurationHandler saxHandler = null;
    /**
     * Stays null until afterParsing has run.
     */
    private Configuration configuration = null;

    public GetConfiguration(String configurationId) {
        super(null, HTTP_FUNCTION, configurationId);
        saxHandler = new SaxConfigurationHandler();

        addArguments("configurationId", configurationId);
    }

    @Override
    protected void beforeParsing(XMLReader rd) {
        rd.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {
        configuration = saxHandler.getConfiguration();
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
