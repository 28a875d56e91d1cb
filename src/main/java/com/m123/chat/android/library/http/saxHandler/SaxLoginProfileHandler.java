/*
 * Builds the logged-in profile from a login reply. Container elements open a User for user,
 * buddies or blacklist, or a Content or DatingInformations; any other element starts a text
 * buffer. At each end the leaf text goes to whichever objects are open, contents and dating info
 * are attached to the open user, and each buddy or blacklisted user is added to its list. The
 * session identifier and new-follower count are kept separately.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxLoginProfileHandler extends SaxHandler
{
    private String		sessionIdentifier		= null;
    
    /**
     * Final and always null, so the followerUser == null checks in startElement always hold.
     */
    private final User	followerUser			= null;
    private User		user					= null;
    private final ArrayList<User> buddyList = new ArrayList<User>();
    private User		buddyUser	= null;
    private final ArrayList<User> blackList = new ArrayList<User>();
    private User		blackUser	= null;

    private int			nbNewFollowers			= 0;
    private Content     content                 = null;
    private DatingInformations datingInformations   = null;

    public ArrayList<User> getBlackList()
    {
        return blackList;
    }

    public ArrayList<User> getBuddyList()
    {
        return buddyList;
    }

	@Override
	public void startElement(String s, String sName, String qName, Attributes attributes) throws SAXException
	{
        // Container starts create no buffer; because the previous end set it to null, text
        // directly inside a container is dropped.
        if(sName.equalsIgnoreCase(TAG_USER))
        {
            user = new User();
        }
        else if(sName.equalsIgnoreCase(TAG_CONTENTS) && followerUser == null)
        {
            content = new Content();
        }
        else if(sName.equalsIgnoreCase(TAG_BUDDIES))
        {
            buddyUser = new User();
        }
        else if(sName.equalsIgnoreCase(TAG_BLACKLIST))
        {
            blackUser = new User();
        }
        else if(sName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS) && followerUser == null)
        {
            datingInformations = new DatingInformations();
        }
        else buffer = new StringBuffer();
	}

	@Override
	public void endElement(String s, String sName, String qName) throws SAXException
	{
	    super.endElement(s, sName, qName);
	    
		if (sName.equalsIgnoreCase(TAG_NB_NEW_FOLLOWERS))
		{
			nbNewFollowers = getInt(buffer);
		}

        // The main user gets leaf values only while no buddy or blacklist entry is open, so a
        // buddy's nickname does not overwrite the profile's.
        if(user != null && buddyUser == null && blackUser == null) setUserAttributes(user, sName);
        
        if(buddyUser != null) setUserAttributes(buddyUser, sName);
        
        if(blackUser != null) setUserAttributes(blackUser, sName);

        // Content and dating objects receive every leaf name while open; their setters ignore
        // names they do not know.
        if(content != null) setContentAttributes(content, sName);

        if(datingInformations != null) setDatingAttributes(datingInformations, sName);

		// This runs after the attribute setters for the same element, so the buffer is still
		// intact here.
		if (sName.equalsIgnoreCase(TAG_SESSION_IDENTIFIER))
		{
			sessionIdentifier = getString(buffer);
		}
        else if (sName.equalsIgnoreCase(TAG_CONTENTS))
        {
            // Contents are added to User
            if(user != null && buddyUser == null && blackUser == null) user.setContent(content);
            // An open buddy or blacklisted user receives this Content instead of the main user.
            if(buddyUser != null) buddyUser.setContent(content);
            if(blackUser != null) blackUser.setContent(content);
            // Clearing it stops later leaves from being routed to this content.
            content = null;
        }
        else if (sName.equalsIgnoreCase(TAG_USER_DATING_INFORMATIONS))
        {
            // DatingInformations are added to User
            if(buddyUser != null) buddyUser.setDatingInformations(datingInformations);
            else if(blackUser != null) blackUser.setDatingInformations(datingInformations);
            else if(user != null) user.setDatingInformations(datingInformations);
            datingInformations = null;
        }
        else if (sName.equalsIgnoreCase(TAG_BUDDIES))
        {
            // Each buddies element yields one User in the list, even if none of its leaves
            // matched.
            buddyList.add(buddyUser);
            buddyUser = null;
        }
        else if (sName.equalsIgnoreCase(TAG_BLACKLIST))
        {
            blackList.add(blackUser);
            blackUser = null;
        }
        // Reset after every end so the next element's text starts in a fresh buffer opened by
        // startElement.
        buffer = null;
	}

	public int getNbNewFollowers()
	{
		return nbNewFollowers;
	}

    public String getSessionIdentifier()
	{
        return sessionIdentifier;
    }

    /**
     * Returns the User from the last user element, or null if the reply had none.
     */
    public User getUser()
    {
        return user;
    }

}
