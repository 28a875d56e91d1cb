/*
 * Fetches a list of follower profiles within a logged session and sends no arguments beyond
 * session and configuration. The users handler collects User beans during parsing. afterParsing
 * stores the handler's list, and getUsers returns that stored field directly.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetWomanFollowers extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles/womanfollowers";
	private final SaxUsersHandler saxHandler = new SaxUsersHandler();
	/**
	 * Empty before parsing, so a caller can iterate it at that point without a null check.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	public GetWomanFollowers(String configurationId,
			String sessionId) {
		super(HTTP_FUNCTION, sessionId, configurationId);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		users = saxHandler.getUsers();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public ArrayList<User> getUsers() {
		return users;
	}
}
