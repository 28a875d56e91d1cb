/*
 * Lets the user set message filters (gender, age range, up to four countries, profile picture
 * only, registered only), saves them to preferences and then opens the message list. When the view
 * is created, the fragment binds its widgets and loads the country list on a background thread. It
 * then fills the form from saved preferences on the UI thread, so saved country codes can be
 * matched against the loaded list. The country dialog, the toggle buttons and the slider edit only
 * widget state and countriesSelected. saveFiltersForm writes everything back when Validate is
 * tapped, and the reset menu item clears the form without writing anything.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MessageFilteringFragment extends Fragment {

    /**
     * A single worker thread, so country loads requested by successive view creations run one at a
     * time in order; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private ProgressBar progressBar;

    // UI
    private MaterialButton buttonGenderWomen;
    private MaterialButton buttonGenderMen;
    private MaterialButton buttonWithMediaPicture;
    /**
     * Kept in a field so onDestroyView can remove the same listener instance from the slider.
     */
    private RangeSlider.OnChangeListener ageChangeListener;
    private RangeSlider rangeSliderAge;
    private SwitchCompat switchRegisteredOnly;
    private TextView textAgeValue;
    private TextView textCountry;
    private TextView buttonValidate;
    private LinearLayout layoutOnlyRegistered;
    /**
     * Filled from the manager on the executor thread and read on the UI thread only after
     * runOnUiThread posts back; null until the first load finishes.
     */
    private ArrayList<Country> countries;
    /**
     * Countries the user picked, in picking order; the dialog keeps it at four entries or fewer,
     * and saveFiltersForm turns it into the stored code list.
     */
    private ArrayList<Country> countriesSelected = new ArrayList<>();

    private AppPreferences appPreferences;
    private Manager manager;

    /**
     * Builds a multi-choice dialog over countries, with entry i of the names and selected arrays
     * matching countries.get(i). Edits go straight into countriesSelected as rows are checked.
     * Nothing is shown until the country list has loaded.
     */
    private void countryAlertDialog() {
        if (countries == null || countries.isEmpty() || getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.alertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.searchNbMaxCountries));

        String[] names = new String[countries.size()];
        boolean[] selected = new boolean[countries.size()];

        for (int i = 0; i < countries.size(); i++) {
            Country country = countries.get(i);
            names[i] = country.getLabel();

            // Rows default to unchecked, so the contains lookup only runs when something is
            // already selected.
            if (!countriesSelected.isEmpty()) {
                selected[i] = countriesSelected.contains(country);
            }
        }

        alertDialogBuilder.setMultiChoiceItems(names, selected, (dialog, which, isChecked) -> {
            // which is the row index, and it maps to the same country because the names array was
            // built in list order.
            Country clickedCountry = countries.get(which);
            if (isChecked) {
                // Limit of four countries: with four already picked, checking a fifth row shows a
                // message and unchecks the row again, so the list view matches countriesSelected.
                if(countriesSelected.size() < 4) {
                    if (!countriesSelected.contains(clickedCountry)) {
                        countriesSelected.add(clickedCountry);
                    }
                }
                else{
                    ViewUtils.alert(getString(R.string.searchNbLimitCountries));
                    ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                }
            } else {
                countriesSelected.remove(clickedCountry);
            }
        });

        // Cancel has no listener, so changes already made in countriesSelected by the checkbox
        // listener stay in place; only OK refreshes textCountry.
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            if (countriesSelected.isEmpty()) { // Reset text view
                textCountry.setText(getString(R.string.searchNbMaxCountries));
            } else {
                if (countriesSelected.size() > 4) {
                    // Trims from the end down to four entries; with six entries, indices 5 and
                    // then 4 are removed, keeping the four picked first.
                    while (countriesSelected.size() > 4) {
                        countriesSelected.remove(countriesSelected.size() - 1);
                    }
                }
                List<String> countryLabels = new ArrayList<>();
                for (Country country : countriesSelected) {
                    countryLabels.add(country.getLabel());
                }
                // Shows the chosen labels joined by ", ", for example two countries produce "A, B"
                // from their labels.
                textCountry.setText(TextUtils.join(", ", countryLabels));
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);
        alertDialogBuilder.create().show();
    }

    /**
     * Binds the widgets from the inflated root into fields and applies the typeface. It hides
     * sections the app configuration does not allow and makes the three toggle buttons switch
     * their selected state. It must run before loadCountries and onClickListener, which use these
     * fields.
     */
    private void initComponents(final ViewGroup container) {

        final Context context = container.getContext();
        final LinearLayout layoutGenderButtons = container.findViewById(R.id.FM_linear_gender_buttons);
        final View layoutGenderView = container.findViewById(R.id.FM_view_gender);

        final TextView textGender = container.findViewById(R.id.FM_text_gender);
        buttonGenderWomen = container.findViewById(R.id.FM_button_gender_women);
        buttonGenderMen = container.findViewById(R.id.FM_button_gender_men);

        final TextView textAge = container.findViewById(R.id.FM_text_age);
        textAgeValue = container.findViewById(R.id.FM_text_age_value);
        rangeSliderAge = container.findViewById(R.id.FM_rangeslider_age);

        final TextView textMedia = container.findViewById(R.id.FM_text_with_media);
        buttonWithMediaPicture = container.findViewById(R.id.FM_button_with_media_picture);

        layoutOnlyRegistered = container.findViewById(R.id.FM_layout_only_registered);
        final View layoutOnlyRegisteredView = container.findViewById(R.id.FM_view_only_registered);
        final TextView textOnlyRegistered = container.findViewById(R.id.FM_text_only_registered);
        switchRegisteredOnly = container.findViewById(R.id.FM_switch_only_registered);

        final TextView countryText = container.findViewById(R.id.FM_text_localization);
        textCountry = container.findViewById(R.id.FM_text_country);
        progressBar = container.findViewById(R.id.FM_progressBar);
        buttonValidate = container.findViewById(R.id.FM_button_validate);

        // Starts with the spinner off; loadCountries turns it on while the list loads.
        ViewUtils.activeProgressBar(progressBar, false);

        buttonValidate.setText(HtmlCompat.fromHtml(getString(R.string.validate), HtmlCompat.FROM_HTML_MODE_LEGACY));

        ViewUtils.updateTypeFace(Arrays.asList(textGender, buttonGenderWomen, buttonGenderMen, textAge, textAgeValue,
                textMedia, buttonWithMediaPicture, switchRegisteredOnly, textOnlyRegistered, countryText, textCountry,
                buttonValidate));

        // App for men ?
        if (manager.isAppOnlyForMan()) {
            // In a men-only app the gender choice is hidden, and saveFiltersForm stores
            // USER_SEX_MAN whatever the buttons hold.
            layoutGenderButtons.setVisibility(View.GONE);
            layoutGenderView.setVisibility(View.GONE);
        }

        // Free access enabled: show "only registered" option
        boolean isFreeAccess;
        // The option is shown only when the freeAccessAllowed string equals "true" ignoring case;
        // any exception while reading it, such as a missing resource, counts as false.
        try {
            isFreeAccess = "true".equalsIgnoreCase(getString(R.string.freeAccessAllowed));
        } catch (Exception e) {
            isFreeAccess = false;
        }
        layoutOnlyRegistered.setVisibility(isFreeAccess ? View.VISIBLE : View.GONE);
        layoutOnlyRegisteredView.setVisibility(isFreeAccess ? View.VISIBLE : View.GONE);

        rangeSliderAge.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context , R.color.color_main_text)));

        // Gender and picture filters are plain MaterialButtons whose selected state acts as the
        // on/off value read by saveFiltersForm.
        setupMaterialButtonsBehavior(new ArrayList<>(Arrays.asList(buttonGenderWomen, buttonGenderMen, buttonWithMediaPicture)));
    }

    /**
     * Asks the hosting MenuActivity to show the reset-form menu item; other hosts are left alone.
     */
    private void initMenuOption(){
        // Reset form
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuActivity){
            ((MenuActivity) activity).manageMenu(R.id.menu_reset_form, true);
        }
    }

    /**
     * Load countries list on background thread (from manager)
     */
    private void loadCountries() {

        // The activity is captured here because the worker posts results back through its
        // runOnUiThread.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Validate stays disabled while loading, so the form cannot be saved before saved
        // countries have been matched.
        buttonValidate.setEnabled(false);
        ViewUtils.activeProgressBar(progressBar, true);

        executor.execute(() -> {
            try {
                // getCountries runs first, presumably filling the list that getCountryList
                // returns, and both run off the UI thread.
                manager.getCountries();
                countries = manager.getCountryList();
                activity.runOnUiThread(() -> {
                    // The fragment may have been removed while the worker ran; isAdded stops the
                    // UI update in that case.
                    if (isAdded()) {
                        buttonValidate.setEnabled(true);
                        ViewUtils.activeProgressBar(progressBar, false);

                        // The country row is hidden when no countries are available, so
                        // countryAlertDialog is never reachable with an empty list.
                        if (countries != null && !countries.isEmpty()) {  // Display country picker
                            textCountry.setVisibility(View.VISIBLE);

                            if (countriesSelected.isEmpty()) {
                                textCountry.setText(getString(R.string.searchNbMaxCountries));
                            }
                        } else {
                            textCountry.setVisibility(View.GONE);
                        }
                        // Saved filters are applied only now, because saved country codes are
                        // resolved against countries.
                        loadFiltersForm();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the form is still unlocked and filled; countries may be null, so the
                // country part falls back to the placeholder text.
                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        buttonValidate.setEnabled(true);
                        ViewUtils.activeProgressBar(progressBar, false);
                        loadFiltersForm();
                    }
                });
            }
        });
    }

    /**
     * Copies saved preferences into the widgets. It is called on the UI thread after the country
     * load, on both success and failure.
     */
    private void loadFiltersForm() {

        // Gender
        int genderCriteria;
        final String prefStrGender = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER");
        try {
            // Gender is stored as a decimal string; an empty or unparsable value becomes
            // USER_SEX_UNDEFINED.
            genderCriteria = !TextUtils.isEmpty(prefStrGender) ? Integer.parseInt(prefStrGender) : Constants.USER_SEX_UNDEFINED;
        } catch (NumberFormatException e) {
            genderCriteria = Constants.USER_SEX_UNDEFINED;
        }
        if (genderCriteria == Constants.USER_SEX_MAN) {
            buttonGenderMen.setSelected(true);
        } else if (genderCriteria == Constants.USER_SEX_WOMAN) {
            buttonGenderWomen.setSelected(true);
        } else {
            buttonGenderMen.setSelected(true);
            buttonGenderWomen.setSelected(true);
        }

        // Countries
        final String prefCountries = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
        if (!TextUtils.isEmpty(prefCountries) && countries != null && !countries.isEmpty()) {
            // Indexes the loaded countries by ISO alpha-3 code for lookup of the stored
            // comma-separated codes.
            final HashMap<String, Country> hashmapCountries = new HashMap<>();
            for (Country country : countries) {
                hashmapCountries.put(country.getIsoApha3Code(), country);
            }
            final ArrayList<String> labels = new ArrayList<>();
            String[] prefCountriesList = prefCountries.split(",");
            countriesSelected.clear();
            for (String countryIso : prefCountriesList) {
                final Country country = hashmapCountries.get(countryIso);
                // Stored codes with no loaded country are dropped; for "FRA,XYZ" with only FRA in
                // the list, one country is selected.
                if (country != null) {
                    countriesSelected.add(country);
                    labels.add(country.getLabel());
                }
            }
            if (!labels.isEmpty()) {
                textCountry.setText(TextUtils.join(", ", labels));
            } else {
                textCountry.setText(getString(R.string.searchNbMaxCountries));
            }
        } else {
            textCountry.setText(getString(R.string.searchNbMaxCountries));
        }

        // Age
        final int ageMinSaved = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE");
        // Saved ages of zero or below fall back to the search bounds, then the pair is clamped
        // into them; a saved 0 and a max above SEARCH_MAX_AGE give SEARCH_MIN_AGE to
        // SEARCH_MAX_AGE.
        int ageMin = ageMinSaved > 0 ? ageMinSaved : Constants.SEARCH_MIN_AGE;
        final int ageMaxSaved = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE");
        int ageMax = ageMaxSaved > 0 ? ageMaxSaved : Constants.SEARCH_MAX_AGE;
        ageMin = Math.max(ageMin, Constants.SEARCH_MIN_AGE);
        ageMax = Math.min(ageMax, Constants.SEARCH_MAX_AGE);
        rangeSliderAge.setValues((float) ageMin, (float) ageMax);
        // Sets the label directly, in the same "min-max suffix" form the slider listener produces.
        textAgeValue.setText(ageMin + "-" + ageMax + " " + getString(R.string.searchAgeSuffix));

        // With profil picture preference
        buttonWithMediaPicture.setSelected(appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE"));

        // Only registered
        final boolean onlyVip = appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP");
        // Same free-access check as initComponents, but without the exception guard, applied only
        // to the option row.
        final String freeAccessAllowed = getString(R.string.freeAccessAllowed);
        layoutOnlyRegistered.setVisibility("true".equalsIgnoreCase(freeAccessAllowed) ? View.VISIBLE : View.GONE);
        switchRegisteredOnly.setChecked(onlyVip);
    }

    public static MessageFilteringFragment newInstance() {
        return new MessageFilteringFragment();
    }

    /**
     * Attaches the listeners for the age slider, the country row and the Validate button. It needs
     * the fields bound by initComponents.
     */
    private void onClickListener() {
        ageChangeListener = (slider, value, fromUser) -> {  // Handle value text
            // The range slider has two thumbs, so index 0 is the lower age and index 1 the upper;
            // floats are truncated, so 25.0 and 40.0 show as "25-40" plus the suffix.
            List<Float> minMaxValues = slider.getValues();
            int min = minMaxValues.get(0).intValue();
            int max = minMaxValues.get(1).intValue();
            textAgeValue.setText(min + "-" + max + " " + getString(R.string.searchAgeSuffix));
        };
        rangeSliderAge.addOnChangeListener(ageChangeListener);

        textCountry.setOnClickListener(v -> { // Country array and pickerView
            if (isAdded()) {
                countryAlertDialog();
            }
        });

        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save form
                saveFiltersForm();
                // The filters are saved before this check, so they persist even if the fragment is
                // no longer attached.
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // Replaces the content frame with the message list and adds the change to the back
                // stack, so Back returns to this form and recreates its view.
                final MessageFragment fragment = MessageFragment.newInstance();
                final FragmentTransaction transaction = getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null);
                try {
                    transaction.commit();
                } catch (IllegalStateException e) {
                    // commit throws IllegalStateException after the activity has saved its state;
                    // the fallback still performs the navigation, at the cost of it not being kept
                    // in that saved state.
                    transaction.commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Clears the widgets to defaults without touching preferences; nothing is stored until
     * Validate runs saveFiltersForm. With both gender buttons cleared, a save then writes
     * USER_SEX_UNDEFINED.
     */
    private void resetFiltersForm() {
        buttonGenderMen.setSelected(false);
        buttonGenderWomen.setSelected(false);

        rangeSliderAge.setValues(18.0F, 99.0F);
        textAgeValue.setText("18-99 " + getString(R.string.searchAgeSuffix));

        countriesSelected.clear();
        textCountry.setText(getString(R.string.searchNbMaxCountries));

        buttonWithMediaPicture.setSelected(false);
        switchRegisteredOnly.setChecked(false);
        ViewUtils.alert(getString(R.string.resetForm));
    }

    /**
     * Writes the current widget state to preferences under the same keys loadFiltersForm reads.
     */
    private void saveFiltersForm() {
        // Gender
        if (manager.isAppOnlyForMan()) {
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_MAN));
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_MAN));
        } else if (buttonGenderWomen.isSelected() && buttonGenderMen.isSelected()) { // Both
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_BOTH));
        } else if (buttonGenderMen.isSelected()) {
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_MAN));
        } else if (buttonGenderWomen.isSelected()) {
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_WOMAN));
        } else {
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_UNDEFINED));
        }

        // Age
        appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MINAGE", (int) rangeSliderAge.getValues().get(0).floatValue());
        appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE", (int) rangeSliderAge.getValues().get(1).floatValue());

        // Country
        if (!countriesSelected.isEmpty()) {
            StringBuilder countriesSelectedStr = new StringBuilder();
            for (Country country : countriesSelected) {
                // Codes are joined with a trailing comma that is cut below; FRA then BEL gives
                // "FRA,BEL," and then "FRA,BEL".
                countriesSelectedStr.append(country.getIsoApha3Code()).append(",");
            }
            if (countriesSelectedStr.length() > 0) {
                countriesSelectedStr.setLength(countriesSelectedStr.length() - 1);
            }
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3", countriesSelectedStr.toString());
        } else {
            // With no countries chosen the key is cleared, so loadFiltersForm later sees it empty
            // and shows the placeholder.
            appPreferences.clearPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
        }

        //  Only with profil picture
        appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE", buttonWithMediaPicture.isSelected());

        // Only registered
        appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP", switchRegisteredOnly.isChecked());
    }

    private void setupMaterialButtonsBehavior(final List<MaterialButton> buttons) { // Toggle selected state on click
        if (buttons != null) {
            for (final MaterialButton materialButton : buttons) {
                // Each click flips the button's selected state; no other button is affected, so
                // men and women can both be on.
                materialButton.setOnClickListener(v -> materialButton.setSelected(!materialButton.isSelected()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onCreate runs before onCreateView, and initComponents already calls
        // manager.isAppOnlyForMan.
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the fragment manager attaches the returned view.
        final ViewGroup layoutRoot = (ViewGroup) inflater.inflate(R.layout.fragment_messages_filtering, container, false);
        // Needed for onPrepareOptionsMenu and onOptionsItemSelected to be called, which show and
        // handle the reset item.
        setHasOptionsMenu(true);
        initComponents(layoutRoot);
        // Must come after initComponents, because it uses buttonValidate, progressBar and
        // textCountry.
        loadCountries();
        onClickListener();
        return layoutRoot;
    }

    @Override
    public void onDestroy() {
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a country load still running; the executor belongs to this
            // instance and is not restarted.
            executor.shutdownNow();
        }
        if (countries != null) {
            countries.clear();
            countries = null;
        }
        if (countriesSelected != null) {
            countriesSelected.clear();
            countriesSelected = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() { // Remove listeners
        // Removes click and slider listeners before dropping the view references, so no lambda
        // keeps calling into a view that has been torn down.
        if (buttonGenderWomen != null) {
            buttonGenderWomen.setOnClickListener(null);
        }
        if (buttonGenderMen != null) {
            buttonGenderMen.setOnClickListener(null);
        }
        if (buttonWithMediaPicture != null) {
            buttonWithMediaPicture.setOnClickListener(null);
        }
        if (rangeSliderAge != null && ageChangeListener != null) {
            rangeSliderAge.removeOnChangeListener(ageChangeListener);
        }
        if (textCountry != null) {
            textCountry.setOnClickListener(null);
        }
        if (buttonValidate != null) {
            buttonValidate.setOnClickListener(null);
        }

        // UI
        buttonGenderWomen = null;
        buttonGenderMen = null;
        buttonWithMediaPicture = null;
        switchRegisteredOnly = null;
        rangeSliderAge = null;
        layoutOnlyRegistered = null;
        progressBar = null;
        textAgeValue = null;
        textCountry = null;
        buttonValidate = null;
        ageChangeListener = null;

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Reset only changes the form; returning false lets other handlers also see every item,
        // including this one.
        if (item.getItemId() == R.id.menu_reset_form) {
            resetFiltersForm();
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Re-requests the reset item each time the menu is prepared, since the host activity
        // shares one menu among fragments.
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof MenuActivity) {
            ((MenuActivity) activity).onResumeFragment(getClass().getSimpleName());
        }
    }
}
