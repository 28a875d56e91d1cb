/*
 * Builds one User from SAX events, with nested "contents" and "datingInformations" elements. Start
 * tags either open an object or start a new text buffer. End tags send the field to whichever
 * nested object is open, and to the user only when neither is. Closing datingInformations attaches
 * it to the user, and closing contents queues it. Closing user attaches only the first queued
 * content and drops the list.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetUserToLiveHandler extends SaxHandler {

	private Content content = null;
	private ArrayList<Content> contents = new ArrayList<Content>();

	private DatingInformations datingInformations = null;
	private User user;

	public User getUser() {
		return user;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("user")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
			// The list is set to null once a user closes with queued contents, so it is recreated
			// here for a later contents element.
			if (contents == null)
				contents = new ArrayList<Content>();
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// partie commune
		if (user != null && content == null && datingInformations == null) {
			setUserAttributes(user, localName);
		}

		if (content != null) {
			setContentAttributes(content, localName);
		}

		if (datingInformations != null) {
			setDatingAttributes(datingInformations, localName);
		}

		if (localName.equalsIgnoreCase("datingInformations")) {
			if (user != null) {
				user.setDatingInformations(datingInformations);
			}
			datingInformations = null;
		} else if (localName.equalsIgnoreCase("contents")) {
			contents.add(content);
			content = null;
		} else if (localName.equalsIgnoreCase("user")) {
			if (contents != null && contents.size() > 0) {
				if (user != null) {
					user.setContent(contents.get(0));
					contents = null;
				}
			}
		}
		buffer = null;
	}
}
