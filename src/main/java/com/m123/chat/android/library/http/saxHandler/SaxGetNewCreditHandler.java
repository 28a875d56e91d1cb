/*
 * SAX handler that fills a single VoiceBillingCredit from the newCredit and subscription elements,
 * with tag names matched ignoring case. The object is created on the first start tag, and each tag
 * gets a new text buffer. At each end tag the buffer is converted with getInt or getBool.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.VoiceBillingCredit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetNewCreditHandler extends SaxHandler {

    /**
     * Objet principal
     */
    private VoiceBillingCredit voiceBillingCredit = null;

    public VoiceBillingCredit getVoiceBillingCredit() {
        return voiceBillingCredit;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {

        // Created once, so both fields build up on the same object across the document; with no
        // elements it stays null.
        if (voiceBillingCredit == null) {
            voiceBillingCredit = new VoiceBillingCredit();
        }
        buffer = new StringBuffer();
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("newCredit")) {
            voiceBillingCredit.setNewCredit(getInt(buffer));
        } else if (localName.equalsIgnoreCase("subscription")) {
            voiceBillingCredit.setSubscription(getBool(buffer));
        }
        buffer = null;
    }
}
