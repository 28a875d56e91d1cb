package com.m123.chat.android.library.http.saxHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A SAX handler to know if the current user is allowed to use the service or
 * not
 */
public class SaxIsAllowedToConnectHandler extends SaxHandler {

    /**
     * When the elements are absent the defaults hold: allowed is false, and url and appName are
     * null.
     */
    private boolean allowed;
    private String url;
    private String appName;

    /**
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        // A fresh buffer per element, so each value read holds only that element's own text.
        this.buffer = new StringBuffer();
    }

    /**
     * @see com.m123.chat.android.library.http.saxHandler.SaxHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        // allowed is true only for the text "true". url and name are URL-decoded by getString,
        // with the raw text kept if decoding fails.
        if (localName.equalsIgnoreCase(TAG_ALLOWED)) {
            this.allowed = this.getBool(this.buffer);
        } else if (localName.equalsIgnoreCase(TAG_URL_REDIRECT)) {
            this.url = this.getString(this.buffer);
        } else if (localName.equalsIgnoreCase(TAG_NAME_REDIRECT)) {
            this.appName = this.getString(this.buffer);
        }
        // Clearing here drops any text that arrives before the next start tag.
        this.buffer = null;
    }

    /**
     * @return true if the user is allowed to use the service, false otherwise
     */
    public boolean isAllowed() {
        return this.allowed;
    }

    /**
     * @return the redirect URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * @return the name of the application to redirect to
     */
    public String getAppName() {
        return this.appName;
    }
}
