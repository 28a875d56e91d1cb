/*
 * Shows a screen where the user picks message filters (gender, countries, age range, VIP only,
 * with profile picture) and stores them in AppPreferences. onCreateView builds the views and loads
 * the country list on a background thread. Through WeakRefHandler the result comes back to the
 * main thread, where the button is enabled again and the controls are filled from the stored
 * preferences. Picking countries opens a dialog, and the new selection arrives through
 * ReceiverMessage, which is registered only between onResume and onPause. The button saves every
 * filter and replaces the content frame with MessageFragment.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.FilterCountriesDialogFragment;
import com.m123.chat.android.library.utils.TextViewUtils;
import com.m123.chat.android.library.widget.RangeSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class FiltersMessageFragment extends Fragment {
    /**
     * Marks the end of the country load: loadCountries sends it in arg1 and updateView tests for it.
     */
    private static final int MSG_TYPE_LOAD_COUNTRIES_ENDED = 1;
    /**
     * Set only in loadFilters, which runs after the country load ends. saveFiltersPreferences
     * reads it, and the save button stays disabled until that point.
     */
    private AppPreferences appPreferences;
    private Button buttonFiltersMessage;
    private CheckBox checkBoxFiltersMessageGenderMen;
    private CheckBox checkBoxFiltersMessageGenderWomen;
    private CheckBox checkBoxFiltersMessageVipOnly;
    private CheckBox checkBoxFiltersMessageWithProfilePicture;
    /**
     * Full country list from the Manager. It is written from the background thread in
     * loadCountries and stays null or empty if fetching fails.
     */
    private ArrayList<Country> countries;
    /**
     * Countries currently selected. loadFilters rebuilds it from the stored ISO3 codes,
     * ReceiverMessage replaces it, and saveFiltersPreferences turns it back into a comma-separated
     * string.
     */
    private ArrayList<Country> countriesFiltered;
    private Manager manager;
    private ProgressBar progressBarFiltersMessage;
    private ReceiverMessage receiverMessage;
    private RelativeLayout relativeLayoutFiltersMessageCountryBadge;
    private RangeSeekBar<Integer> seekBarFiltersMessageAge;
    private TableRow tableRowFiltersMessageCountry;
    private TextView textViewFiltersMessageCountry;
    private TextView textViewFiltersMessageCountryBadge;
    /**
     * Kept across view recreations so the same handler can be pointed at this instance again by
     * initHandler.
     */
    private WeakRefHandler weakRefHandler;
    /**
     * Guards against registering the receiver twice, or unregistering it when it is not
     * registered, across onResume and onPause.
     */
    private boolean isReceiverRegistered = false;

    public static FiltersMessageFragment newInstance() {
        return new FiltersMessageFragment();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.manager = ChatApplication.getInstance().getManager();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_filters_message, container, false);
        if (getActivity() != null) {
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.filtersMessageTitle)));
        }
        setHasOptionsMenu(true);
        // Order matters: the views must exist and the handler must be set before loadCountries
        // disables the button and its thread posts the end message.
        initComponents(view);
        initHandler();
        loadCountries();
        onClickListener();
        return view;
    }

    private void initComponents(ViewGroup viewContainer) {
        TextView textViewFiltersMessageDescription = (TextView) viewContainer.findViewById(R.id.textViewFiltersMessageDescription);
        RelativeLayout relativeLayoutFiltersMessageGender = (RelativeLayout) viewContainer.findViewById(R.id.relativeLayoutFiltersMessageGender);
        TextView textViewFiltersMessageCountryDescription = (TextView) viewContainer.findViewById(R.id.textViewFiltersMessageCountryDescription);
        TextView textViewFiltersMessageAgeDescription = (TextView) viewContainer.findViewById(R.id.textViewFiltersMessageAgeDescription);
        this.checkBoxFiltersMessageGenderWomen = (CheckBox) viewContainer.findViewById(R.id.checkBoxFiltersMessageGenderWomen);
        this.checkBoxFiltersMessageGenderMen = (CheckBox) viewContainer.findViewById(R.id.checkBoxFiltersMessageGenderMen);
        this.tableRowFiltersMessageCountry = (TableRow) viewContainer.findViewById(R.id.tableRowFiltersMessageCountry);
        this.textViewFiltersMessageCountry = (TextView) viewContainer.findViewById(R.id.textViewFiltersMessageCountry);
        this.relativeLayoutFiltersMessageCountryBadge = (RelativeLayout) viewContainer.findViewById(R.id.relativeLayoutFiltersMessageCountryBadge);
        this.textViewFiltersMessageCountryBadge = (TextView) viewContainer.findViewById(R.id.textViewFiltersMessageCountryBadge);
        this.seekBarFiltersMessageAge = (RangeSeekBar) viewContainer.findViewById(R.id.seekBarFiltersMessageAge);
        this.checkBoxFiltersMessageVipOnly = (CheckBox) viewContainer.findViewById(R.id.checkBoxFiltersMessageVipOnly);
        this.checkBoxFiltersMessageWithProfilePicture = (CheckBox) viewContainer.findViewById(R.id.checkBoxFiltersMessageWithProfilePicture);
        this.buttonFiltersMessage = (Button) viewContainer.findViewById(R.id.buttonFiltersMessage);
        this.progressBarFiltersMessage = (ProgressBar) viewContainer.findViewById(R.id.progressBarFiltersMessage);
        if (this.manager.isAppOnlyForMan()) {
            // With the gender row hidden, saveFiltersPreferences always writes gender 0.
            relativeLayoutFiltersMessageGender.setVisibility(View.GONE);
        }
        this.buttonFiltersMessage.setText(Html.fromHtml(getString(R.string.filtersMessageButton)));
        // Gathers every label, checkbox and button so that one updateTypeFace call styles them
        // all. The list is cleared afterwards because it is only needed for that call.
        ArrayList<TextView> listTextView = new ArrayList<>();
        listTextView.add(textViewFiltersMessageDescription);
        listTextView.add(this.checkBoxFiltersMessageGenderWomen);
        listTextView.add(this.checkBoxFiltersMessageGenderMen);
        listTextView.add(textViewFiltersMessageCountryDescription);
        listTextView.add(this.textViewFiltersMessageCountry);
        listTextView.add(this.textViewFiltersMessageCountryBadge);
        listTextView.add(textViewFiltersMessageAgeDescription);
        listTextView.add(this.checkBoxFiltersMessageVipOnly);
        listTextView.add(this.checkBoxFiltersMessageWithProfilePicture);
        listTextView.add(this.buttonFiltersMessage);
        TextViewUtils.updateTypeFace(listTextView);
        listTextView.clear();
    }

    /**
     * Creates the handler the first time; on later view creations it retargets the existing
     * handler to this fragment instead of allocating a new one.
     */
    private void initHandler() {
        if (this.weakRefHandler == null) {
            this.weakRefHandler = new WeakRefHandler(this);
        } else {
            this.weakRefHandler.setTarget(this);
        }
    }

    /**
     * Runs on the main thread. It handles only the country-load-ended message: it enables the
     * button again, hides the progress bar and then fills the controls from the stored filters.
     */
    private void updateView(Message message) {
        if (message.arg1 == MSG_TYPE_LOAD_COUNTRIES_ENDED) {
            this.buttonFiltersMessage.setEnabled(true);
            this.progressBarFiltersMessage.setVisibility(View.GONE);
            loadFilters();
        }
    }

    /**
     * Restores the stored filters into the controls, matching stored country codes against the
     * loaded country list, so it has to run after loadCountries has finished.
     */
    private void loadFilters() {
        this.appPreferences = new AppPreferences(ChatApplication.getContext());
        int gender = Constants.USER_SEX_UNDEFINED;
        // A missing, empty or non-numeric stored gender leaves the value at USER_SEX_UNDEFINED, so
        // no gender box gets checked.
        try {
            String genderAsString = this.appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER");
            if (!TextUtils.isEmpty(genderAsString)) {
                gender = Integer.parseInt(genderAsString);
            }
        } catch (Exception e) {
        }
        // A stored age of 0 or less counts as unset and falls back to the search limits.
        int minAge = Constants.SEARCH_MIN_AGE;
        if (this.appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") > 0) {
            minAge = this.appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE");
        }
        int maxAge = Constants.SEARCH_MAX_AGE;
        if (this.appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") > 0) {
            maxAge = this.appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE");
        }
        Boolean onlyVip = this.appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP");
        Boolean withProfilePicture = this.appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE");
        String countriesIso3 = this.appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");
        // Only values above USER_SEX_UNDEFINED check anything. Any value other than man or woman,
        // such as the value saved for both, checks both boxes.
        if (gender > Constants.USER_SEX_UNDEFINED) {
            if (gender == Constants.USER_SEX_MAN) {
                this.checkBoxFiltersMessageGenderMen.setChecked(true);
            } else if (gender == Constants.USER_SEX_WOMAN) {
                this.checkBoxFiltersMessageGenderWomen.setChecked(true);
            } else {
                this.checkBoxFiltersMessageGenderMen.setChecked(true);
                this.checkBoxFiltersMessageGenderWomen.setChecked(true);
            }
        }
        // A stored "FRA,BEL" gives two tokens, so the badge shows "2". The Country entries whose
        // ISO3 code matches without regard to case are collected, and their labels are joined with
        // ", ".
        if (!TextUtils.isEmpty(countriesIso3)) {
            StringTokenizer st = new StringTokenizer(countriesIso3, ",");
            this.relativeLayoutFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
            this.textViewFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
            // The badge counts stored tokens, not matched countries, so a code missing from the
            // list still adds to the count.
            this.textViewFiltersMessageCountryBadge.setText(Integer.toString(st.countTokens()));
            String countryLabels = null;
            // The selection is rebuilt from scratch and becomes an empty list, not null, once
            // there is at least one token.
            this.countriesFiltered = null;
            while (st.hasMoreTokens()) {
                if (this.countriesFiltered == null) {
                    this.countriesFiltered = new ArrayList<>();
                }
                String countryIso = st.nextToken();
                // The country list stays null when loading it failed
                if (this.countries != null) {
                    Iterator<Country> it = this.countries.iterator();
                    while (it.hasNext()) {
                        Country country = it.next();
                        if (country.getIsoApha3Code().equalsIgnoreCase(countryIso)) {
                            this.countriesFiltered.add(country);
                            if (TextUtils.isEmpty(countryLabels)) {
                                countryLabels = country.getLabel();
                            } else {
                                countryLabels = countryLabels.concat(", ").concat(country.getLabel());
                            }
                        }
                    }
                }
            }
            // When no code matched, for example because the country list failed to load, the
            // country text keeps whatever it showed before.
            if (!TextUtils.isEmpty(countryLabels)) {
                this.textViewFiltersMessageCountry.setText(countryLabels);
            }
        } else {
            this.relativeLayoutFiltersMessageCountryBadge.setVisibility(View.GONE);
            this.textViewFiltersMessageCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
        }
        // Clamps the stored range into the search limits: a minimum below SEARCH_MIN_AGE or a
        // maximum above SEARCH_MAX_AGE is replaced by that limit.
        this.seekBarFiltersMessageAge.setSelectedMinValue(minAge <= Constants.SEARCH_MIN_AGE ? Constants.SEARCH_MIN_AGE : minAge);
        if (maxAge >= Constants.SEARCH_MAX_AGE) {
            maxAge = Constants.SEARCH_MAX_AGE;
        }
        this.seekBarFiltersMessageAge.setSelectedMaxValue(maxAge);
        this.checkBoxFiltersMessageVipOnly.setChecked(onlyVip.booleanValue());
        this.checkBoxFiltersMessageWithProfilePicture.setChecked(withProfilePicture.booleanValue());
    }

    private void loadCountries() {
        // Takes the Manager's cached list first. The thread fetches, for the device locale's ISO3
        // language, only when that list is null or empty.
        this.countries = this.manager.getCountryList();
        // The button stays disabled until updateView runs, which keeps saveFiltersPreferences from
        // running before appPreferences exists.
        this.buttonFiltersMessage.setEnabled(false);
        this.progressBarFiltersMessage.setVisibility(View.VISIBLE);
        this.progressBarFiltersMessage.animate();
        new Thread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                try {
                    if (FiltersMessageFragment.this.countries == null || FiltersMessageFragment.this.countries.size() == 0) {
                        FiltersMessageFragment.this.manager.getCountries(ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language());
                        FiltersMessageFragment.this.countries = FiltersMessageFragment.this.manager.getCountryList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The end message is sent even when fetching throws, so the progress bar is always
                // hidden and the button enabled, and countries may then still be null or empty.
                Message message = new Message();
                message.arg1 = MSG_TYPE_LOAD_COUNTRIES_ENDED;
                FiltersMessageFragment.this.weakRefHandler.sendMessage(message);
            }
        }).start();
    }

    private void onClickListener() {
        this.tableRowFiltersMessageCountry.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                if (FiltersMessageFragment.this.getActivity() != null && FiltersMessageFragment.this.getActivity().getSupportFragmentManager() != null) {
                    FragmentManager fragmentManager = FiltersMessageFragment.this.getActivity().getSupportFragmentManager();
                    try {
                        // The dialog is given the current selection; any exception from showing it
                        // is swallowed, so a click may do nothing.
                        FilterCountriesDialogFragment.newInstance(FiltersMessageFragment.this.countriesFiltered).show(fragmentManager, "fragment_filter_countries");
                    } catch (Exception e) {
                    }
                }
            }
        });
        this.buttonFiltersMessage.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // Filters are saved before navigating so that MessageFragment reads the new
                // values.
                FiltersMessageFragment.this.saveFiltersPreferences();
                if (FiltersMessageFragment.this.getActivity() != null) {
                    FragmentManager fragmentManager = FiltersMessageFragment.this.getActivity().getSupportFragmentManager();
                    if (fragmentManager != null) {
                        // One back-stack entry is popped, if there is one, before MessageFragment
                        // replaces the content frame.
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStackImmediate();
                        }
                        MessageFragment fragment = MessageFragment.newInstance();
                        try {
                            // commit throws IllegalStateException once the activity state is
                            // saved; the retry uses commitAllowingStateLoss so the navigation
                            // still happens.
                            fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, fragment).commit();
                        } catch (IllegalStateException e) {
                            fragmentManager.beginTransaction().setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes every filter from the current control state. It reads appPreferences, which
     * loadFilters sets, and does nothing when no Manager is available.
     */
    private void saveFiltersPreferences() {
        if (this.manager != null) {
            // When the app is only for men, gender is stored as USER_SEX_MAN whatever the boxes
            // show. Otherwise two checked boxes give USER_SEX_BOTH and none gives
            // USER_SEX_UNDEFINED.
            if (this.manager.isAppOnlyForMan()) {
                this.appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_MAN));
            } else if (this.checkBoxFiltersMessageGenderMen.isChecked() && this.checkBoxFiltersMessageGenderWomen.isChecked()) {
                this.appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_BOTH));
            } else if (this.checkBoxFiltersMessageGenderMen.isChecked()) {
                this.appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_MAN));
            } else if (this.checkBoxFiltersMessageGenderWomen.isChecked()) {
                this.appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_WOMAN));
            } else {
                this.appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(Constants.USER_SEX_UNDEFINED));
            }
            // A selection of FRA and BEL becomes "FRA,BEL"; an empty or null selection becomes "".
            String countriesIso3 = "";
            if (this.countriesFiltered != null && this.countriesFiltered.size() > 0) {
                Iterator<Country> it = this.countriesFiltered.iterator();
                while (it.hasNext()) {
                    Country country = it.next();
                    if (!TextUtils.isEmpty(countriesIso3)) {
                        countriesIso3 = countriesIso3.concat(",");
                    }
                    countriesIso3 = countriesIso3.concat(country.getIsoApha3Code());
                }
            }
            // An empty selection is written only if the country list loaded, so a failed load with
            // nothing picked keeps the previously stored countries.
            if ((this.countries != null && this.countries.size() > 0) || !TextUtils.isEmpty(countriesIso3)) {
                this.appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3", countriesIso3);
            }
            // Stores the range as the seek bar reports it; loadFilters clamps it again when
            // reading.
            this.appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MINAGE", this.seekBarFiltersMessageAge.getSelectedMinValue().intValue());
            this.appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE", this.seekBarFiltersMessageAge.getSelectedMaxValue().intValue());
            this.appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_ONLY_VIP", this.checkBoxFiltersMessageVipOnly.isChecked());
            this.appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE", this.checkBoxFiltersMessageWithProfilePicture.isChecked());
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onPrepareOptionsMenu(Menu menu) {
        // Disables the overflow menu item on this screen. The cast requires the host activity to
        // be a MenuActivity.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        // The Manager is fetched again from the application on each resume, replacing the one
        // taken in onCreate.
        this.manager = ChatApplication.getInstance().getManager();
        if (getActivity() != null) {
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.filtersMessageTitle)));
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
            ((MenuActivity) getActivity()).trackGA("Filters message", null);
        }
        // Paired with unregisterReceiver in onPause, so selection updates are handled only while
        // the fragment is resumed.
        registerReceiver();
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    private void registerReceiver() {
        if (getActivity() != null && !this.isReceiverRegistered) {
            this.receiverMessage = new ReceiverMessage();
            // Listens only for the filter-countries action that onReceive checks again.
            getActivity().registerReceiver(this.receiverMessage, new IntentFilter("com.m123.chat.android.library.FilterCountriesEvent"));
            this.isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (this.isReceiverRegistered && this.receiverMessage != null && getActivity() != null) {
            try {
                // An IllegalArgumentException from unregistering is printed, and the flag stays
                // true in that case.
                getActivity().unregisterReceiver(this.receiverMessage);
                this.isReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers background-thread messages on the thread that created it. It holds the fragment
     * only weakly, so a pending message does not keep the fragment reachable.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<FiltersMessageFragment> weakReference;

        private WeakRefHandler(FiltersMessageFragment filtersMessageFragment) {
            this.weakReference = new WeakReference<>(filtersMessageFragment);
        }

        /**
         * Drops the old reference and points at the given instance, so later messages reach the
         * current fragment.
         */
        private void setTarget(FiltersMessageFragment filtersMessageFragment) {
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(filtersMessageFragment);
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            this.weakReference.get().updateView(message);
        }
    }

    public class ReceiverMessage extends BroadcastReceiver {
        public ReceiverMessage() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Requires a non-empty action equal to the filter-countries action; other intents are
            // ignored.
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("com.m123.chat.android.library.FilterCountriesEvent")) {
                Bundle bundle = intent.getExtras();
                String countryLabels = null;
                if (bundle != null) {
                    // The selection is replaced with the list under "LIST_COUNTRIES_FILTERED", and
                    // with null when the intent has no extras.
                    FiltersMessageFragment.this.countriesFiltered = bundle.getParcelableArrayList("LIST_COUNTRIES_FILTERED");
                } else {
                    FiltersMessageFragment.this.countriesFiltered = null;
                }
                // Here the badge shows the number of received countries. An empty or missing list
                // hides the badge and shows the default country prompt again.
                if (FiltersMessageFragment.this.countriesFiltered != null && FiltersMessageFragment.this.countriesFiltered.size() > 0) {
                    FiltersMessageFragment.this.relativeLayoutFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
                    FiltersMessageFragment.this.textViewFiltersMessageCountryBadge.setVisibility(View.VISIBLE);
                    FiltersMessageFragment.this.textViewFiltersMessageCountryBadge.setText(Integer.toString(FiltersMessageFragment.this.countriesFiltered.size()));
                    Iterator<Country> it = FiltersMessageFragment.this.countriesFiltered.iterator();
                    while (it.hasNext()) {
                        Country countryItem = it.next();
                        if (TextUtils.isEmpty(countryLabels)) {
                            countryLabels = countryItem.getLabel();
                        } else {
                            countryLabels = countryLabels.concat(", ").concat(countryItem.getLabel());
                        }
                    }
                    if (!TextUtils.isEmpty(countryLabels)) {
                        FiltersMessageFragment.this.textViewFiltersMessageCountry.setText(countryLabels);
                    }
                } else {
                    FiltersMessageFragment.this.relativeLayoutFiltersMessageCountryBadge.setVisibility(View.GONE);
                    FiltersMessageFragment.this.textViewFiltersMessageCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
                }
            }
        }
    }
}
