package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.Date;

import org.xml.sax.XMLReader;

/**
 * Gere le flux "profile/update" qui permet de mettre à jour son profil
 * 
 */
public class UpdateProfile extends LoggedRequest {

	/**
	 * Nom de la fonction HTTP du flux
	 */
	private static final String HTTP_FUNCTION = "profile/update";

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
	 * @param comment
	 *            Un commentaire a propos de l'utilisateur
	 * @param sex
	 *            Son sexe, envoye seulement s'il est positif ou nul
	 * @param birthdate
	 *            Sa date d'anniversaire
	 * @param password
	 *            Son mot de passe
	 * @param optIn
	 *            Son choix d'opt-in
	 * @param country
	 *            Le code pays utilise par la plateforme
	 * @param department
	 *            Le code departement utilise par la plateforme
	 */
	public UpdateProfile(String configurationId, String sessionId, int sex, Date birthdate, String country, String department, String password, String comment, Boolean optIn) {
		super(HTTP_FUNCTION, sessionId, configurationId);

		// Si le sexe est defini
		if (sex >= 0) {
			// Zero is sent as a defined value; only negative values such as -1 are omitted.
			addArguments("sex", Integer.toString(sex));
		}

		// Si la date d'anniversaire est definie
		if (birthdate != null) {
			addArguments("birthdate", Constants.HTTP_DATE_FORMATER.format(birthdate));
		}

		// Si le code pays est defini
		if (country != null) {
			addArguments("country", country);
		}

		// Si le code departement est defini
		if (department != null) {
			addArguments("department", department);
		}

		// Si le mot de passe est defini
		if (password != null) {
			// A null password is omitted, while an empty string is still sent.
			addArguments("password", password);
		}

		// Si le commentaire est defini
		if (comment != null && comment.length() > 0) {
			// Unlike the other strings, an empty comment is skipped as well. A non-empty one is
			// wrapped in a CDATA section, so "hi" is sent as "<![CDATA[hi]]>".
			addArguments("comment", "<![CDATA[" + comment + "]]>");
		}

		// Si l'opt-in est defini
		if (optIn != null) {
			// optIn is a Boolean so that null can mean "not given". True and false are sent as
			// "true" and "false".
			addArguments("optIn", Boolean.toString(optIn));
		}

		// Toujours demander le filtrage
		addArguments("withFiltering", Boolean.toString(true));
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
