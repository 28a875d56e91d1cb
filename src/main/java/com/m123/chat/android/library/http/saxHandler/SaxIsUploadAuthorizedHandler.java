/*
 * Reads an upload-permission reply. Every element start opens a fresh buffer, and each element end
 * lets the base record errorCode, then reads authorized and sendWarningAlert as booleans before
 * clearing the buffer. Flags whose elements are missing stay false.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxIsUploadAuthorizedHandler extends SaxHandler
{
	private boolean authorized;
	private boolean sendWarningAlert;

	public boolean isAuthorized()
	{
		return authorized;
	}

	public boolean isSendWarningAlert()
	{
		return sendWarningAlert;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);

		if (!TextUtils.isEmpty(localName))
		{
			if (localName.equalsIgnoreCase(TAG_UPLOAD_AUTHORIZED))
			{
				authorized = getBool(buffer);
			}

			else if (localName.equalsIgnoreCase(TAG_UPLOAD_AUTHORIZED_SEND_ALERT))
			{
				sendWarningAlert = getBool(buffer);
			}
		}

		buffer = null;
	}

	@Override
	public void startElement(String s, String sName, String qName, Attributes attributes) throws SAXException
	{
		buffer = new StringBuffer();
	}
}
