/*
 * Extracts two strings, a country code and a subdivision id, from a response. Every element starts
 * a fresh text buffer, and when a countryCode or subdivisionId element closes its text is stored;
 * other tags are ignored. A getter returns null if its tag never appeared, and a repeated tag
 * overwrites the earlier value.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxCountryCodeAndSubdivisionIdHandler extends SaxHandler {

    private String countryCode;

    private String subdivisionId;

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            @SuppressWarnings("unused") final Attributes attributes) {
        buffer = new StringBuffer();
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // TextUtils.isEmpty covers both null and "", and SAX may report an empty local name when
        // namespace processing is off.
        if (!TextUtils.isEmpty(localName)) {
            if (localName.equalsIgnoreCase("countryCode")) {
                countryCode = getString(buffer);
            } else if (localName.equalsIgnoreCase("subdivisionId")) {
                subdivisionId = getString(buffer);
            }
        }

        buffer = null;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getSubdivisionId() {
        return subdivisionId;
    }

}
