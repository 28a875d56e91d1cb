/*
 * Builds a list of ReasonReportAbuse objects from SAX events: each "reasons" element opens a new
 * object, and any other element starts a fresh text buffer. On each closing tag the open object
 * gets a field set by tag name, and a closing "reasons" appends it to the list that getReasons
 * returns.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.ReasonReportAbuse;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetReasonsReportAbuseHandler extends SaxHandler {

	private final ArrayList<ReasonReportAbuse> reasons = new ArrayList<ReasonReportAbuse>();
	private ReasonReportAbuse reason = null;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("reasons")) {
			reason = new ReasonReportAbuse();
		} else {
			buffer = new StringBuffer();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if (reason != null) {
			setReasonReportAbuseAttributes(reason, localName);
		}
		if (localName.equalsIgnoreCase("reasons")) {
			reasons.add(reason);
			// Clearing reason means closing tags outside a reasons element set no field.
			reason = null;
		}

		buffer = null;
	}

	public ArrayList<ReasonReportAbuse> getReasons() {
		return reasons;
	}

}
