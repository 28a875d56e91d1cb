/*
 * Builds a list of Country objects, one per countries element. The opening countries tag starts a
 * new Country, elements closing inside it are passed to the inherited setCountryAttributes, and
 * the closing tag appends the country and clears it. All other elements only get a fresh text
 * buffer.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Country;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetCountriesHandler extends SaxHandler {

    private final ArrayList<Country> countries = new ArrayList<>();

    private Country country = null;

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            final Attributes attributes) throws SAXException {
        if (localName.equalsIgnoreCase("countries")) {
            country = new Country();
        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Runs before the append below, so the closing countries tag is offered to
        // setCountryAttributes too.
        if (country != null) {
            setCountryAttributes(country, localName);
        }
        if (localName.equalsIgnoreCase("countries")) {
            countries.add(country);
            country = null;
        }
        buffer = null;
    }

    /**
     * Returns the handler's own list, empty if no countries element was seen.
     */
    public ArrayList<Country> getCountries() {
        return countries;
    }

}
