/*
 * Sends a logged request to the "profile/content/set" function with one content's base, id, type
 * and database id packed into a single XML fragment argument, then reads the server's answer back
 * as a Content. The superclass drives the exchange: beforeParsing attaches the shared handler to
 * the XML reader, parsing fills that handler, and afterParsing copies the parsed content into the
 * field that getContent returns.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetContentHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeclareContentToPictureProfile extends LoggedRequest {

    private Content content;

    private static final String HTTP_FUNCTION = "profile/content/set";

    private final SaxGetContentHandler saxHandler = new SaxGetContentHandler();

    public DeclareContentToPictureProfile(final String configurationId, final String sessionId, final Content content) {
        super(HTTP_FUNCTION, sessionId, configurationId);
        // Each getter's value is placed between its tags by string concatenation, so a null field
        // appears as the text "null" inside its tag.
        addArguments("content", "<base>" + content.getBase() + "</base><id>" + content.getId() + "</id>"
                + "<type>" + content.getType() + "</type><databaseId>" + content.getDatabaseId() + "</databaseId>");
    }

    @Override
    protected void beforeParsing(final XMLReader xmlReader) {
        xmlReader.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {
        content = saxHandler.getContent();
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    /**
     * Null until afterParsing has run, and still null if the reply held no content element.
     */
    public Content getContent() {
        return content;
    }

}
