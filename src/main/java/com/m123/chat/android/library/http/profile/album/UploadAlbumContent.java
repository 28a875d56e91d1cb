/*
 * Builds the logged request for the "content/album/upload" function, sending the user id, album
 * status id and media type as arguments. beforeParsing installs a SaxContentsHandler as the
 * reader's content handler. afterParsing copies that handler's contents into this request only
 * when errorCode is 0.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class UploadAlbumContent extends LoggedRequest {
	
	private static final String HTTP_FUNCTION = "content/album/upload";

	/**
	 * Gestionnaire de xml de reponse : {@link SaxContentsHandler}
	 */
	private SaxContentsHandler saxHandler = new SaxContentsHandler();
	/**
	 * Liste de medias
	 */
	private List<Content> contents = new ArrayList<Content>();

	/**
	 * Constructeur
	 * 
	 * @param configurationId
	 * @param sessionId
	 * @param userId
	 * @param albumStatusId
	 * @param type
	 */
	public UploadAlbumContent(String configurationId, String sessionId, int userId, int albumStatusId, int type) {
		// The base constructor takes the session id before the configuration id, the reverse of
		// this constructor's order.
		super(HTTP_FUNCTION, sessionId, configurationId);
		addArguments("userId", Integer.toString(userId));
		// The key is spelled "albumStatus_Id", with an underscore, unlike the other two keys.
		addArguments("albumStatus_Id", Integer.toString(albumStatusId));
		addArguments("type", Integer.toString(type));
	}

	@Override
	protected void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		// On a nonzero errorCode the contents keep their previous value, which is the empty list
		// for a new request.
		if (errorCode == 0) {
			contents = saxHandler.getContents();
		}
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * Returns an empty list until a parse ends with errorCode 0, and after that the handler's list
	 * itself.
	 */
	public List<Content> getContents() {
		return contents;
	}
}
