/*
 * Shows a single-choice list of countries and broadcasts the one the user confirms. The country
 * passed at creation is only used to pre-check the row with the same ISO alpha-3 code.
 * onCreateView binds the views, creates a main-looper handler, disables OK and starts a background
 * thread. That thread asks the Manager to fetch countries only when its list is null or empty,
 * then posts a message. Its arg1 tells the handler to re-enable OK, hide the spinner and rebuild
 * the list. A tap stores the country in selectedCountry. OK broadcasts it, when set, and
 * dismisses.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchCountryDialogFragment extends DialogFragment{

    /**
     * Carried in Message.arg1, not in what, and checked by the handler.
     */
    private static final int MSG_TYPE_END_LOAD_COUNTRIES = 1;

    private Handler handlerMessage;
    private Manager manager;

    private ProgressBar progressBarWait;
    private TextView buttonOk;
    private ListView listViewCountries;

    private ArrayList<Country> countries;
    /**
     * The country OK broadcasts; set by a tap or by the pre-selection in updateView.
     */
    private Country selectedCountry;
    /**
     * The previously chosen country from the arguments, used only to pre-check a row.
     */
    private Country searchSelectedCountry;

    /**
     * Permet d'init les composants
     * @param v La vue en question
     */
    private void initComponents(View v){
        listViewCountries = v.findViewById(R.id.listViewCountries);

        TextView textViewSearchCountryTitle = v.findViewById(R.id.textViewSearchCountryTitle);
        buttonOk = v.findViewById(R.id.buttonOk);

        textViewSearchCountryTitle.setText(ChatApplication.getInstance().getString(R.string.textViewSearchCountryTitle));
        buttonOk.setText(ChatApplication.getInstance().getString(R.string.validate));

        progressBarWait = v.findViewById(R.id.progressBarWait);

        // Applies the app typeface to the title and the OK button.
        List<TextView> textViewList = Arrays.asList(textViewSearchCountryTitle, buttonOk);
        ArrayList<TextView> textViewArrayList = new ArrayList<>(textViewList);
        ViewUtils.updateTypeFace(textViewArrayList);
        textViewArrayList.clear();
    }

    /**
     * Permet d'instancier le handler
     */
    private void initHandlerMessage(){
        handlerMessage = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The buttonOk check ignores a message that arrives after onDestroyView has nulled
                // the views.
                if (msg.arg1 == MSG_TYPE_END_LOAD_COUNTRIES && buttonOk != null) {
                    buttonOk.setEnabled(true);
                    ViewUtils.activeProgressBar(progressBarWait, false);
                    updateView();
                }
            }
        };
    }

    /**
     * Permet de charger la liste des pays
     */
    private void loadCountries(){
        // OK stays disabled until the list is built, so it cannot broadcast before loading ends.
        buttonOk.setEnabled(false);
        ViewUtils.activeProgressBar(progressBarWait, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The list already held by the manager is reused; a fetch happens only when it
                    // is null or empty.
                    if(manager.getCountryList() == null || manager.getCountryList().isEmpty())
                        manager.getCountries();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Read outside the try, so after a failed fetch whatever the manager holds is
                // used, and updateView copes with null.
                countries = manager.getCountryList();
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_END_LOAD_COUNTRIES;
                sendMessage(msg);
            }
        }).start();
    }

    /**
     * Permet de retourner une nouvelle instance du DialogFragment
     * @return La nouvelle instance
     */
    public static SearchCountryDialogFragment newInstance(Country country){
        SearchCountryDialogFragment frag = new SearchCountryDialogFragment();

        Bundle b = new Bundle();
        // The same key is read back in onCreate and used as the broadcast extra.
        b.putParcelable("SEARCH_COUNTRY_SELECTED", country);
        frag.setArguments(b);

        return frag;
    }

    /**
     * Permet d'init les listeners
     */
    private void onClickListener(){
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcast du pays sélectionné
                Intent i = new Intent("com.m123.chat.android.library.SearchCountryInfosEvent");
                // With no selection the broadcast is still sent, just without the country extra.
                if(selectedCountry != null)
                    i.putExtra("SEARCH_COUNTRY_SELECTED", selectedCountry);
                if (getActivity() != null) {
                    getActivity().sendBroadcast(i);
                }

                try{
                    dismiss();
                } catch (Exception e){}
            }
        });
    }

    /**
     * Permet de mettre à jour la vue
     */
    private void updateView(){
        List<String> countryList = new ArrayList<>();
        // A null list yields an empty adapter rather than a failure.
        if(countries != null)
        for(Country c : countries){
            countryList.add(c.getLabel());
        }

        if (getActivity() != null) {
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_single_choice, countryList);
            listViewCountries.setAdapter(adapter);
            listViewCountries.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // On sélectionne le pays déjà choisi si besoin
            if(searchSelectedCountry != null && searchSelectedCountry.getIsoApha3Code() != null
                    && countries != null && !countries.isEmpty()){
                for(int i = 0; i < countries.size(); i ++){
                    Country c = countries.get(i);

                    // Matches ISO alpha-3 codes ignoring case, so "fra" matches "FRA", and skips
                    // rows with a missing or empty label. The loop does not break, so if several
                    // rows match, the last one stays selected.
                    if(c != null && c.getLabel() != null && !c.getLabel().isEmpty() && c.getIsoApha3Code().equalsIgnoreCase(searchSelectedCountry.getIsoApha3Code())){
                        selectedCountry = c;
                        listViewCountries.setSelection(i);
                        listViewCountries.setItemChecked(i, true);
                    }
                }
            }
        }

        // Evenement lors du clic sur un item
        listViewCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCountry = countries.get(position);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null)
            searchSelectedCountry = getArguments().getParcelable("SEARCH_COUNTRY_SELECTED");

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException ignored) {
        }

        View view = inflater.inflate(R.layout.dialog_fragment_search_country, container);

        initComponents(view);
        initHandlerMessage();
        loadCountries();
        onClickListener();

        return view;
    }

    @Override
    public void onDestroy() {
        // Messages posted by a loader still running after this are dropped by sendMessage.
        handlerMessage = null;

        if(countries != null)
            countries.clear();

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Clears queued messages before the views are nulled below.
        if(handlerMessage != null)
            handlerMessage.removeCallbacksAndMessages(null);

        if(buttonOk != null)
            buttonOk.setOnClickListener(null);

        buttonOk = null;
        progressBarWait = null;
        listViewCountries = null;

        super.onDestroyView();
    }

    /**
     * Envoie un message au handler
     * @param msg Le message à envoyer
     */
    public void sendMessage(final Message msg){
        // Posting is a no-op once the handler has been cleared in onDestroy.
        if(handlerMessage != null)
            handlerMessage.sendMessage(msg);
    }
}
