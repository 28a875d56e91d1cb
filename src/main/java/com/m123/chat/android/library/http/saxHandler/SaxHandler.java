/*
 * Turns the text of XML elements into values on the app's bean objects while a SAX parser walks a
 * server reply. Subclasses own the flow: their startElement creates the shared buffer,
 * characters() appends the element's text to it, and their endElement passes the element's local
 * name to one of the set*Attributes methods and then clears the buffer. Each setter compares the
 * name case-insensitively with its tag constants and converts the buffered text with getInt,
 * getLong, getString, getBool or getDate. The base endElement only records an errorCode element,
 * and the base class never creates the buffer itself.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.MobilePaymentConfiguration;
import com.m123.chat.android.library.bean.ReasonReportAbuse;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.versionning.Versioning;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHandler extends DefaultHandler
{
    // BASIC ERROR MANAGEMENT **********************************************************************

	private static final String TAG_ERROR_CODE = "errorCode";
	/**
	 * Stays 0 unless an errorCode element ends; if the buffer is null at that moment, getInt gives
	 * -1 instead.
	 */
	private int errorCode = 0;

	public int getErrorCode()
	{
		return errorCode;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////// USER

	static final String TAG_USER_VOLATILE_ID = "volatileId";
	private static final String TAG_USER_PERSISTENT_IDENTIFICATION = "persistendIdentification";
	private static final String TAG_USER_NICKNAME = "nickname";
	private static final String TAG_USER_SEX = "sex";
	private static final String TAG_USER_AGE = "age";
	private static final String TAG_USER_DEPARTMENT = "department";
	private static final String TAG_USER_COUNTRY = "country";
	private static final String TAG_USER_MAIL = "mail";
	private static final String TAG_USER_MEDIA = "media";
	private static final String TAG_USER_CONNECTED = "connected";
	private static final String TAG_USER_LONGITUDE = "longitude";
	private static final String TAG_USER_LATITUDE = "latitude";
	private static final String TAG_USER_PROFILE_ID = "profileId";
	private static final String TAG_USER_WITH_CONTENTS_IN_MESSAGE = "withContentsInMessage";
	private static final String TAG_USER_WITH_IMAGES_IN_ALBUMS = "hasImagesAlbums";
	private static final String TAG_USER_SERVICE_TYPE = "serviceType";
	private static final String TAG_USER_WEIGHT = "weight";
	private static final String TAG_USER_HEIGHT = "height";
	private static final String TAG_USER_CONNECTIONDATE = "connectionDate";
    private static final String TAG_USER_BIRTHDATE = "birthDate";
    private static final String TAG_USER_PACKPREMIUM_SUBSCRIPTION = "packPremiumSubscription";
    private static final String TAG_USER_TCHATCHEPASSPSEUDO = "tchatchePassPseudo";
    private static final String TAG_USER_COMMENT = "comment";
    private static final String TAG_USER_OPTIN = "optIn";

	static final String TAG_USER_IDENTIFIER_PSEUDO = "pseudo";
	static final String TAG_USER_IDENTIFIER_PASSWORD = "password";

	/**
	 * Text of the element being read, shared by characters(), the converters and every subclass in
	 * this package; null means incoming text is dropped and each converter returns its default.
	 */
	StringBuffer buffer;

	/**
	 * Only the first branch whose tag equals sName runs, and an unknown name leaves the user
	 * unchanged; numeric branches throw NumberFormatException on empty or non-numeric text, e.g.
	 * an empty age element gives "" and parseInt fails.
	 */
	public void setUserAttributes(User  user , String sName)
	{
		if (sName.equalsIgnoreCase(TAG_USER_VOLATILE_ID))
		{
			// The id arrives as a long, so a null buffer yields 0 here rather than the -1 that
			// getInt gives.
			user.setVolatileId(getLong(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_PERSISTENT_IDENTIFICATION))
		{
			user.setPersistentId(getString(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_NICKNAME))
		{
			user.setNickname(getString(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_SEX))
		{
			user.setSex(getInt(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_AGE))
		{
			user.setAge(getInt(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_DEPARTMENT))
		{
			user.setDepartment(getString(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_COUNTRY))
		{
			user.setCountry(getString(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_MAIL))
		{
			user.setMail(getString(buffer));
		}
		
		else if (sName.equalsIgnoreCase(TAG_USER_MEDIA))
		{
			user.setMedia(getInt(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_CONNECTED))
		{
			user.setConnected(getBool(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_LONGITUDE))
		{
			// Coordinates are kept as URL-decoded strings and are never parsed into numbers here.
			user.setLongitude(getString(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_LATITUDE))
		{
			user.setLatitude(getString(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_PROFILE_ID))
		{
			user.setProfileId(getInt(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_TCHATCHEPASSPSEUDO))
		{
			user.setTchatchePassPseudo(getString(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_WITH_CONTENTS_IN_MESSAGE))
		{
			user.setWithContentsInMessage(getBool(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_WITH_IMAGES_IN_ALBUMS))
		{
			user.setWithImagesInAlbums(getBool(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_SERVICE_TYPE))
		{
			user.setServiceType(getInt(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_WEIGHT))
		{
			user.setWeight(getInt(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_HEIGHT))
		{
			user.setHeight(getInt(buffer));
		}

		else if (sName.equalsIgnoreCase(TAG_USER_CONNECTIONDATE))
		{
			// getDate cuts any offset after '+' or '-' and then parses with the shared time
			// format; text it cannot parse sets a null date.
			user.setConnectionDate(getDate(buffer, Constants.HTTP_TIME_FORMATER));
		}

        else if (sName.equalsIgnoreCase(TAG_USER_BIRTHDATE))
        {
            // Birth dates use their own format constant, so a value that fits only the
            // connection-date format ends up null here.
            user.setBirthDate(getDate(buffer, Constants.HTTP_BIRTHDATE_FORMATER));
        }

        else if (sName.equalsIgnoreCase(TAG_USER_PACKPREMIUM_SUBSCRIPTION))
        {
            user.setPackPremiumSubscription(getInt(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_USER_COMMENT))
        {
            user.setComment(getString(buffer));
        }
        else if (sName.equalsIgnoreCase(TAG_USER_OPTIN))
        {
            // The flag is sent as a number: any value above 0 is true, e.g. "1" gives true while
            // "0" or "-1" give false.
            user.setOptIn(getInt(buffer) > 0);
        }
    }


    // ALBUM **************************************************************************************************

    static final String TAG_ALBUMS_CONTENTS = "contentsAlbums";
    /**
     * "id", "type" and "title"-style names are shared with other beans, so which object gets the
     * value depends only on which setter the subclass calls for the open element.
     */
    private static final String TAG_ALBUM_ID 			= "id";
    private static final String TAG_ALBUM_ISDEFAULT 	= "isDefault";
    private static final String TAG_ALBUM_STATUS 		= "status";
    private static final String TAG_ALBUM_TITLE 		= "title";
    private static final String TAG_ALBUM_TYPE 			= "type";


    /**
     * Copies one album field per call; the first matching branch wins and unknown names are
     * ignored.
     */
    public void setAlbumAttributes(Album album , String sName)
    {
        if (sName.equalsIgnoreCase(TAG_ALBUM_ID))
        {
            album.setId(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_ALBUM_ISDEFAULT))
        {
            // isDefault is true only for the text "true" in any case; "1" gives false.
            album.setDefault(getBool(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_ALBUM_STATUS))
        {
            album.setStatus(getInt(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_ALBUM_TITLE))
        {
            album.setTitle(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_ALBUM_TYPE))
        {
            album.setType(getInt(buffer));
        }
    }


    // CONTENT **************************************************************************************************

    static final String TAG_CONTENT = "content";
    static final String TAG_CONTENTS = "contents";
    private static final String TAG_CONTENT_BASE 			= "base";
    private static final String TAG_CONTENT_TYPE 			= "type";
    private static final String TAG_CONTENT_ID 				= "id";
    private static final String TAG_CONTENT_URL 			= "externalUrl";
    private static final String TAG_CONTENT_DATABASEID 		= "databaseId";


    /**
     * Copies one content field per call; externalUrl is URL-decoded by getString, so "%2F" becomes
     * "/".
     */
    public void setContentAttributes(Content content , String sName)
    {
        if (sName.equalsIgnoreCase(TAG_CONTENT_BASE))
        {
            content.setBase(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_CONTENT_ID))
        {
            content.setId(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_CONTENT_TYPE))
        {
            content.setType(getInt(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_CONTENT_URL))
        {
            content.setExternalUrl(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_CONTENT_DATABASEID))
        {
            content.setDatabaseId(getInt(buffer));
        }
    }

    // MESSAGE **************************************************************************************************

    static final String TAG_MESSAGE_RECIPIENT = "recipient";
    static final String TAG_MESSAGE = "messages";
    private static final String TAG_MESSAGE_ID = "id";
    private static final String TAG_MESSAGE_DATE = "date";
    private static final String TAG_MESSAGE_TEXT = "text";
    private static final String TAG_MESSAGE_ISREAD = "isRead";
    private static final String TAG_MESSAGE_INDEX = "indexInDialog";
    private static final String TAG_MESSAGE_SENDER_ID = "senderPersistentIdentification";
    private static final String TAG_MESSAGE_RECIPIENT_ID  = "recipientPersistentIdentification";
    private static final String TAG_MESSAGE_PRIORITY = "priority";
    private static final String TAG_MESSAGE_PROPERTY_STATE_READ = "property_message_state_read";
    private static final String TAG_MESSAGE_PROPERTY_SEND_AUTO = "property_send_auto";

    /**
     * Copies one message field per call, using the same converters and rules as the user setter.
     */
    public void setMessageAttributes(Message message , String sName)
    {
        if (sName.equalsIgnoreCase(TAG_MESSAGE_DATE))
        {
            // Message dates use the same time format and offset stripping as the user connection
            // date.
            message.setDate(getDate(buffer, Constants.HTTP_TIME_FORMATER));
        }

        else if (sName.equalsIgnoreCase(TAG_MESSAGE_ID))
        {
            message.setId(getLong(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_MESSAGE_INDEX))
        {
            message.setIndexInDialog(getInt(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_MESSAGE_ISREAD))
        {
            message.setIsRead(getBool(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_MESSAGE_RECIPIENT_ID))
        {
            message.setRecipientPersistentIdentification(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_MESSAGE_SENDER_ID))
        {
            message.setSenderPersistentIdentification(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_MESSAGE_TEXT))
        {
            message.setText(getString(buffer));
        }
        else if (sName.equalsIgnoreCase(TAG_MESSAGE_PRIORITY))
        {
            // Priority goes through getString, so it is URL-decoded first and must then fit a
            // short (-32768 to 32767); "5" gives 5, while "abc" throws NumberFormatException.
            message.setPriority(Short.parseShort(getString(buffer)));
        }
        else if (sName.equalsIgnoreCase(TAG_MESSAGE_PROPERTY_STATE_READ))
        {
            message.setPropertyMessageStateRead(getBool(buffer));
        }
        else if (sName.equalsIgnoreCase(TAG_MESSAGE_PROPERTY_SEND_AUTO))
        {
            message.setPropertyMessageSendAuto(getBool(buffer));
        }

    }

    // COUNTRY **************************************************************************************************

    static final String TAG_COUNTRIES = "countries";
    private static final String TAG_COUNTRY_LABEL = "label";
    private static final String TAG_COUNTRY_ISOCODE = "iso3166_alpha3Code";

    /**
     * The country tag names differ, so at most one branch matches per element.
     */
    public void setCountryAttributes(Country country , String sName)
    {

        if (sName.equalsIgnoreCase(TAG_COUNTRY_ISOCODE))
        {
            country.setIsoApha3Code(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_COUNTRY_LABEL))
        {
            country.setLabel(getString(buffer));
        }

    }

    // DEPARTMENT **************************************************************************************************

    static final String TAG_DEPARTMENTS = "departments";
    private static final String TAG_DEPARTMENT_LABEL = "label";
    private static final String TAG_DEPARTMENT_IDENTIFIER = "identifier";

    /**
     * The department identifier is kept as a string, not a number.
     */
    public void setDepartmentAttributes(Department department , String sName)
    {

        if (sName.equalsIgnoreCase(TAG_DEPARTMENT_IDENTIFIER))
        {
            department.setIdentifier(getString(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_DEPARTMENT_LABEL))
        {
            department.setLabel(getString(buffer));
        }

    }

    // DATING **************************************************************************************************

    static final String TAG_USER_DATING_INFORMATIONS = "datingInformations";
    private static final String TAG_USER_DATING_INFORMATIONS_SEX = "sex";
    private static final String TAG_USER_DATING_INFORMATIONS_TYPE = "type";


    /**
     * Both dating fields are integers and throw on empty text.
     */
    public void setDatingAttributes(DatingInformations dating , String sName)
    {
        if (sName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS_SEX))
        {
            dating.setSex(getInt(buffer));
        }

        else if (sName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS_TYPE))
        {
            dating.setType(getInt(buffer));
        }

    }

    // REASONS FOR REPORT ABUSE **************************************************************************

    static final String TAG_REASONS_RA = "reasons";
    static final String TAG_REASON_RA_ID	= "id";
    static final String TAG_REASON_RA_LABEL	= "label";

    /**
     * The reason id is parsed as an int and the label is URL-decoded.
     */
    public void setReasonReportAbuseAttributes(ReasonReportAbuse reason , String sName)
    {
        if (sName.equalsIgnoreCase(TAG_REASON_RA_ID))
        {
            reason.setId(getInt(buffer));
        }
        else if (sName.equalsIgnoreCase(TAG_REASON_RA_LABEL))
        {
            reason.setLabel(getString(buffer));
        }
    }

    // DNS BLACKLIST NAMES ************************************************************************

    static final String TAG_CONFIGURATION_DNS_BLACKLIST_CONFIGURATION = "dnsBlacklistConfiguration";
    static final String TAG_CONFIGURATION_DNS_BLACKLIST_NAME = "dnsNames";

    /**
     * Each dnsNames element appends one entry in document order; duplicates are kept, and a null
     * buffer appends null.
     */
    public void setDnsBlacklistAttributes(List<String> dnsBlacklist , String sName)
    {
        if (sName.equalsIgnoreCase(TAG_CONFIGURATION_DNS_BLACKLIST_NAME))
        {
            dnsBlacklist.add(getString(buffer));
        }
    }

    // VERSIONNING ********************************************************************************

    static final String TAG_CONFIGURATION_LAST_VERSION_CONFIGURATION = "lastVersionConfiguration";
    private static final String TAG_CONFIGURATION_LAST_VERSION_VERSIONNAME = "versionName";
    private static final String TAG_CONFIGURATION_LAST_VERSION_OPTIONALUPDATE = "optionalUpdate";

    /**
     * Uses two separate ifs instead of else-if; the names differ, so at most one of them still
     * matches per call.
     */
    public void setVersionningAttributes(Versioning versionning , String sName)
    {

        if (sName.equalsIgnoreCase(TAG_CONFIGURATION_LAST_VERSION_OPTIONALUPDATE))
        {
            versionning.setOptionalUpdate(getBool(buffer));
        }

        if (sName.equalsIgnoreCase(TAG_CONFIGURATION_LAST_VERSION_VERSIONNAME))
        {
            versionning.setVersionName(getString(buffer));
        }
    }

    // LAST RELEASED TIME PRODUCT STATE (RTDN) ****************************************************

    static final String TAG_RESULTS_PRODUCT_NAME = "storeProductName";
    static final String TAG_RESULTS_TYPE = "type";

    /**
     * storeProductName is stored as the sku, and the "type" element is stored as an integer state.
     */
    public void setLastRTDNProductStateAttributes(LastRTDNProductState lastRTDNProductState, String sName)
    {

        if (sName.equalsIgnoreCase(TAG_RESULTS_PRODUCT_NAME))
        {
            lastRTDNProductState.setSku(getString(buffer));
        }

        if (sName.equalsIgnoreCase(TAG_RESULTS_TYPE))
        {
            lastRTDNProductState.setState(getInt(buffer));
        }
    }

    // MOBILE PAYMENT CONFIGURATION (FORTUMO) ****************************************************

    private static final String TAG_MOBILE_PAYMENT_PRODUCT_NAME = "productName";
    private static final String TAG_MOBILE_PAYMENT_PRICE = "price";
    private static final String TAG_MOBILE_PAYMENT_CURRENCY = "currency";

    /**
     * Price and currency stay strings; no number parsing happens here.
     */
    public void setMobileConfigurationAttributes(MobilePaymentConfiguration configuration, String sName)
    {
        if (sName.equalsIgnoreCase(TAG_MOBILE_PAYMENT_PRODUCT_NAME))
        {
            configuration.setProductName(getString(buffer));
        }
        else if (sName.equalsIgnoreCase(TAG_MOBILE_PAYMENT_PRICE))
        {
            configuration.setPrice(getString(buffer));
        }
        else if (sName.equalsIgnoreCase(TAG_MOBILE_PAYMENT_CURRENCY))
        {
            configuration.setCurrency(getString(buffer));
        }
    }

    // COMMON PART ********************************************************************************

    static final String TAG_USER = "user";
    /**
     * These package-private tags are used by subclasses directly in their own start and end
     * handlers rather than by the setters above.
     */
    static final String TAG_USERS = "users";
    static final String TAG_USER_IS_BUDDY_OR_BLOCKED = "isBuddyOrBlocked";
    static final String TAG_USER_OTHER = "otheruser";
    static final String TAG_USER_PICTURE_CENSORED = "censored";

    static final String TAG_LOCALIZATION_COUNTRYCODE = "countryCode";
    static final String TAG_LOCALIZATION_SUBDIVISIONID = "subdivisionId";

    static final String TAG_SESSION_IDENTIFIER		= "sessionIdentifier";

    static final String TAG_DIALOG 					= "dialogs";
    static final String TAG_COUNTER 				= "counter";
    static final String TAG_COUNT 					= "count";
    static final String TAG_INTERESTS 				= "interests";
    static final String TAG_BUDDIES 				= "buddies";
    static final String TAG_NB_NEW_FOLLOWERS 		= "newFollowersCounter";

    static final String TAG_IP_ADDRESS_BLOCKED 		= "blocked";

    static final String TAG_USER_STATE				= "state";

    static final String TAG_CONFIGURATION 			= "configuration";
    static final String TAG_CONFIGURATION_ALLOW_IT 				= "allowIT";
    static final String TAG_CONFIGURATION_ALLOW_REWARDED 		= "allowRewarded";
    static final String TAG_CONFIGURATION_ALLOW_BANNER 			= "allowBanner";
    static final String TAG_CONFIGURATION_ALLOW_NATIVE 			= "allowNative";
    static final String TAG_CONFIGURATION_ALLOW_CONNECTION_TIMEOUT = "allowConnectiontimeOut";
    static final String TAG_CONFIGURATION_ALLOW_OFFLINE             = "allowOffline";

    static final String TAG_CONFIGURATION_AD_TRACKING_NOTIF_ONLY = "adTrackingNotifOnly";

    static final String TAG_CONFIGURATION_ADVERTISING_IT_R_TIMER_SECONDS = "ITandRTimerInSec";
    static final String TAG_CONFIGURATION_ADVERTISING_IT_R_TIMER_NB_ACTIONS = "ITandRTimerInNbActions";
    static final String TAG_CONFIGURATION_ADVERTISING_IT_R_FORMAT = "ITorRFormat";

    static final String TAG_CONFIGURATION_ADVERTISING_IT_R_GUEST_TIMER_SECONDS = "ITandRGuestTimerInSec";
    static final String TAG_CONFIGURATION_ADVERTISING_IT_R_GUEST_TIMER_NB_ACTIONS = "ITandRGuestTimerInNbActions";
    static final String TAG_CONFIGURATION_ADVERTISING_IT_R_GUEST_FORMAT = "ITorRGuestFormat";
    
    /**
     * Same string as TAG_COUNT, so a handler that checks both matches the same element.
     */
    static final String TAG_ACTIVATION_COUNT = "count";
	static final String TAG_NAME_REDIRECT = "name";
	static final String TAG_URL_REDIRECT = "url";
	static final String TAG_USER_ID = "userId";
	static final String TAG_EMAIL_VALID = "valid";
	static final String TAG_BANNED = "banned";
	static final String TAG_ALLOWED = "allowed";

	static final String TAG_SHOW_PRIVATE_ALBUMS = "showPrivateAlbums";

    static final String TAG_MATCH = "match";
    static final String TAG_BLACKLIST = "blacklist";

    static final String TAG_UPLOAD_AUTHORIZED = "authorized";
    static final String TAG_UPLOAD_AUTHORIZED_SEND_ALERT = "sendWarningAlert";

    static final String TAG_HCAPTCHA_VERIFICATION = "success";

	static final String TAG_RESULTS = "results";

    // ---------------------------------------------------------------------------------------------------------

    public int getInt(StringBuffer buffer)
    {
        // -1 marks a missing buffer; text is parsed untrimmed, so "42" gives 42 but " 42" or ""
        // throws NumberFormatException.
        int nValue = -1;

        if (buffer != null)
        {
            String sValue = buffer.toString();
            nValue = Integer.parseInt(sValue);
        }

        return nValue;
    }

    public long getLong(StringBuffer buffer)
    {
        // Unlike getInt, a null buffer gives 0 here.
        long lValue = 0;

        if (buffer != null)
        {
            String sValue = buffer.toString();
            lValue = Long.parseLong(sValue);
        }

        return lValue;
    }

    public String getString(StringBuffer buffer)
    {
        // Null only when there is no buffer; an empty element gives "" instead.
        String sValue = null;

        if (buffer != null)
        {
            sValue = buffer.toString();
            try {
                // URL decoding also turns '+' into a space, e.g. "a+b%21" becomes "a b!"; if
                // decoding throws on a malformed escape such as "%zz", the undecoded text already
                // in sValue is returned.
                sValue = URLDecoder.decode(sValue, "UTF-8");
            }
            catch(Exception e) {}
        }

        return sValue;
    }

    public boolean getBool(StringBuffer buffer)
    {
        // Boolean.parseBoolean is true only for "true" in any case, so "1", "yes" or a null buffer
        // all give false.
        boolean bValue = false;
        if (buffer != null)
        {
            String sValue = buffer.toString();
            bValue = Boolean.parseBoolean(sValue);
        }

        return bValue;
    }

    // Strips a trailing timezone offset ("+..." or "-...") before parsing
    private Date getDate(StringBuffer buffer, SimpleDateFormat format)
    {
        if(buffer != null)
        {
            String sDate = buffer.toString();

            // '+' is searched first, and only when there is none is the first '-' used as the cut
            // point, e.g. "10:00:00+0200" becomes "10:00:00".
            int position = sDate.indexOf("+");

            if(position != -1) sDate = sDate.substring(0, position);
            else
            {
                position = sDate.indexOf("-");
                // The cut happens at the first '-' anywhere in the text, so the format in use must
                // not need a '-' before the offset.
                if(position != -1) sDate = sDate.substring(0, position);
            }

            try {
                // A ParseException is swallowed and falls through to return null, as does a null
                // buffer.
                return format.parse(sDate);
            }
            catch (ParseException e) {}
        }

        return null;
    }

    public SaxHandler()
    {
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // SAX may split one element's text across several characters() calls, so each piece is
        // appended rather than replacing the last.
        String value = new String(ch, start, length);

        // Text that arrives while no buffer is open, such as whitespace between elements, is
        // discarded.
        if(buffer != null) {
            buffer.append(value);
        }
    }

    /**
     * Subclasses call this first and then handle their own tags; the buffer is not cleared here,
     * so clearing it is up to the subclass.
     */
    @Override
    public void endElement(String s, String sName, String qName) throws SAXException
    {
        if (sName.equalsIgnoreCase(TAG_ERROR_CODE))
        {
            errorCode = getInt(buffer);
        }
    }

}
