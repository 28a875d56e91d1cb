package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Gere le flux "ra" (Report Abuse, "Signaler") qui permet de signaler un abus
 * 
 */
public class ReportAbuse extends LoggedRequest {

	/**
	 * Nom de la fonction HTTP du flux
	 */
	private static final String HTTP_FUNCTION = "ra";

	/**
	 * XML SAX handler pour recuperer les donnees recu en XML du protocole HTTP
	 */
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	/**
	 * Constructeur
	 * 
	 * @param configurationId
	 *            Identifiant de la configuration
	 * @param sessionId
	 *            Identifiant de la session
	 * @param signalerPersistentIdentification
	 *            L'identifiant persistant du signalant
	 * @param towhom
	 *            L'identifiant persistant de l'utilisateur signale
	 * @param reason
	 *            La raison du signalement
	 */
	public ReportAbuse(String configurationId, String sessionId, String signalerPersistentIdentification, String towhom, int reason) {
		super(HTTP_FUNCTION, sessionId, configurationId);
		// Both users are named by their persistent identification: the reporter as
		// "persistentIdentification" and the reported user as "otherPersistentIdentification".
		addArguments("persistentIdentification", signalerPersistentIdentification);
		addArguments("otherPersistentIdentification", towhom);
		// The reason code is sent as decimal text, for example 3 becomes "3". No range check is
		// made here.
		addArguments("reasonId", Integer.toString(reason));
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	@Override
	protected void afterParsing() {
		// Aucune action
	}
}
