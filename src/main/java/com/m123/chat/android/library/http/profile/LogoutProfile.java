package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Gere le flux "logout" qui permet de se deconnecter de la session en cours
 * 
 */
public class LogoutProfile extends LoggedRequest {

	/**
	 * Nom de la fonction HTTP du flux
	 */
	private static final String HTTP_FUNCTION = "logout";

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
	 */
	public LogoutProfile(String configurationId, String sessionId) {
		// Only the function name, session and configuration are passed; this request adds no extra
		// argument.
		super(HTTP_FUNCTION, sessionId, configurationId);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * The empty handler yields nothing to keep, so nothing is copied after parsing.
	 */
	@Override
	protected void afterParsing() {
		// Aucune action
	}
}
