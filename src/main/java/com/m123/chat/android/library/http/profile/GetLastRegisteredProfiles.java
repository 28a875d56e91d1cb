/*
 * Fetches, within a logged session, the list of last registered profiles filtered by a gender
 * code. The gender int is sent as its decimal string. The users handler collects User beans, and
 * afterParsing replaces the users field with the handler's list.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetLastRegisteredProfiles extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles/lastregistered";

	private final SaxUsersHandler saxHandler = new SaxUsersHandler();

	/**
	 * Starts as an empty list, so getUsers returns an empty list before parsing.
	 */
	private ArrayList<User> users = new ArrayList<User>();

	public GetLastRegisteredProfiles(String configurationId, String sessionId,
			int gender) {
		super(HTTP_FUNCTION, sessionId, configurationId);

		addArguments("gender", Integer.toString(gender));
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
