/*
 * Reads a send-message reply: a recipient element starts a User that the inherited
 * setUserAttributes fills from each later end element, while the text of a messageId element
 * becomes the message id.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxSendMessageHandler extends SaxHandler
{

	private long messageId = 0;
	private User user = null;

	public SaxSendMessageHandler()
	{
		super();
	}

	public long getMessageId()
	{
		return messageId;
	}

	public User getUser()
	{
		return this.user;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{

		if (localName.equalsIgnoreCase("recipient"))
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

		// Once a recipient has opened, every later end element goes to the user, so messageId is
		// read only if it ends before recipient starts.
		if (this.user != null)
		{

			this.setUserAttributes(this.user, localName);

		} else
		{

			if (localName.equalsIgnoreCase("messageId"))
			{
				this.messageId = getLong(buffer);

			}

		}

		this.buffer = null;
	}
}
