/*
 * Builds a User from a profile XML reply. startElement opens a new User, Album, DatingInformations
 * or Content for each matching element, and starts a text buffer for any other element. endElement
 * passes the closing name to every object still open, then attaches each finished child to its
 * parent. Fields hold this state between callbacks, so nesting order decides where each item
 * lands.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetProfileHandler extends SaxHandler {

	private boolean showPrivateAlbums = false;
	private User user;
	private DatingInformations datingInformations;
	private Album album;
	private Content content;
	private final List<Album> albums = new ArrayList<Album>();
	private ArrayList<Content> contents = new ArrayList<Content>();
	private ArrayList<Content> albumContents = new ArrayList<Content>();
	private final ArrayList<String> interests  = new ArrayList<String>();
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// handle interests
		if (interests != null) {
			// Each interests element adds one string, and all of them end up in the same list.
			if (localName.equalsIgnoreCase("interests")) {
				interests.add(getString(buffer));
			}
		}
		if (datingInformations != null) {
			setDatingAttributes(datingInformations, localName);
		}
		if (user != null) {
			setUserAttributes(user, localName);
		}
		if (album != null) {
			setAlbumAttributes(album, localName);
		}
		if (content != null) {
			setContentAttributes(content, localName);
		}
		if (localName.equalsIgnoreCase("showPrivateAlbums")) {
			showPrivateAlbums = getBool(buffer);
		} else if (localName.equalsIgnoreCase("contents")) {
			// A content that closes while an album is open goes to that album; otherwise it is a
			// profile-level content.
			if (album != null) {
				this.albumContents.add(this.content);
			} else {
				this.contents.add(this.content);
			}
			content = null;
		} else if (localName.equalsIgnoreCase("contentsAlbums")) {
			if (album != null) {
				album.setContents(albumContents);
				albums.add(album);
				album = null;
				// Setting this to null makes the next contentsAlbums start create a new list, so
				// each album keeps its own contents.
				albumContents = null;
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			if (user != null) {
				user.setDatingInformations(datingInformations);
				datingInformations = null;
			}
		} else if (localName.equalsIgnoreCase("user")) {
			if (user != null) {
				user.setAlbums(albums);
				user.setInterests(interests);
				// Only the first profile-level content is set on the user. The list is then
				// nulled, and startElement recreates it.
				if (contents != null && !contents.isEmpty()) {
					user.setContent(contents.get(0));
					contents = null;
				}
			}
		}
		// Cleared after every closing tag, so text is read only for elements that started a new
		// buffer.
		buffer = null;
	}

	public User getUser() {
		return user;
	}

	public boolean isShowPrivateAlbums() {
		return showPrivateAlbums;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("user")) {
			// Albums and interests are not reset here.
			user = new User();
		} else if (localName.equalsIgnoreCase("contentsAlbums")) {
			album = new Album();
			if (albumContents == null) {
				albumContents = new ArrayList<Content>();
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
			if (contents == null) {
				contents = new ArrayList<Content>();
			}
		} else {
			buffer = new StringBuffer();
		}
	}

}
