/*
 * Sends a logged request to "content/album/move" carrying four integers: the content's database
 * id, the user id, and the target album status id and media type id. The reply goes through an
 * empty handler and afterParsing is a no-op, so callers learn nothing beyond what the superclass
 * reports.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class MoveContentAlbum extends LoggedRequest {

    private static final String HTTP_FUNCTION = "content/album/move";

    private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

    public MoveContentAlbum(final String configurationId, final String sessionId, final int userId,
            final int contentsDatabaseId, final int albumStatusId, final int albumMediaTypeId) {
        super(HTTP_FUNCTION, sessionId, configurationId);
        // Each int is sent as its decimal string, so a negative id such as -1 goes out as "-1".
        addArguments("contentsDatabaseId", Integer.toString(contentsDatabaseId));
        addArguments("userId", Integer.toString(userId));
        addArguments("albumStatusId", Integer.toString(albumStatusId));
        addArguments("albumMediaTypeId", Integer.toString(albumMediaTypeId));
    }

    @Override
    protected void beforeParsing(final XMLReader xmlReader) {
        xmlReader.setContentHandler(saxHandler);
    }

    /**
     * Nothing to copy out; the empty handler holds no data.
     */
    @Override
    protected void afterParsing() {
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

}
