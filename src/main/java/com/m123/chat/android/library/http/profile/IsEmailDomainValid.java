package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Cette classe représente le flux "isemaildomainvalid" qui permet de vérifier si le domaine d'une adresse email est valide
 * 
 */
public class IsEmailDomainValid extends ChatRequest {

	/**
	 * Nom de la fonction HTTP du flux
	 */
	private static final String HTTP_FUNCTION = "isemaildomainvalid";

	/**
	 * L'adresse email est elle acceptee ou non par le systeme
	 */
	private boolean domainValid = false;

	/**
	 * Handler donnant acces a la partie parser XML du protocole
	 */
	private final SaxBooleanHandler saxHandler = new SaxBooleanHandler();

	/**
	 * Constructeur
	 * 
	 * @param configurationId
	 *            L'identifiant de la plateforme
	 * @param email
	 *            L'adresse email a verifier
	 */
	public IsEmailDomainValid(String configurationId, String email) {
		// Only the "email" argument is added here; the first superclass argument is left null.
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("email", email);
	}

	/**
	 * Reads the result from the same handler that beforeParsing installs, so both must keep using
	 * the saxHandler field. Until this runs, isDomainValid returns false.
	 */
	@Override
	protected void afterParsing() {
		domainValid = saxHandler.isValue();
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
	 * Retourne si oui ou non le domaine de l'adresse a ete reconnu par le systeme
	 * 
	 * @return true si oui, false sinon
	 */
	public boolean isDomainValid() {
		return domainValid;
	}
}
