/*
 * Sends either a delete-user or a register-user call to the npds service within a logged session,
 * chosen by whether a channel id is given. The parsing hooks install an empty handler and
 * afterParsing does nothing, so the caller learns only whether the call succeeded and reads
 * nothing back.
 */
package com.m123.chat.android.library.http.npds;

import android.text.TextUtils;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/*
 * Il est possible d'appeler la fonction sans passer d'id de channel npds
 * Dans ce cas, la fonction se comporte comme un deleteuser
 */
public class NpdsDeleteOrRegisterUser extends LoggedRequest {

	private final static String HTTP_FUNCTION_DELETE = "npds/deleteuser";
	private final static String HTTP_FUNCTION_REGISTER = "npds/registeruser";

	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	public NpdsDeleteOrRegisterUser(String configurationId, String sessionId,
			String channelId) {
		// TextUtils.isEmpty is true for both null and "", so either value picks the delete
		// function.
		super(TextUtils.isEmpty(channelId) ? HTTP_FUNCTION_DELETE
				: HTTP_FUNCTION_REGISTER, sessionId, configurationId);

		// Uses the same test as the function choice above, so npdsChannelId is sent only with the
		// register function.
		if (!TextUtils.isEmpty(channelId)) {
			addArguments("npdsChannelId", channelId);
		}
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

}
