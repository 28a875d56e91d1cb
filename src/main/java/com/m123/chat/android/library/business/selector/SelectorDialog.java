/*
 * Decides whether a chat dialog passes the message filter saved in the app preferences. The
 * constructor reads gender, age range, profile picture, country list and members-only settings
 * once. After that, accept checks the dialog's other user against each active criterion in turn.
 * Each check runs only while the result is still true, so the first failing criterion decides.
 */
package com.m123.chat.android.library.business.selector;

import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectorDialog {

	private final int gender;
	private final int ageMax;
	private final int ageMin;
	private final boolean withProfilePicture;
	private ArrayList<String> countriesISO3 = null;
	private final boolean registeredMemberOnly;

	public SelectorDialog() {
		AppPreferences preferences = new AppPreferences(ChatApplication.getContext());
		// The gender preference is stored as a string; a non-numeric value makes parseInt throw
		// and stops construction.
		gender = !TextUtils.isEmpty(preferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER"))
				? Integer.parseInt(preferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER"))
				: Constants.USER_SEX_UNDEFINED;
		// A stored age of zero or less falls back to the default; for example min 18 and max 0
		// give ageMin 18 and ageMax SEARCH_MAX_AGE.
		ageMin = preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") > 0
				? preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE")
				: Constants.SEARCH_MIN_AGE;
		ageMax = preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") > 0
				? preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE")
				: Constants.SEARCH_MAX_AGE;
		withProfilePicture = preferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE");
		String countries = preferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
		if (!TextUtils.isEmpty(countries)) {
			// Entries are split on commas as stored, with no trimming.
			countriesISO3 = new ArrayList<String>(Arrays.asList(countries.split(",")));
		}
		registeredMemberOnly = preferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP");
	}

	public boolean accept(Dialog dialog) {
		boolean accept = true;
		User otherUser = dialog.getOtherUser();
		if (otherUser == null) {
			// Every later check starts with accept, so none of them reads the missing user.
			accept = false;
		}

		if (accept && withProfilePicture) {
			accept &= otherUser.getContent() != null;
		}

		// The gender test runs only when gender is above -1, and a user with no sex recorded fails
		// it.
		if (accept && gender > -1) {
			accept &= otherUser.getSex() != null && otherUser.getSex().intValue() == gender;
		}

		if (accept && ageMin >= 0) {
			accept &= otherUser.getAge() >= ageMin;
		}

		if (accept && ageMax >= 0) {
			accept &= otherUser.getAge() <= ageMax;
		}

		// An empty or absent country list accepts any country. Otherwise the user's country must
		// equal one entry, ignoring case.
		if (accept && countriesISO3 != null && countriesISO3.size() > 0) {
			String countryISO3 = otherUser.getCountry();
			boolean found = false;
			for (String acceptedCountryISO3 : countriesISO3) {
				if (acceptedCountryISO3.equalsIgnoreCase(countryISO3)) {
					found = true;
					break;
				}
			}

			accept &= found;
		}

		if (accept && registeredMemberOnly) {
			accept &= otherUser.isVip();
		}

		return accept;
	}
}
