package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLoginProfileHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Gere le flux "login" qui permet de se connecter / reconnecter à son compte
 * 
 */
public class LoginProfile extends ChatRequest {

	/**
	 * Nom de la fonction HTTP du flux depuis l'URL de la plateforme
	 */
	private static final String HTTP_FUNCTION = "login";

	/**
	 * Profile de l'utilisateur
	 */
	private User user = null;

	/**
	 * Liste d'amis ou de favoris de l'utilisateur
	 */
	private ArrayList<User> buddyList = new ArrayList<User>();

	/**
	 * Liste de ceux auquels on a dit pas envie de parler
	 */
	private ArrayList<User> blackList = new ArrayList<User>();

	/**
	 * Le nombre de nouveaux utilisateurs qui nous suivent
	 */
	private int nbNewFollowers = 0;

	/**
	 * Identifiant de session cree par la plateforme pour identifier la session d'un utilisateur
	 */
	private String sessionIdentifier = null;

	/**
	 * XML SAX handler pour recuperer les donnees recu en XML du protocole HTTP
	 */
	private final SaxLoginProfileHandler saxHandler = new SaxLoginProfileHandler();

	/**
	 * Constructeur pour se connecter a un compte
	 * 
	 * @param configurationId
	 *            Identifiant de la configuration
	 * @param login
	 *            Login de l'utilisateur
	 * @param password
	 *            Mot de passe de la session
	 */
	public LoginProfile(String configurationId, String login, String password) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("login", login);
		// The password is always sent in lowercase, so "Secret" and "SECRET" produce the same
		// request. A null password throws NullPointerException here.
		addArguments("password", password.toLowerCase());
		// The configuration identifier is sent twice: once to the superclass and once as an
		// explicit "configurationId" argument.
		addArguments("configurationId", configurationId);
	}

	/**
	 * Constructeur pour se reconnecter a un compte
	 * 
	 * @param configurationId
	 *            Identifiant de la configuration
	 * @param userId
	 *            Id de l'utilisateur
	 */
	public LoginProfile(String configurationId, int userId) {
		super(null, HTTP_FUNCTION, configurationId);
		// Reconnection sends the numeric user id as decimal text, for example 42 becomes "42", in
		// place of a login and password.
		addArguments("userId", Integer.toString(userId));
		addArguments("configurationId", configurationId);
	}

	@Override
	protected void afterParsing() {
		// Replaces every result field with what the handler parsed. Before this runs, user and
		// sessionIdentifier are null, both lists are empty and nbNewFollowers is 0.
		user = saxHandler.getUser();
		buddyList = saxHandler.getBuddyList();
		blackList = saxHandler.getBlackList();
		nbNewFollowers = saxHandler.getNbNewFollowers();
		sessionIdentifier = saxHandler.getSessionIdentifier();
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
	 * Recupere le profile de l'utilisateur connecte
	 * 
	 * @return L'utilisateur en cours
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Recupere le session identifier de la session
	 * 
	 * @return L'identifiant de session
	 */
	public String getSessionIdentifier() {
		return sessionIdentifier;
	}

	/**
	 * @return la liste d'amis ou de favoris
	 */
	public ArrayList<User> getBuddyList() {
		return buddyList;
	}

	/**
	 * Recupere la liste de ceux auquels on ne veux pas parler
	 * 
	 * @return La liste des utilisateurs black liste
	 */
	public ArrayList<User> getBlackList() {
		return blackList;
	}

	/**
	 * Recupere le nombre de nouveaux abonnes
	 * 
	 * @return Le nombre de nouveaux abonnes
	 */
	public int getNbNewFollowers() {
		return nbNewFollowers;
	}
}
