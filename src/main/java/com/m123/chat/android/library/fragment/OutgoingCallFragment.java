/*
 * Drives the outgoing voice-call screen for one chosen user, from dialing until the screen closes.
 * The user arrives in the arguments bundle and fills the profile views. The call is placed once
 * through the hosting MenuActivity, and a broadcast receiver then listens for two actions:
 * call-in-progress starts a one-second elapsed-time ticker, and call-ended (or the end button
 * while streams are running) stops the ticker, asks the activity to hang up and pops this fragment
 * about a second later. The receiver, the handler and the runnable are fields, so onDestroy can
 * release them.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.TextViewUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.RoundedImageView;

import java.util.ArrayList;

import org.linphone.core.LinphoneCall;

public class OutgoingCallFragment extends Fragment {

	private ImageView backgroundProfileImageView;
	private RoundedImageView imageViewPhoto;	
    private ImageView imageViewVip;
    private ImageView imageViewSearch;
    private TextView textViewLogin;
    private TextView textViewAgeSex;
    private TextView textViewCountry;
    private TextView textViewEndCall;
    private TextView textViewTimerCall;
    private Button buttonEndCall;
    
	private Manager manager;
	private User selectedUser;
	/**
	 * Always 8 after onCreate, so the title branch in the delayed pop below runs whenever the pop
	 * itself runs.
	 */
	private int rootFragment;
	
	private PictureLoader pictureProfileLoader;
	/**
	 * Guards against registering the same receiver twice and against unregistering it when it was
	 * never registered.
	 */
	private boolean isReceiverRegistered = false;
	/**
	 * Kept on the instance, so a second onCreateView for the same fragment object does not place
	 * the call again.
	 */
	private boolean isCallInvited = false;
	private ReceiverCall receiverCall;
		
	private Handler handler;
	private Runnable runnable;
	private final int interval = 1000; // 1 second
	/**
	 * Seconds counted by the ticker; reset to zero each time callStart runs.
	 */
	private int totalSecs = 0;
	
	public OutgoingCallFragment(){
	}
	
	/**
	 * Stores the user under the "USER" key, which onCreate reads back; a missing user leaves
	 * selectedUser null, so loadUser is skipped.
	 */
	public static OutgoingCallFragment newInstance(User user) {
		OutgoingCallFragment fragment = new OutgoingCallFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("USER", user);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		manager = ChatApplication.getInstance().getManager();			
		rootFragment = 8;
        if (getArguments() != null) {
        	selectedUser = getArguments().getParcelable("USER");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {		
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_outgoing_call, vg, false);	        
       
		if(getActivity() != null)
			getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.callFragementTitle)));
		
		setHasOptionsMenu(true);
		initPictureLoader();
		initComponents(view);
		
        if (selectedUser != null){
        	loadUser();
		}
        
        onClickListener();
        // A non-null savedInstanceState means the fragment is being restored, so the call is not
        // placed again; the flag covers a view rebuilt on the same instance.
        if (savedInstanceState == null && !isCallInvited) {
        	isCallInvited = true;
        	inviteCall();
        }
        registerReceiver(); // Listens for call in progress and call ended broadcasts
                
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		// One unregister call removes both filters, because both were registered on the same
		// receiver object.
		unregisterReceiver();
		if(handler != null){
			// Stops a pending tick so the runnable does not touch views after the fragment is
			// gone.
			handler.removeCallbacks(runnable);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides the overflow, search and voice-dial entries, the message button and the drawer
		// while the call screen is shown.
		if(getActivity() != null){			
			((MenuActivity)getActivity()).showHideMenu(R.id.menu_overflow, false);
			((MenuActivity)getActivity()).showHideMenu(R.id.menu_search, false);
			((MenuActivity)getActivity()).showHideMenu(R.id.menu_dial_voice, false);
			((MenuActivity)getActivity()).showHideButtonMessage(false);
			((MenuActivity)getActivity()).setDrawerState(false);		
		}
		super.onPrepareOptionsMenu(menu);
	}

	private void registerReceiver() {	
		
		IntentFilter filter = new IntentFilter("com.m123.chat.android.library.CallInProgress");
		IntentFilter filterEnded = new IntentFilter("com.m123.chat.android.library.CallEnded");
		if(receiverCall == null)
			receiverCall = new ReceiverCall();
		
		// Needs an attached activity; if none is attached, the flag stays false and no broadcasts
		// arrive.
		if(getActivity() != null && !isReceiverRegistered){
			getActivity().registerReceiver(receiverCall, filter);
			getActivity().registerReceiver(receiverCall, filterEnded);
			isReceiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		
		if (isReceiverRegistered  && receiverCall != null) {
			try {		
				if(getActivity() != null){
					getActivity().unregisterReceiver(receiverCall);
					isReceiverRegistered = false;
				}
			} 
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}	
		}
		
	}

	private void initPictureLoader() {
		if(getActivity() != null)
			pictureProfileLoader = PictureLoader.getInstance(getActivity());	
	}

	private void initComponents(final ViewGroup view) {
		backgroundProfileImageView = (ImageView) view.findViewById(R.id.backgroundProfileImageView);
		imageViewPhoto = (RoundedImageView) view.findViewById(R.id.imageViewPhoto);
		imageViewVip = (ImageView) view.findViewById(R.id.imageViewVip);
		imageViewSearch = (ImageView) view.findViewById(R.id.imageViewSearch);
		textViewLogin = (TextView) view.findViewById(R.id.textViewLogin);
        textViewAgeSex = (TextView) view.findViewById(R.id.textViewAgeSex);
        textViewCountry = (TextView) view.findViewById(R.id.textViewCountry);
        textViewEndCall = (TextView) view.findViewById(R.id.textViewEndCall);
        textViewTimerCall = (TextView) view.findViewById(R.id.textViewTimerCall);
        buttonEndCall = (Button) view.findViewById(R.id.buttonEndCall);
		
        ArrayList<TextView> list = new ArrayList<TextView>();
        list.add(textViewLogin);
        list.add(textViewAgeSex);
        list.add(textViewCountry);
        list.add(textViewEndCall);
        list.add(textViewTimerCall);       
        TextViewUtils.updateTypeFace(list);
        list.clear();
		
        // The dating-sex indicator is hidden when the app targets men only.
        if (manager.isAppOnlyForMan()){
        	imageViewSearch.setVisibility(View.GONE);
        }
	}

	private void onClickListener() {
		
		buttonEndCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A tap during dialing, before the state reaches StreamsRunning, does nothing.
				if(getActivity() != null && ((MenuActivity)getActivity()).getCallState() == LinphoneCall.State.StreamsRunning){
					terminateCall();
				}
			}
		});
	}

	private void loadUser() {
		// With picture content, the photo fills both the round view and the background, both 90 dp
		// in pixels; without it, only the round view gets an avatar.
		if (selectedUser.getContent() != null) {
			int pictureSize = PixelUtil.dpToPx(90);                 
			UserUtils.updateProfilePictureImageView(selectedUser, pictureSize, pictureProfileLoader, imageViewPhoto);
			UserUtils.updateProfilePictureImageView(selectedUser, pictureSize, pictureProfileLoader, backgroundProfileImageView);
		}
		else {
			UserUtils.updateProfileWithAvatarImageView(selectedUser, imageViewPhoto);
		}
		UserUtils.updateGenderAndAgeTextView(manager, selectedUser, textViewAgeSex);		
		UserUtils.updateLocationInformationsTextView(selectedUser, manager.getUser(), textViewCountry);		
		UserUtils.updatePseudoTextView(selectedUser, textViewLogin);	
		UserUtils.updateVipImageView(selectedUser, imageViewVip);
		UserUtils.updateDatingSexImageView(selectedUser, imageViewSearch);
	}

	@Override
	public void onResume() {	
		super.onResume();
		
		// Fetched again because the application's manager may have changed while the fragment was
		// paused.
		manager = ChatApplication.getInstance().getManager();
		
		if(getActivity() != null)
			getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.callFragementTitle)));
	}
	
	/**
	 * Places the call to the user's SIP address and logs a category that depends on whether the
	 * callee is a VIP bot; any exception is swallowed, so a failed invite shows nothing.
	 */
	private void inviteCall(){	
		try{
			if(getActivity() != null){
				((MenuActivity)getActivity()).inviteCall(manager.getSipAddress(selectedUser));
				
				/* Google Analytics */
				if(manager.isVIPBot(selectedUser)){
					((MenuActivity)getActivity()).trackGACategory("CALL_FROM_CLIENT_TO_ANIM");
				}
				else{
					((MenuActivity)getActivity()).trackGACategory("CALL_FROM_CLIENT_TO_CLIENT");
				}			
				/* ***************** */
			}
		} 
		catch (Exception e) { 
		}					
	}

	private void terminateCall(){
	
		if(handler != null){
			handler.removeCallbacks(runnable);
		}
		textViewEndCall.setText(ChatApplication.getInstance().getString(R.string.callEnd));
		// Disabling the button keeps a second tap from repeating the hang-up while the delayed pop
		// is pending.
		buttonEndCall.setEnabled(false);
		
		if(getActivity() != null){
			
			((MenuActivity)getActivity()).terminateCall();
			
			// Sleep 1s before back to home fragment
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {	
					if(getActivity() != null){
						FragmentManager fm = getActivity().getSupportFragmentManager();
						if(fm != null){
							Fragment fragment = fm.findFragmentById(R.id.content_frame);
							// Pops only while this call screen is still the fragment in
							// content_frame, so a screen the user has already navigated to is not
							// popped.
							if(fragment != null && fragment instanceof OutgoingCallFragment && fragment.isAdded()) {															
								try{
									fm.popBackStack();
					        	}
								catch(Exception e){
									// NOP
								}
								if(rootFragment == 8){
									// Restores the activity title to the callee's nickname in
									// upper case, in bold.
									getActivity().setTitle(Html.fromHtml("<b>" + selectedUser.getNickname().toUpperCase() + "</b>"));
								}
							}
						}
					}
				}
			}, 1000);
		}
	}
	
	/**
	 * Maps the two call actions to callStart and terminateCall; an intent with an empty action is
	 * ignored.
	 */
	public class ReceiverCall extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
						
			if(!TextUtils.isEmpty(intent.getAction())){
				if(intent.getAction().equals("com.m123.chat.android.library.CallInProgress")){
					callStart();
				}
				else if(intent.getAction().equals("com.m123.chat.android.library.CallEnded")){
					terminateCall();
				}
			}
		}
	}
	
	/**
	 * Shows the in-progress text and a ticker that starts at "00:00" and adds one second per
	 * interval.
	 */
	private void callStart(){
		
		textViewEndCall.setText(ChatApplication.getInstance().getString(R.string.callInProgress));
        totalSecs = 0;
		textViewTimerCall.setText("00:00");
		
		handler = new Handler();	    
	    runnable = new Runnable() {
	        @Override 
	        public void run() {	        	 
	            totalSecs++;
	            // Hours are dropped from the display, e.g. 75 s gives 01:15 and 3725 s gives
	            // 02:05.
	            final int minutes = (totalSecs % 3600) / 60;
	            final int seconds = totalSecs % 60;
	            textViewTimerCall.setText(String.format("%02d:%02d", minutes, seconds));	            
	            // Each tick schedules the next one, so the loop runs until removeCallbacks is
	            // called on the same runnable.
	            handler.postDelayed(runnable, interval);
	        }
	    };
	    handler.postDelayed(runnable, interval);
	}

}
