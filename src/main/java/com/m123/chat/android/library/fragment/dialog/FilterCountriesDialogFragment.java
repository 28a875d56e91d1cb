/*
 * Shows a dialog that lists countries as check boxes so the user can choose which ones to filter
 * on, then broadcasts the chosen list. It starts from the countries passed to newInstance as
 * already selected. It reads the manager's country list and, if that list is empty, fetches it on
 * a background thread. When the thread ends it posts a message to a handler on the main looper,
 * which re-enables the validate button, hides the progress bar and builds one check box per
 * country. Pressing validate sends countriesFiltered as an intent extra under
 * "LIST_COUNTRIES_FILTERED" and dismisses the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.a;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterCountriesDialogFragment extends DialogFragment {

    /**
     * Marker placed in Message.arg1 when loading ends; updateView(Message) acts only on this
     * value.
     */
    private static final int MSG_TYPE_LOAD_COUNTRIES_ENDED = 1;

    private Manager manager;

    private LinearLayout linearLayoutFilterContent;
    private TextView buttonFilterCountry;
    private ProgressBar progressBarFilter;

    /**
     * Full list shown as check boxes; the loader thread writes it and updateView() reads it on the
     * main thread.
     */
    private ArrayList<Country> countries;
    /**
     * Countries the user has ticked; seeded from the arguments in onCreate and sent back on
     * validate.
     */
    private ArrayList<Country> countriesFiltered = new ArrayList<>();

    private WeakRefHandler weakRefHandler;

    /**
     * Returns the handler built by initHandler, so initHandler must run before loadCountries, as
     * onCreateView does.
     */
    private Handler getHandler() {
        return weakRefHandler;
    }

    private void initComponents(View view) {
        linearLayoutFilterContent = view.findViewById(R.id.linearLayoutFilterContent);
        TextView textViewFilterCountryTitle = view.findViewById(R.id.textViewFilterCountryTitle);
        buttonFilterCountry = view.findViewById(R.id.buttonFilterCountry);
        progressBarFilter = view.findViewById(R.id.progressBarFilter);

        //Modification du style des labels et boutons
        a.a(ChatApplication.getInstance(), R.string.textViewSearchCountryTitle, 0,
                textViewFilterCountryTitle);
        buttonFilterCountry.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.validate), HtmlCompat.FROM_HTML_MODE_LEGACY));

        List<TextView>listTextView = Arrays.asList(textViewFilterCountryTitle,buttonFilterCountry);
        ArrayList<TextView> fieldsTypeface = new ArrayList<>(listTextView);
        ViewUtils.updateTypeFace(fieldsTypeface);
        fieldsTypeface.clear();
    }
    
    /**
     * A second onCreateView keeps the existing handler and only repoints its weak reference to
     * this fragment.
     */
    private void initHandler(){
        if(weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }

    }

    private void loadCountries() {
        // Takes the cached list first so the thread can skip the fetch when it already has
        // entries.
        countries = manager.getCountryList();

        // The button stays disabled and the progress bar visible until the handler receives the
        // end message.
        buttonFilterCountry.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarFilter, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetches only when the cached list is null or empty; even after an exception
                    // the message below is still sent, so the dialog leaves its loading state.
                    if (countries == null || countries.size() == 0) {
                        // load countries
                        manager.getCountries();
                        countries = manager.getCountryList();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Sending through the handler moves the result back to the main looper, where
                // views may be changed.
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_LOAD_COUNTRIES_ENDED;
                getHandler().sendMessage(msg);
            }
        }).start();
    }

    /**
     * Create a new instance of {@link FilterCountriesDialogFragment}
     *
     * @param alreadyFilteredCountries countries already selected in the filter
     * @return the new dialog fragment
     */
    public static FilterCountriesDialogFragment newInstance(ArrayList<Country> alreadyFilteredCountries) {
        FilterCountriesDialogFragment filterCountriesDialogFragment = new FilterCountriesDialogFragment();
        Bundle bundle = new Bundle();
        // Same key that onCreate reads and that the validate broadcast uses for its extra.
        bundle.putParcelableArrayList("LIST_COUNTRIES_FILTERED", alreadyFilteredCountries);
        filterCountriesDialogFragment.setArguments(bundle);
        return filterCountriesDialogFragment;
    }

    private void onClickListener() {
        buttonFilterCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receivers registered for this action get the ticked list; nothing is sent when
                // the fragment has no activity.
                Intent filterCountryIntent = new Intent("com.m123.chat.android.library.FilterCountriesEvent");
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("LIST_COUNTRIES_FILTERED", countriesFiltered);
                filterCountryIntent.putExtras(bundle);
                if (getActivity() != null)
                    getActivity().sendBroadcast(filterCountryIntent);

                // Any exception thrown by dismiss is ignored, so the click handler always returns
                // normally.
                try {
                    dismiss();
                } catch (Exception e) {
                }
            }
        });
    }

    private void updateView() {
        if (countries != null && countries.size() > 0) {
            // Clearing first keeps a repeated update from adding a second set of rows.
            linearLayoutFilterContent.removeAllViews();
            for (final Country country : countries) {
                if(getActivity() != null){
                    final CheckBox checkBox = new CheckBox(getActivity());
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    checkBox.setPadding(5, 5, 0, 5);
                    checkBox.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(R.color.general_view));
                    checkBox.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_text));
                    checkBox.setLayoutParams(llParams);
                    checkBox.setText(country.getLabel());
                    // Pre-ticks boxes whose country is already selected; contains relies on
                    // Country.equals.
                    if (countriesFiltered != null && countriesFiltered.size() > 0 && countriesFiltered.contains(country)) {
                        checkBox.setChecked(true);
                    }

                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The box has already toggled when onClick runs, so unticking a
                            // selected country removes it and any other click adds it. Example:
                            // ticking a country appends it, and unticking it again removes it.
                            if (!checkBox.isChecked() && countriesFiltered != null && countriesFiltered.size() > 0 && countriesFiltered.contains(country)) {
                                countriesFiltered.remove(country);
                            } else {
                                if (countriesFiltered == null)
                                    countriesFiltered = new ArrayList<>();
                                countriesFiltered.add(country);
                            }

                        }
                    });
                    linearLayoutFilterContent.addView(checkBox);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            // A missing list becomes an empty one so the click handlers can add to it directly.
            countriesFiltered = getArguments().getParcelableArrayList("LIST_COUNTRIES_FILTERED");
            if (countriesFiltered == null)
                countriesFiltered = new ArrayList<>();
        }

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Remove dialog title
        try {
            // Android requires window features to be requested before content is added, which is
            // why the title is removed before inflating.
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }catch (NullPointerException e)
        {
            //do nothing
        }

        View rootView = inflater.inflate(R.layout.dialog_fragment_filter_countries, container);

        // Views must be found before the loader and click listener run, since both use
        // buttonFilterCountry and progressBarFilter.
        initComponents(rootView);

        initHandler();

        loadCountries();

        onClickListener();

        return rootView;
    }

    /**
     * Runs on the main thread; a null message or any other arg1 value is ignored.
     */
    private void updateView(Message msg) {
        if (msg != null)
            if (msg.arg1 == MSG_TYPE_LOAD_COUNTRIES_ENDED) {
                buttonFilterCountry.setEnabled(true);

                ViewUtils.activeProgressBar(progressBarFilter, false);
                updateView();

            }
    }

    /**
     * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment
     * reachable.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<FilterCountriesDialogFragment> weakRef;

        private void setTarget(FilterCountriesDialogFragment caller) {
            weakRef.clear();
            weakRef = new WeakReference<>(caller);

        }

        private WeakRefHandler(FilterCountriesDialogFragment fragment) {
            // Bound to the main looper, so handleMessage runs on the UI thread whatever thread
            // sends the message.
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FilterCountriesDialogFragment filterCountriesDialogFragment = weakRef.get();
            // Hands every message to the fragment's updateView(Message), which filters by arg1.
            filterCountriesDialogFragment.updateView(msg);
        }
    }

}
