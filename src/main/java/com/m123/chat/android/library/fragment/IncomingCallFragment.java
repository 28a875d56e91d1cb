package com.m123.chat.android.library.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.TextViewUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.RoundedImageView;

import java.util.ArrayList;

import org.linphone.core.LinphoneCall;

public class IncomingCallFragment extends Fragment {

	private static final int PERMISSION_REQUEST_MICROPHONE = 11;

	private Manager manager;
	private User selectedUser;
	private int rootFragment;
	private String previousPseudo;

	private ReceiverCall receiverCall;
	private boolean isReceiverRegistered = false;

	private ImageView backgroundProfileImageView;
	private RoundedImageView imageViewPhoto;
	private ImageView imageViewVip;
	private ImageView imageViewSearch;
	private TextView textViewLogin;
	private TextView textViewAgeSex;
	private TextView textViewCountry;
	private TextView textViewMessageTitle;
	private TextView textViewEndCall;
	private TextView textViewTimerCall;
	private TextView textViewMessage1;
	private TextView textViewMessage2;
	private TextView textViewMessage3;
	private Button buttonStartCall;
	private Button buttonEndCall;
	private RelativeLayout relativeLayoutTitleMessage;
	private RelativeLayout relativeLayoutMessage;
	private ImageView imageViewArrow;

	private PictureLoader pictureProfileLoader;
	private Handler handler;
	private  Runnable runnable;
	private final int interval = 1000;
	private int totalSecs = 0;

	private Boolean isOpen = true;

	public IncomingCallFragment() {
	}

	public static IncomingCallFragment newInstance(User selectedUser, int rootFragment, String previousChatPseudo) {
		IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
		Bundle args = new Bundle();
		args.putParcelable("USER", selectedUser);
		args.putInt("ROOT_FRAGMENT", rootFragment);
		args.putString("INCOMING_CALL_PREVIOUS_CHAT_PSEUDO", previousChatPseudo);

		incomingCallFragment.setArguments(args);
		return incomingCallFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		manager = ChatApplication.getInstance().getManager();
		if (getArguments() != null) {
			this.selectedUser = getArguments().getParcelable("USER");
			this.rootFragment = getArguments().getInt("ROOT_FRAGMENT");
			this.previousPseudo = getArguments().getString("INCOMING_CALL_PREVIOUS_CHAT_PSEUDO");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_incoming_call, container, false);

		if (getActivity() != null) {
			getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.callFragementTitle)));
		}

		setHasOptionsMenu(true);
		initPictureLoader();
		initComponents(rootView);

		if (selectedUser != null) {
			loadUser();
		}

		onClickListener();
		registerReceiver();

		showHideMessage();
		checkMicrophonePermission();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() != null) {
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, false);
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_search, false);
			((MenuActivity) getActivity()).showHideMenu(R.id.menu_dial_voice, false);

			((MenuActivity) getActivity()).showHideButtonMessage(false);
			((MenuActivity) getActivity()).setDrawerState(false);
		}

		super.onPrepareOptionsMenu(menu);
	}


	// Method to manage components

	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter("com.m123.chat.android.library.CallEnded");
		this.receiverCall = new ReceiverCall();

		if (getActivity() != null && !isReceiverRegistered) {
			getActivity().registerReceiver(receiverCall, intentFilter);
			isReceiverRegistered = true;
		}
	}

	private void unregisterReceiver() {
		if (isReceiverRegistered && receiverCall != null) {
			try {
				if (getActivity() != null) {
					getActivity().unregisterReceiver(receiverCall);
					isReceiverRegistered = false;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private void initPictureLoader() {
		if (getActivity() != null) {
			this.pictureProfileLoader = PictureLoader.getInstance(getActivity());
		}
	}

	private void initComponents(ViewGroup view) {
		this.backgroundProfileImageView = (ImageView) view.findViewById(R.id.backgroundProfileImageView);
		this.imageViewPhoto = (RoundedImageView) view.findViewById(R.id.imageViewPhoto);
		this.imageViewVip = (ImageView) view.findViewById(R.id.imageViewVip);
		this.imageViewSearch = (ImageView) view.findViewById(R.id.imageViewSearch);
		this.imageViewArrow = (ImageView) view.findViewById(R.id.imageViewArrow);

		this.textViewLogin = (TextView) view.findViewById(R.id.textViewLogin);
		this.textViewAgeSex = (TextView) view.findViewById(R.id.textViewAgeSex);
		this.textViewCountry = (TextView) view.findViewById(R.id.textViewCountry);

		this.textViewMessageTitle = (TextView) view.findViewById(R.id.textViewMessageTitle);
		this.textViewEndCall = (TextView) view.findViewById(R.id.textViewEndCall);
		this.textViewTimerCall = (TextView) view.findViewById(R.id.textViewTimerCall);
		this.textViewMessage1 = (TextView) view.findViewById(R.id.textViewMessage1);
		this.textViewMessage2= (TextView) view.findViewById(R.id.textViewMessage2);
		this.textViewMessage3 = (TextView) view.findViewById(R.id.textViewMessage3);

		this.buttonStartCall = (Button) view.findViewById(R.id.buttonStartCall);
		this.buttonEndCall = (Button) view.findViewById(R.id.buttonEndCall);

		this.relativeLayoutTitleMessage = (RelativeLayout) view.findViewById(R.id.relativeLayoutTitleMessage);
		this.relativeLayoutMessage = (RelativeLayout) view.findViewById(R.id.relativeLayoutMessage);

		// Typeface
		ArrayList<TextView> textViewList = new ArrayList<>();
		textViewList.add(textViewLogin);
		textViewList.add(textViewAgeSex);
		textViewList.add(textViewCountry);
		textViewList.add(textViewMessageTitle);
		textViewList.add(textViewEndCall);
		textViewList.add(textViewTimerCall);
		textViewList.add(textViewMessage1);
		textViewList.add(textViewMessage2);
		textViewList.add(textViewMessage3);
		TextViewUtils.updateTypeFace(textViewList);

		if (manager.isAppOnlyForMan()) {
			imageViewSearch.setVisibility(View.GONE);
		}

		textViewList.clear();
	}

	private void checkMicrophonePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (getActivity() == null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.permissionRequiredTitle);
					builder.setMessage(R.string.microphonePermissionRequiredText);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(getActivity(),
									new String[]{Manifest.permission.RECORD_AUDIO},
									PERMISSION_REQUEST_MICROPHONE);
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			} else {
				this.buttonStartCall.setEnabled(true);
			}
		} else {
			this.buttonStartCall.setEnabled(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_MICROPHONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.buttonStartCall.setEnabled(true);
				}
				break;
			}
		}
	}

	private void onClickListener() {
		this.buttonStartCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null && ((MenuActivity) getActivity()).getCallState() == LinphoneCall.State.IncomingReceived) {

					acceptCall();
					((MenuActivity) getActivity()).acceptCall();
				}
			}
		});

		this.buttonEndCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null && ((MenuActivity) getActivity()).getCallState() == LinphoneCall.State.IncomingReceived) {

					declineCall("outgoingCallDeclined");
				} else if (getActivity() != null && ((MenuActivity) getActivity()).getCallState() == LinphoneCall.State.StreamsRunning) {

					terminateCall();
				}
			}
		});

		this.relativeLayoutTitleMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHideMessage();
			}
		});

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = "";

				if (v == textViewMessage1) {
					message = "outgoingCallDeclinedWithMsgAlreadyOnline";
				} else if (v == textViewMessage2) {
					message = "outgoingCallDeclinedWithMsgNotAvailable";
				} else if (v == textViewMessage3) {
					message = "outgoingCallDeclinedWithMsgRemindLater";
				}

				declineCall(message);
			}
		};

		this.textViewMessage1.setOnClickListener(onClickListener);
		this.textViewMessage2.setOnClickListener(onClickListener);
		this.textViewMessage3.setOnClickListener(onClickListener);
	}

	private void loadUser() {

		if (selectedUser.getContent() != null) {
			int size = PixelUtil.dpToPx(90);
			UserUtils.updateProfilePictureImageView(selectedUser, size, pictureProfileLoader, imageViewPhoto);
			UserUtils.updateProfilePictureImageView(selectedUser, size, pictureProfileLoader, backgroundProfileImageView);

		} else {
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

		manager = ChatApplication.getInstance().getManager();

		if (getActivity() != null && ((MenuActivity)getActivity()).isMustHideCallFragment()) {
			hideCallFragment();
			((MenuActivity)getActivity()).setMustHideCallFragment(false);
		}

		if (getActivity() != null) {
			getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.callFragementTitle)));
		}
	}


	// Method to manage calls

	private void showHideMessage() {
		final int DEFAULT_TOP_MARGIN = 0;
		final int MIN_TOP_MARGIN = -90;
		int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MIN_TOP_MARGIN, getResources().getDisplayMetrics());

		int from = 0;
		int to = 0;
		if (isOpen) {
			from = topMargin;
			to = DEFAULT_TOP_MARGIN;
		} else {
			from = DEFAULT_TOP_MARGIN;
			to = topMargin;
		}

		ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
		valueAnimator.setDuration(500);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@RequiresApi(api = Build.VERSION_CODES.KITKAT)
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) relativeLayoutMessage.getLayoutParams();
				layoutParams.setMargins(0, (Integer) valueAnimator.getAnimatedValue(), 0, 0);
				relativeLayoutMessage.setLayoutParams(layoutParams);
			}
		});
		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				isOpen = !isOpen;

				imageViewArrow.setImageResource(isOpen ? R.drawable.down_white : R.drawable.up_black);
				relativeLayoutTitleMessage.setBackgroundColor(ChatApplication.getInstance().getResources().getColor(isOpen ? R.color.free_entrance_title_background : R.color.transparent));
				textViewMessageTitle.setTextColor(ChatApplication.getInstance().getResources().getColor(isOpen ? R.color.white : R.color.black));
			}

			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationCancel(Animator animator) {

			}

			@Override
			public void onAnimationRepeat(Animator animator) {

			}
		});

		valueAnimator.start();
	}

	private void acceptCall() {
		this.textViewEndCall.setText(ChatApplication.getInstance().getString(R.string.callInProgress));

		totalSecs = 0;
		this.textViewTimerCall.setText("00:00");
		handler = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				totalSecs ++;
				int minutes = (totalSecs%3600)/60;
				int seconds = totalSecs%60;
				textViewTimerCall.setText(String.format("%02d:%02d", minutes, seconds));
				handler.postDelayed(runnable, interval);
			}
		};
		handler.postDelayed(runnable, interval);

		this.buttonStartCall.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) buttonEndCall.getLayoutParams();

		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		layoutParams.rightMargin = 0;
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		buttonEndCall.setLayoutParams(layoutParams);

		relativeLayoutMessage.setVisibility(View.INVISIBLE);
	}

	private void terminateCall() {
		if (runnable != null) {
			handler.removeCallbacks(runnable);
		}

		this.textViewEndCall.setText(ChatApplication.getInstance().getString(R.string.callEnd));
		this.buttonEndCall.setEnabled(false);

		if (getActivity() != null) {
			((MenuActivity) getActivity()).terminateCall();
		}

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideCallFragment();
			}
		}, 1000);
	}

	private void hideCallFragment() {

		if (ChatApplication.isActivityVisible()) {
			if (getActivity() != null) {
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				if (fragmentManager != null) {
					Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_frame);

					if (currentFragment != null && currentFragment instanceof IncomingCallFragment && currentFragment.isAdded()) {
						fragmentManager.popBackStack();
						String title = NavigationUtils.getTitle(13, rootFragment);

						if (rootFragment == 8 && previousPseudo != null && previousPseudo.length() > 0) {
							getActivity().setTitle(Html.fromHtml("<b>" + previousPseudo.toUpperCase() + "</b>"));
						} else {
							getActivity().setTitle(Html.fromHtml(title));
						}
					}
				}
			}
		} else {
			if (getActivity() != null) {
				((MenuActivity) getActivity()).setMustHideCallFragment(true);
			}
		}
	}

	private void declineCall(String message) {
		this.textViewEndCall.setText(ChatApplication.getInstance().getString(R.string.callDeclined));
		this.buttonStartCall.setEnabled(false);
		this.buttonEndCall.setEnabled(false);

		if (getActivity() != null) {
			((MenuActivity) getActivity()).declineCall(message, selectedUser);
		}
	}

	// Method to manage call Receiver

	public class ReceiverCall extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!TextUtils.isEmpty(intent.getAction())
					&& intent.getAction().equals("com.m123.chat.android.library.CallEnded")) {
				terminateCall();
			}
		}
	}
}
