/*
 * Shows a small dialog of actions on one album picture: make it the profile picture, move it to
 * the other album, or delete it after a confirmation. Each action disables the rows, shows the
 * progress bar and runs the server call through the Manager on a new thread. The thread posts a
 * Message whose arg1 holds one of the MSG_TYPE codes to a WeakRefHandler bound to the main looper.
 * updateView then re-enables the rows, shows an error alert or broadcasts an event to the
 * activity, and dismisses the dialog. The Handler holds the fragment only weakly, and
 * onDestroyView drops pending messages, so a late thread result reaches no destroyed view.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentUpdateDialogFragment extends DialogFragment {

	/**
	 * Values stored in Message.arg1 by the worker threads and switched on in updateView; they must
	 * stay distinct.
	 */
	private static final int MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE = 1;
	private static final int MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM = 2;
	private static final int MSG_TYPE_DELETE_CONTENT_ALBUM = 3;
	private static final int MSG_TYPE_TOAST_ERROR = 4;
	
	private Manager manager;
	
	private Content content;
	/**
	 * Album status the picture is in now; it decides the move text, whether the move row shows and
	 * the move target.
	 */
	private int contentStatus;
	
	/**
	 * Created or re-pointed in onCreateView and nulled in onDestroy, so worker threads read it
	 * through getHandler and check it for null.
	 */
	private WeakRefHandler weakRefHandler;
	
	//Views component
	private RelativeLayout CU_relative_profile_picture, CU_relative_move_picture, CU_relative_delete_picture;
	private ProgressBar CU_progressbar;
	
	/**
	 * The view toggle runs here on the UI thread before the thread starts, so a second tap finds
	 * the rows already disabled.
	 */
	private void declareContentToPictureProfile() {
		setVisibilityAndEnableView(true);
		
		new Thread(new Runnable()
		{
			public void run() {
				try {
					
					// An empty text means success; any other code than OK picks the moderation
					// text or the generic http failure text.
					String message = "";
					int returnCode = manager.declareContentToPictureProfile(content);
					
					if (returnCode != Constants.HTTP_RESPONSE_CODE_OK) {
						if (returnCode == Constants.HTTP_RESPONSE_CODE_ERROR_UPLOAD_PICTURE_ALREADY_MODERATION) {
							message = getString(R.string.uploadPictureAlreadyModeration);
						} else {
							message = getString(R.string.httpFailure);
						}
					}
					
					Message msg = new Message();
					
					// An error message wins over the success type, so the UI shows the alert and
					// keeps the dialog open.
					if (! TextUtils.isEmpty(message)) {
						msg.obj = message;
						msg.arg1 = MSG_TYPE_TOAST_ERROR;
					}
					else {
						msg.arg1 = MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE;
					}
					
					// The handler is nulled in onDestroy, so a result that comes back after that
					// is dropped.
					if (getHandler() != null) {
						getHandler().sendMessage(msg);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Runs only from the positive button of the confirmation dialog built in
	 * showDialogDeleteContentAlbum.
	 */
	private void deleteContentAlbum() {
		setVisibilityAndEnableView(true);
		
		new Thread(new Runnable()
		{
			public void run() {
				try {
					manager.removeContentAlbum(content);
					
					Message msg = new Message();
					msg.arg1 = MSG_TYPE_DELETE_CONTENT_ALBUM;
					if (getHandler() != null) {
						getHandler().sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Without this message the rows would stay disabled and the progress bar would
					// keep running.
					sendHttpFailure();
				}
			}
		}).start();
	}
	
	/**
	 * Reports a failed server call as the http failure text, which also gives the views back.
	 */
	private void sendHttpFailure() {
		Message msg = new Message();
		msg.arg1 = MSG_TYPE_TOAST_ERROR;
		// The text comes from the application object rather than from the fragment's own
		// getString.
		msg.obj = ChatApplication.getInstance().getString(R.string.httpFailure);
		if (getHandler() != null) {
			getHandler().sendMessage(msg);
		}
	}

	private Handler getHandler() {
		return weakRefHandler;
	}
	
	private void initComponents(View rootView) {
		
		TextView CU_text_title = (TextView) rootView.findViewById(R.id.CU_text_title);
		TextView CU_text_profile_picture = (TextView) rootView.findViewById(R.id.CU_text_profile_picture);
		TextView CU_text_move_picture = (TextView) rootView.findViewById(R.id.CU_text_move_picture);
		TextView CU_text_delete_picture = (TextView) rootView.findViewById(R.id.CU_text_delete_picture);
		
		CU_relative_profile_picture = (RelativeLayout) rootView.findViewById(R.id.CU_relative_profile_picture);
		CU_relative_move_picture = (RelativeLayout) rootView.findViewById(R.id.CU_relative_move_picture);
		CU_relative_delete_picture = (RelativeLayout) rootView.findViewById(R.id.CU_relative_delete_picture);
		
		CU_progressbar = (ProgressBar) rootView.findViewById(R.id.CU_progressbar);
		
		// The move text and the row visibility both test for the public status, so for any other
		// status the row is hidden.
		CU_text_move_picture.setText((contentStatus == Constants.ALBUM_TYPE_PUBLIC) ? ChatApplication.getInstance().getString(R.string.textViewMoveContentInPrivateAlbum) : ChatApplication.getInstance().getString(R.string.textViewMoveContentInPublicAlbum));
		CU_relative_move_picture.setVisibility((contentStatus == Constants.ALBUM_TYPE_PUBLIC) ? View.VISIBLE : View.GONE);
		
		// The list is only a carrier for the font update and is cleared once that is done.
		final List<TextView> tvList = new ArrayList<TextView>(Arrays.asList(CU_text_title, CU_text_profile_picture, CU_text_move_picture, CU_text_delete_picture));
		ViewUtils.updateTypeFace(tvList);
		tvList.clear();
	}
	
	/**
	 * A handler that already exists is kept and pointed at this fragment, so messages queued
	 * before the view was re-created reach the current instance.
	 */
	private void initHandler() {
		if(weakRefHandler == null) {
			weakRefHandler = new WeakRefHandler(this);
		} else {
			weakRefHandler.setTarget(this);
		}
	}
	
	private void moveContentInOtherAlbum() {
		setVisibilityAndEnableView(true);
		
		// The target album status: 1 becomes 2, any other value becomes 1.
		// For a field of 2 the call asks for 1.
		int targetContentStatus = (contentStatus == Constants.ALBUM_TYPE_PRIVATE) ? Constants.ALBUM_TYPE_PUBLIC : Constants.ALBUM_TYPE_PRIVATE;
		
		// targetContentStatus is effectively final, so the anonymous Runnable can capture it.
		new Thread(new Runnable()
		{
			public void run() {
				try {
					manager.moveContentAlbum(content, targetContentStatus);
					
					Message msg = new Message();
					msg.arg1 = MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM;
					if (getHandler() != null) {
						getHandler().sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendHttpFailure();
				}
			}
		}).start();
	}
	
	/**
	 * Values go through the arguments Bundle so they are read back in onCreate after the fragment
	 * is re-created; the keys must match the ones used there.
	 */
	public static ContentUpdateDialogFragment newInstance(Content content, int contentStatus) {
		ContentUpdateDialogFragment dialog = new ContentUpdateDialogFragment();
		Bundle b = new Bundle();
		b.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
		b.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
		dialog.setArguments(b);
		return dialog;
	}
	
	private void onClickListener() {
		CU_relative_profile_picture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ContentUpdateDialogFragment.this.declareContentToPictureProfile();
			}
		});
		
		CU_relative_move_picture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ContentUpdateDialogFragment.this.moveContentInOtherAlbum();
			}
		});
		
		CU_relative_delete_picture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ContentUpdateDialogFragment.this.showDialogDeleteContentAlbum();
			}
		});
	}
	
	/**
	 * true disables all three rows and starts the progress bar; false enables them and stops it.
	 */
	private void setVisibilityAndEnableView(boolean active) {
		List<RelativeLayout> rl = Arrays.asList(CU_relative_profile_picture, CU_relative_move_picture, CU_relative_delete_picture);
		ViewUtils.setEnabled(new ArrayList<RelativeLayout>(rl), ! active);
		ViewUtils.activeProgressBar(CU_progressbar, active);
	}

	private void showDialogDeleteContentAlbum() {

		// The anonymous subclass routes the buttons: the positive one starts the delete, the
		// negative one only closes this confirmation.
		DefaultDialog defaultDialog = new DefaultDialog(ContentUpdateDialogFragment.this.getActivity()) {
			
			@Override
			public void display() {
				super.build();
			}
			
			@Override
			public void onPositiveButtonListener() {
				
				ContentUpdateDialogFragment.this.deleteContentAlbum();
			}

			@Override
			public void onNegativeButtonListener() {
				 forceCancel();
			}
		};
		
		defaultDialog.setDialogTitle(ChatApplication.getInstance().getString(R.string.textViewContentAlbumDelete));
		defaultDialog.setText(ChatApplication.getInstance().getString(R.string.textViewContentPhotoAlbumDeleteConfirm));
		defaultDialog.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.dialogDeletePictureYes));
		defaultDialog.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
		defaultDialog.display();
	}
	
	/**
	 * Runs on the main thread through WeakRefHandler. Every branch first gives the rows back, then
	 * shows the alert or broadcasts its event.
	 */
	private void updateView(Message msg) {
		
		if (msg != null) {
			
			Intent intent = null;
			switch (msg.arg1) {
			case MSG_TYPE_TOAST_ERROR:
				
				setVisibilityAndEnableView(false);
				
				String message = (String) msg.obj;
				
				ViewUtils.customNegativeAlert(getActivity(), message);
				break;
			case MSG_TYPE_DECLARE_CONTENT_AS_PICTURE_PROFILE:
				
				setVisibilityAndEnableView(false);
				
				intent = new Intent("com.m123.chat.android.library.PictureProfileUploadEvent");
				
				// The activity null check guards the broadcast and the cast, and the cast assumes
				// the host is a MenuActivity.
				if (getActivity() != null) {
					getActivity().sendBroadcast(intent);
					((MenuActivity) getActivity()).incrCounterAction();
				}
				
				// Exceptions from dismiss are swallowed, so a dismiss that fails on a fragment
				// that is already gone does not crash the app.
				try {
					dismiss();
				} catch (Exception e) {}
				break;
			case MSG_TYPE_MOVE_CONTENT_IN_OTHER_ALBUM:
				
				setVisibilityAndEnableView(false);
				
				intent = new Intent("com.m123.chat.android.library.ContentAlbumMoveEvent");
				
				// The broadcast carries the status the picture had before the move, not the target
				// status.
				Bundle b = new Bundle();
				b.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
				b.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
				intent.putExtras(b);
				
				if (getActivity() != null) {
					getActivity().sendBroadcast(intent);
					((MenuActivity) getActivity()).incrCounterAction();
				}
				
				try {
					dismiss();
				} catch (Exception e) {}
				break;
			case MSG_TYPE_DELETE_CONTENT_ALBUM:
				
				setVisibilityAndEnableView(false);
				
				intent = new Intent("com.m123.chat.android.library.ContentAlbumDeleteEvent");

				b = new Bundle();
				b.putParcelable("BUNDLE_DATA_ALBUM_CONTENT", content);
				b.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
				intent.putExtras(b);
				
				if (getActivity() != null) {
					getActivity().sendBroadcast(intent);
					((MenuActivity) getActivity()).incrCounterAction();
				}
				
				try {
					dismiss();
				} catch (Exception e) {}
				break;
			}
		}
	}

    /**
     * Without arguments the content stays null and the status stays 0.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null) {
        	content = getArguments().getParcelable("BUNDLE_DATA_ALBUM_CONTENT");
        	contentStatus = getArguments().getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
        }
        
        manager = ChatApplication.getInstance().getManager();
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		try {
			// The title is removed before the layout is inflated.
			if (getDialog() != null && getDialog().getWindow() != null) {
				getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			}
		} catch (NullPointerException e) {}
		
		View rootView = inflater.inflate(R.layout.dialog_fragment_content_update, container);
		
		initComponents(rootView);
		// The handler must exist before the listeners are set, since a click starts a thread that
		// sends to it.
		initHandler();
		onClickListener();
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the handler, so getHandler returns null from now on and late worker threads send
		// nothing.
		weakRefHandler = null;
	}
	
	@Override
	public void onDestroyView() {
		
		// Removes every queued message and callback, so updateView never touches the rows after
		// they are nulled below.
		if(weakRefHandler != null) {
			weakRefHandler.removeCallbacksAndMessages(null);
		}
		
		if(CU_relative_profile_picture != null) {
			CU_relative_profile_picture.setOnClickListener(null);
		}
		
		if(CU_relative_move_picture != null) {
			CU_relative_move_picture.setOnClickListener(null);
		}
		
		if(CU_relative_delete_picture != null) {
			CU_relative_delete_picture.setOnClickListener(null);
		}
		
		CU_relative_profile_picture = null;
		CU_relative_move_picture = null;
		CU_relative_delete_picture = null;
		CU_progressbar = null;
		
		super.onDestroyView();
	}
	
	/**
	 * Posts onto the main looper and keeps the fragment only through a WeakReference, so a queued
	 * message does not keep the fragment alive.
	 */
	public static class WeakRefHandler extends Handler {
		private WeakReference<ContentUpdateDialogFragment> weakReference;
		
		/**
		 * Clears the old reference before replacing it with one to the new fragment.
		 */
		private void setTarget(ContentUpdateDialogFragment fragment) {
			weakReference.clear();
			weakReference = new WeakReference<ContentUpdateDialogFragment>(fragment);
		}
		
		@Override
	    public void handleMessage(Message msg) {
			ContentUpdateDialogFragment fragment = weakReference.get();
			// The fragment may already have been collected
			if (fragment != null) {
				fragment.updateView(msg);
			}
	    }
		
		private WeakRefHandler(ContentUpdateDialogFragment fragment) {
			// Bound to the main looper, so updateView always runs on the UI thread whatever thread
			// sent the message.
			super(Looper.getMainLooper());
			weakReference = new WeakReference<ContentUpdateDialogFragment>(fragment);
		}
	}
}
