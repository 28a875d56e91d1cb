/*
 * Shows a dialog about the user's voice-call credit, either the minutes left or a notice that
 * credit has run out. The report type and the bad-VIP flag come through the arguments.
 * onCreateView builds the views, wires the listeners and then fills the texts, in that order,
 * because initData reads a visibility that initComponents sets. The dialog can send the user to
 * the advantages screen, and a checkbox stores a preference not to show it again. Activity results
 * go first to the activity's helper.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.TextViewUtils;

import java.util.ArrayList;

public class VoiceCreditDialogFragment extends DialogFragment {
	
	private TextView textViewPseudo;
	private TextView textViewVoiceCreditRemaining;
	private TextView textViewSettings;
    private CheckBox checkBoxNotShow;
    
	private Button buttonClose;
	
	private Manager manager;
	private int voiceCreditReportType;
	private boolean badVipAccount;
	
    /**
     * badVipAccount must not be null, because putBoolean takes a primitive and auto-unboxing null
     * throws.
     */
    public static VoiceCreditDialogFragment newInstance(final int voiceCreditReportType, Boolean badVipAccount) {
    	VoiceCreditDialogFragment voiceCreditDialogFragment = new VoiceCreditDialogFragment();
        Bundle b = new Bundle();
        b.putInt("BUNDLE_DATA_VOICE_CREDIT", voiceCreditReportType);
        b.putBoolean("SUBSCRIPTION_BAD_VIP_ACCOUNT", badVipAccount);
        voiceCreditDialogFragment.setArguments(b);
        return voiceCreditDialogFragment;
    }
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
             
        if (getArguments() != null) {
        	voiceCreditReportType = getArguments().getInt("BUNDLE_DATA_VOICE_CREDIT");
        	badVipAccount = getArguments().getBoolean("SUBSCRIPTION_BAD_VIP_ACCOUNT");
        }
        
        // The manager is read here because initComponents and initData both use it when the view
        // is created.
        manager = ChatApplication.getInstance().getManager();
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup root, final Bundle savedInstanceState) {
    	
    	try {
    		if (getDialog() != null && getDialog().getWindow() != null) {
    			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		}
        } catch (NullPointerException e) {
        }

        final View view = inflater.inflate(R.layout.dialog_fragment_voice_credit, root);
        initComponents(view);
        onClickListener();
        initData();
        return view;
    }
	    
    private void initComponents(final View view) {
    	
    	textViewPseudo = (TextView) view.findViewById(R.id.textViewPseudo);
    	textViewVoiceCreditRemaining = (TextView) view.findViewById(R.id.textViewVoiceCreditRemaining);	
    	textViewSettings =  (TextView) view.findViewById(R.id.textViewSettings);

    	final TextView textViewNotShow = (TextView) view.findViewById(R.id.textViewNotShow);
  
    	final ImageView imageViewVoiceCredit = (ImageView) view.findViewById(R.id.imageViewVoiceCredit);
        buttonClose = (Button) view.findViewById(R.id.buttonClose);
        
        checkBoxNotShow = (CheckBox) view.findViewById(R.id.checkBoxNotShow);
        LinearLayout linearLayoutCheckBox = (LinearLayout) view.findViewById(R.id.linearLayoutCheckBox);
        
        // Premium takes precedence over all-options; with neither, the promo image is made
        // invisible but keeps its space.
        if(manager.isOptionPremiumSubscribed()){
        	imageViewVoiceCredit.setImageResource(R.drawable.pack_premium_promo);
        } 
		else if(manager.isAllOptionsSubscriber()){
			imageViewVoiceCredit.setImageResource(R.drawable.pack_voice_promo);
		} 
		else {
			imageViewVoiceCredit.setVisibility(View.INVISIBLE);
		}
        
		// Type 1 is the out-of-credit case: the nickname line keeps its space while the settings
		// link and the checkbox row are removed.
		if(voiceCreditReportType == 1){
			textViewPseudo.setVisibility(View.INVISIBLE);
			textViewSettings.setVisibility(View.GONE);
			linearLayoutCheckBox.setVisibility(View.GONE);
		} 
		else {
    		textViewSettings.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.voiceCreditSettings)));
    	}
        
        /* Change TypeFace */
        ArrayList<TextView> list = new ArrayList<TextView>();
        list.add(textViewPseudo);
        list.add(textViewVoiceCreditRemaining);
        list.add(textViewSettings);
        list.add(textViewNotShow);
        
    	TextViewUtils.updateTypeFace(list);
    	list.clear();
    	/* ********************* */        
    }	
    
    private void initData() {
    	
      	int womanColorHtml = 0;
            					
		// A user sex of 0 takes the man color, and any other value takes the woman color.
		if(manager.getUser().getSex() == 0) womanColorHtml = getResources().getColor(R.color.man_sex);
		else womanColorHtml = getResources().getColor(R.color.woman_sex);
		
		// Skipped for type 1, because initComponents has already hidden this view.
		if(textViewPseudo.getVisibility() == View.VISIBLE){
			// The color goes in as the decimal string of its int value, next to the nickname.
			textViewPseudo.setText(Html.fromHtml(String.format(ChatApplication.getInstance().getString(R.string.voiceCreditPseudo),
					Integer.toString(womanColorHtml),
					manager.getUser().getNickname())));
		}
				
		String htmlVoiceCredit = null;
		// For type 1, the text depends only on the bad-VIP flag; any other type shows the
		// remaining minutes, e.g. 12 becomes "12 min".
		if(voiceCreditReportType == 1){
			if(badVipAccount)
				htmlVoiceCredit =  getString(R.string.voiceCreditBadVipAccount);
			else
				htmlVoiceCredit =  getString(R.string.voiceCreditEnded);
		} 
		else {
			int voiceTimeRemainingInMinute = manager.getVoiceTimeRemainingInMinute();
			htmlVoiceCredit = String.format(ChatApplication.getInstance().getString(R.string.voiceCreditRemaining),
					womanColorHtml,
					String.valueOf(voiceTimeRemainingInMinute) + " min");
		}	
		
		textViewVoiceCreditRemaining.setText(Html.fromHtml(htmlVoiceCredit));	
    }
        
  	private void onClickListener(){
  		
  		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try { 
					VoiceCreditDialogFragment.this.dismiss();
				} 
				catch (Exception e) {
					//NOP
				}
        	}
		});
  		
  		textViewSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try { 
					// Opens the advantages screen in the hosting activity and then closes the
					// dialog; an exception from either step is swallowed.
					if(getActivity() != null)
						((MenuActivity)getActivity()).goToMyAdvantages();
					
					VoiceCreditDialogFragment.this.dismiss();
				} 
				catch (Exception e) {
					//NOP
				}
        	}
		});		
  		
  		checkBoxNotShow.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				
  				// Each click writes the checkbox's current state, so unchecking it again clears
  				// the preference.
  				final AppPreferences settings = new AppPreferences(ChatApplication.getContext());
  				settings.setBooleanPrefs("PREFERENCES_SHOW_VOICE_CREDIT_NOT_SHOW", checkBoxNotShow.isChecked());
  			}
		});
    }  	  
  	
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Results go to the activity's helper first, and super only sees those the helper does not
		// handle; with no activity or helper, the result is dropped.
		if(getActivity() != null && ((MenuActivity)getActivity()).getmHelper() != null){
			if (!((MenuActivity)getActivity()).getmHelper().handleActivityResult(requestCode, resultCode, data)) {                
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	}
	
}
