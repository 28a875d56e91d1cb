package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * For replies that carry no data: only the errorCode collected by the superclass is read.
 */
public class SaxEmptyHandler extends SaxHandler {

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        // Without a buffer the errorCode element would read as -1.
        buffer = new StringBuffer();
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        buffer = null;
    }
}
