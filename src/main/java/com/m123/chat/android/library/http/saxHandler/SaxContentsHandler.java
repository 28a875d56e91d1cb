/*
 * Collects a list of Content objects, one per contents element. A new Content starts at each
 * opening contents tag, every element that closes inside it is passed to the inherited
 * setContentAttributes, and the closing contents tag appends the item and clears it. Other
 * elements only get a text buffer.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxContentsHandler extends SaxHandler {

    /**
     * Filled in document order and returned as the live list; empty if no contents element
     * appears.
     */
    private final List<Content> contents = new ArrayList<>();

    private Content content = null;

    public List<Content> getContents() {
        return contents;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("contents")) {
            content = new Content();
        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Runs before the append below, so the closing contents tag itself is also offered to
        // setContentAttributes.
        if (content != null) {
            setContentAttributes(content, localName);
        }
        if (localName.equalsIgnoreCase("contents")) {
            contents.add(content);
            content = null;
        }
        buffer = null;
    }

}
