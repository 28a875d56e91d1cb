/*
 * Reads one integer from an XML response: each element start opens a new text buffer, and when an
 * element whose local name matches one of five tag constants (case-insensitive) closes, its text
 * is parsed into value for getValue.
 */
package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxIntHandler extends SaxHandler {

    /**
     * Stays 0 if no matching element closes; if several match, the last one wins.
     */
    private int value;

    /**
     * @return the integer value read from the response
     */
    public int getValue() {
        return value;
    }

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        // Starts every element with an empty buffer so earlier text is not carried over.
        this.buffer = new StringBuffer();
    }

    /**
     * @see com.m123.chat.android.library.http.saxHandler.SaxHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        if (localName.equalsIgnoreCase(TAG_ACTIVATION_COUNT) || localName.equalsIgnoreCase(TAG_USER_STATE) ||
        	localName.equalsIgnoreCase(TAG_COUNTER) || localName.equalsIgnoreCase(TAG_COUNT)
        	|| localName.equalsIgnoreCase(TAG_USER_ID)) {
            this.value = getInt(this.buffer);
        }
        // Cleared after every element, matched or not.
        this.buffer = null;
    }
}
