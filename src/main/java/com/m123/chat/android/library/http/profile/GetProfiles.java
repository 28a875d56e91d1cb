/*
 * Searches profiles page by page within a logged session, using a user's criteria, and returns the
 * matching users. The constructor turns a CriteriaUser into arguments: some are always sent,
 * others only when set, and a few are reshaped on the way. A fixed sort type is added last.
 * afterParsing replaces the users field with the list the users handler collected.
 */
package com.m123.chat.android.library.http.profile;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetProfiles extends LoggedRequest {

	private final static String HTTP_FUNCTION = "profiles";

	private final SaxUsersHandler saxHandler = new SaxUsersHandler();

	private ArrayList<User> users = new ArrayList<User>();

	public GetProfiles(String configurationId, String sessionId,
			String persistentId, int page, String direction,
			String lastLoginDate, CriteriaUser currentCriteria) {
		super(HTTP_FUNCTION, sessionId, configurationId);

		addArguments("persistentId", persistentId);

		// A page of 0 or below sends no page argument; page 3 sends "3".
		if (page > 0) {
			addArguments("page", Integer.toString(page));
		}

		// Direction and lastLoginDate are each sent only when neither null nor empty.
		if (!TextUtils.isEmpty(direction)) {
			addArguments("direction", direction);
		}

		if (!TextUtils.isEmpty(lastLoginDate)) {
			addArguments("lastLoginDate", lastLoginDate);
		}

		// CriteriaUser
		addArguments("max", Integer.toString(currentCriteria.getMax()));
		addArguments("gender", Integer.toString(currentCriteria.getGender()));
		addArguments("ageMin", Integer.toString(currentCriteria.getAgeMin()));
		addArguments("ageMax", Integer.toString(currentCriteria.getAgeMax()));
		// Distances are sent only when positive: a distanceMax of 0 leaves the argument out, and
		// 25 sends "25".
		if (currentCriteria.getDistanceMin() > 0) {
			addArguments("distanceMin",
					Integer.toString(currentCriteria.getDistanceMin()));
		}
		if (currentCriteria.getDistanceMax() > 0) {
			addArguments("distanceMax",
					Integer.toString(currentCriteria.getDistanceMax()));
		}
		// The picture and album filters are sent only when true, so the value that goes out is
		// always "true".
		if (currentCriteria.isHasProfilePicture()) {
			addArguments("hasProfilePicture",
					Boolean.toString(currentCriteria.isHasProfilePicture()));
		}
		if (currentCriteria.isHasPublicAlbum()) {
			addArguments("hasPublicAlbum",
					Boolean.toString(currentCriteria.isHasPublicAlbum()));
		}
		// A service or dating type of 0 or below becomes -1; for example, serviceType 0 is sent as
		// "-1" and 2 as "2".
		addArguments(
				"serviceType",
				Integer.toString(currentCriteria.getServiceType() > 0 ? currentCriteria
						.getServiceType() : -1));
		addArguments(
				"datingType",
				Integer.toString(currentCriteria.getDatingType() > 0 ? currentCriteria
						.getDatingType() : -1));

		// A non-empty nickname or keyword string is wrapped in a CDATA section, so nickname "Ann"
		// is sent as "<![CDATA[Ann]]>".
		if (!TextUtils.isEmpty(currentCriteria.getNickname())) {
			addArguments("nickname",
					"<![CDATA[" + currentCriteria.getNickname() + "]]>");
		}
		if (!TextUtils.isEmpty(currentCriteria.getKeywords())) {
			addArguments("keywords",
					"<![CDATA[" + currentCriteria.getKeywords() + "]]>");
		}
		addArguments("country", currentCriteria.getCountryISO3());
		if (!TextUtils.isEmpty(currentCriteria.getSubdivisions())) {
			// A comma list is split and passed as a String array, so "A,B" gives {"A","B"} while
			// "A" is sent as one string. String.split drops trailing empty strings, so "A," gives
			// {"A"}.
			if (currentCriteria.getSubdivisions().indexOf(',') >= 0) {
				addArguments("subdivisions", currentCriteria.getSubdivisions()
						.split(","));
			} else {
				addArguments("subdivisions", currentCriteria.getSubdivisions());
			}
		}
		addArguments("onlyOnline",
				Boolean.toString(currentCriteria.isOnlyOnline()));
		addArguments("onlyRegisteredMember",
				Boolean.toString(currentCriteria.isOnlyVip()));

		// The sort type is fixed at 4 for every search.
		addArguments("sortType", Integer.toString(4));
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		users = saxHandler.getUsers();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public ArrayList<User> getUsers() {
		return users;
	}
}
