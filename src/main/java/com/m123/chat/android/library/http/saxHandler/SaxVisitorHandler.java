/*
 * Reads a visitor reply: a user element starts a User that the inherited setUserAttributes fills
 * from each later end element, and the text of sessionIdentifier is kept as the session id.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxVisitorHandler extends SaxHandler
{

	private User user = null;
	private String sessionIdentifier = null;

	public SaxVisitorHandler()
	{
		super();
	}

	public User getUser()
	{
		return this.user;
	}

	public String getSessionIdentifier()
	{
		return this.sessionIdentifier;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{

		if (localName.equalsIgnoreCase("user"))
		{

			this.user = new User();

		} else
		{

			this.buffer = new StringBuffer();

		}

	}

	public void endElement(String uri, String localName, String name) throws SAXException
	{

		super.endElement(uri, localName, name);

		if (this.user != null)
		{
			this.setUserAttributes(this.user, localName);

		}
		// Checked even while a user is open, so the session id is captured wherever it appears in
		// the document.
		if (localName.equalsIgnoreCase("sessionIdentifier"))
		{

			this.sessionIdentifier = getString(buffer);

		}

		this.buffer = null;
	}
}
