/*
 * Shows and saves a people-search form with gender, age range, dating type, media filters, online
 * and registered switches, location by distance or by country with departments, nickname and
 * keyword. In onCreateView the widgets are bound, and then a single-thread executor fetches the
 * country list through Manager. Back on the UI thread, that result fills the country spinner and
 * calls loadSearchForm, which restores the last criteria from AppPreferences. Picking a country
 * queues a department fetch on the same executor, and a multi-choice dialog edits the selected
 * departments. The validate button writes every criterion back with saveSearchForm and then
 * replaces the content frame with UsersFragment. Distance mode depends on coarse-location
 * permission and the host's GPS flag, which are checked on each toggle and again on resume.
 */
package com.m123.chat.android.library.fragment;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.PermissionUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The fragment keeps loaded data and the current country and department selection in fields that
 * outlive its view, while view fields are valid only between onCreateView and onDestroyView.
 */
public class SearchFragment extends Fragment {

    /**
     * One worker thread runs both the country and the department fetches in submission order, so a
     * department load queued behind a country load starts only after that one ends; onDestroy
     * stops it with shutdownNow.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Source of countries, departments, configuration and user flags; it is set in onCreate so it
     * exists before initComponents reads it.
     */
    private Manager manager;

    private AppPreferences appPreferences;

    /**
     * Assigned from manager.getCountryList() on the executor thread; the spinner labels are built
     * in this order, and a null or empty list makes onResume try loading again.
     */
    private ArrayList<Country> countries;

    /**
     * Departments of the country last loaded; it keeps the previous list when a load runs with no
     * country selected.
     */
    private ArrayList<Department> departments;

    /**
     * Departments the user picked, in pick order; the dialog adds at most four, a change of
     * country clears it, and saveSearchForm stores it as two comma-joined strings.
     */
    private ArrayList<Department> departmentsSelected = new ArrayList<>();

    /**
     * Disabled while countries or departments are loading, so the form cannot be saved and a
     * search started mid-load.
     */
    private TextView buttonValidate;

    /**
     * The gender, dating-type and media buttons hold their choice in the View selected state,
     * which setupMaterialButtonsBehavior toggles on each click.
     */
    private MaterialButton buttonGenderWomen;

    private MaterialButton buttonGenderMen;

    private MaterialButton buttonDatingTypeFriendship;

    private MaterialButton buttonDatingTypeSerious;

    private MaterialButton buttonDatingTypeFun;

    private LinearLayout layoutOnlyOnline;

    private LinearLayout layoutOnlyRegistered;

    private LinearLayout layoutLocalizationByCountry;

    private LinearLayout layoutLocalizationByDistance;

    private MaterialButton buttonWithMediaPicture;

    private MaterialButton buttonWithMediaAlbum;

    /**
     * Two thumbs: index 0 is the minimum and index 1 the maximum, each being the stored distance
     * preference divided by 1000.
     */
    private RangeSlider rangeSliderDistance;

    /**
     * The code keeps the two localization radios exclusive itself: wherever one is turned on, the
     * other is explicitly unchecked and its layout hidden.
     */
    private RadioButton radioByDistance;

    private RadioButton radioByCountry;

    /**
     * Two thumbs read as truncated ints: index 0 is the minimum age, index 1 the maximum.
     */
    private RangeSlider rangeSliderAge;

    private TextView textAgeValue;

    private TextView textDistanceValue;

    private TextView textDepartment;

    private Spinner spinnerCountry;

    /**
     * Null until countries load and after onDestroyView; its positions follow the order of
     * countries, and getPosition finds a country by its exact label.
     */
    private ArrayAdapter<String> countryAdapter;

    /**
     * Country used for loading departments and for saving; it is set from the stored preference in
     * loadSearchForm, from a spinner pick, or from the first country when by-country mode starts
     * with none chosen, and the reset clears it.
     */
    private Country countrySelected;

    private SwitchCompat switchOnlyOnline;

    private SwitchCompat switchOnlyRegistered;

    private ProgressBar progressBar;

    private EditText editTextPseudo;

    private EditText editTextKeyword;

    /**
     * Copy of the host MenuActivity's GPS flag, read in onCreateView and refreshed in onResume;
     * distance mode is shown only when this is true and coarse location is granted.
     */
    private boolean gpsActivated = false;

    /**
     * True while a country fetch is queued or running, so onResume does not queue a second one; it
     * is reset on the UI thread after both success and failure.
     */
    private boolean countriesLoading = false;

    /**
     * The slider listeners are kept in fields because RangeSlider removes a listener only by the
     * same instance, which onDestroyView does.
     */
    private RangeSlider.OnChangeListener ageChangeListener;

    private RangeSlider.OnChangeListener distanceChangeListener;

    /**
     * Factory method
     */
    public static SearchFragment newInstance() {
        // The arguments bundle is empty; nothing in this fragment reads it.
        SearchFragment searchFragment = new SearchFragment();
        Bundle bundle = new Bundle();
        searchFragment.setArguments(bundle);
        return searchFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both collaborators are created before the view exists because initComponents,
        // loadCountries and loadSearchForm all use them.
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);
        // Enables onPrepareOptionsMenu and onOptionsItemSelected, which show and handle the reset
        // item.
        setHasOptionsMenu(true);
        // Views must be bound first: loadCountries and onClickListener both dereference the fields
        // set here.
        initComponents(rootView);
        if (getActivity() instanceof MenuActivity) {
            // The GPS flag is read before the fetch starts, so loadSearchForm, which runs after
            // countries arrive, already sees it when restoring distance mode.
            gpsActivated = ((MenuActivity) getActivity()).isGPSActivated();
        }
        // The form is restored only on a successful fetch, through updateCountriesSpinner; if the
        // fetch throws, the widgets stay at their layout defaults until a later onResume retry
        // succeeds.
        loadCountries();
        onClickListener();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The fragment instance stays on the back stack when UsersFragment replaces it, so
        // listeners are detached and view fields nulled here; late callbacks then find getView()
        // null and skip these fields.
        if (buttonGenderWomen != null) {
            buttonGenderWomen.setOnClickListener(null);
        }
        if (buttonGenderMen != null) {
            buttonGenderMen.setOnClickListener(null);
        }
        if (buttonDatingTypeFriendship != null) {
            buttonDatingTypeFriendship.setOnClickListener(null);
        }
        if (buttonDatingTypeSerious != null) {
            buttonDatingTypeSerious.setOnClickListener(null);
        }
        if (buttonDatingTypeFun != null) {
            buttonDatingTypeFun.setOnClickListener(null);
        }
        if (buttonWithMediaPicture != null) {
            buttonWithMediaPicture.setOnClickListener(null);
        }
        if (buttonWithMediaAlbum != null) {
            buttonWithMediaAlbum.setOnClickListener(null);
        }
        // A slider listener is removed only when both the slider and the stored instance exist,
        // since removeOnChangeListener needs the same object that was added.
        if (rangeSliderDistance != null && distanceChangeListener != null) {
            rangeSliderDistance.removeOnChangeListener(distanceChangeListener);
        }
        if (radioByDistance != null) {
            radioByDistance.setOnCheckedChangeListener(null);
        }
        if (rangeSliderAge != null && ageChangeListener != null) {
            rangeSliderAge.removeOnChangeListener(ageChangeListener);
        }
        if (radioByCountry != null) {
            radioByCountry.setOnCheckedChangeListener(null);
        }
        if (spinnerCountry != null) {
            spinnerCountry.setOnItemSelectedListener(null);
        }
        if (textDepartment != null) {
            textDepartment.setOnClickListener(null);
        }
        if (buttonValidate != null) {
            buttonValidate.setOnClickListener(null);
        }
        // The spinner drops its adapter before the field is cleared; updateCountriesSpinner builds
        // a new adapter on the next successful load.
        if (spinnerCountry != null && countryAdapter != null) {
            spinnerCountry.setAdapter(null);
            countryAdapter = null;
        }
        // From here on the view fields listed below are null, which is why the executor callbacks
        // and updateViewAfterCancelLocationPermissionRationaleDialog check before touching views.
        buttonValidate = null;
        textDepartment = null;
        spinnerCountry = null;
        buttonGenderWomen = null;
        buttonGenderMen = null;
        buttonDatingTypeFriendship = null;
        buttonDatingTypeSerious = null;
        buttonDatingTypeFun = null;
        buttonWithMediaAlbum = null;
        distanceChangeListener = null;
        radioByDistance = null;
        buttonWithMediaPicture = null;
        ageChangeListener = null;
        radioByCountry = null;
        switchOnlyOnline = null;
        switchOnlyRegistered = null;
        layoutOnlyOnline = null;
        layoutOnlyRegistered = null;
        layoutLocalizationByCountry = null;
        layoutLocalizationByDistance = null;
        progressBar = null;
        editTextPseudo = null;
        editTextKeyword = null;
        textAgeValue = null;
        textDistanceValue = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host which screen is shown and refreshes the GPS flag, since location may have
        // changed while the fragment was paused; the location manager is set up only when GPS is
        // on.
        if (getActivity() instanceof MenuActivity) {
            final MenuActivity menuActivity = (MenuActivity) getActivity();
            menuActivity.onResumeFragment(getClass().getSimpleName());
            gpsActivated = menuActivity.isGPSActivated();
            if (gpsActivated) {
                menuActivity.initLocationManager();
            }
        }

        // Re-runs the permission and GPS check when distance mode is on; if either is now missing,
        // checkPermission unchecks the radio and hides the distance layout.
        if (radioByDistance.isChecked()) {
            checkPermission();
        }

        // Retries country loading when an earlier fetch failed or returned nothing, but never
        // while one is still queued or running.
        if (!countriesLoading && (countries == null || countries.isEmpty())) {
            loadCountries();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The reset item is made visible each time the menu is prepared, before the superclass
        // call.
        initMenuOption();
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running fetch and drops queued ones; callbacks already posted
        // to the UI thread still run but check isAdded first.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        // The lists are cleared and then dropped; code reading countries or departments tests them
        // for null before use.
        if (countries != null) {
            countries.clear();
            countries = null;
        }
        if (departments != null) {
            departments.clear();
            departments = null;
        }
        if (departmentsSelected != null) {
            departmentsSelected.clear();
            departmentsSelected = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_reset_form) {
            // Only the widgets are reset; the stored criteria stay as they were until the user
            // validates the form.
            resetSearchForm();
        }
        // Returning false lets normal menu handling continue, even for the reset item handled
        // above.
        return false;
    }

    /**
     * Binds every view, applies the shared typeface, hides sections that the app configuration
     * rules out and wires the button toggles; widget values are filled later by loadSearchForm.
     */
    private void initComponents(ViewGroup rootView) {
        Context context = rootView.getContext();
        LinearLayout layoutGenderButtons = rootView.findViewById(R.id.S_linear_gender_buttons);
        View viewGender = rootView.findViewById(R.id.S_view_gender);
        TextView textGender = rootView.findViewById(R.id.S_text_gender);
        buttonGenderWomen = rootView.findViewById(R.id.S_button_gender_women);
        buttonGenderMen = rootView.findViewById(R.id.S_button_gender_men);
        TextView textAge = rootView.findViewById(R.id.S_text_age);
        textAgeValue = rootView.findViewById(R.id.S_text_age_value);
        rangeSliderAge = rootView.findViewById(R.id.S_rangeslider_age);
        TextView textDatingType = rootView.findViewById(R.id.S_text_datingtype);
        buttonDatingTypeFriendship = rootView.findViewById(R.id.S_button_datingtype_friendship);
        buttonDatingTypeSerious = rootView.findViewById(R.id.S_button_datingtype_serious);
        buttonDatingTypeFun = rootView.findViewById(R.id.S_button_datingtype_fun);
        TextView textWithMedia = rootView.findViewById(R.id.S_text_with_media);
        buttonWithMediaPicture = rootView.findViewById(R.id.S_button_with_media_picture);
        buttonWithMediaAlbum = rootView.findViewById(R.id.S_button_with_media_album);
        layoutOnlyOnline = rootView.findViewById(R.id.S_layout_only_online);
        layoutOnlyRegistered = rootView.findViewById(R.id.S_layout_only_registered);
        TextView textOnlyOnline = rootView.findViewById(R.id.S_text_only_online);
        TextView textOnlyRegistered = rootView.findViewById(R.id.S_text_only_registered);
        switchOnlyOnline = rootView.findViewById(R.id.S_switch_only_online);
        switchOnlyRegistered = rootView.findViewById(R.id.S_switch_only_registered);
        TextView textLocalization = rootView.findViewById(R.id.S_text_localization);
        radioByDistance = rootView.findViewById(R.id.S_radio_by_distance);
        radioByCountry = rootView.findViewById(R.id.S_radio_by_country);
        layoutLocalizationByDistance = rootView.findViewById(R.id.S_layout_localization_by_distance);
        rangeSliderDistance = rootView.findViewById(R.id.S_rangeslider_distance);
        textDistanceValue = rootView.findViewById(R.id.S_text_distance_value);
        layoutLocalizationByCountry = rootView.findViewById(R.id.S_layout_localization_by_country);
        spinnerCountry = rootView.findViewById(R.id.S_spinner_country);
        textDepartment = rootView.findViewById(R.id.S_text_department);
        progressBar = rootView.findViewById(R.id.S_progressBar);
        editTextPseudo = rootView.findViewById(R.id.S_edit_pseudo);
        editTextKeyword = rootView.findViewById(R.id.S_edit_keyword);
        buttonValidate = rootView.findViewById(R.id.S_button_validate);
        // The progress bar starts hidden; loadCountries and loadDepartments show it while they
        // work.
        ViewUtils.activeProgressBar(progressBar, false);

        // The validate label comes from a string resource containing HTML markup, rendered in
        // legacy mode.
        buttonValidate.setText(HtmlCompat.fromHtml(getString(R.string.searchOk), HtmlCompat.FROM_HTML_MODE_LEGACY));

        // Typeface
        ViewUtils.updateTypeFace(Arrays.asList(textGender, buttonGenderWomen, buttonGenderMen, textAge,
                textAgeValue, textDatingType, buttonDatingTypeFriendship, buttonDatingTypeSerious,
                buttonDatingTypeFun, textWithMedia, buttonWithMediaPicture, buttonWithMediaAlbum,
                switchOnlyOnline, switchOnlyRegistered, textOnlyOnline, textOnlyRegistered, textLocalization, radioByDistance, radioByCountry,
                textDistanceValue, textDepartment, editTextPseudo, editTextKeyword, buttonValidate));

        // In a men-only app the gender choice is hidden, and saveSearchForm writes the man value
        // whatever the buttons hold.
        if (manager.isAppOnlyForMan()) {
            layoutGenderButtons.setVisibility(View.GONE);
            viewGender.setVisibility(View.GONE);
        }
        // Visible only when a configuration exists and allows offline; loadSearchForm later
        // overwrites this visibility from manager.isVIPUser().
        layoutOnlyOnline.setVisibility(manager.getConfiguration() != null
                && manager.getConfiguration().isOfflineAllowed()
                ? View.VISIBLE : View.GONE);
        // The flag is a string resource compared case-insensitively with "true"; any failure
        // reading it leaves false, so the only-registered row is hidden.
        boolean freeAccessAllowed = false;
        try {
            freeAccessAllowed = "true".equalsIgnoreCase(getString(R.string.freeAccessAllowed));
        } catch (Exception ignore) {
            // Ignore
        }
        layoutOnlyRegistered.setVisibility(freeAccessAllowed ? View.VISIBLE : View.GONE);

        // Buttons : selected/unselected
        setupMaterialButtonsBehavior(Arrays.asList(buttonGenderWomen, buttonGenderMen, buttonDatingTypeFriendship, buttonDatingTypeSerious, buttonDatingTypeFun, buttonWithMediaPicture, buttonWithMediaAlbum));

        // Both slider thumbs take the main text color as a single-state tint.
        rangeSliderAge.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_main_text)));
        rangeSliderDistance.setThumbTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.color_main_text)));
    }

    private void initMenuOption() {
        if (getActivity() instanceof MenuActivity) {
            ((MenuActivity) getActivity()).manageMenu(R.id.menu_reset_form, true);
        }
    }

    /**
     * Returns early without an activity, because the result must be posted through
     * activity.runOnUiThread; the activity is captured now since getActivity() may be null when
     * the work ends.
     */
    private void loadCountries() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Validation stays off until the country list is in place and the saved criteria have been
        // restored over the widgets.
        buttonValidate.setEnabled(false);
        countriesLoading = true;
        // Start progressBar
        ViewUtils.activeProgressBar(progressBar, true);
        executor.execute(() -> {
            // Update countries
            try {
                // getCountries performs the fetch and getCountryList reads its result; both run on
                // the executor thread, away from the UI.
                manager.getCountries();
                countries = manager.getCountryList();
                // The work can finish after the fragment is detached or its view destroyed, when
                // the view fields are null, hence the isAdded and view checks. The activity captured
                // before starting is used because getActivity() may return null by then.
                activity.runOnUiThread(() -> {
                    // The flag is cleared before the view check, so a fetch that ends after the
                    // view is gone still allows onResume to retry.
                    countriesLoading = false;
                    if (isAdded() && getView() != null) {
                        buttonValidate.setEnabled(true);
                        // Stop progressBar
                        ViewUtils.activeProgressBar(progressBar, false);
                        // Only this success path rebuilds the spinner and restores the saved form.
                        updateCountriesSpinner();
                    }
                });
            } catch (Exception exception) {
                // On failure countries keeps its previous value, and the progress bar and button
                // are restored if the view still exists.
                exception.printStackTrace();
                activity.runOnUiThread(() -> {
                    countriesLoading = false;
                    if (isAdded() && getView() != null) {
                        buttonValidate.setEnabled(true);
                        // Stop progressBar
                        ViewUtils.activeProgressBar(progressBar, false);
                    }
                });
            }
        });
    }

    /**
     * Fetches the departments of countrySelected and updates textDepartment on the UI thread; it
     * runs on each spinner selection and when by-country mode starts without a chosen country.
     */
    private void loadDepartments() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        buttonValidate.setEnabled(false);
        // Start progressBar
        ViewUtils.activeProgressBar(progressBar, true);
        executor.execute(() -> {
            // Update departments
            try {
                // countrySelected is copied once so the worker uses a single value even if the UI
                // thread changes the field meanwhile; with no country, departments keeps its
                // previous list.
                Country country = countrySelected;
                if (country != null) {
                    manager.getDepartments(country.getIsoApha3Code());
                    departments = manager.getDepartmentList();
                }
                activity.runOnUiThread(() -> {
                    if (isAdded() && getView() != null) {
                        buttonValidate.setEnabled(true);
                        // Stop progressBar
                        ViewUtils.activeProgressBar(progressBar, false);
                        // With no departments the picker text is hidden; otherwise it is shown and
                        // gets the hint only when nothing is selected, so labels restored by
                        // loadSearchForm stay on screen.
                        if (departments == null || departments.isEmpty()) {
                            textDepartment.setVisibility(View.GONE);
                        } else {
                            textDepartment.setVisibility(View.VISIBLE);
                            if (departmentsSelected.isEmpty()) {
                                textDepartment.setText(getString(R.string.searchNbMaxDepartments));
                            }
                        }
                    }
                });
            } catch (Exception exception) {
                // A failed fetch leaves departments and textDepartment as they were and only
                // restores the button and progress bar.
                exception.printStackTrace();
                activity.runOnUiThread(() -> {
                    if (isAdded() && getView() != null) {
                        buttonValidate.setEnabled(true);
                        // Stop progressBar
                        ViewUtils.activeProgressBar(progressBar, false);
                    }
                });
            }
        });
    }

    /**
     * With no countries the spinner is left untouched, but the form is still restored from
     * preferences.
     */
    private void updateCountriesSpinner() {
        if (countries == null || countries.isEmpty()) {
            loadSearchForm();
            return;
        }
        final ArrayList<String> labels = new ArrayList<>();
        // Labels are added in countries order, so a spinner position and a countries index point
        // to the same Country.
        for (Country country : countries) {
            labels.add(country.getLabel());
        }
        final Activity activity = getActivity();
        if (activity != null) {
            // Create an ArrayAdapter for the country spinner
            countryAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item_search, labels);
            // Specify the layout to use when the list of choices appears
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // The new adapter replaces any earlier one, so a reload after a failure or reset
            // rebuilds the full list.
            spinnerCountry.setAdapter(countryAdapter);
        }
        // Update interface search form
        loadSearchForm();
    }

    /**
     * Opens a multi-choice list of the loaded departments; nothing is shown when none are loaded
     * or the fragment has no activity.
     */
    private void departmentAlertDialog() {
        if (departments != null && !departments.isEmpty() && getActivity() != null) {
            // Snapshot of departments, so the dialog's row indexes keep matching their Department
            // even if a later load replaces the field.
            List<Department> finalDepartments = new ArrayList<>(departments);
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alertDialogStyle);
            builder.setTitle(getString(R.string.searchNbMaxDepartments));
            final int size = finalDepartments.size();
            final String[] labels = new String[size];
            boolean[] checkedItems = new boolean[size];
            // labels[] - Array of strings containing the list of departments
            // checkedItems[] - Array of booleans to keep track of the selected state of each department
            for (int i = 0; i < size; i++) {
                Department dpt = finalDepartments.get(i);
                labels[i] = dpt.toString();
                // Rows whose Department is already selected start checked; contains uses
                // Department.equals, including for entries rebuilt from stored identifiers and
                // labels.
                if (!departmentsSelected.isEmpty()) {
                    // Mark if already selected
                    checkedItems[i] = departmentsSelected.contains(dpt);
                }
            }
            // Updates departmentsSelected live as rows change. A check adds the department only
            // while fewer than four are held and it is not already present; for example, with four
            // held, checking a fifth row leaves the list at four.
            builder.setMultiChoiceItems(labels, checkedItems, (dialog, which, isChecked) -> {
                // Guards the index before reading the snapshot, so an out-of-range which value is
                // ignored.
                if (which >= 0 && which < finalDepartments.size()) {
                    Department selectedDepartment = finalDepartments.get(which);
                    if (isChecked) {
                        if (departmentsSelected.size() < 4) {
                            if (!departmentsSelected.contains(selectedDepartment)) {
                                // Add to the selection
                                departmentsSelected.add(selectedDepartment);
                            } else {
                                // Alert that already selected
                                ViewUtils.alert(getString(R.string.searchNbLimitCountries));
                                ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                            }
                        } // Otherwise, the maximum number of selection is reached
                    } else {
                        // Remove from the selection
                        departmentsSelected.remove(selectedDepartment);
                    }
                }
            });
            // OK applies the display: the hint when nothing is selected, otherwise the labels
            // joined with a comma and a space, such as "A, B" for two departments, after trimming
            // from the end down to four.
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                // Display departments selected
                if (departmentsSelected.isEmpty()) {
                    textDepartment.setText(getString(R.string.searchNbMaxDepartments));
                } else {
                    // You need to ensure that the list of selected departments doesn't exceed the allowed limit of 4
                    if (departmentsSelected.size() > 4) {
                        // Limit the selected items in the list
                        while (departmentsSelected.size() > 4) {
                            // Remove last item
                            departmentsSelected.remove(departmentsSelected.size() - 1);
                        }
                    }
                    // Continue with displaying the updated selection
                    ArrayList<String> labelsTmp = new ArrayList<>();
                    for (Department dpt : departmentsSelected) {
                        labelsTmp.add(dpt.getLabel());
                    }
                    textDepartment.setText(TextUtils.join(", ", labelsTmp));
                }
            });
            // Cancel option
            builder.setNegativeButton(getString(R.string.cancel), null);
            // Create and display the AlertDialog
            AlertDialog dialog = builder.create();
            // Since picks reach departmentsSelected as rows are clicked, Cancel, which has no
            // listener, only closes the dialog; textDepartment keeps its earlier text.
            dialog.show();
        }
    }

    /**
     * Restores every widget from AppPreferences and writes nothing back; it runs after a country
     * fetch, so countryAdapter exists when the stored country is looked up.
     */
    private void loadSearchForm() {
        // Gender
        String sexPreferences = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_SEX");
        int sex;
        try {
            // The sex is stored as a string; an empty or unparsable value falls back to
            // USER_SEX_UNDEFINED.
            sex = !TextUtils.isEmpty(sexPreferences) ? Integer.parseInt(sexPreferences) : Constants.USER_SEX_UNDEFINED;
        } catch (NumberFormatException e) {
            sex = Constants.USER_SEX_UNDEFINED;
        }
        // Anything other than man or woman, including the both value saveSearchForm writes when
        // both buttons are on, selects both gender buttons.
        if (sex == Constants.USER_SEX_MAN) {
            // Men
            buttonGenderMen.setSelected(true);
        } else if (sex == Constants.USER_SEX_WOMAN) {
            // Women
            buttonGenderWomen.setSelected(true);
        } else {
            // Default value
            buttonGenderMen.setSelected(true);
            buttonGenderWomen.setSelected(true);
        }

        // Dating Type
        int datingType = appPreferences.getIntPrefs("PREFERENCES_SERVICE_TYPE");
        int datingTypeCriteria = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_TYPE");
        // Reverses the mapping in saveSearchForm: ALL selects friendship plus fun and serious from
        // the criteria, CHAT selects friendship only, DATING selects fun and serious only. A
        // negative service type leaves these buttons untouched.
        if (datingType > -1) {
            if (datingType == Constants.SERVICE_TYPE_ALL) {
                // Update Button Friendship
                buttonDatingTypeFriendship.setSelected(true);
                // Update Buttons Serious/Fun
                if (datingTypeCriteria == Constants.DATING_INFORMATIONS_TYPE_ALL) {
                    // Both options
                    buttonDatingTypeFun.setSelected(true);
                    buttonDatingTypeSerious.setSelected(true);
                } else {
                    // Update Button Fun
                    buttonDatingTypeFun.setSelected(datingTypeCriteria == Constants.DATING_INFORMATIONS_TYPE_FUN);
                    // Update Button Serious
                    buttonDatingTypeSerious.setSelected(datingTypeCriteria == Constants.DATING_INFORMATIONS_TYPE_SERIOUS);
                }
            } else if (datingType == Constants.SERVICE_TYPE_CHAT) {
                // Update Button Friendship
                buttonDatingTypeFriendship.setSelected(true);
            } else if (datingType == Constants.SERVICE_TYPE_DATING) {
                // Update Serious/Fun
                if (datingTypeCriteria == Constants.DATING_INFORMATIONS_TYPE_ALL) {
                    // Both options
                    buttonDatingTypeFun.setSelected(true);
                    buttonDatingTypeSerious.setSelected(true);
                } else {
                    // Update Button Fun
                    buttonDatingTypeFun.setSelected(datingTypeCriteria == Constants.DATING_INFORMATIONS_TYPE_FUN);
                    // Update Button Serious
                    buttonDatingTypeSerious.setSelected(datingTypeCriteria == Constants.DATING_INFORMATIONS_TYPE_SERIOUS);
                }
            }
        }

        // Distance
        int distanceMinPref = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE") > 0
                ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE")
                : Constants.DISTANCE_MIN;
        int distanceMaxPref = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE") > 0
                ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE")
                : Constants.DISTANCE_MAX;
        // Stored distances are 1000 times the slider value. A zero or missing value falls back to
        // the constant, and each end is clamped to DISTANCE_MIN..DISTANCE_MAX before dividing; for
        // example, a stored 25000 and 150000 give a slider range of 25-150.
        int distanceMin = Math.max(distanceMinPref, Constants.DISTANCE_MIN) / 1000;
        int distanceMax = Math.min(distanceMaxPref, Constants.DISTANCE_MAX) / 1000;
        rangeSliderDistance.setValues((float) distanceMin, (float) distanceMax);
        textDistanceValue.setText(distanceMin + "-" + distanceMax + " " + getString(R.string.searchDistanceSuffix));
        // Distance mode is restored only when coarse location is granted and GPS is on; otherwise
        // the radio is unchecked and the layout hidden even if the preference is true.
        boolean byDistance = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
        if (byDistance) {
            if (getActivity() != null && PermissionUtils.isSelfPermissionGranted(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) && gpsActivated) {
                layoutLocalizationByDistance.setVisibility(View.VISIBLE);
                radioByDistance.setChecked(true);
                layoutLocalizationByCountry.setVisibility(View.GONE);
                radioByCountry.setChecked(false);
            } else {
                layoutLocalizationByDistance.setVisibility(View.GONE);
                radioByDistance.setChecked(false);
            }
        } else {
            layoutLocalizationByDistance.setVisibility(View.GONE);
            radioByDistance.setChecked(false);
        }
        boolean byCountry = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT");
        String countryIos3 = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
        String countryLabel = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
        String departmentIdentifier = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
        String departmentLabel = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
        // By-country is applied after distance, so if both flags are stored, country mode wins and
        // hides the distance layout.
        if (byCountry) {
            layoutLocalizationByCountry.setVisibility(View.VISIBLE);
            radioByCountry.setChecked(true);
            layoutLocalizationByDistance.setVisibility(View.GONE);
            radioByDistance.setChecked(false);
            // Selection of country in the adapter
            if (countryAdapter != null && !TextUtils.isEmpty(countryLabel)) {
                int index = countryAdapter.getPosition(countryLabel);
                if (index >= 0) {
                    spinnerCountry.setSelection(index);
                }
                this.countrySelected = new Country(countryIos3, countryLabel);
            }
            // Update labels of departments
            if (!TextUtils.isEmpty(departmentLabel) && !TextUtils.isEmpty(departmentIdentifier)) {
                // Display the saved value
                textDepartment.setText(departmentLabel);
                // Using saved identifiers
                String[] labels = departmentLabel.split(",");
                String[] identifiers = departmentIdentifier.split(",");
                // Labels and identifiers were saved comma-joined in the same order; here they are
                // split and paired by index up to the shorter array. For example, "A,B" with "1,2"
                // gives Department("1","A") and Department("2","B").
                int minLength = Math.min(labels.length, identifiers.length);
                departmentsSelected.clear();
                for (int i = 0; i < minLength; i++) {
                    departmentsSelected.add(new Department(identifiers[i], labels[i]));
                }
            } else {
                // Hint
                textDepartment.setText(getString(R.string.searchNbMaxDepartments));
            }
        } else {
            layoutLocalizationByCountry.setVisibility(View.GONE);
            radioByCountry.setChecked(false);
        }

        // Age
        int ageMinPref = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MINAGE") : Constants.SEARCH_MIN_AGE;
        int ageMaxPref = appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") > 0 ? appPreferences.getIntPrefs("PREFERENCES_CRITERIA_MAXAGE") : Constants.SEARCH_MAX_AGE;
        // Each bound falls back to its constant when the stored value is zero or missing, then is
        // clamped into SEARCH_MIN_AGE..SEARCH_MAX_AGE, so a stored minimum below the floor is
        // raised to it.
        int ageMin = Math.max(ageMinPref, Constants.SEARCH_MIN_AGE);
        int ageMax = Math.min(ageMaxPref, Constants.SEARCH_MAX_AGE);
        rangeSliderAge.setValues((float) ageMin, (float) ageMax);
        textAgeValue.setText(ageMin + "-" + ageMax + " " + getString(R.string.searchAgeSuffix));

        // With Media
        buttonWithMediaPicture.setSelected(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE"));
        buttonWithMediaAlbum.setSelected(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS"));

        // Only online (for VIP users only)
        layoutOnlyOnline.setVisibility(manager.isVIPUser() ? View.VISIBLE : View.INVISIBLE);
        switchOnlyOnline.setChecked(appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE"));

        // Only registered (shown only when free access is allowed)
        String freeAccessAllowed = getString(R.string.freeAccessAllowed);
        // The same visibility rule as in initComponents, here without the try/catch around the
        // resource lookup.
        layoutOnlyRegistered.setVisibility("true".equalsIgnoreCase(freeAccessAllowed) ? View.VISIBLE : View.GONE);
        // The only-registered switch is driven by the ONLY_VIP preference key.
        boolean onlyVip = appPreferences.getBooleanPrefs("PREFERENCES_CRITERIA_ONLY_VIP");
        switchOnlyRegistered.setChecked(onlyVip);

        // Nickname
        String nickname = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_NICKNAME");
        // An empty stored value leaves the field's current text as it is.
        if (!TextUtils.isEmpty(nickname)) {
            editTextPseudo.setText(nickname);
        }

        // keyword
        String keyword = appPreferences.getStringPrefs("PREFERENCES_CRITERIA_KEYWORD");
        if (!TextUtils.isEmpty(keyword)) {
            editTextKeyword.setText(keyword);
        }
    }

    /**
     * Returns the first country whose label matches case-insensitively; entries with a null label
     * are skipped, and a null or empty label, no list or no match gives null.
     */
    private Country getCountryByCountryLabel(String countryLabel) {
        if (countries != null) {
            if (countryLabel != null && !countryLabel.isEmpty()) {
                Optional<Country> countryOptional = countries.stream().filter(country -> country.getLabel() != null && country.getLabel().equalsIgnoreCase(countryLabel)).findFirst();
                return countryOptional.orElse(null);
            }
        }
        return null;
    }

    /**
     * Each click flips the button's selected state, which is the only record these choices have;
     * saveSearchForm reads it, and loadSearchForm and resetSearchForm set it.
     */
    private void setupMaterialButtonsBehavior(List<MaterialButton> buttons) {
        if (buttons != null) {
            for (MaterialButton button : buttons) {
                button.setOnClickListener(view -> {
                    button.setSelected(!button.isSelected());
                });
            }
        }
    }

    /**
     * Wires every listener; it needs the views bound by initComponents and stores the slider
     * listeners so onDestroyView can remove them.
     */
    private void onClickListener() {
        // Labels the age range from the slider values truncated to int, falling back to the
        // constants if a value is missing; for example, values 25.0 and 40.0 show "25-40" followed
        // by the age suffix.
        ageChangeListener = (slider, value, fromUser) -> {
            List<Float> progressValues = slider.getValues();
            int newMin = progressValues != null && progressValues.size() > 0 ? progressValues.get(0).intValue() : Constants.SEARCH_MIN_AGE;
            int newMax = progressValues != null && progressValues.size() > 1 ? progressValues.get(1).intValue() : Constants.SEARCH_MAX_AGE;
            textAgeValue.setText(newMin + "-" + newMax + " " + getString(R.string.searchAgeSuffix));
        };
        rangeSliderAge.addOnChangeListener(ageChangeListener);
        // Checking distance runs checkPermission, which may uncheck the radio again. Unchecking,
        // whether by the user or by the by-country listener, hides the distance layout.
        radioByDistance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                checkPermission();
            } else {
                layoutLocalizationByDistance.setVisibility(View.GONE);
            }
        });
        // Same labelling as the age slider, in slider units; values 10.0 and 120.0 show "10-120"
        // followed by the distance suffix.
        distanceChangeListener = (slider, value, fromUser) -> {
            List<Float> progressValues = slider.getValues();
            int newMin = progressValues != null && progressValues.size() > 0 ? progressValues.get(0).intValue() : Constants.DISTANCE_MIN;
            int newMax = progressValues != null && progressValues.size() > 1 ? progressValues.get(1).intValue() : Constants.DISTANCE_MAX;
            textDistanceValue.setText(newMin + "-" + newMax + " " + getString(R.string.searchDistanceSuffix));
        };
        rangeSliderDistance.addOnChangeListener(distanceChangeListener);

        // Turning country mode on shows its layout and unchecks distance, whose listener hides the
        // distance layout. If a country is chosen and found in the adapter, the spinner moves to
        // it; otherwise the first loaded country becomes current and its departments load.
        radioByCountry.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                layoutLocalizationByCountry.setVisibility(View.VISIBLE);
                radioByCountry.setChecked(true);
                layoutLocalizationByDistance.setVisibility(View.GONE);
                radioByDistance.setChecked(false);
                if (countryAdapter != null && countrySelected != null) {
                    int position = countryAdapter.getPosition(countrySelected.getLabel());
                    if (position >= 0) {
                        spinnerCountry.setSelection(position);
                    }
                } else if (countries != null && !countries.isEmpty()) {
                    countrySelected = countries.get(0);
                    loadDepartments();
                }
            } else {
                layoutLocalizationByCountry.setVisibility(View.GONE);
            }
        });

        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The row's label is mapped back to a Country by label, because the adapter holds
                // only strings.
                String countryLabel = parent.getItemAtPosition(position).toString();
                Country newCountrySelected = getCountryByCountryLabel(countryLabel);
                // Check if the selected country is different from the current one
                if (countrySelected != null && !countrySelected.equals(newCountrySelected)) {
                    // The selected country is different, so we clear the selected departments
                    departmentsSelected.clear();
                    // Update countrySelected
                    countrySelected = newCountrySelected;
                }
                // Departments are reloaded on each selection event so the picker matches the
                // current country.
                loadDepartments();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The dialog needs an attached fragment for getActivity() and getString, hence the isAdded
        // check.
        textDepartment.setOnClickListener(v -> {
            // Make sure that the fragment is added before displaying the dialog
            if (isAdded()) {
                departmentAlertDialog();
            }
        });

        // Validate form
        buttonValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close keyboard if opened
                KeyboardUtils.close(editTextPseudo);
                KeyboardUtils.close(editTextKeyword);

                // Update search form in settings
                saveSearchForm();

                // Launch the UserFragment search
                if (isAdded() && getActivity() != null) {
                    Fragment fragment = UsersFragment.newInstance();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    try {
                        // Replacing with a back-stack entry lets Back return to this form. commit
                        // throws IllegalStateException once the activity state is saved, so the
                        // same transaction is rebuilt and committed with commitAllowingStateLoss.
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                .replace(R.id.content_frame, fragment).addToBackStack(null)
                                .commit();
                    } catch (IllegalStateException e) {
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                .replace(R.id.content_frame, fragment).addToBackStack(null)
                                .commitAllowingStateLoss();
                    }
                    ((MenuActivity) getActivity()).incrCounterAction();
                }
            }
        });
    }

    /**
     * Save the search form to preferences
     */
    private void saveSearchForm() {
        // Gender
        if (manager.isAppOnlyForMan()) {
            // Men
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(Constants.USER_SEX_MAN));
            // In a men-only app the sex is always saved as man, and the dating-gender key is set
            // to "0".
            appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DATING_GENDER", Integer.toString(0));
        } else {
            // Both buttons on gives BOTH, one button gives that sex, and none gives UNDEFINED;
            // loadSearchForm shows both UNDEFINED and BOTH as both buttons selected.
            if (buttonGenderWomen.isSelected() && buttonGenderMen.isSelected()) {
                // All
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(Constants.USER_SEX_BOTH));
            } else if (buttonGenderMen.isSelected()) {
                // Men
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(Constants.USER_SEX_MAN));
            } else if (buttonGenderWomen.isSelected()) {
                // Women
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(Constants.USER_SEX_WOMAN));
            } else {
                // Default value
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_SEX", Integer.toString(Constants.USER_SEX_UNDEFINED));
            }
        }

        // Age
        int minAge = rangeSliderAge.getValues().get(0).intValue();
        // The slider thumbs are saved as truncated ints, index 0 as the minimum and index 1 as the
        // maximum.
        int maxAge = rangeSliderAge.getValues().get(1).intValue();
        appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MINAGE", minAge);
        appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MAXAGE", maxAge);

        // Distance -> by distance
        if (!gpsActivated) {
            // Without GPS the distance criteria are cleared whatever the radio shows.
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");
        } else if (radioByDistance.isChecked()) {
            // Update
            appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_BYDISTANCE", true);
            int minDistance = rangeSliderDistance.getValues().get(0).intValue();
            int maxDistance = rangeSliderDistance.getValues().get(1).intValue();
            // Slider values are multiplied by 1000, the inverse of loadSearchForm; a slider
            // minimum of 25 is stored as 25000.
            appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MINDISTANCE", minDistance * 1000);
            appPreferences.setIntPrefs("PREFERENCES_CRITERIA_MAXDISTANCE", maxDistance * 1000);
        } else {
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYDISTANCE");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MINDISTANCE");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_MAXDISTANCE");
        }

        // Distance -> By country
        if (radioByCountry.isChecked()) {
            // In country mode the country is saved when chosen and otherwise removed, and
            // departments are saved as two parallel comma-joined strings.
            appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT", true);
            if (countrySelected != null) {
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL", countrySelected.getLabel());
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3", countrySelected.getIsoApha3Code());
            } else {
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_IOS3");
            }
            if (!departmentsSelected.isEmpty()) {
                // Each entry gets a trailing comma that is trimmed after the loop; identifiers "1"
                // and "2" become "1,2".
                StringBuilder departmentIdentifiers = new StringBuilder();
                StringBuilder departmentLabels = new StringBuilder();
                for (Department department : departmentsSelected) {
                    departmentIdentifiers.append(department.getIdentifier()).append(",");
                    departmentLabels.append(department.getLabel()).append(",");
                }
                // Remove the last coma
                if (departmentIdentifiers.length() > 0) {
                    departmentIdentifiers.setLength(departmentIdentifiers.length() - 1);
                }
                if (departmentLabels.length() > 0) {
                    departmentLabels.setLength(departmentLabels.length() - 1);
                }
                // Save
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER", departmentIdentifiers.toString());
                appPreferences.setStringPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL", departmentLabels.toString());
            } else {
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
            }
        } else {
            // Clear
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_BYCOUNTRYANDDPT");
            // Leaving country mode drops the flag, the country label and both department strings.
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_COUNTRY_LABEL");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_IDENTIFIER");
            appPreferences.clearPrefs("PREFERENCES_CRITERIA_DEPARTMENT_LABEL");
        }

        // Dating type
        if (buttonDatingTypeFriendship.isSelected()) {
            // With friendship on, service type ALL is saved, with criteria ALL, FUN or SERIOUS
            // from the other two buttons; friendship alone saves CHAT with criteria 0. Without
            // friendship, DATING is saved with the matching criteria, and nothing selected clears
            // both keys.
            if (buttonDatingTypeFun.isSelected() && buttonDatingTypeSerious.isSelected()) {
                // Friendship (1&2 -> Add Serious & Fun)
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", Constants.SERVICE_TYPE_ALL);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", Constants.DATING_INFORMATIONS_TYPE_ALL);
            } else if (buttonDatingTypeFun.isSelected()) {
                // Friendship (1&2 -> Add Fun)
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", Constants.SERVICE_TYPE_ALL);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", Constants.DATING_INFORMATIONS_TYPE_FUN);
            } else if (buttonDatingTypeSerious.isSelected()) {
                // Friendship (1&2 -> Add Serious)
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", Constants.SERVICE_TYPE_ALL);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", Constants.DATING_INFORMATIONS_TYPE_SERIOUS);
            } else {
                // Friendship
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", Constants.SERVICE_TYPE_CHAT);
                // loadSearchForm ignores the criteria for CHAT, so 0 only fills the key.
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", 0);
            }
        } else {
            if (buttonDatingTypeFun.isSelected() && buttonDatingTypeSerious.isSelected()) {
                // Date (buttonDatingTypeFun et buttonDatingTypeSerious)
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", Constants.SERVICE_TYPE_DATING);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", Constants.DATING_INFORMATIONS_TYPE_ALL);
            } else if (buttonDatingTypeFun.isSelected()) {
                // Date (buttonDatingTypeFun)
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", Constants.SERVICE_TYPE_DATING);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", Constants.DATING_INFORMATIONS_TYPE_FUN);
            } else if (buttonDatingTypeSerious.isSelected()) {
                // Date (buttonDatingTypeSerious)
                appPreferences.setIntPrefs("PREFERENCES_SERVICE_TYPE", Constants.SERVICE_TYPE_DATING);
                appPreferences.setIntPrefs("PREFERENCES_CRITERIA_TYPE", Constants.DATING_INFORMATIONS_TYPE_SERIOUS);
            } else {
                // By default (all)
                appPreferences.clearPrefs("PREFERENCES_SERVICE_TYPE");
                // With no dating button selected both keys are removed, so loadSearchForm leaves
                // all three buttons untouched.
                appPreferences.clearPrefs("PREFERENCES_CRITERIA_TYPE");
            }
        }

        // With media
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_PROFIL_PICTURE", buttonWithMediaPicture.isSelected());
        // The media buttons' selected states are saved directly as booleans.
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_NLY_WITH_ALBUMS", buttonWithMediaAlbum.isSelected());
        // Only online
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_ONLY_ONLINE", switchOnlyOnline.isChecked());
        // Only registered
        appPreferences.setBooleanPrefs("PREFERENCES_CRITERIA_ONLY_VIP", switchOnlyRegistered.isChecked());

        // Nickname
        String login = !TextUtils.isEmpty(editTextPseudo.getText()) ? editTextPseudo.getText().toString() : null;
        // An empty field saves null; on the next load the empty value leaves the text field as it
        // is.
        appPreferences.setStringPrefs("PREFERENCES_CRITERIA_NICKNAME", login);

        // Keyword
        String keyword = !TextUtils.isEmpty(editTextKeyword.getText()) ? editTextKeyword.getText().toString() : null;
        appPreferences.setStringPrefs("PREFERENCES_CRITERIA_KEYWORD", keyword);

        // Update firebase analytics
        if (getActivity() instanceof MenuActivity) {
            // The analytics event reads the criteria from appPreferences, so it must come after
            // all the writes above.
            AnalyticsUtils.trackSearchCriteriaEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), appPreferences);
        }
    }

    /**
     * Resets only the widgets to defaults and shows a notice; stored preferences change only when
     * the form is validated again.
     */
    private void resetSearchForm() {
        // Reset button gender
        buttonGenderMen.setSelected(false);
        buttonGenderWomen.setSelected(false);
        // Reset range slider age
        rangeSliderAge.setValues(18F, 99F);
        textAgeValue.setText("18-99 " + getString(R.string.searchAgeSuffix));
        // Reset range slider distance
        rangeSliderDistance.setValues(1F, 300F);
        textDistanceValue.setText("1-300 " + getString(R.string.searchDistanceSuffix));
        // Reset radio button and layout by distance
        layoutLocalizationByDistance.setVisibility(View.GONE);
        // Unchecking the radios also runs their listeners' else branches, which hide the layouts
        // again.
        radioByDistance.setChecked(false);
        // Reset localization country
        countrySelected = null;
        // The spinner is moved to the first row only when the adapter has entries.
        if (countryAdapter != null && countryAdapter.getCount() > 0) {
            spinnerCountry.setSelection(0);
        }
        // Reset departmentsSelected
        departmentsSelected.clear();
        textDepartment.setText(getString(R.string.searchNbMaxDepartments));
        // Reset localization by country
        layoutLocalizationByCountry.setVisibility(View.GONE);
        radioByCountry.setChecked(false);
        // Reset dating type
        buttonDatingTypeFriendship.setSelected(false);
        buttonDatingTypeSerious.setSelected(false);
        buttonDatingTypeFun.setSelected(false);
        // Reset with media
        buttonWithMediaPicture.setSelected(false);
        buttonWithMediaAlbum.setSelected(false);
        // Reset only online
        switchOnlyOnline.setChecked(false);
        // Reset only registered
        switchOnlyRegistered.setChecked(false);
        editTextPseudo.setText("");
        // The hints are set again after the text is cleared so the empty fields show their prompt.
        editTextPseudo.setHint(getString(R.string.searchLogin));
        editTextKeyword.setText("");
        editTextKeyword.setHint(getString(R.string.searchKeyWord));
        // Notification 
        ViewUtils.alert(getString(R.string.resetForm));
    }

    /**
     * Three outcomes: permission granted with GPS on turns distance mode on and country mode off;
     * permission granted with GPS off shows the activation dialog and keeps distance off; no
     * permission starts a request and keeps distance off for now.
     */
    private void checkPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (PermissionUtils.isSelfPermissionGranted(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (gpsActivated) {
                layoutLocalizationByDistance.setVisibility(View.VISIBLE);
                radioByDistance.setChecked(true);
                layoutLocalizationByCountry.setVisibility(View.GONE);
                radioByCountry.setChecked(false);
            } else {
                Dialogs.gpsActivationDialog(activity, getString(R.string.gpsActivationRequiredTitle),
                        getString(R.string.gpsActivationRequiredText));
                // Unchecking here re-enters the radio listener's else branch, which only hides the
                // layout, so the calls do not loop.
                radioByDistance.setChecked(false);
                layoutLocalizationByDistance.setVisibility(View.GONE);
            }
        } else {
            // The request is made with the flags shown; until a result arrives the radio stays
            // unchecked.
            PermissionUtils.requestCoarseLocationPermission(activity, 1, false, false, true);
            radioByDistance.setChecked(false);
            layoutLocalizationByDistance.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a permission outcome to this form: granted with GPS turns distance mode on; granted
     * without GPS only shows the activation dialog; denied turns distance off and requests again
     * with different flags.
     */
    public void updateViewAfterPermissionRequest(boolean permissionAllowed) {
        if (permissionAllowed) {
            if (gpsActivated) {
                layoutLocalizationByDistance.setVisibility(View.VISIBLE);
                radioByDistance.setChecked(true);
                layoutLocalizationByCountry.setVisibility(View.GONE);
                radioByCountry.setChecked(false);
            } else {
                if (getActivity() != null) {
                    Dialogs.gpsActivationDialog(getActivity(), getString(R.string.gpsActivationRequiredTitle),
                            getString(R.string.gpsActivationRequiredText));
                }
            }
        } else {
            layoutLocalizationByDistance.setVisibility(View.GONE);
            radioByDistance.setChecked(false);
            if (getActivity() != null) {
                PermissionUtils.requestCoarseLocationPermission(getActivity(), 1, true, true, true);
            }
        }
    }

    /**
     * Both fields are checked for null because this can run after onDestroyView has cleared them.
     */
    public void updateViewAfterCancelLocationPermissionRationaleDialog() {
        if (layoutLocalizationByDistance != null) {
            layoutLocalizationByDistance.setVisibility(View.GONE);
        }
        if (radioByDistance != null) {
            radioByDistance.setChecked(false);
        }
    }
}
