package com.m123.chat.android.library.fragment.dialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a dialog for send a mail to the hotline.
 */
public class ContactHotlineDialogFragment extends DialogFragment {


	/**
	 * Define the message type for call the view to update
	 */
	private static final int MSG_TYPE_END = 1;

	/**
	 * List of all reasons
	 */
	private final  List<String> reasons =   new ArrayList<>();

	/**
	 * Reason selected by user
	 */
	private String reasonSelected = null;

	/**
	 * Name of application
	 */
	private String appName;

	/**
	 * Version of application installed
	 */
	private String appVersion;

	/**
	 * Model of mobile
	 */
	private String mobileModel;

	/**
	 * Connection type
	 */
	private String mobileConnectionType;

	/**
	 * Identification code of mobile
	 */
	private String mobileIdentifier;

	/**
	 * Resolution screen
	 */
	private String mobileResolutionScreen;

	/**
	 * Density screen
	 */
	private String mobileDensityScreen;

	/**
	 * Version of sdk installed
	 */
	private String sdkVersion;


	/**
	 * Manager for call api and manage all functionalities Chat 123 (Singleton)
	 */
	private Manager manager;

	/**
	 * Flag who determine if we can edit field email (false = VIP user)
	 */
	private boolean editEmail = false;

	/**
	 * Textview mail
	 */
	private TextView textViewContactHotlineMail;

	/**
	 * Textview message
	 */
	private TextView textViewContactHotlineMessage;

	/**
	 * Field email
	 */
	private EditText edittextContactHotlineMail;

	/**
	 * Field message
	 */
	private EditText edittextContactHotlineMessage;

	/**
	 * Send btn
	 */
	private TextView btnContactHotlineSend;

	/**
	 * List view to display all reason
	 */
	private ListView listViewContactHotlineReason;

	/**
	 * Progressbar to notifier to the user , the request is in progress
	 */
	private ProgressBar progressBarWait;

	/**
	 * Field in error
	 */
	private EditText editTextError;

	/**
	 * Textview in error (mail or message)
	 */
	private TextView textViewError;


	/**
	 * Component for bind to the upper layer
	 */
	private WeakRefHandler weakRefHandler;

    /**
     * Factory method
     * @return the ContactHotlineDialogFragment
     */
    public static ContactHotlineDialogFragment newInstance() {
        return new ContactHotlineDialogFragment();
    }

	/**
	 * Factory method
	 * @return the ContactHotlineDialogFragment
	 */
	public static ContactHotlineDialogFragment newInstance(boolean edit) {
		ContactHotlineDialogFragment fragment = new ContactHotlineDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("EDIT_MAIL", edit);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
		if(getArguments() != null){
			// EDIT_MAIL is false when absent, which is the case for the no-argument newInstance().
			editEmail = getArguments().getBoolean("EDIT_MAIL");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			if (getDialog() != null && getDialog().getWindow() != null) {
				// The title feature must be requested before the dialog content is set, so this
				// comes before inflating the layout.
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		}catch (NullPointerException e){}

		View view = 		inflater.inflate(R.layout.dialog_fragment_contacthotline,container);

		initComponents(view);

		initHandler();

        loadUserMail();

        onClickListener();

		return view;
	}


	@Override
    public void onDestroy() {
	    // After this, sendMessage ignores messages from a send thread that is still running.
	    weakRefHandler = null;
	    super.onDestroy();
    }

    /**
     * Desactived listener
     */
	@Override
	public void onDestroyView() {

		if(null != weakRefHandler){
			// Drops pending MSG_TYPE_END messages so updateView cannot run after the view fields
			// below are set to null.
			weakRefHandler.removeCallbacksAndMessages(null);
		}

		if ( null != btnContactHotlineSend ) {
			btnContactHotlineSend.setOnClickListener(null);
		}
		if(null != edittextContactHotlineMail ){
			edittextContactHotlineMail.clearFocus();
			edittextContactHotlineMail.setOnFocusChangeListener(null);
			edittextContactHotlineMail.setOnClickListener(null);
			edittextContactHotlineMail.setCustomSelectionActionModeCallback(null);
		}

		if(null != edittextContactHotlineMessage){

			edittextContactHotlineMessage.clearFocus();
			edittextContactHotlineMessage.setOnFocusChangeListener(null);
			edittextContactHotlineMessage.setOnClickListener(null);
			edittextContactHotlineMessage.setCustomSelectionActionModeCallback(null);
		}

		textViewContactHotlineMail = null;
		textViewContactHotlineMessage = null;
		listViewContactHotlineReason = null;

		edittextContactHotlineMail = null;
		edittextContactHotlineMessage = null;
		btnContactHotlineSend = null;
		progressBarWait = null;
		textViewError = null;
		editTextError = null;

		super.onDestroyView();
	}

	/**
	 * Initialize all components
	 * @param view instance for the dialog fragment
	 */
	private void initComponents(View view){

		TextView 		textViewContactHotlineReason 	 = (TextView) 	view.findViewById(R.id.textViewContactHotlineReason);

		textViewContactHotlineMail 						= (TextView) 	view.findViewById(R.id.textViewContactHotlineMail);

		textViewContactHotlineMessage 					= (TextView) 	view.findViewById(R.id.textViewContactHotlineMessage);

		edittextContactHotlineMail 						= (EditText) 	view.findViewById(R.id.edittextContactHotlineMail);

		edittextContactHotlineMessage 					= (EditText)     view.findViewById(R.id.edittextContactHotlineMessage);

		btnContactHotlineSend 							= (TextView) 	view.findViewById(R.id.btnContactHotlineSend);

		listViewContactHotlineReason					= (ListView) 	view.findViewById(R.id.listViewContactHotlineReason);

		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason1));
		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason2));
        // Reason 3 is listed only when the manager reports the advantage as available on the app.
        if (manager.isAdvantageAvailableOnApp()) {
            reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason3));
        }
		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason4));
		reasons.add(ChatApplication.getInstance().getString(R.string.contactHotlineReason5));

		if(getActivity() != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_single_choice, reasons);
			listViewContactHotlineReason.setAdapter(adapter);
			listViewContactHotlineReason.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		progressBarWait				 =	(ProgressBar) 	view.findViewById(R.id.progressBarWait);

		// The send label is parsed as HTML, so the string resource may hold markup.
		btnContactHotlineSend.setText(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.send),HtmlCompat.FROM_HTML_MODE_LEGACY));

		List<TextView> languageSensitiveTextViews = new ArrayList<>(Arrays.asList(textViewContactHotlineReason, textViewContactHotlineMail, textViewContactHotlineMessage, btnContactHotlineSend));
		ViewUtils.updateTypeFace(languageSensitiveTextViews);
		languageSensitiveTextViews.clear();

		//Allow mail edit if user is not VIP
		if(!manager.isVIPUser()){
			// Non-VIP users can always edit the mail, whatever the EDIT_MAIL argument says. This
			// has to run before loadUserMail, which reads editEmail.
			editEmail = true;
		}
	}



	/**
	 * Declared static so that the handler holds no implicit reference to the fragment,
	 * which could otherwise leak it.
	 */
	public static class WeakRefHandler extends Handler {
		private WeakReference<ContactHotlineDialogFragment> weakReference;

		private WeakRefHandler(ContactHotlineDialogFragment contactHotlineDialogFragment) {
			// Bound to the main looper, so handleMessage runs on the UI thread even though the
			// message is sent from the send thread.
			super(Looper.getMainLooper());
			this.weakReference = new WeakReference<>(contactHotlineDialogFragment);
		}

		/**
		 * The handler outlives onDestroyView, so a recreated view points the existing handler at
		 * this fragment instead of building a new one.
		 */
		private void setTarget(ContactHotlineDialogFragment contactHotlineDialogFragment) {
			this.weakReference.clear();
			this.weakReference = new WeakReference<>(contactHotlineDialogFragment);
		}

		@Override
		public void handleMessage(Message msg) {
			ContactHotlineDialogFragment contactHotlineDialogFragment = weakReference.get();
			if (null != contactHotlineDialogFragment && null != contactHotlineDialogFragment.btnContactHotlineSend) {
				contactHotlineDialogFragment.updateView(msg);
			}
		}
	}

	/**
	 * Initialize Handler
	 */
	private void initHandler(){
		if(null == weakRefHandler){
			weakRefHandler= new WeakRefHandler(this);
		} else{
			weakRefHandler.setTarget(this);
		}
	}

	/**
	 * This method allow to send a message to handler ,
	 * in this case we have multiple calls , for each part of ui we must edit , for this reason we using handler
	 */
	public void sendMessage(Message msg){
		if(null != weakRefHandler){
			weakRefHandler.sendMessage(msg);
		}
	}

	/**
	 * Set the listener for each component
	 */
	private void onClickListener(){



		listViewContactHotlineReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The reason is stored as its text, not its position, because the list positions
				// shift when reason 3 is left out.
				reasonSelected = reasons.get(position);
			}
		});


		//This action is for handle the click to the upper layer
		btnContactHotlineSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				resetDisplayError();

                if ( validateForm() ) {

					// When there is no connection, the click does nothing further: no alert and no
					// progress bar.
					if ( ConnectivityUtils.isConnectedAndAvailable()){

						// Disabled to prevent a second send. It is enabled again only when
						// updateView receives MSG_TYPE_END.
						btnContactHotlineSend.setEnabled(false);

						//Allow to the user , the request is processing
						ViewUtils.activeProgressBar(progressBarWait,true);

						//Create a runnable
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								boolean sent = false;
								try {
									// Runs on the background thread. The device fields are filled
									// only while an activity is attached; otherwise they keep
									// their previous values, which are null on the first send.
									loadMobileInfos();
									manager.sendMailHotline(edittextContactHotlineMail.getText().toString(),
											getString(R.string.hotlineMail),
											reasonSelected,
											edittextContactHotlineMessage.getText().toString(),
											appName,
											appVersion,
											mobileIdentifier,
											mobileResolutionScreen,
											mobileDensityScreen,
											sdkVersion,
											mobileModel,
											mobileConnectionType);
									sent = true;

								} catch (Exception e) {
									e.printStackTrace();
								}

								// MSG_TYPE_END is posted even when sendMailHotline threw, so the
								// button and progress bar always return to their idle state.
								Message message = new Message();
								message.arg1 = MSG_TYPE_END;
								message.arg2 = sent ? 1 : 0;
								sendMessage(message);

								// The cast assumes the host is a MenuActivity; any exception from
								// the cast or the call is ignored.
								if(getActivity() != null) {
									try {
										((MenuActivity) getActivity()).incrCounterAction();
									}catch (Exception e){
									}
								}
							}
						};

						//Launch runnable
						new Thread(runnable).start();
					}

				} else {

					displayError();
				}
			}
		});
	}

	/**
	 * Reset the error
	 */
	private void resetDisplayError(){
		if(null != textViewError){
			textViewError.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.background_button));
		}

		if(null != editTextError){
			editTextError.setBackground(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.custom_shape_edittext_grey, ChatApplication.getInstance().getTheme()));
		}

		// The error references are cleared here so that validateForm sets them again only for the
		// field that fails this time.
		textViewError = null;
		editTextError = null;
	}

	/**
	 * display msg of error
	 */
	private void displayError(){
		if(null != textViewError){
			textViewError.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_text_error));
		}

		if(null != editTextError){
			editTextError.setBackground(ResourcesCompat.getDrawable(ChatApplication.getInstance().getResources(), R.drawable.custom_shape_edittext_red, ChatApplication.getInstance().getTheme()));
			editTextError.requestFocus();

			// The keyboard is opened only when the failing field is empty. A field with invalid
			// text only gets focus.
			if(TextUtils.isEmpty(editTextError.getText().toString())){
				KeyboardUtils.open(editTextError);
			}
		}
	}

	/**
	 * Check if the form (email, message, reason) is valid
	 * @return boolean , true if the form is valid , otherwise false
	 */
	private boolean validateForm(){

		boolean isValid = true;

		String mail = edittextContactHotlineMail.getText().toString();
		if(TextUtils.isEmpty(mail)){
			edittextContactHotlineMail.requestFocus();
			ViewUtils.customNegativeAlert(getActivity(),ChatApplication.getInstance().getString(R.string.emailEmpty));
			isValid = false;
			textViewError = textViewContactHotlineMail;
			editTextError = edittextContactHotlineMail;
		}else{
			String regexMailPattern = "^(?!.{101})[^\\W][a-zA-Z0-9_.-]+(\\.[a-zA-Z0-9_]+)*\\@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_]+)*\\.[a-zA-Z]{2,4}$";
			Pattern pattern = Pattern.compile(regexMailPattern, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(mail);
			if (!matcher.matches()) {
				isValid = false;
				ViewUtils.customNegativeAlert(getActivity(),ChatApplication.getInstance().getString(R.string.emailInvalid));
				textViewError = textViewContactHotlineMail;
				editTextError = edittextContactHotlineMail;
			}
		}

		// Checks run in order: mail, then message, then reason. Each later check runs only if the
		// earlier ones passed, so only one alert is shown per click.
		if(isValid){
			String message = edittextContactHotlineMessage.getText().toString();
			if(TextUtils.isEmpty(message)){
				edittextContactHotlineMessage.requestFocus();
				ViewUtils.customNegativeAlert(getActivity(),ChatApplication.getInstance().getString(R.string.contactHotlineMessageEmpty));
				isValid = false;
				textViewError = textViewContactHotlineMessage;
				editTextError = edittextContactHotlineMessage;
            } else if (message.length() < Constants.HOTLINE_MAIL_MESSAGE_CARACTER_MAX) {
                ViewUtils.customNegativeAlert(getActivity(), ChatApplication.getInstance().getString(R.string.contactHotlineMessageInvalid));
                textViewError = textViewContactHotlineMessage;
                editTextError = edittextContactHotlineMessage;
                isValid = false;
            }

            if (isValid) {
				// A missing reason sets no error field, so displayError leaves the form fields as
				// they are.
				if(TextUtils.isEmpty(reasonSelected)){
					ViewUtils.customNegativeAlert(getActivity(),ChatApplication.getInstance().getString(R.string.contactHotlineReasonEmpty));
					isValid = false;
				}
			}
		}

		return isValid;
	}

	/**
	 * Load information about the application and the mobile
	 */
	private void loadMobileInfos(){
		if(getActivity() != null) {
			appName = getString(R.string.app_name);

			//Version name
			PackageInfo pInfo = null;
			try {
				// Flags 0 request only the basic package info, which is all that versionName
				// needs.
				pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (pInfo != null) {
				appVersion = pInfo.versionName;
			}

			//Mobile code
			mobileIdentifier = MobileUtils.getMobileIdentifier();

			//Mobile resolution
			mobileResolutionScreen = MobileUtils.getScreenSizeInPx();

			//Mobile density
			mobileDensityScreen = MobileUtils.getScreenDensityName();

			//Android sdk version
			sdkVersion = MobileUtils.getAndroidVersion();

			//Mobile model
			mobileModel = MobileUtils.getModelInformations();

			//Mobile connection type
			mobileConnectionType = MobileUtils.getNetworkClass();
		}
	}


	/**
	 * Load mail present for user when is a VIP
	 */
	private void loadUserMail(){
		edittextContactHotlineMail.setEnabled(editEmail);
		edittextContactHotlineMail.setClickable(editEmail);
		edittextContactHotlineMail.setCursorVisible(editEmail);
		// The stored user mail is filled in only when the field is locked and the mail is
		// non-empty. Otherwise the field keeps whatever text it has.
		if(!editEmail && manager.getUser() != null && manager.getUser().getMail() != null && ! manager.getUser().getMail().isEmpty()){
			edittextContactHotlineMail.setText(manager.getUser().getMail());
		}
	}
	
	/**
	 * Update the view once the mail has been sent
	 */
	private void updateView(Message msg){
		if(null != msg){
			if(msg.arg1 == MSG_TYPE_END){
				btnContactHotlineSend.setEnabled(true);
				//Remove the progress bar
				ViewUtils.activeProgressBar(progressBarWait,false);
				if (msg.arg2 == 1) {
					//Inform user the mail is successfully sended
					ViewUtils.customPositiveAlert(getActivity(),ChatApplication.getInstance().getString(R.string.contactHotlineSended));

					try {
						// Exceptions from dismiss, for example when the state has already been saved,
						// are ignored.
						dismiss();
					}catch (Exception e){
						//No exception for user
					}
				}

			}
		}
	}
}
