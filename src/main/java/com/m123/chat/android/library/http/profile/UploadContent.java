package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Gere les flux d'upload de contenus : photo de profil, albums de photos ou contenus volatiles
 * 
 */
public class UploadContent extends LoggedRequest {

	/**
	 * Nom de la fonction HTTP du flux pour la photo de profil
	 */
	private static final String HTTP_FUNCTION_PROFILE_PICTURE = "profile/content/upload";

	/**
	 * Nom de la fonction HTTP du flux pour les albums de photos
	 */
	private static final String HTTP_FUNCTION_ALBUM_CONTENT = "content/album/upload";

	/**
	 * Nom de la fonction HTTP de contenus volatiles
	 */
	private static final String HTTP_FUNCTION_VOLATILE_CONTENT = "dialog/content/upload";

	/**
	 * XML SAX handler donnant acces a la partie parser XML du protocole
	 */
	private final SaxContentsHandler saxHandler = new SaxContentsHandler();

	/**
	 * Liste des contenus de la reponse
	 */
	private List<Content> contents = new ArrayList<Content>();

	/**
	 * Constructeur pour albums de photos
	 * 
	 * @param configurationId
	 *            Identifiant de la configuration
	 * @param sessionId
	 *            Identifiant de la session
	 * @param idUser
	 *            Identifiant de l'utilisateur
	 * @param status
	 *            Status de l'album
	 * @param type
	 *            Type de contenu
	 */
	public UploadContent(String configurationId, String sessionId, int idUser, int status, int type) {
		// Album uploads send the user id, album status and content type, each as decimal text, for
		// example status 1 becomes "1".
		super(HTTP_FUNCTION_ALBUM_CONTENT, sessionId, configurationId);

		addArguments("userId", Integer.toString(idUser));
		addArguments("albumStatus_Id", Integer.toString(status));
		addArguments("type", Integer.toString(type));
	}

	/**
	 * Constructeur pour photo de profil ou contenus volatiles
	 * 
	 * @param configurationId
	 *            Identifiant de la configuration
	 * @param sessionId
	 *            Identifiant de la session
	 * @param type
	 *            le type de contenu
	 */
	public UploadContent(String configurationId, String sessionId, int type) {
		// Le type 2 designe un contenu volatile
		super((type == Constants.CONTENT_TYPE_SOUND) ? HTTP_FUNCTION_VOLATILE_CONTENT : HTTP_FUNCTION_PROFILE_PICTURE, sessionId, configurationId);

		// Only type 2 routes to "dialog/content/upload"; any other type, including 0 or 1, goes to
		// "profile/content/upload". The type is sent in both cases.
		addArguments("type", Integer.toString(type));
	}

	/**
	 * Constructeur pour photo de profil
	 * 
	 * @param configurationId
	 *            Identifiant de la configuration
	 * @param sessionId
	 *            Identifiant de la session
	 */
	public UploadContent(String configurationId, String sessionId) {
		// This variant sends no "type" argument at all.
		super(HTTP_FUNCTION_PROFILE_PICTURE, sessionId, configurationId);
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		// Si la requete s'est bien deroulee
		if (errorCode == 0) {
			// On a non-zero errorCode the contents are not taken. getContents then keeps returning
			// the previous list, which is initially empty rather than null.
			contents = saxHandler.getContents();
		}
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * Contenus
	 * 
	 * @return The liste des contenus pour la requete (avec ou sans photos dedans)
	 */
	public List<Content> getContents() {
		return contents;
	}
}
