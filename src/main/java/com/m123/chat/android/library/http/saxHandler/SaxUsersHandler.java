/*
 * Builds a list of users from XML by tracking which objects are open: a users element starts a
 * User, contents starts a Content, and datingInformations starts a DatingInformations. Each end
 * element is offered to whichever of these are open. Closing a section attaches it to the current
 * user, and closing users appends that user to the result list.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxUsersHandler extends SaxHandler
{

	private final ArrayList<User> users = new ArrayList<>();
	private User user = null;
	private Content content = null;
	/**
	 * Collects closed contents for the current user; it is set to null once attached and recreated
	 * when the next contents element starts.
	 */
	private ArrayList<Content> contents = new ArrayList<>();
	private DatingInformations datingInformations = null;

	public SaxUsersHandler()
	{
		super();
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{

		if (localName.equalsIgnoreCase("users"))
		{
			this.user = new User();
		} else if (localName.equalsIgnoreCase("contents"))
		{
			this.content = new Content();
			if (this.contents == null)
				this.contents = new ArrayList<>();
		} else if (localName.equalsIgnoreCase("datingInformations"))
		{

			this.datingInformations = new DatingInformations();

		} else
		{

			this.buffer = new StringBuffer();

		}

	}

	public void endElement(String uri, String localName, String name) throws SAXException
	{

		super.endElement(uri, localName, name);

		// Basic Infos
		if (this.user != null && this.content == null && this.datingInformations == null)
		{
			this.setUserAttributes(this.user, localName);

		}

		// Contents
		if (this.content != null)
		{

			this.setContentAttributes(this.content, localName);

		}
		if (this.datingInformations != null)
		{
			this.setDatingAttributes(this.datingInformations, localName);

		}

		if (localName.equalsIgnoreCase("datingInformations"))
		{

			if (this.user != null)
				this.user.setDatingInformations(this.datingInformations);
			this.datingInformations = null;

		} else if (localName.equalsIgnoreCase("contents"))
		{
			this.contents.add(this.content);
			this.content = null;

		} else if (localName.equalsIgnoreCase("users"))
		{

			// Only the first collected content becomes the user's content, so with two contents
			// blocks the second is never set on the user.
			if (this.contents != null && this.contents.size() > 0)
			{
				if (this.user != null)
				{
					this.user.setContent(this.contents.get(0));
					this.contents = null;
				}
			}

			this.users.add(this.user);

			this.user = null;

		}

		this.buffer = null;

	}

	public ArrayList<User> getUsers()
	{
		return this.users;
	}

}
