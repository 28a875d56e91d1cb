package com.m123.chat.android.library.utils;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.PictureLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * The Class UserUtils is used to format User data for display
 *
 * @see User
 */
public class UserUtils
{
    /**
     * Whole years between the birth date and today. The Date is read through a Calendar in the
     * device's default time zone, so near midnight the calendar day can differ from the one in
     * another zone.
     */
    public static int calculateAge(@NonNull final java.util.Date onlineBirthday)
    {
        final LocalDate today = LocalDate.now();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(onlineBirthday);
        final LocalDate birth = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
        if ((birth == null) || (today == null))
        {
            return 0;
        }
        // Period.between counts only complete years, so a birthday that falls tomorrow is not yet
        // counted.
        final Period p = Period.between(birth, today);
        return p.getYears();
    }

    /**
     * Convert dating gender to online dating sex.
     * @param user the user flagged as dating
     * @return
     *      0 if man
     *      1 if woman
     *      -1 if both
     *      -2 if gender not found
     */
    public static int convertDatingGenderToGender(@NonNull final User user)
    {
        // Maps dating sex 1, 2, 3 to 0, 1, -1. Any other value, or missing dating informations,
        // gives -2.
        if ((user.getDatingInformations() != null) && (user.getDatingInformations().getSex() != null))
        {
            // online dating sex
            final int onlineDatingSex = user.getDatingInformations().getSex();

            if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_MAN)
            {
                return Constants.USER_SEX_MAN;
            } else if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_WOMAN)
            {
                return Constants.USER_SEX_WOMAN;
            } else if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN)
            {
                return Constants.USER_SEX_BOTH;
            }
        }

        return Constants.USER_SEX_UNDEFINED;
    }

    /**
     * Find the avatar drawable to display in the UI
     *
     * @param user the profile
     * @return the drawable id
     */
    public static String getAvatarDrawableResIdToString(final User user)
    {
        // By default, avatar for man
        int resId = R.drawable.avatar_m;

        // Avatar for woman?
        if ((user != null) && (user.getSex() != Constants.USER_SEX_MAN))
        {
            // Any non-zero sex selects the woman avatar. The resource id is returned as a decimal
            // string.
            resId = R.drawable.avatar_w;
        }

        return Integer.toString(resId);
    }

    /**
     * Parse the string value interests in order to display in the correct language
     *
     * @param user the profile
     * @return The list of values, separated by a dash
     */
    @Nullable
    public static String getInterestsByLanguage(@NonNull final User user)
    {
        // Entries are rewritten in place in the user's own list, so a second call sees already
        // translated values. Those that no longer match a key stay as they are.
        if ((user.getInterests() != null) && !user.getInterests().isEmpty())
        {
            for (int i = 0; i < user.getInterests().size(); ++i)
            {
                String value = user.getInterests().get(i);

                if (value != null)
                {
                    // Matching ignores case, but otherwise the stored text must equal the key
                    // character for character.
                    if (value.equalsIgnoreCase("Autos // Motos"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestAutos);
                    } else if (value.equalsIgnoreCase("T\u00ef\u00bf\u00bdl\u00ef\u00bf\u00bdcommunications"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestTelecom);
                    } else if (value.equalsIgnoreCase("Voyage"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestVoyage);
                    } else if (value.equalsIgnoreCase("Audio // Vid\u00ef\u00bf\u00bdo // TV"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestAudio);
                    } else if (value.equalsIgnoreCase("Concours et Loteries"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestConcours);
                    } else if (value.equalsIgnoreCase("Rencontres"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestRencontres);
                    } else if (value.equalsIgnoreCase("Sorties"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestSorties);
                    } else if (value.equalsIgnoreCase("Goodies"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestGoodies);
                    } else if (value.equalsIgnoreCase("Animaux"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestAnimaux);
                    } else if (value.equalsIgnoreCase("Bons Plans"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestBonPlan);
                    } else if (value.equalsIgnoreCase("Lecture"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestLecture);
                    } else if (value.equalsIgnoreCase("Informatique et Internet"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestInfo);
                    } else if (value.equalsIgnoreCase("Famille"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestFamille);
                    } else if (value.equalsIgnoreCase("Mode et Tendance"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestMode);
                    } else if (value.equalsIgnoreCase("Economie et Finance"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestEconomie);
                    } else if (value.equalsIgnoreCase("Beaut\u00ef\u00bf\u00bd // Sant\u00ef\u00bf\u00bd // Bien Etre"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestBeaute);
                    } else if (value.equalsIgnoreCase("Cadeaux"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestCadeaux);
                    } else if (value.equalsIgnoreCase("Maison et Jardin"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestMaison);
                    } else if (value.equalsIgnoreCase("Musique"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestMusique);
                    } else if (value.equalsIgnoreCase("Sports"))
                    {
                        value = ChatApplication.getInstance().getResources().getString(R.string.interestSports);
                    } else
                    {
                        // An unknown interest becomes null here only so the set below is skipped;
                        // the original text stays in the list.
                        value = null;
                    }
                }

                // Null entries and unknown values leave their list slot untouched.
                if (!TextUtils.isEmpty(value))
                {
                    user.getInterests().set(i, value);
                }
            }

            // Every slot is joined, translated or not, with " - " between them, e.g. "<voyage> -
            // <sports>".
            return TextUtils.join(" - ", user.getInterests());
        }

        // Null, not an empty string, when the user has no interests.
        return null;
    }

    /**
     * Calculate from birthdate the love compatibility by zodiac
     *
     * @param user the profile
     * @return the love compatibility by zodiac url
     */
    @Nullable
    public static String getLoveCompatibilityUrlFromBirthDate(@Nullable final User user)
    {
        // resid stays 0 when there is no birth date: month 0 matches no case and the method
        // returns null.
        int resid = 0;

        int day = 0;
        int month = 0;

        // yyyyMMdd gives fixed positions: characters 4-5 are the month, 6-7 the day. The format
        // uses the default time zone and locale, and the length check skips any output that is not
        // exactly eight characters.
        final DateFormat df = new SimpleDateFormat("yyyyMMdd");

        if ((user != null) && (user.getBirthDate() != null))
        {
            final String dateOfBirth = df.format(user.getBirthDate());

            if (dateOfBirth.length() == 8)
            {
                day = Integer.parseInt(dateOfBirth.substring(6, 8));
                month = Integer.parseInt(dateOfBirth.substring(4, 6));
            }
        }

        // Each month splits at one cut-off day: below it the earlier sign, from it on the next
        // one. Example: the 19th of January is below 20 and gives capricorn, the 20th gives
        // aquarius. December from the 22nd wraps back to capricorn.
        switch (month)
        {
            case 1:
                resid = (day < 20) ? R.string.capricorn_love_compatibilty_url
                        : R.string.aquarius_love_compatibilty_url;
                break;
            case 2:
                resid = (day < 19) ? R.string.aquarius_love_compatibilty_url
                        : R.string.pisces_love_compatibilty_url;
                break;
            case 3:
                resid = (day < 21) ? R.string.pisces_love_compatibilty_url
                        : R.string.aries_love_compatibilty_url;
                break;
            case 4:
                resid = (day < 20) ? R.string.aries_love_compatibilty_url
                        : R.string.taurus_love_compatibilty_url;
                break;
            case 5:
                resid = (day < 21) ? R.string.taurus_love_compatibilty_url
                        : R.string.gemini_love_compatibilty_url;
                break;
            case 6:
                resid = (day < 21) ? R.string.gemini_love_compatibilty_url
                        : R.string.cancer_love_compatibilty_url;
                break;
            case 7:
                resid = (day < 21) ? R.string.cancer_love_compatibilty_url
                        : R.string.leo_love_compatibilty_url;
                break;
            case 8:
                resid = (day < 21) ? R.string.leo_love_compatibilty_url
                        : R.string.virgo_love_compatibilty_url;
                break;
            case 9:
                resid = (day < 21) ? R.string.virgo_love_compatibilty_url
                        : R.string.libra_love_compatibilty_url;
                break;
            case 10:
                resid = (day < 21) ? R.string.libra_love_compatibilty_url
                        : R.string.scorpio_love_compatibilty_url;
                break;
            case 11:
                resid = (day < 22) ? R.string.scorpio_love_compatibilty_url
                        : R.string.sagittarius_love_compatibilty_url;
                break;
            case 12:
                resid = (day < 22) ? R.string.sagittarius_love_compatibilty_url
                        : R.string.capricorn_love_compatibilty_url;
                break;
        }

        // Resource ids are positive, so 0 means no sign was chosen.
        if (resid > 0)
        {
            return ChatApplication.getInstance().getString(resid);
        }

        return null;
    }

    /**
     * Find the profile id in the search keyword.
     * Keyword should start with TchatchePass and end with the profile id.
     *
     * @param keyword the keyword typed to search
     * @return the profile id or 0 if not found
     */
    public static int getProfileId(@NonNull final String keyword)
    {
        // "TchatchePass" is 12 characters, so substring(12) is everything after the prefix, and
        // the length check requires at least one more character. Example: "TchatchePass4521" gives
        // 4521. A non-numeric or out-of-range suffix gives 0. A leading minus is accepted by
        // parseInt, so a negative id can be returned.
        if (keyword.startsWith("TchatchePass") && (keyword.length() > 12))
        {
            try
            {
                return Integer.parseInt(keyword.substring(12));
            } catch (final NumberFormatException e)
            {
                // Ignore
            }
        }

        return 0;
    }

    /**
     * Method to format nickname with uppercase
     *
     * @param nickname of the profile
     * @return nickname of the profile formatted
     */
    @NonNull
    public static CharSequence getPseudoToDisplay(@Nullable final String nickname)
    {
        // Example: "jEAN" becomes "Jean", shown in bold. Case conversion uses the default locale.
        if (!TextUtils.isEmpty(nickname))
        {
            // Put the first letter in uppercase
            final String onlinePseudoUpperCase = nickname.substring(0, 1).toUpperCase().concat(nickname.substring(1).toLowerCase());

            return HtmlCompat.fromHtml("<b>" + onlinePseudoUpperCase + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        // Null or empty nickname gives an empty string, never null.
        return "";
    }

    /**
     * Format age and location of the profile and display in the target view
     *
     * @param remoteProfile        the remote profile
     * @param currentProfile       the current profile
     * @param ageAndLocationTextView target view reference
     */
    public static void updateAgeAndLocationInformationTextView(@NonNull final User remoteProfile, @NonNull final User currentProfile,
                                                               @NonNull final TextView ageAndLocationTextView)
    {
        // The location is written into the same view first and then read back. Swapping these
        // steps would prefix the age to whatever the view showed before. If no location gets set,
        // the view's earlier text is read back instead. remoteProfile is passed as the first,
        // "other user" argument.
        updateLocationInformationTextView(remoteProfile, currentProfile, ageAndLocationTextView);

        // get the location of the profile
        final String locationInformation = ageAndLocationTextView.getText().toString();

        // set age value in the text view
        ageAndLocationTextView.setText(ChatApplication.getInstance().getResources().getString(R.string.year, remoteProfile.getAge()) + ", " + locationInformation);
    }

    /**
     * Find in the online profile the gender and combine with the image gender in the UI.
     *
     * @param onlineUser     the profile
     * @param genderImageView target view reference
     */
    public static void updateDatingGenderImageView(@NonNull final User onlineUser, @NonNull final ImageView genderImageView)
    {
        // Missing dating data hides the view. A sex other than 1, 2 or 3 makes it visible but
        // leaves its previous drawable.
        final DatingInformations datingInformations = onlineUser.getDatingInformations();
        if ((datingInformations == null) || (datingInformations.getSex() == null))
        {
            genderImageView.setVisibility(View.GONE);
        } else
        {
            genderImageView.setVisibility(View.VISIBLE);

            // Dating sex
            final int onlineDatingSex = datingInformations.getSex();

            final Resources resources = ChatApplication.getInstance().getResources();
            final Resources.Theme theme = ChatApplication.getInstance().getTheme();

            if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_MAN)
            {
                genderImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.dating_man, theme));
            } else if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_WOMAN)
            {
                genderImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.dating_woman, theme));
            } else if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN)
            {
                genderImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.dating_both, theme));
            }
        }
    }

    /**
     * Find in the online profile the last connection date and format with a string in the UI
     *
     * @param onlineUser              the profile
     * @param lastConnectionTextView target view reference
     */
    public static void updateLastConnectionInformationTextView(@NonNull final User onlineUser, @NonNull final TextView lastConnectionTextView)
    {
        // Online user connection date
        final Date onlineUserConnectionDate = onlineUser.getConnectionDate();
        // Checks run from the narrowest range to the widest, so a connection today reads "today"
        // even though it is also in the same week and month.
        int resId;

        if (onlineUserConnectionDate != null)
        {
            final Calendar onlineUserCalendarDate = Calendar.getInstance();

            onlineUserCalendarDate.setTime(onlineUserConnectionDate);

            if (DateUtils.isToday(onlineUserCalendarDate))
            {
                resId = R.string.today;
            } else if (DateUtils.isYesterday(onlineUserCalendarDate))
            {
                resId = R.string.yesterday;
            } else if (DateUtils.isSameWeek(Calendar.getInstance(), onlineUserCalendarDate))
            {
                resId = R.string.thisWeek;
            } else if (DateUtils.isSameMonth(Calendar.getInstance(), onlineUserCalendarDate))
            {
                resId = R.string.thisMonth;
            } else
            {
                resId = R.string.recently;
            }
        } else
        {
            // -1 means no date. The view then becomes INVISIBLE rather than GONE, keeping its
            // layout space, and its old text is not replaced.
            resId = -1;
        }

        // Display or hide the view if resource id defined or not
        lastConnectionTextView.setVisibility((resId > 0) ? View.VISIBLE : View.INVISIBLE);

        if (resId > 0)
        {
            // get the text to display
            final String lastConnection = ChatApplication.getInstance().getResources().getText(R.string.lastdatecnx) + " " + ChatApplication.getInstance().getString(resId);
            lastConnectionTextView.setText(lastConnection);
        }
    }

    /**
     * Format location and age of the remote profile and display in the target view
     *
     * @param manager       the manager reference
     * @param remoteProfile the remote profile
     * @param locationAndAgeTextView target view reference
     */
    public static void updateLocationAndAgeTextView(@NonNull final Manager manager, @NonNull final User remoteProfile,
                                                    @NonNull final TextView locationAndAgeTextView)
    {
        // The online user country
        final String onlineUserCountry = remoteProfile.getCountryLabel();

        // The current user country
        final String offlineUserCountry = (manager.getUser() != null) ? manager.getUser().getCountryLabel() : null;

        // Set age value in the text view
        String lastConnection = ChatApplication.getInstance().getString(R.string.year, remoteProfile.getAge());

        // Are both users in France?
        if (!TextUtils.isEmpty(onlineUserCountry) && !TextUtils.isEmpty(offlineUserCountry) &&
                onlineUserCountry.equalsIgnoreCase(offlineUserCountry) && onlineUserCountry.equalsIgnoreCase("FRANCE"))
        {
            // Both users in France: show the department if known, otherwise the country label.
            lastConnection += (!TextUtils.isEmpty(remoteProfile.getDepartment())) ?
                    ", "
                            + remoteProfile.getDepartment()
                    : ", " + onlineUserCountry;
        } else if (!TextUtils.isEmpty(onlineUserCountry))
        {
            // Any other country: its label, then the department in parentheses with no space
            // before it. With no country label only the age is shown.
            lastConnection += ", " + remoteProfile.getCountryLabel();
            if (!TextUtils.isEmpty(remoteProfile.getDepartment()))
            {
                lastConnection += "(" + remoteProfile.getDepartment() + ")";
            }
        }

        // Set the value in the target view
        locationAndAgeTextView.setText(lastConnection);
    }

    /**
     * Format location of the online profile and display in the target view
     * @param anotherUser  the other user
     * @param currentUser  the current user
     * @param locationTextView target view reference
     */
    public static void updateLocationInformationTextView(@Nullable final User anotherUser, @Nullable final User currentUser, @NonNull final TextView locationTextView)
    {
        // The view is hidden but the method goes on; it becomes visible again only if a location
        // string is built below.
        if ((anotherUser == null) || (currentUser == null))
        {
            locationTextView.setVisibility(View.GONE);
        }

        // isOnlineUserInSameCountry is true whenever both users have a non-empty country, whatever
        // the values. The values themselves are compared in the next condition. locationValue
        // stays null when anotherUser is null, leaving the text unchanged.
        String locationValue = null;

        // The online user is in the same country?
        final boolean isOnlineUserInSameCountry =
                ((anotherUser != null) && !TextUtils.isEmpty(anotherUser.getCountry()))
                        && ((currentUser != null) && !TextUtils.isEmpty(currentUser.getCountry()));

        // Is the online user in the same country of the current user or not
        if (isOnlineUserInSameCountry && !anotherUser.getCountry().equalsIgnoreCase(currentUser.getCountry()))
        {
            // get the country label
            String anotherUserCountry = anotherUser.getCountryLabel() != null ? anotherUser.getCountryLabel() : anotherUser.getCountry();

            // get the department of the online user
            final String anotherUserDepartment = anotherUser.getDepartment();

            if (!TextUtils.isEmpty(anotherUserDepartment))
            {
                // Country label, or the raw country when the label is null, followed by ", " and
                // the department.
                locationValue = anotherUserCountry.concat(", ").concat(anotherUserDepartment);
            } else
            {
                locationValue = anotherUserCountry;
            }
        } else if (isOnlineUserInSameCountry)
        {
            // The distance is a string. "0" shows the under-one-kilometre text, 1 to 600 shows the
            // number between two labels, and above 600 falls back to country and department.
            if (anotherUser.getDistanceFromCurrentUser() != null && ChatApplication.getInstance() != null)
            {
                // get a string based on the other user distance with to the current user
                if (anotherUser.getDistanceFromCurrentUser().equalsIgnoreCase("0"))
                {
                    locationValue = (String) ChatApplication.getInstance().getResources().getText(R.string.locationLessOneKm);
                } else
                {
                    try
                    {
                        // A value that is not an integer, such as "12.5", throws and lands in the
                        // catch, which gives the same country fallback.
                        final int distance = Integer.parseInt(anotherUser.getDistanceFromCurrentUser());
                        if (distance <= Constants.PROFILE_DISTANCE_MAX_DISPLAY)
                        {
                            // build the distance text
                            String displayDistanceString = ChatApplication.getInstance().getResources().getText(R.string.locationbegin)
                                    + " " + anotherUser.getDistanceFromCurrentUser() + " "
                                    + ChatApplication.getInstance().getResources().getText(R.string.locationend);

                            locationValue = displayDistanceString;
                        } else
                        {
                            // get the country label
                            String anotherUserCountry = anotherUser.getCountryLabel() != null ? anotherUser.getCountryLabel() : anotherUser.getCountry();

                            // get the department of the online user
                            final String anotherUserDepartment = anotherUser.getDepartment();

                            if (!TextUtils.isEmpty(anotherUserDepartment))
                            {
                                locationValue = anotherUserCountry.concat(", ").concat(anotherUserDepartment);
                            } else
                            {
                                locationValue = anotherUserCountry;
                            }
                        }
                    } catch (final Exception e)
                    {
                        // get the country label
                        String anotherUserCountry = anotherUser.getCountryLabel() != null ? anotherUser.getCountryLabel() : anotherUser.getCountry();

                        // get the department of the online user
                        final String anotherUserDepartment = anotherUser.getDepartment();

                        if (!TextUtils.isEmpty(anotherUserDepartment))
                        {
                            locationValue = anotherUserCountry.concat(", ").concat(anotherUserDepartment);
                        } else
                        {
                            locationValue = anotherUserCountry;
                        }
                    }
                }
            } else
            {
                // get the country label
                String anotherUserCountry = anotherUser.getCountryLabel() != null ? anotherUser.getCountryLabel() : anotherUser.getCountry();

                // get the department of the online user
                final String anotherUserDepartment = anotherUser.getDepartment();

                if (!TextUtils.isEmpty(anotherUserDepartment))
                {
                    locationValue = anotherUserCountry.concat(", ").concat(anotherUserDepartment);
                } else
                {
                    locationValue = anotherUserCountry;
                }
            }
        } else if (anotherUser != null)
        {
            // get the country label
            String anotherUserCountry = anotherUser.getCountryLabel() != null ? anotherUser.getCountryLabel() : anotherUser.getCountry();

            // get the department of the online user
            final String anotherUserDepartment = anotherUser.getDepartment();

            if (!TextUtils.isEmpty(anotherUserDepartment))
            {
                locationValue = anotherUserCountry.concat(", ").concat(anotherUserDepartment);
            } else
            {
                locationValue = anotherUserCountry;
            }
        }

        // The view is only made visible here. On an empty result it keeps whatever visibility it
        // had, including GONE set above.
        if (!TextUtils.isEmpty(locationValue))
        {
            locationTextView.setVisibility(View.VISIBLE);
            locationTextView.setText(locationValue);
        }
    }

    /**
     * Load the online profile picture from external URL and display in the target view
     *
     * @param onlineUser     the profile
     * @param pictureWidth   the picture width in dp
     * @param pictureHeight  the picture height in dp
     * @param pictureLoader  the picture loader
     * @param profileImageView target view reference
     */
    public static void updateProfilePictureImageView(@NonNull final User onlineUser, final int pictureWidth, final int pictureHeight,
                                                     @NonNull final PictureLoader pictureLoader, @NonNull final ImageView profileImageView)
    {
        // If the online user has a photo to display or not
        if (onlineUser.getContent() != null)
        {
            // get profile url
            String profileExternalUrl = onlineUser.getContent().getExternalUrl();

            // Is the profile external url is not null
            if (!TextUtils.isEmpty(profileExternalUrl))
            {
                // A simple image builder by specifying image dimensions

                // Building width
                final int imageWidth = PixelUtils.dpToPx(pictureWidth);

                // Building height
                final int imageHeight = PixelUtils.dpToPx(pictureHeight);

                // Build the image url
                profileExternalUrl += "&w=" + imageWidth + "&h=" + imageHeight;

                // Add the url image to the tag
                profileImageView.setTag(profileExternalUrl);

                // Format the picture display must be cropt center
                profileImageView.setScaleType(ScaleType.CENTER_CROP);

                // display the picture from url
                pictureLoader.displayImage(profileExternalUrl, profileImageView, imageWidth, imageHeight, -1);
            }
        }
    }

    /**
     * Sex 0, and any value outside 0 to 2, keeps the man avatar; 1 and 2 select the woman avatar.
     * The nickname goes into the tag only when a profile is given.
     */
    public static void updateProfileWithAvatarImageView(@Nullable final User remoteProfile, @NonNull final ImageView profilePictureImageView)
    {
        // Get image resource id depending on the gender
        int imageResourceId = R.drawable.avatar_m;
        if (remoteProfile != null)
        {
            // add nickname to tag
            profilePictureImageView.setTag(remoteProfile.getNickname());
            // set image resource id
            switch (remoteProfile.getSex())
            {
                case Constants.USER_SEX_MAN:
                    imageResourceId = R.drawable.avatar_m;
                    break;
                case Constants.USER_SEX_WOMAN:
                case Constants.USER_SEX_COUPLE:
                    imageResourceId = R.drawable.avatar_w;
                    break;
            }
        }

        // Format the picture display must be cropt center
        profilePictureImageView.setScaleType(ScaleType.CENTER_CROP);

        // display the drawable resource
        profilePictureImageView.setImageResource(imageResourceId);
    }

    /**
     * Format nickname of the online profile (with HTML format) and display in the target view
     *
     * @param onlineUser      the profile
     * @param textViewPseudo target view reference
     */
    public static void updatePseudoAndAgeTextView(@NonNull final User onlineUser, @NonNull final TextView textViewPseudo)
    {
        final String onlineAge = ChatApplication.getInstance().getResources().getString(R.string.year, onlineUser.getAge());

        // Put the first letter in uppercase
        final String onlinePseudoUpperCase = getPseudoToDisplay(onlineUser.getNickname()) + ", ";

        // Set the "Pseudo, Age year(s)" value in the view
        textViewPseudo.setText(onlinePseudoUpperCase + onlineAge);
    }

    /**
     * Format nickname of the online profile and display in the target view
     *
     * @param onlineUser      the profile
     * @param textViewPseudo target view reference
     */
    public static void updatePseudoTextView(@NonNull final User onlineUser, @NonNull final TextView textViewPseudo)
    {
        // Is the online user nickname is empty?
        if (TextUtils.isEmpty(onlineUser.getNickname()))
        {
            textViewPseudo.setVisibility(View.GONE);
        } else
        {
            textViewPseudo.setVisibility(View.VISIBLE);

            // Put the first letter in uppercase

            final String onlinePseudoUpperCase = onlineUser.getNickname().substring(0, 1).toUpperCase().concat(onlineUser.getNickname().substring(1).toLowerCase());

            // Set the value in the view
            textViewPseudo.setText(HtmlCompat.fromHtml("<b>" + onlinePseudoUpperCase + "</b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Format the zodiacal signs by birth date and display in the target view
     *
     * @param onlineUser     the profile
     * @param signsTextView target view reference
     */
    public static void updateSignsTextView(@NonNull final User onlineUser, @NonNull final TextView signsTextView)
    {
        // Without a birth date the view is left untouched.
        if (onlineUser.getBirthDate() != null)
        {
            final Calendar calendar = Calendar.getInstance();

            calendar.setTime(onlineUser.getBirthDate());

            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar months are zero-based, hence +1.
            final int month = calendar.get(Calendar.MONTH) + 1;

            // Each sign runs from the day after one month's cut-off up to the next month's
            // cut-off. Together the branches cover every day of the year, so resid is set for any
            // valid date.
            int resid = 0;

            // Find the zodiac sign
            if (((month == 1) && (day >= 20)) || ((month == 2) && (day <= 18)))
            {
                resid = R.string.aquarius;
            } else if (((month == 2) && (day > 18)) || ((month == 3) && (day <= 20)))
            {
                resid = R.string.pisces;
            } else if (((month == 3) && (day > 20)) || ((month == 4) && (day <= 19)))
            {
                resid = R.string.aries;
            } else if (((month == 4) && (day > 19)) || ((month == 5) && (day <= 20)))
            {
                resid = R.string.taurus;
            } else if (((month == 5) && (day > 20)) || ((month == 6) && (day <= 21)))
            {
                resid = R.string.gemini;
            } else if (((month == 6) && (day > 21)) || ((month == 7) && (day <= 22)))
            {
                resid = R.string.cancer;
            } else if (((month == 7) && (day > 22)) || ((month == 8) && (day <= 22)))
            {
                resid = R.string.lion;
            } else if (((month == 8) && (day > 22)) || ((month == 9) && (day <= 22)))
            {
                resid = R.string.virgo;
            } else if (((month == 9) && (day > 22)) || ((month == 10) && (day <= 22)))
            {
                resid = R.string.libra;
            } else if (((month == 10) && (day > 22)) || ((month == 11) && (day <= 21)))
            {
                resid = R.string.scorpio;
            } else if (((month == 11) && (day > 21)) || ((month == 12) && (day <= 21)))
            {
                resid = R.string.sagittarius;
            } else if (((month == 12) && (day > 21)) || ((month == 1) && (day <= 19)))
            {
                resid = R.string.capricorn;
            }

            final int year = calendar.get(Calendar.YEAR);

            int originalAnimal = 0;

            // find the animal
            if (year > 0)
            {
                // The index is year % 12, so a year divisible by 12 gives monkey, the next one
                // rooster, and so on round the cycle. The plain calendar year is used, with no
                // shift for a lunar new year.
                final int resGreatAnimals[] = {R.string.monkey, R.string.rooster, R.string.dog, R.string.pog,
                        R.string.rat, R.string.ox, R.string.tiger, R.string.rabbit, R.string.dragon,
                        R.string.snacke, R.string.horse, R.string.sheep};

                // The year comes from the default-zone calendar; only positive years are looked
                // up.
                originalAnimal = resGreatAnimals[year % 12];
            }

            // get the string value of the zodiac
            String sign = ChatApplication.getInstance().getString(resid);

            // get the string value of the chinese animal
            String animal = ChatApplication.getInstance().getString(originalAnimal);

            // set the value in the view
            signsTextView.setText(sign + " - " + animal);
        }
    }

    /**
     * Find in the online profile the status and combine with the image status in the UI.
     *
     * @param onlineUser     the profile
     * @param statusImageView target view reference
     */
    public static void updateStatusImageView(@NonNull final User onlineUser, @Nullable final ImageView statusImageView)
    {
        // A null image view is accepted and nothing is done.
        if (statusImageView != null)
        {
            // Only two states: connected shows the online drawable, anything else the offline one.
            final int imageResId = (onlineUser.getConnected()) ? R.drawable.online : R.drawable.offline;

            // Set image
            final Resources resources = ChatApplication.getInstance().getResources();
            final Resources.Theme theme = ChatApplication.getInstance().getTheme();

            statusImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, imageResId, theme));
        }
    }

    /**
     * Method for retreive the type of dating in the profile
     * @param onlineUser                the profile to check.
     * @return The dating type formatted in the UI.
     */
    public static String getDatingGenderTextToDisplay(@NonNull final User onlineUser)
    {
        // Starts empty so that an unknown or missing dating sex returns "" rather than null.
        String datingSex = "";

        if ((onlineUser.getDatingInformations() != null) && (onlineUser.getDatingInformations().getSex() != null))
        {
            // Dating sex
            final int onlineDatingSex = onlineUser.getDatingInformations().getSex();

            // Get the application resources
            final Resources resources = ChatApplication.getInstance().getResources();

            // Value 3 lists woman before man, joined by the "or" text.
            if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_MAN)
            {
                // Man sex
                datingSex = resources.getString(R.string.profileDatingMan);
            } else if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_WOMAN)
            {
                // Woman sex
                datingSex = resources.getString(R.string.profileDatingWoman);
            } else if (onlineDatingSex == Constants.DATING_INFORMATIONS_SEX_MAN_WOMAN)
            {
                // Woman sex or Man sex
                datingSex = resources.getString(R.string.profileDatingWoman) + " " + resources.getString(R.string.profileOr) + " "
                        + resources.getString(R.string.profileDatingMan);
            }
        }

        return datingSex;
    }

    /**
     * Method for retreive the type of friendship in the profile
     * @param onlineUser                the profile to check.
     * @return The dating type formatted in the UI.
     */
    public static String getDatingTypeTextToDisplay(@NonNull final User onlineUser)
    {
        // Get application resources
        final Resources resources = ChatApplication.getInstance().getResources();

        // Friend service
        boolean friendService = Objects.equals(onlineUser.getServiceType(), Constants.SERVICE_TYPE_CHAT) || Objects.equals(onlineUser.getServiceType(), Constants.SERVICE_TYPE_ALL);

        // Dating service
        boolean datingService = Objects.equals(onlineUser.getServiceType(), Constants.SERVICE_TYPE_DATING) || Objects.equals(onlineUser.getServiceType(), Constants.SERVICE_TYPE_ALL);

        // Service type 1 or 3 enables the friend label, 2 or 3 the dating part. Objects.equals
        // lets a null service type count as neither without throwing.
        String friendType = friendService ? resources.getString(R.string.profileDatingFriend) : "";

        String datingType = friendType;

        // Is the dating service enabled?
        if (datingService)
        {
            // Informations about dating
            final DatingInformations datingInformations = onlineUser.getDatingInformations();

            // Is informations about dating is not null or not?
            if (datingInformations == null || datingInformations.getType() == null)
            {
                // Dating enabled but no dating type: only the friend label, which may be empty.
                return friendType;
            }

            // Serious type
            if (Objects.equals(datingInformations.getType(), Constants.DATING_INFORMATIONS_TYPE_SERIOUS))
            {
                if (!TextUtils.isEmpty(friendType))
                {
                    datingType = friendType + " " + resources.getString(R.string.profileOr) + " "
                            + resources.getString(R.string.profileDatingSerious);
                } else
                {
                    datingType = resources.getString(R.string.profileDatingSerious);
                }
            } else if (Objects.equals(datingInformations.getType(), Constants.DATING_INFORMATIONS_TYPE_FUN))
            {
                // Fun type
                if (!TextUtils.isEmpty(friendType))
                {
                    datingType = friendType + " " + resources.getString(R.string.profileOr) + " "
                            + resources.getString(R.string.profileDatingFun);
                } else
                {
                    datingType = resources.getString(R.string.profileDatingFun);
                }
            } else if (Objects.equals(datingInformations.getType(), Constants.DATING_INFORMATIONS_TYPE_ALL))
            {
                // Both type
                if (!TextUtils.isEmpty(friendType))
                {
                    // Type 3 gives "<friend>, <serious> <or> <fun>"; without friendship the
                    // leading label and comma are dropped. Types 1 and 2 give "<friend> <or>
                    // <fun>" and "<friend> <or> <serious>". Any other type keeps the friend label
                    // alone.
                    datingType = friendType + ", " + resources.getString(R.string.profileDatingSerious) + " "
                            + resources.getString(R.string.profileOr) + " "
                            + resources.getString(R.string.profileDatingFun);
                } else
                {
                    datingType = resources.getString(R.string.profileDatingSerious) + " "
                            + resources.getString(R.string.profileOr) + " "
                            + resources.getString(R.string.profileDatingFun);
                }
            }
        } else
        {
            datingType = friendType;
        }

        return datingType;
    }

    /**
     * Only the exact value 8 counts; a status with 8 plus other bits is not activated here.
     */
    public static boolean isActivated(final int userStatus)
    {
        return userStatus == 8;
    }

    /**
     * 264 is 256 + 8, so the first test needs both of those bits set, while 512 alone is enough.
     * Example: 8 gives false (8 & 264 = 8), while 264 or 520 give true. A status can therefore be
     * neither activated nor non-activated.
     */
    public static boolean isNonActivated(final int userStatus)
    {
        // Checks the status flag bits
        return (((userStatus & 264) == 264) || ((userStatus & 512) == 512));
    }
}
