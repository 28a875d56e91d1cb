/*
 * Collects the app's shared fixed values in one place: store links, numeric codes for sex,
 * content, album, contact and message types, intent and bundle keys, event names, notification
 * identifiers, server response codes, handler message codes, deep-link parameters and picture
 * sizes. Most int codes are literals, but some are chained from a neighbour with + or -. Those
 * resolve at compile time and shift together when their base changes. Apart from three
 * SimpleDateFormat instances shared by every caller, each field is a primitive or a String. Input
 * rules for passwords, pseudos and emails are kept here as regular expressions.
 */
package com.m123.chat.android.library;

import java.text.SimpleDateFormat;

/**
 * Every member is static, so values are read as Constants.NAME; the class carries no instance
 * state of its own.
 */
public class Constants {
	/**
	 * The {sku} and {package} placeholders are literal text in the template; both must be replaced
	 * with the subscription product id and the app package before the address is opened.
	 */
	public static final String GOOGLEPLAY_URL_SUBSCRIPTION = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}";
	/**
	 * Ends with the language parameter left empty, so a language code has to be appended to
	 * produce a complete link.
	 */
	public static final String GOOGLEPLAY_URL_UNSUBSCRIPTION_DETAIL = "https://support.google.com/googleplay/answer/7018481?hl=";
	/**
	 * This and the next constant both end at id=, so the app's package name is appended; the first
	 * uses the market scheme that Android hands to the store app, the second is the equivalent
	 * https address.
	 */
	public static final String GOOGLEPLAY_APP = "market://details?id=";
	public static final String GOOGLEPLAY_URL_APP = "https://play.google.com/store/apps/details?id=";

	/**
	 * USER_SEX uses 0 and 1 for man and woman, negative values for undefined and both, and 2 for
	 * couple; the dating sex values below use 1, 2 and 3 instead, so a value from one set cannot
	 * stand in for the other.
	 */
	public static final int USER_SEX_MAN = 0;
	public static final int USER_SEX_WOMAN = 1;
	public static final int USER_SEX_UNDEFINED = -2;
	public static final int USER_SEX_BOTH = -1;
	public static final int USER_SEX_COUPLE = 2;

	/**
	 * Chained with + 1, giving picture 0, video 1 and sound 2.
	 */
	public static final int CONTENT_TYPE_PICTURE = 0;
	public static final int CONTENT_TYPE_VIDEO = CONTENT_TYPE_PICTURE + 1;
	public static final int CONTENT_TYPE_SOUND = CONTENT_TYPE_VIDEO + 1;

    /**
     * The all value 3 is numerically 1 | 2, the fun and serious values combined; the dating sex
     * values and the service types further down follow the same 1, 2, 3 pattern.
     */
    public static final int DATING_INFORMATIONS_TYPE_FUN= 1;
    public static final int DATING_INFORMATIONS_TYPE_SERIOUS = 2;
    public static final int DATING_INFORMATIONS_TYPE_ALL = 3;

    public static final int DATING_INFORMATIONS_SEX_MAN = 1;
    public static final int DATING_INFORMATIONS_SEX_WOMAN = 2;
    public static final int DATING_INFORMATIONS_SEX_MAN_WOMAN = 3;

	public static final int DISTANCE_MIN = 1000;  //1km
	public static final int DISTANCE_MAX = 300000; //300kms

	/**
	 * Each event name is a distinct string; a sender and its receiver must use the same constant
	 * for the event to be matched.
	 */
	public static final String ALBUM_CONTENT_SELECTED_EVENT = "com.m123.chat.android.library.AlbumContentSelectedEvent";
	public static final String DIALOG_DELETE_EVENT = "com.m123.chat.android.library.DialogDeletedEvent";
	public static final String NEW_MSGS_EVENT = "com.m123.chat.android.library.NewMessageEvent";
	public static final String UPDATE_BUDDY_EVENT = "com.m123.chat.android.library.UpdateBuddyEvent";
	public static final String SOUND_UPLOADED_EVENT = "com.m123.chat.android.library.SoundUploadedEvent";
    public static final String UPDATE_CHAT_ADAPTER_EVENT = "com.m123.chat.android.library.UpdateChatMessageAdapterEvent";

    public static final int PROFILE_DISTANCE_MAX_DISPLAY = 600;
	public static final int SEARCH_MAX_NUMBER_PER_PAGE = 40;

	/**
	 * Bundle keys are plain strings, so a value stored under one constant must be read back with
	 * that same constant; editing a key's text on one side only loses the value.
	 */
	public static final String BUNDLE_DATA_FROM_MENU = "FROM_MENU";
	public static final String BUNDLE_DATA_DIALOG = "DIALOG";
	public static final String BUNDLE_DATA_DIALOGS = "DIALOGS";
	public static final String BUNDLE_DATA_POSITION = "POSITION";
	public static final String BUNDLE_DATA_USER = "USER";
	public static final String BUNDLE_DATA_LIST_USER = "LIST_USER";
	public static final String BUNDLE_DATA_USER_DISCONNECTED = "USER_DISCONNECTED";
	public static final String BUNDLE_DATA_USER_PERSISTENT_ID = "USER_PERSISTENT_ID";
	public static final String BUNDLE_DATA_MODE_DISPLAY = "MODE_DISPLAY";
	public static final String BUNDLE_DATA_MODE_PROFILE_DESCRIPTION_DISPLAY = "MODE_PROFILE_DESCRIPTION_DISPLAY";
	public static final String BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER = "BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER";

	public static final int DISPLAY_CHAT_FULL_PROFILE_DESCRIPTION = 0;
	public static final int DISPLAY_CHAT_SHORT_PROFILE_DESCRIPTION = 1;

	public static final String BUNDLE_DATA_MESSAGE_TEXT = "messageText";
    public static final String BUNDLE_DATA_SEARCH_COUNTRY_SELECTED = "SEARCH_COUNTRY_SELECTED";
    public static final String BUNDLE_DATA_SEARCH_DPT_SELECTED_IDENTIFIER = "SEARCH_DPT_SELECTED_IDENTIFIER";
    public static final String BUNDLE_DATA_SEARCH_DPT_SELECTED_LABEL = "SEARCH_DPT_SELECTED_LABEL";

	public static final String BUNDLE_DATA_RESULT_TYPE = "RESULT_TYPE";

	public static final String BUNDLE_DATA_MESSAGE_CONTENTS = "messageContents";
	public static final String BUNDLE_DATA_MESSAGE_ID = "messageId";
	public static final String BUNDLE_DATA_MESSAGE = "message";

	public static final String BUNDLE_DATA_ALBUM_CONTENT = "BUNDLE_DATA_ALBUM_CONTENT";
	public static final String BUNDLE_DATA_ALBUM_CONTENT_STATUS = "BUNDLE_DATA_ALBUM_CONTENT_STATUS";
	public static final String BUNDLE_DATA_ORIGIN_CONTENT = "ORIGIN_CONTENT";
	public static final int ALBUM_ORIGIN_CONTENT = 2;

	public static final String BUNDLE_DATA_MESSAGE_RECEIVER_PSEUDO = "messageReceiverPseudo";
	public static final String BUNDLE_DATA_MESSAGE_AUTOMATIC = "messageAutomatic";	
	public static final String BUNDLE_DATA_FACEBOOK_INFOS = "FACEBOOK_INFOS";
	public static final String BUNDLE_DATA_FACEBOOK_INFOS_LONGITUDE = "FACEBOOK_INFOS_LONGITUDE";
	public static final String BUNDLE_DATA_FACEBOOK_INFOS_LATITUDE = "FACEBOOK_INFOS_LATITUDE";
	public static final String BUNDLE_DATA_FACEBOOK_INFOS_EMAIL = "FACEBOOK_INFOS_EMAIL";
	public static final String BUNDLE_DATA_FACEBOOK_INFOS_FIRSTNAME = "FACEBOOK_INFOS_FIRSTNAME";
	public static final String BUNDLE_DATA_FACEBOOK_INFOS_GENDER = "FACEBOOK_INFOS_GENDER";
    public static final String BUNDLE_DATA_REPORT_ABUSE_USER = "REPORTABUSE_USER";

	/**
	 * The key text differs from the constant name here ("EDIT_MAIL") and for the report-abuse key
	 * ("REPORTABUSE_USER"), so code must go through the constants rather than retyping names.
	 */
	public static final String BUNDLE_DATA_EDIT_EMAIL = "EDIT_MAIL";
	public static final String BUNDLE_DATA_PROFILE_ACTION = "PROFILE_ACTION";
	public static final String BUNDLE_DATA_PROFILE_WAITING_LOADING = "PROFILE_WAITING_LOADING";
	public static final String BUNDLE_DATA_GO_TO_SCREEN = "GO_TO_SCREEN";
	/**
	 * TYPE_CONTACT and CONTACT_TYPE are two different keys with the words swapped; a value put
	 * under one is not found under the other.
	 */
	public static final String BUNDLE_DATA_TYPE_CONTACT = "TYPE_CONTACT";
	public static final String BUNDLE_DATA_CONTACT_TYPE = "CONTACT_TYPE";
	public static final String BUNDLE_DATA_BUDDY_ACTION = "BUDDY_ACTION";
	public static final String BUNDLE_DATA_LIST_ALBUM = "LIST_ALBUM";
	public static final String BUNDLE_DATA_ALBUM = "ALBUM";
	public static final String BUNDLE_DATA_SKU_PRODUCT = "SKU_PRODUCT";

	public static final String BUNDLE_DATA_DIALOG_POSITION_VISIBLE = "DIALOG_POSITION_VISIBLE";
	public static final String BUNDLE_DATA_DIALOG_POSITION = "DIALOG_POSITION";
	public static final String BUNDLE_DATA_FLOATING_SERVICE_MSG_COUNTER = "FLOATING_SERVICE_MSG_COUNTER";
    public static final String BUNDLE_DATA_INFO_WINDOW_CLICKABLE = "INFO_WINDOW_CLICKABLE";

	/**
	 * Add is 1 and, through the + 1 chain, remove is 2.
	 */
	public static final int BUDDY_ACTION_ADD = 1;
	public static final int BUDDY_ACTION_REMOVE = BUDDY_ACTION_ADD + 1;
	
	/**
	 * 4001 here and, chained, 4002 for the VIP entrance; both lie outside the 100 to 253 range
	 * used by the handler codes below.
	 */
	public static final int ACTION_CREATE_SOCIAL_ACCOUNT = 4001;
	public static final int ACTION_VIP_ENTRANCE = ACTION_CREATE_SOCIAL_ACCOUNT + 1;
	
	public static final String GOOGLE_PLAY_APP_CHECK_LOGIN = "gappcheck";
	/**
	 * Notification
	 */
	public static final int NOTIFICATION_HTTP_REQUEST_FAILURE = 999000;
	/**
	 * Counting from the 999000 base, the chain yields 999004 for dialogs updated, 999008 message
	 * sent, 999009 dialog deleted and 999011 buddy deleted.
	 */
	public static final int NOTIFICATION_DIALOGS_UPDATED = NOTIFICATION_HTTP_REQUEST_FAILURE + 4;
	public static final int NOTIFICATION_MESSAGE_SENT = NOTIFICATION_DIALOGS_UPDATED + 4;
	public static final int NOTIFICATION_DIALOG_DELETED = NOTIFICATION_MESSAGE_SENT + 1;
	public static final int NOTIFICATION_BUDDY_DELETED = NOTIFICATION_DIALOG_DELETED + 2;
	public static final int NOTIFICATION_REFRESH_INTERSTITIEL = 999015;
	/**
	 * Derived as 999015 - 1 = 999014. The captcha results below run from 999017 to 999020 and the
	 * activation alert sits at 999016, so every identifier in this block is distinct; a new one
	 * must avoid all of these values.
	 */
	public static final int NOTIFICATION_USERS_CONNECTED_COUNTER = NOTIFICATION_REFRESH_INTERSTITIEL - 1;
	public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID = 999017;
	public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CUSTOMER_CONTACT = NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_LOSTID + 1;
	public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA = NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CUSTOMER_CONTACT + 1;
	public static final int NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CREATE_ACCOUNT = NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_RA + 1;

	//Generics notifications
	public static final int NOTIFICATION_ACTIVATION_ALERT_DIALOG = 999016;	

	/**
	 * Result HTTP codes
	 */
	public static final int HTTP_RESPONSE_CODE_OK 									= 0;
	/**
	 * Codes 0, 1 and 2 sit in the low range together with 142 further down; every other response
	 * code lies between 1001 and 4004.
	 */
	public static final int HTTP_RESPONSE_CODE_FAILURE 								= 1;
	public static final int HTTP_RESPONSE_NO_CONFIGURATION 							= 2;
	public static final int HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID 				= 1001;
	public static final int HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED 			= 3001;
	public static final int HTTP_RESPONSE_CODE_ERROR_USER_GOPS						= 3037;
	public static final int HTTP_RESPONSE_CODE_ERROR_SENDER_INHIBED					= 3908;
	public static final int HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED 				= 2001;
	/**
	 * The chain from 2001 gives birthdate invalid 2002, login already exists 2003, email invalid
	 * 2004 and email already exists 2005; inserting a value into the chain would shift every later
	 * one.
	 */
	public static final int HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID 				= HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED + 1;
	public static final int HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST 			= HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID + 1;
	public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID 					= HTTP_RESPONSE_CODE_ERROR_LOGIN_ALREADY_EXIST + 1;
	public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_ALREADY_EXIST 			= HTTP_RESPONSE_CODE_ERROR_EMAIL_INVALID + 1;
	public static final int HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID 				= 2007;
	/**
	 * 2007 + 1 = 2008.
	 */
	public static final int HTTP_RESPONSE_CODE_ERROR_SEX_INVALID 					= HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID + 1;
	public static final int	HTTP_RESPONSE_CODE_ERROR_LOGIN_INVALID					= 2011;
	/**
	 * The _2 variants are codes distinct from their namesakes: password 2013 versus 2007, age 2015
	 * versus 2001, birthdate 2014 versus 2002.
	 */
	public static final int HTTP_RESPONSE_CODE_ERROR_PASSWORD_INVALID_2 			= 2013; 
	public static final int HTTP_RESPONSE_CODE_ERROR_AGE_NOT_ALLOWED_2				= 2015;
	public static final int HTTP_RESPONSE_CODE_ERROR_BIRTHDATE_INVALID_2			= 2014;
	public static final int HTTP_RESPONSE_CODE_ERROR_EMAIL_UNKNOWN					= 2016;
	/**
	 * 2016 + 1 = 2017.
	 */
	public static final int HTTP_RESPONSE_CODE_ERROR_COMMENT_INVALID 				= HTTP_RESPONSE_CODE_ERROR_EMAIL_UNKNOWN + 1;
	public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_DELETED_BY_USER 		= 2095;
	public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED				= 2096;
	public static final int HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED				= 2098;
	public static final int HTTP_RESPONSE_CODE_ERROR_ACCOUNT_UNKNOWN				= 2033;
	public static final int HTTP_RESPONSE_CODE_ERROR_SUBSCRIPTION_ACCOUNT_INPROGRESS_DELETING = 2035;
	public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_EXIST = 142;
	public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION = 4003;
	/**
	 * 4003 + 1 = 4004.
	 */
	public static final int HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_MAX_MEDIA = HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION + 1;
	
	/**
	 * No locale or time zone is passed, so these formats use the default ones. yyyyMMdd gives
	 * eight digits with no separators, the birthdate pattern puts dashes between year, month and
	 * day, and the time pattern adds a literal T followed by hours, minutes and seconds.
	 */
	public static final SimpleDateFormat HTTP_DATE_FORMATER = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat HTTP_TIME_FORMATER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final SimpleDateFormat HTTP_BIRTHDATE_FORMATER = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * \w accepts letters, digits and underscore, and the anchors require the whole input to be 6
	 * to 25 such characters, so "abc_12" passes while any space fails.
	 */
	public static final String ACCOUNT_PASSWORD_REGEXP = "^\\w{6,25}$";
	/**
	 * Only ASCII letters and digits, 3 to 15 of them; the underscore that the password rule allows
	 * is rejected here.
	 */
	public static final String ACCOUNT_PSEUDO_REGEXP = "^([a-zA-Z0-9]){3,15}$";
	public static final String ACCOUNT_EMAIL_REGEXP = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";

	public static final int ACCOUNT_WEIGHT_MAX = 150;
	public static final int ACCOUNT_WEIGHT_MIN = 40;
	public static final int ACCOUNT_HEIGHT_MAX = 220;
	public static final int ACCOUNT_HEIGHT_MIN = 140;	

	/*
	 * Handler Msg types.
	 */

	public static final int MSG_TYPE_END_IAB_PURCHASE = 100;

	/**
	 * Handler codes are grouped by range: 100 to 114 for purchase end and navigation, 151 to 159
	 * for errors, 201 to 210 for completed steps, and 251 to 253 for view and end signals. If one
	 * handler dispatches on several groups, a new code must not reuse an existing value.
	 */
	public static final int HANDLER_MSG_TYPE_GO_TO_PERMISSIONS_CHECK = 101;
	public static final int HANDLER_MSG_TYPE_GO_TO_SIGN_IN = 102;
	public static final int HANDLER_MSG_TYPE_GO_TO_SOCIAL_SIGN_IN = 103;
	public static final int HANDLER_MSG_TYPE_GO_TO_MAIN_ACTIVITY = 104;
	public static final int HANDLER_MSG_TYPE_GO_TO_CAPTCHA_RESOLVE = 105;
	public static final int HANDLER_MSG_TYPE_GO_TO_FREE_ACCESS_ACTIVITY = 106;
	public static final int HANDLER_MSG_TYPE_GO_TO_CREATE_SOCIAL_ACCOUNT_ACTIVITY = 107;
	public static final int HANDLER_MSG_TYPE_GO_TO_MENU_ACTIVITY = 108;
	public static final int HANDLER_MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY = 109;
	public static final int HANDLER_MSG_TYPE_GO_TO_PROFILE_SCREEN = 110;
	public static final int HANDLER_MSG_TYPE_GO_TO_SIGNIN_COMPLETE = 111;
	public static final int HANDLER_MSG_TYPE_GO_TO_LOGIN_AND_CONNECT = 112;
	public static final int HANDLER_MSG_TYPE_GO_TO_SETTINGS_SCREEN = 113;
	public static final int HANDLER_MSG_TYPE_GO_TO_NEW_MESSAGES_SCREEN = 114;

	public static final int HANDLER_MSG_TYPE_VIEWS_ENABLED = 251;

	public static final int HANDLER_MSG_TYPE_END = 252;
	public static final int HANDLER_MSG_TYPE_TOAST = 253;

	public static final int HANDLER_MSG_TYPE_DONE_PERMISSIONS = 201;
	public static final int HANDLER_MSG_TYPE_DONE_CHAT_ACCESS = 202;
	public static final int HANDLER_MSG_TYPE_DONE_LOST_ID_MAIL_PROCESSING = 203;
	public static final int HANDLER_MSG_TYPE_DONE_LOCATION = 204;
	public static final int HANDLER_MSG_TYPE_DONE_DISCONNECT = 205;
	public static final int HANDLER_MSG_TYPE_DONE_LOAD_LOCALIZATION = 206;
	public static final int HANDLER_MSG_TYPE_DONE_LOAD_DEPARTMENTS = 207;
	public static final int HANDLER_MSG_TYPE_DONE_LOAD_COUNTRIES = 208;
	public static final int HANDLER_MSG_TYPE_DONE_ACCOUNT_CREATED = 209;
	public static final int HANDLER_MSG_TYPE_DONE_PROFILE_STATE = 210;

	/**
	 * The generic error 157 sits inside the specific error run, between 156 and 158.
	 */
	public static final int HANDLER_MSG_TYPE_ERR = 157;

	public static final int HANDLER_MSG_TYPE_ERR_ACTIVATION_ACCOUNT_PROFILE_DELETED = 151;
	public static final int HANDLER_MSG_TYPE_ERR_SUBSCRIPTION_ON_HOLD = 152;
	public static final int HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED = 153;
	public static final int HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN = 154;
	public static final int HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED = 155;
	public static final int HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY = 156;
	public static final int HANDLER_MSG_TYPE_ERR_LOST_ID = 158;
	public static final int HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED = 159;

	//Screens
	public static final String SCREEN_CHAT = "CHAT";
	/**
	 * Screen names are full words, while the deep-link screen values below are short codes such as
	 * "nm" or "pro", so the two sets are not interchangeable.
	 */
	public static final String SCREEN_MSGS = "MESSAGES";
	public static final String SCREEN_PROFILE = "PROFILE";
	public static final String SCREEN_SETTINGS = "SETTINGS";

	public static final int IDENTIFIANT_USERNAME_LOST = 1;
	public static final int IDENTIFIANT_PASSWORD_LOST = 2;

	public static final int HOTLINE_MAIL_MESSAGE_CARACTER_MAX = 15;

	/*
	 * Extra Parameters for deeplinking
	 */

	public static final String DL_PARAM_USER_GUID               = "ug";
	/**
	 * Deep-link parameter keys are two-letter codes; the DL_PARAM_GO_TO_SCREEN_* values below are
	 * short codes of two to four letters.
	 */
	public static final String DL_PARAM_GO_TO_SCREEN            = "sc";
	public static final String DL_PARAM_NOTIF_NAME              = "nn";
	public static final String DL_PARAM_TARGET                  = "tg";

	//Specific screens Values
    public static final String DL_PARAM_GO_TO_SCREEN_ADVANTAGES = "adv";
    public static final String DL_PARAM_GO_TO_SCREEN_NEW_MESSAGES = "nm";
	public static final String DL_PARAM_GO_TO_SCREEN_PROFILE = "pro";
	public static final String DL_PARAM_GO_TO_SCREEN_LAST_FOLLOWERS = "fol";

	public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_PROFILE = "stp";
	public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_ALBUMS = "stal";
	public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_DATING = "std";
	/**
	 * "sta" is a prefix of "stal", so these values have to be compared for exact equality rather
	 * than by prefix.
	 */
	public static final String DL_PARAM_GO_TO_SCREEN_SETTINGS_ACCOUNT = "sta";

    public static final String DL_PARAM_GO_TO_SCREEN_LAST_REGISTERED_WOMEN = "lrw";
    public static final String DL_PARAM_GO_TO_SCREEN_LAST_REGISTERED_MEN = "lrm";
	public static final String DL_PARAM_GO_TO_SCREEN_VIP_LOGIN = "cnt";

    //Settings

    public static final int SEARCH_MIN_AGE = 18;
    public static final int SEARCH_MAX_AGE = 99;
    
    //Animation

    public static final String SCROLL_DIRECTION_UP = "UP";
    public static final String SCROLL_DIRECTION_DOWN = "DOWN";

	public static final String PARTNER_USERS_PRELOAD = "https://chat.vendor.example/prelprofiles.json";

    //Tips
    public static final int TIPS_WIDGET_NEWMESSAGES = 9;

    //VIP
	public static final String VIP_PART = "TchatchePass";
    //Subscription plans
    public static final int SERVICE_TYPE_CHAT = 1;
    public static final int SERVICE_TYPE_DATING = 2;
    public static final int SERVICE_TYPE_ALL = 3;

	/**
	 * A negative sentinel, outside the 0 to 3 range of the result types below, so it cannot
	 * collide with any of them.
	 */
	public static final int USER_LIST_EMPTY = -100;

	//Contact types
	public static final int TYPE_CONTACT_BUDDY = 0;
	public static final int TYPE_CONTACT_BLOCKED = 1;
	public static final int TYPE_CONTACT_FOLLOWER = 2;

    public static final String PATH_CUSTOM_FONT = "fonts/font.ttf";

    //Message types
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_PROMO = 10;

    //Interests

	public static final String INTEREST_GOODIES = "Goodies";

    public static final String INTEREST_AUDIO = "Audio // Vidï¿½o // TV";
    /**
     * Each label is a single string even where " // " separates several topics inside it, so one
     * constant stands for one interest.
     */
    public static final String INTEREST_AUTOS = "Autos // Motos";
    public static final String INTEREST_ECONOMIE = "Economie et Finance";
    public static final String INTEREST_FAMILLE = "Famille";
    public static final String INTEREST_INFO = "Informatique et Internet";
    public static final String INTEREST_BEAUTE = "Beautï¿½ // Santï¿½ // Bien Etre";
    public static final String INTEREST_LECTURE = "Lecture";
    public static final String INTEREST_MAISON = "Maison et Jardin";
    public static final String INTEREST_MODE = "Mode et Tendance";
    public static final String INTEREST_MUSIQUE = "Musique";
    public static final String INTEREST_TELECOM = "Tï¿½lï¿½communications";
    public static final String INTEREST_VOYAGE = "Voyage";
    public static final String INTEREST_SORTIES = "Sorties";
    public static final String INTEREST_BONPLAN = "Bons Plans";

    public static final String INTEREST_CADEAUX = "Cadeaux";
    public static final String INTEREST_SPORTS = "Sports";
    public static final String INTEREST_ANIMAUX = "Animaux";
    public static final String INTEREST_RECONTRES = "Rencontres";
    public static final String INTEREST_CONCOURS = "Concours et Loteries";

	//Zone parallax
	public static final int NATIVE_POSITION_NEWMESSAGES = 3;
	public static final int NATIVE_ITEM_FIRST_POSITION_USERS = 2;
	public static final int NATIVE_ITEM_SECOND_POSITION_USERS = 9;
	public static final int NATIVE_ITEM_THIRD_POSITION_USERS = 1000;

	public static final int USERS_RESULT = 0;
	/**
	 * Chained from 0: users 0, last registered women 1, last registered men 2, new followers 3.
	 */
	public static final int LAST_REGISTERED_WOMEN_RESULT = USERS_RESULT + 1;
	public static final int LAST_REGISTERED_MEN_RESULT = LAST_REGISTERED_WOMEN_RESULT + 1;
    public static final int NEW_FOLLOWERS_RESULT = LAST_REGISTERED_MEN_RESULT + 1;

	public static final int ALBUM_TYPE_PRIVATE = 1;
	/**
	 * Private 1 and, chained, public 2.
	 */
	public static final int ALBUM_TYPE_PUBLIC = ALBUM_TYPE_PRIVATE + 1;

	public static final int USERSLIST_SORTTYPE = 4;

	public static final int MEDIA_BOT_I = 105;

	/**
	 * Holds the same 200 as PICTURE_XSIZEDP but is a separate literal, so changing one does not
	 * change the other.
	 */
	public static final int REQUIRED_SIZE_PICTURE_IN_DP = 200;

	/**
	 * Private base width used only to derive the four public picture sizes below, so changing it
	 * resizes both picture kinds together.
	 */
	private static final int PICTURE_XSIZEDP = 200;
	public static final float USERS_PICTURE_RATIO_SIZE = 1.4444444f; 
	public static final float PP_SWIPE_PICTURE_RATIO_SIZE = 1.66666666f;
	public static final int USERS_PICTURE_XSIZEDP = PICTURE_XSIZEDP;
	/**
	 * The float product is cast to int, which drops the fraction: 200 * 1.4444444 is about 288.9,
	 * giving 288.
	 */
	public static final int USERS_PICTURE_YSIZEDP= (int) (PICTURE_XSIZEDP * USERS_PICTURE_RATIO_SIZE);
	public static final int PP_SWIPE_PICTURE_XSIZEDP = PICTURE_XSIZEDP;
	/**
	 * 200 * 1.66666666 is about 333.3, which truncates to 333.
	 */
	public static final int PP_SWIPE_PICTURE_YSIZEDP= (int) (PICTURE_XSIZEDP * PP_SWIPE_PICTURE_RATIO_SIZE);
	public static final String PICTURE_EXTENSION = ".jpg";


	public static final String BUNDLE_DATA = "BUNDLE_DATA";
}
