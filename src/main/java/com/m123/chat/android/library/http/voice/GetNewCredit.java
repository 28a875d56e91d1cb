/*
 * Builds the logged request for "voice/subscription/newcredit/get". It sends the configuration id,
 * an optional voice price, the store product id, the purchase token and a first-transaction flag.
 * beforeParsing installs SaxGetNewCreditHandler. afterParsing exposes that handler's
 * VoiceBillingCredit only when errorCode is 0, so getVoiceBillingCredit gives null before a parse
 * or after an error.
 */
package com.m123.chat.android.library.http.voice;

import com.m123.chat.android.library.bean.VoiceBillingCredit;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetNewCreditHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetNewCredit extends LoggedRequest {

    private static final String HTTP_FUNCTION = "voice/subscription/newcredit/get";

    /**
     * Gestionnaire de xml de reponse : {@link SaxGetNewCreditHandler}
     */
    private SaxGetNewCreditHandler saxHandler = new SaxGetNewCreditHandler();

    /**
     * Objet contenant newCredit et subscription (provenant du saxHandler)
     */
    private VoiceBillingCredit voiceBillingCredit = null;

    /**
     *
     * @param configurationId
     * @param vLogin
     * @param vVoiceDuratction
     *            envoye comme voicePrice s'il est positif
     */
    public GetNewCredit(String configurationId, String vLogin, final int vVoiceDuratction, final String productStoreId, final String token, final boolean firstTransaction) {
        // vLogin goes in the base slot where UploadAlbumContent passes its session id.
        super(HTTP_FUNCTION, vLogin, configurationId);
        // The configuration id is also added as an explicit request argument, besides being handed
        // to the base constructor.
        addArguments("configurationId", configurationId);
        // Only positive durations are sent: 30 is sent as voicePrice "30", while 0 or -5 leaves
        // the argument out entirely.
        if (vVoiceDuratction > 0) {
            addArguments("voicePrice", Integer.toString(vVoiceDuratction));
        }
        addArguments("storeProductId", productStoreId);
        addArguments("token", token);
        // Boolean.toString sends the literal text "true" or "false".
        addArguments("firstTransaction", Boolean.toString(firstTransaction));
    }

    public VoiceBillingCredit getVoiceBillingCredit() {
        return voiceBillingCredit;
    }

    @Override
    protected void beforeParsing(XMLReader xmlReader) {
        xmlReader.setContentHandler(saxHandler);
    }

    @Override
    protected void afterParsing() {

        if (errorCode == 0) {
            voiceBillingCredit = saxHandler.getVoiceBillingCredit();
        }
    }

    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
