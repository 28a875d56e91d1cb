/*
 * Reads a single Content: a content element starts a new Content, and every element that closes
 * afterwards is passed to the inherited setContentAttributes. A second content element replaces
 * the first, and getContent returns null when no content element appears.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetContentHandler extends SaxHandler {

    private Content content;

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("content")) {
            content = new Content();
        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (content != null)
            setContentAttributes(content, localName);
        buffer = null;
    }

    public Content getContent() {
        return content;
    }

}
