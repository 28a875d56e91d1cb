package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Cette classe représente le flux "sendnickname" ou "profile/resetpwd" qui permet de generer/envoyer un login/mot de passe par email
 * 
 */
public class SendIdentifiantByMail extends ChatRequest {

	/**
	 * Nom de la fonction HTTP de mot de passe a partir du site
	 */
	private static final String HTTP_FUNCTION_PWD = "profile/resetpwd";

	/**
	 * Nom de la fonction HTTP de login d'utilisateur a partir du site
	 */
	private static final String HTTP_FUNCTION_USERNAME = "sendnickname";

	/**
	 * Handler donnant acces a la partie parser XML du protocole qui permet de recuperer les contenus de la reponse HTTP
	 */
	private final SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	/**
	 * Constructeur
	 * 
	 * @param configurationId
	 *            L'identifiant de la plateforme
	 * @param email
	 *            L'email de la demande de renvoi
	 * @param action
	 *            1 pour renvoyer le login, toute autre valeur pour reinitialiser le mot de passe
	 */
	public SendIdentifiantByMail(int action, String configurationId, String email) {
		// Only action 1 selects "sendnickname". Every other value, including 0 or a negative
		// number, falls through to "profile/resetpwd".
		super(action == Constants.IDENTIFIANT_USERNAME_LOST ? HTTP_FUNCTION_USERNAME : HTTP_FUNCTION_PWD, configurationId);
		addArguments("email", email);
		// The configuration identifier is sent both to the superclass and as an explicit argument.
		addArguments("configurationId", configurationId);
	}

	@Override
	protected void afterParsing() {
		// Aucune action
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
