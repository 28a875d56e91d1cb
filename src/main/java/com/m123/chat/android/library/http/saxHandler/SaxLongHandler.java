package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads one long from a response: the text of the last volatileId element seen. value stays 0 if
 * none appears. errorCode is still collected by the superclass.
 */
public class SaxLongHandler extends SaxHandler {

    private long value;

    /**
     * @return the long value read from the response
     */
    public long getValue() {
        return value;
    }

    @Override
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        this.buffer = new StringBuffer();
    }

    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (localName.equalsIgnoreCase(TAG_USER_VOLATILE_ID)) {
            this.value = getLong(this.buffer);
        }
        this.buffer = null;
    }
}
