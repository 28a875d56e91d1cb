/*
 * Reads one boolean from a response: each element gets a fresh text buffer, and when one of seven
 * known tags closes, its text is converted with getBool. If several such tags appear, the last one
 * wins; if none appears, value stays false.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxBooleanHandler extends SaxHandler {

    private boolean value = false;

    public boolean isValue() {
        return value;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        buffer = new StringBuffer();
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Names are compared ignoring case, so "SUCCESS" or "Valid" match as well.
        if (localName.equalsIgnoreCase("isBuddyOrBlocked") || localName.equalsIgnoreCase("valid")
                || localName.equalsIgnoreCase("censored") || localName.equalsIgnoreCase("blocked")
                || localName.equalsIgnoreCase("success") || localName.equalsIgnoreCase("match")
                || localName.equalsIgnoreCase("banned")) {
            value = getBool(buffer);
        }
        // The buffer is dropped after every element; the next startElement creates a new one.
        buffer = null;
    }

}
