/*
 * SAX handler that gathers one MobilePaymentConfiguration per configuration element into a list.
 * startElement opens a new object when the container tag starts, and gives every other tag a fresh
 * text buffer. endElement lets the base class finish first, passes each closing tag's name to
 * setMobileConfigurationAttributes while an object is open, and appends the object when the
 * container closes. The list is only ever added to.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.MobilePaymentConfiguration;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetFortumoConfigurationHandler extends SaxHandler {

    /**
     * Matched against localName ignoring case, so any capitalisation of the tag opens or closes a
     * configuration.
     */
    private final String TAG_FORTUMO_CONFIGURATION = "fortumoInAppConfigurations";

    /**
     * Liste des {@link MobilePaymentConfiguration}
     */
    private ArrayList<MobilePaymentConfiguration> mobilePaymentConfigurations = new ArrayList<>();
    /**
     * Contexte de lecture en cours
     */
    private MobilePaymentConfiguration mobilePaymentConfiguration;

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) {
        if (localName.equalsIgnoreCase(TAG_FORTUMO_CONFIGURATION)) {
            mobilePaymentConfiguration = new MobilePaymentConfiguration();

        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // Tags outside an open configuration are not applied to any object.
        if (mobilePaymentConfiguration != null) {
            setMobileConfigurationAttributes(mobilePaymentConfiguration, localName);
        }
        if (localName.equalsIgnoreCase(TAG_FORTUMO_CONFIGURATION)) {
            mobilePaymentConfigurations.add(mobilePaymentConfiguration);
            // Clearing the open object means later tags can't alter a configuration already stored
            // in the list.
            mobilePaymentConfiguration = null;
        }
        buffer = null;
    }

    public ArrayList<MobilePaymentConfiguration> getMobilePaymentConfigurations() {
        return mobilePaymentConfigurations;
    }
}
