/*
 * Shows the profile of one user, passed in through newInstance as a Parcelable under "USER" and
 * read back in onCreate together with the shared Manager. onCreateView binds the views, attaches
 * the two click listeners and then calls loadUserData. loadUserData runs one updater per section:
 * status, buddy badge, location, map link, comment, dating, size and weight, interests and astro
 * signs. Each updater writes its own view and sets that view's visibility. The compatibility link
 * and the map link open new fragments over content_frame. onDestroyView releases every view
 * reference, so loadUserData does nothing until the next onCreateView.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProfileFragment extends Fragment {

    private TextView profileTextCompatibility;
    private TextView profileTextMap;

    private Manager manager;
    private ImageView profileImageStatus;
    private ImageView profileImageBuddy;
    private TextView profileTextLoginAge;
    private TextView profileTextLocation;
    private TextView profileTextComment;
    private TextView profileTextDating;
    private TextView profileTextShape;
    private TextView profileTextInterest;
    private TextView profileTextAstro;
    private User selectedUser;

    /**
     * Wraps selectedUser in a one-element list for CustomMapFragment.newInstance, passing both
     * flags as false. The map is added over content_frame and put on the back stack, so Back
     * returns to this profile. commit() throws IllegalStateException once the activity state is
     * saved; the retry uses commitAllowingStateLoss, whose transaction can be lost if the activity
     * is restored.
     */
    private void goToMapFragment() {
        ArrayList<User> singleUserList = new ArrayList<>(Collections.singletonList(selectedUser));

        Fragment customMapFragment;

        // When the fragment is detached getActivity() is null, and no transaction is made.
        if (getActivity() != null) {
            customMapFragment = CustomMapFragment.newInstance(singleUserList, false, false);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            try {
                fragmentManager.beginTransaction().add(R.id.content_frame, customMapFragment).addToBackStack(null).commit();
            } catch (IllegalStateException ex) {
                fragmentManager.beginTransaction().add(R.id.content_frame, customMapFragment).addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Init all component for layout
     *
     * @param rootView root
     */
    private void initComponents(ViewGroup rootView) {

        profileImageStatus = rootView.findViewById(R.id.profile_image_Status);
        profileImageBuddy = rootView.findViewById(R.id.profile_image_buddy);
        profileTextLoginAge = rootView.findViewById(R.id.profile_text_login_age);
        profileTextLocation = rootView.findViewById(R.id.profile_text_location);
        profileTextMap = rootView.findViewById(R.id.profile_text_map);
        profileTextComment = rootView.findViewById(R.id.profile_text_comment);
        profileTextCompatibility = rootView.findViewById(R.id.profile_text_compatibility);
        profileTextDating = rootView.findViewById(R.id.profile_text_dating);
        profileTextShape = rootView.findViewById(R.id.profile_text_shape);
        profileTextInterest = rootView.findViewById(R.id.profile_text_interest);
        profileTextAstro = rootView.findViewById(R.id.profile_text_astro);

        // Both labels come from HTML string resources. The map label gets a leading space before
        // its text.
        profileTextCompatibility.setText(HtmlCompat.fromHtml(getString(R.string.loveCompatibilty), HtmlCompat.FROM_HTML_MODE_LEGACY));
        profileTextMap.setText(HtmlCompat.fromHtml(" " + getString(R.string.seeOnMap), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // The typeface update applies to the eight text views listed here. profileTextAstro is not
        // in the list.
        ViewUtils.updateTypeFace(Arrays.asList(
                profileTextLoginAge,
                profileTextLocation,
                profileTextMap,
                profileTextComment,
                profileTextCompatibility,
                profileTextDating,
                profileTextShape,
                profileTextInterest));
    }

    /**
     * Create new instance view
     *
     * @return new instance  view
     */
    public static ProfileFragment newInstance(User user) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // The key "USER" must match the key read in onCreate.
        args.putParcelable("USER", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Add click event
     */
    private void onClickEvent() {

        // The URL is built from the selected user's birth date. An empty or null URL does nothing.
        // A web view is opened only when the host is a MenuActivity, and the action counter goes
        // up only after the transaction is issued.
        profileTextCompatibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = UserUtils.getLoveCompatibilityUrlFromBirthDate(selectedUser);
                // isAdded() guards the getActivity() and resource lookups that follow, because a
                // click can arrive while the fragment is being detached.
                if (!TextUtils.isEmpty(url) && isAdded()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MenuActivity) {
                        Fragment webViewFragment = WebViewFragment.newInstance(url, ChatApplication.getInstance().getString(R.string.loveCompatibiltyTitle), "Love compatibility");
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        try {
                            fragmentManager.beginTransaction().add(R.id.content_frame, webViewFragment).addToBackStack(null).commit();
                        } catch (IllegalStateException ex) {
                            fragmentManager.beginTransaction().add(R.id.content_frame, webViewFragment).addToBackStack(null).commitAllowingStateLoss();
                        }
                        ((MenuActivity) activity).incrCounterAction();
                    }
                }
            }
        });

        profileTextMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-VIP users get the guest dialog, which points to CreateAccountActivity, and
                // no map opens. VIP users get the map, and the click is counted on a MenuActivity
                // host.
                if (!manager.isVIPUser()) {
                    if (getActivity() != null) {
                        Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                    }
                } else {
                    goToMapFragment();
                    FragmentActivity activity = getActivity();
                    if (activity instanceof MenuActivity) {
                        ((MenuActivity) activity).incrCounterAction();
                    }
                }
            }
        });
    }

    /**
     * Update astro sign information
     */
    private void updateAstroSigns() {
        UserUtils.updateSignsTextView(selectedUser, profileTextAstro);
    }

    /**
     * Update buddy status for the selected user
     */
    private void updateBuddyStatus() {
        // The badge is shown only when the manager reports this persistent id as a buddy.
        // forceUpdateImageBuddy repeats the same rule.
        boolean isBuddy = manager.isBuddy(selectedUser.getPersistentId());
        profileImageBuddy.setVisibility(isBuddy ? View.VISIBLE : View.GONE);
    }

    /**
     * Get user notice
     */
    private void updateComment() {
        // A null, empty or whitespace-only comment hides the view. Otherwise the text is trimmed,
        // its first character is uppercased and the rest is lowercased. For example, "  hELLO
        // World " becomes "Hello world".
        String noticeText = selectedUser.getComment();
        if (!TextUtils.isEmpty(noticeText)) {
            noticeText = noticeText.trim();
            if (!TextUtils.isEmpty(noticeText)) {
                noticeText = noticeText.substring(0, 1).toUpperCase() + noticeText.substring(1).toLowerCase();
                profileTextComment.setText(noticeText);
                profileTextComment.setVisibility(View.VISIBLE);
                return;
            }
        }
        profileTextComment.setVisibility(View.GONE);
    }

    /**
     * Update dating preferences
     */
    private void updateDatingPreferences() {

        // The view starts hidden, so any failed check below leaves it hidden. It is shown only for
        // a positive service type and when both the gender text and the dating-type text are
        // non-empty.
        profileTextDating.setVisibility(View.GONE);

        Integer serviceType = selectedUser.getServiceType();
        if (serviceType != null && serviceType > 0) {
            String gender = UserUtils.getDatingGenderTextToDisplay(selectedUser);
            String datingType = UserUtils.getDatingTypeTextToDisplay(selectedUser);
            if (!TextUtils.isEmpty(gender) && !TextUtils.isEmpty(datingType)) {
                String text;
                // When the app is for men only, the gender line is dropped and only the dating
                // type is shown.
                if (manager.isAppOnlyForMan()) {
                    text = getString(R.string.profileDatingSearchType) + " " + datingType;
                } else {
                    text = getString(R.string.profileDatingSearchGender) + " " + gender + "\n"
                            + getString(R.string.profileDatingSearchType) + " " + datingType;
                }
                profileTextDating.setText(text);
                profileTextDating.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update interest for this user
     */
    private void updateInterests() {
        List<String> interests = selectedUser.getInterests();
        // The interests list only decides visibility. The shown text is rebuilt by UserUtils from
        // the user.
        if (interests != null && !interests.isEmpty()) {
            String interestsString = UserUtils.getInterestsByLanguage(selectedUser);
            profileTextInterest.setText(interestsString);
            profileTextInterest.setVisibility(View.VISIBLE);
        } else {
            profileTextInterest.setVisibility(View.GONE);
        }
    }

    /**
     * Update location information of the selected user, relative to the current user
     */
    private void updateLocation() {
        // Location is shown relative to the logged-in user held by the manager.
        User currentUser = manager.getUser();
        UserUtils.updateLocationInformationTextView(selectedUser, currentUser, profileTextLocation);
    }

    /**
     * Update if we display the map for the selected user
     */
    private void updateMapVisibility() {
        // The map link appears when either coordinate is non-null. It is not required that both
        // are present.
        boolean displayMap = selectedUser.getLatitude() != null || selectedUser.getLongitude() != null;
        profileTextMap.setVisibility(displayMap ? View.VISIBLE : View.GONE);
    }

    private void updateStatusAndIdentity() {
        UserUtils.updateStatusImageView(selectedUser, profileImageStatus);
        UserUtils.updatePseudoAndAgeTextView(selectedUser, profileTextLoginAge);
    }

    /**
     * Force refresh of the buddy image
     */
    public void forceUpdateImageBuddy() {
        // Public refresh of the buddy badge for callers that change buddy state while this profile
        // is shown. It uses the same test as updateBuddyStatus.
        boolean isBuddy = manager.isBuddy(selectedUser.getPersistentId());
        profileImageBuddy.setVisibility(isBuddy ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces the shown user and re-renders. Before onCreateView, the guard in loadUserData skips
     * the work, and onCreateView later renders this user. The arguments bundle still holds the
     * user given to newInstance.
     */
    public void loadUserData(User user) {
        selectedUser = user;
        loadUserData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get manager
        manager = ChatApplication.getInstance().getManager();

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments selectedUser stays null, and loadUserData renders nothing.
            selectedUser = args.getParcelable("USER");
        } else {
            selectedUser = null;
        }
    }

    /**
     * initComponents must run before onClickEvent, because the listeners are attached to the bound
     * views. loadUserData runs last because every updater writes into those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Init view
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_profile, container, false);

        // Init components view
        initComponents(rootView);

        // Add click event
        onClickEvent();

        loadUserData();

        return rootView;
    }

    @Override
    public void onDestroyView() {

        // Clearing the listeners and nulling the views keeps the fragment from holding the
        // destroyed view hierarchy. It also makes loadUserData return early until the views are
        // bound again.
        if (profileTextCompatibility != null) {
            profileTextCompatibility.setOnClickListener(null);
        }

        if (profileTextMap != null) {
            profileTextMap.setOnClickListener(null);
        }

        profileTextCompatibility = null;
        profileTextMap = null;
        profileImageStatus = null;
        profileImageBuddy = null;
        profileTextLoginAge = null;
        profileTextLocation = null;
        profileTextComment = null;
        profileTextDating = null;
        profileTextShape = null;
        profileTextInterest = null;
        profileTextAstro = null;
        super.onDestroyView();
    }

    /**
     * Update size for this user
     */
    private void updateSizeAndWeight() {
        String height = "";
        // A null or non-positive height counts as absent. The value is divided by 100 and
        // formatted with two decimals, so 175 becomes "1.75", with the decimal separator of the
        // default locale.
        if (selectedUser.getHeight() != null && selectedUser.getHeight() > 0) {
            float floatHeight = selectedUser.getHeight() / 100f;
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            height = this.getString(R.string.profileSize, decimalFormat.format(floatHeight));
        }
        String weight = "";
        if (selectedUser.getWeight() != null && selectedUser.getWeight() > 0) {
            weight = this.getString(R.string.profileWeight, selectedUser.getWeight());
        }

        // If both values are present they are joined as "height - weight". If only one is present,
        // that one is shown alone. If neither is present, the view is hidden.
        if (height.isEmpty() && weight.isEmpty()) {
            profileTextShape.setVisibility(View.GONE);
        } else {
            profileTextShape.setVisibility(View.VISIBLE);
            String shapeInfos = "";
            if (!height.isEmpty() && !weight.isEmpty()) {
                shapeInfos = height + " - " + weight;
            } else if (!height.isEmpty()) {
                shapeInfos = height;
            } else if (!weight.isEmpty()) {
                shapeInfos = weight;
            }
            profileTextShape.setText(shapeInfos);
        }
    }

    private void loadUserData() {

        // Rendering needs a user and bound views. Checking two of the views detects that
        // onCreateView has run and onDestroyView has not.
        if (selectedUser == null || profileImageStatus == null || profileTextLoginAge == null) {
            return;
        }

        updateStatusAndIdentity();
        updateBuddyStatus();
        updateLocation();
        updateMapVisibility();
        updateComment();
        updateDatingPreferences();
        updateSizeAndWeight();
        updateInterests();
        updateAstroSigns();
    }
}
