/*
 * Collects a pseudo and a password from an XML response: each element start opens a fresh buffer,
 * and at each end element the buffered text is stored when the element's local name matches either
 * field, ignoring case.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxPseudoAndPwdHandler extends SaxHandler
{

	private String pseudo;
	private String password;

	public SaxPseudoAndPwdHandler()
	{
		super();
	}

	public String getPseudo()
	{
		return this.pseudo;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		this.buffer = new StringBuffer();
	}

	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);

		if (!TextUtils.isEmpty(localName))
		{

			if (localName.equalsIgnoreCase("pseudo"))
			{
				this.pseudo = getString(buffer);

			} else if (localName.equalsIgnoreCase("password"))
			{
				this.password = getString(buffer);
			}

		}

		// Cleared after every end element; the next start element creates a new one.
		this.buffer = null;
	}
}
