/*
 * Loads one profile by numeric id within a logged session. Three flags, each sent as "true" or
 * "false", choose whether album contents, interests and blocked status are included. After
 * parsing, the handler's User is stored and, when present, given the handler's separate
 * show-private-albums flag.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetProfileHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetProfile extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profile/get";

	private final SaxGetProfileHandler saxHandler = new SaxGetProfileHandler();

	private User user;

	public GetProfile(String configurationId, String sessionId, int userId, boolean retrieveContentsAlbums, boolean retrieveInterests, boolean retrieveBlocked) {
		super(HTTP_FUNCTION, sessionId, configurationId);
		addArguments("profileId", Integer.toString(userId));
		addArguments("retrieveContentsAlbums", Boolean.toString(retrieveContentsAlbums));
		addArguments("retrieveInterests", Boolean.toString(retrieveInterests));
		addArguments("retrieveBlocked", Boolean.toString(retrieveBlocked));
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		user = saxHandler.getUser();
		// The handler may yield no user. The check keeps the flag copy from dereferencing null,
		// and getUser then returns null.
		if (user != null) {
			user.setShowPrivateAlbum(saxHandler.isShowPrivateAlbums());
		}
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public User getUser() {
		return user;
	}
}
