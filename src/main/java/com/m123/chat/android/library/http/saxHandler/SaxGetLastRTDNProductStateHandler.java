/*
 * Builds one LastRTDNProductState per results element of a reply. The opening results tag starts a
 * new state object, every element closing inside it is passed to the inherited
 * setLastRTDNProductStateAttributes, and the closing results tag appends the object to the list
 * and clears it. Other elements only receive a fresh text buffer, and the request copies the
 * finished list in afterParsing.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetLastRTDNProductStateHandler extends SaxHandler {

    private final ArrayList<LastRTDNProductState> lastRTDNProductsState = new ArrayList<>();

    /**
     * Holds the product state currently being filled; null between results elements, so leaf tags
     * outside one are ignored.
     */
    private LastRTDNProductState lastRTDNTypeByProduct = null;

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("results")) {
            lastRTDNTypeByProduct = new LastRTDNProductState();
        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Runs before the append below, so the closing results tag is also offered to the
        // attribute setter.
        if (lastRTDNTypeByProduct != null) {
            setLastRTDNProductStateAttributes(lastRTDNTypeByProduct, localName);
        }
        if (localName.equalsIgnoreCase("results")) {
            lastRTDNProductsState.add(lastRTDNTypeByProduct);
            lastRTDNTypeByProduct = null;
        }
        buffer = null;
    }

    /**
     * Returns the handler's own list, empty if the reply had no results element.
     */
    public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
        return lastRTDNProductsState;
    }

}
