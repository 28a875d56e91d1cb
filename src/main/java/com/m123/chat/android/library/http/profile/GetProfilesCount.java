/*
 * Counts the profiles that match a user's search criteria within a logged session and returns one
 * integer. It builds the same criteria arguments as the paged profile search, without max, page,
 * direction, last-login date and sort type, and applies the same rules to optional values.
 * afterParsing stores the int handler's value in count, which is null before then.
 */
package com.m123.chat.android.library.http.profile;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

public class GetProfilesCount extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profiles/count";

	private final SaxIntHandler saxHandler = new SaxIntHandler();
	private Integer count = null;

	public GetProfilesCount(String configurationId, String sessionId,
			String persistentId, CriteriaUser currentCriteria) {
		super(HTTP_FUNCTION, sessionId, configurationId);
		addArguments("persistentId", persistentId);
		// CriteriaUser
		addArguments("gender", Integer.toString(currentCriteria.getGender()));
		addArguments("ageMin", Integer.toString(currentCriteria.getAgeMin()));
		addArguments("ageMax", Integer.toString(currentCriteria.getAgeMax()));
		// Distances go out only when above 0, so a distanceMin of 0 is left out.
		if (currentCriteria.getDistanceMin() > 0) {
			addArguments("distanceMin",
					Integer.toString(currentCriteria.getDistanceMin()));
		}
		if (currentCriteria.getDistanceMax() > 0) {
			addArguments("distanceMax",
					Integer.toString(currentCriteria.getDistanceMax()));
		}
		// Sent only when true, so these filters never go out as "false".
		if (currentCriteria.isHasProfilePicture()) {
			addArguments("hasProfilePicture",
					Boolean.toString(currentCriteria.isHasProfilePicture()));
		}
		if (currentCriteria.isHasPublicAlbum()) {
			addArguments("hasPublicAlbum",
					Boolean.toString(currentCriteria.isHasPublicAlbum()));
		}
		// Types of 0 or below collapse to -1, so a datingType of -3 is sent as "-1".
		addArguments(
				"serviceType",
				Integer.toString(currentCriteria.getServiceType() > 0 ? currentCriteria
						.getServiceType() : -1));
		addArguments(
				"datingType",
				Integer.toString(currentCriteria.getDatingType() > 0 ? currentCriteria
						.getDatingType() : -1));

		// CDATA wrap: keywords "blue sky" goes out as "<![CDATA[blue sky]]>".
		if (!TextUtils.isEmpty(currentCriteria.getNickname())) {
			addArguments("nickname",
					"<![CDATA[" + currentCriteria.getNickname() + "]]>");
		}
		if (!TextUtils.isEmpty(currentCriteria.getKeywords())) {
			addArguments("keywords",
					"<![CDATA[" + currentCriteria.getKeywords() + "]]>");
		}
		addArguments("country", currentCriteria.getCountryISO3());
		// Null or empty subdivisions send nothing. "X,Y" is split and passed as a two-element
		// array, and "X" is sent as a single string.
		if (!TextUtils.isEmpty(currentCriteria.getSubdivisions())) {
			if (currentCriteria.getSubdivisions().indexOf(',') >= 0) {
				addArguments("subdivisions", currentCriteria.getSubdivisions()
						.split(","));
			} else {
				addArguments("subdivisions", currentCriteria.getSubdivisions());
			}
		}
		// Both booleans always go out, "false" included; onlyRegisteredMember takes its value from
		// isOnlyVip.
		addArguments("onlyOnline",
				Boolean.toString(currentCriteria.isOnlyOnline()));
		addArguments("onlyRegisteredMember",
				Boolean.toString(currentCriteria.isOnlyVip()));
	}

	@Override
	protected void beforeParsing(XMLReader reader) {
		reader.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		count = saxHandler.getValue();
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public Integer getCount() {
		return count;
	}
}
