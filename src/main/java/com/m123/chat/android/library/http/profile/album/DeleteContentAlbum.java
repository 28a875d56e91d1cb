/*
 * Asks the server, through a logged request to "content/album/delete/contents", to delete album
 * content identified by its database id. The reply is parsed with an empty handler and
 * afterParsing does nothing, so the class exposes no result of its own.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeleteContentAlbum extends LoggedRequest {

    private static final String HTTP_FUNCTION = "content/album/delete/contents";

    private SaxEmptyHandler saxHandler = new SaxEmptyHandler();

    public DeleteContentAlbum(final String configurationId, final String sessionId, final int contentsDatabaseId) {
        super(HTTP_FUNCTION, sessionId, configurationId);
        // Sent as decimal text, e.g. 42 becomes "42".
        addArguments("contentsDatabaseId", Integer.toString(contentsDatabaseId));
    }

    @Override
    protected void beforeParsing(final XMLReader xmlReader) {
        xmlReader.setContentHandler(saxHandler);
    }

    /**
     * There is nothing to read back from the reply.
     */
    @Override
    protected void afterParsing() {
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

}
