/*
 * Shows a dialog explaining how to cancel a store subscription, styled for the product constant it
 * receives. The constant is passed in newInstance and read back in onCreate. It then picks the
 * title and accent color when the views are built. One button opens a Play support help page in
 * the device language, and the other closes the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.TextViewUtils;

import java.util.ArrayList;

public class MyAdvantagesUnsubscribeDialogFragment extends DialogFragment {

	private TextView textViewPackUnsubscribeTitle;
	private TextView textViewPackUnsubscribeSubTitle;
	private View viewPackUnsubscribe;
	
	private Button buttonPackUnsubscribe;
	private Button buttonPackUnsubscribeClose;
	
    private int subscriptionProductStoreConst;
    
    /**
     * The constant goes into the arguments bundle, so it survives when the dialog is recreated.
     */
    public static MyAdvantagesUnsubscribeDialogFragment newInstance(final int subscriptionProductStoreConst) {
    	final MyAdvantagesUnsubscribeDialogFragment fragment = new MyAdvantagesUnsubscribeDialogFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("SUBSCRIPTION_PRODUCT_STORE_CONST", subscriptionProductStoreConst);
        fragment.setArguments(bundle);
        return fragment;
    }
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	// Without arguments the constant stays 0, which matches no case below, so the title
        	// keeps its layout text.
        	subscriptionProductStoreConst = getArguments().getInt("SUBSCRIPTION_PRODUCT_STORE_CONST");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
    	
    	try {
    		if (getDialog() != null && getDialog().getWindow() != null) {
    			// The title feature has to be requested before the layout is inflated into the
    			// window, which is why this runs first.
    			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    		}
        } catch (NullPointerException e) {
        }
    	
        final View view = inflater.inflate(R.layout.dialog_fragment_my_advantages_unsubscribe, root);
        initComponents(view);
        onClickListener();
        return view;
    }
	
    private void initComponents(final View view) {
    	
    	textViewPackUnsubscribeTitle = (TextView) view.findViewById(R.id.textViewPackUnsubscribeTitle);
		textViewPackUnsubscribeTitle = (TextView) view.findViewById(R.id.textViewPackUnsubscribeTitle);
		textViewPackUnsubscribeSubTitle = (TextView) view.findViewById(R.id.textViewPackUnsubscribeSubTitle);
		viewPackUnsubscribe = view.findViewById(R.id.viewPackUnsubscribe);

   	   TextView textViewPackUnsubscribeDetail = (TextView) view.findViewById(R.id.textViewPackUnsubscribeDetail);
   	   TextView textViewPackUnsubscribeDetail01 = (TextView) view.findViewById(R.id.textViewPackUnsubscribeDetail01);
   	   TextView textViewPackUnsubscribeDetail02 = (TextView) view.findViewById(R.id.textViewPackUnsubscribeDetail02);
   	    	    	   
       buttonPackUnsubscribe = (Button) view.findViewById(R.id.buttonPackUnsubscribe);
       buttonPackUnsubscribeClose = (Button) view.findViewById(R.id.buttonPackUnsubscribeClose);
       
       updateTitleBySubscriptionProductStore();
       // Puts the application name in place of the {app_name} token in the detail string.
       textViewPackUnsubscribeDetail02.setText(ChatApplication.getInstance().getString(R.string.packPremiumUnsubscribeDetail02).replace("{app_name}", ChatApplication.getInstance().getString(R.string.app_name)));
       
       /* Change TypeFace */
       ArrayList<TextView> list = new ArrayList<TextView>();
       list.add(textViewPackUnsubscribeTitle);
       list.add(textViewPackUnsubscribeSubTitle);
       list.add(textViewPackUnsubscribeDetail);
       list.add(textViewPackUnsubscribeDetail01);
       list.add(textViewPackUnsubscribeDetail02);
       list.add(buttonPackUnsubscribe);
       
   	   TextViewUtils.updateTypeFace(list);
   	   list.clear();
   	   /* ********************* */
    }
    
	private void updateTitleBySubscriptionProductStore(){
			
		String titleSubscribe = null;		
		int backgroundPrice = 0; 
		
		// Case 4 reuses the premium title but takes its own color; for example, constant 3 gives
		// the message title and the message price color.
		switch (subscriptionProductStoreConst) {
		case 1:
			titleSubscribe = getString(R.string.myAdvantagesPremiumTitle);
			backgroundPrice = getResources().getColor(R.color.pack_premium_price_background);
			break;
		case 2:
			titleSubscribe = getString(R.string.myAdvantagesVoiceTitle);
			backgroundPrice = getResources().getColor(R.color.option_voice_price_background);
			break;
		case 3:
			titleSubscribe = getString(R.string.myAdvantagesMessageTitle);
			backgroundPrice = getResources().getColor(R.color.option_msg_price_background);
			break;
		case 4:
			titleSubscribe = getString(R.string.myAdvantagesPremiumTitle);
			backgroundPrice = getResources().getColor(R.color.option_pub_price_background);
			break;
		default:
			break;
		}	
		
		if(!TextUtils.isEmpty(titleSubscribe)){
			textViewPackUnsubscribeTitle.setText(Html.fromHtml(titleSubscribe));
			// A resolved color of 0 is skipped, leaving the layout colors in place; the title,
			// subtitle and separator otherwise share one color.
			if(backgroundPrice != 0){
				textViewPackUnsubscribeTitle.setTextColor(backgroundPrice);
				
				textViewPackUnsubscribeSubTitle.setTextColor(backgroundPrice);
				
				viewPackUnsubscribe.setBackgroundColor(backgroundPrice);
			}
		}
		
	}
	
	private void onClickListener(){
        
		buttonPackUnsubscribe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	
            	// Lien vers l'annulation chez Google
            	final String language = "https://support.google.com/googleplay/answer/2476088?hl=";
            	String locale = "";
            	final Configuration configuration = getResources().getConfiguration();
            	// Locale.getISO3Language returns a three-letter code, compared here without regard
            	// to case and reduced to the two-letter hl value, e.g. a French locale gives
            	// "fra", then "fr".
            	final String lang = configuration.locale.getISO3Language();          
            	if(lang.equalsIgnoreCase("FRA")) locale = "fr";
                else if(lang.equalsIgnoreCase("SPA") || lang.equalsIgnoreCase("ESP")) locale = "es";
                else if(lang.equalsIgnoreCase("ITA")) locale = "it";
                else locale = "en";
            	
            	// Any other language falls back to "en", so the URL always ends with a language
            	// value.
            	final String url = language + locale;            	         
            	final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	startActivity(i);
            } 
        });
		
		buttonPackUnsubscribeClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any exception from dismiss, for example when the dialog is no longer attached,
				// is swallowed.
				try { 
					MyAdvantagesUnsubscribeDialogFragment.this.dismiss();
				} 
				catch (Exception e) {
					//NOP
				}
        	}
		});
	}
	
}
