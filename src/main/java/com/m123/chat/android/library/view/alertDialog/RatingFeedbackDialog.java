/*
 * Collects a free-text feedback message tied to a star rating and mails it to the hotline address.
 * display() builds the form. onPositiveButtonListener validates the text and, when online, shows
 * the progress bar and sends the mail through the Manager on a new thread. That thread reports the
 * result by posting a message to a main-looper handler that holds the dialog only weakly, and
 * updateView then hides the progress bar and confirms success. The subject carries stars, which
 * stays 0 unless setStars was called before the positive button.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class RatingFeedbackDialog extends DefaultDialog {

	private final Manager manager;
	/**
	 * Supplied by the caller, which owns it. This dialog only switches it on before a send and off
	 * when the result arrives.
	 */
	private final ProgressBar progressBar;
	private EditText editTextRatingFeedback;
	private TextView errorTextView;
	private int stars;

	/**
	 * Tag placed in arg1 so updateView can recognise the send result. arg2 carries 1 for success
	 * and 0 for failure.
	 */
	private static final int MSG_RATING_FEEDBACK_SENT = 1;

	private WeakRefHandler weakRefHandler;

	/**
	 * Constructor.
	 */
	public RatingFeedbackDialog(Context context, Manager manager, ProgressBar progressBar) {
		super(context);
		this.manager = manager;
		this.progressBar = progressBar;
		initHandler();
	}

	/**
	 * Creates the handler if none exists, otherwise points the existing one at this dialog. When
	 * called from the constructor the field is still null, so the first branch runs.
	 */
	private void initHandler() {
		if(weakRefHandler == null)
			weakRefHandler = new WeakRefHandler(this);
		else
			weakRefHandler.setTarget(this);
	}

	@Override
	public void display() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View alertLayout = inflater.inflate(R.layout.alertdialog_rating_feedback, null);
		errorTextView = alertLayout.findViewById(R.id.textRatingError);
		errorTextView.setVisibility(View.INVISIBLE);
		editTextRatingFeedback = alertLayout.findViewById(R.id.editRating);
		editTextRatingFeedback.requestFocus();

		// Super build
		super.build(alertLayout);
	}

	@Override
	public void onPositiveButtonListener() {
		// Check if no error
		String message = editTextRatingFeedback.getText().toString();
		// There are three outcomes. An empty text shows one error, and a text shorter than
		// HOTLINE_MAIL_MESSAGE_CARACTER_MAX characters shows another. Otherwise the error is
		// hidden and the send starts. For example, if the constant were 10, a 9-character message
		// would be rejected and a 10-character one sent.
		if (TextUtils.isEmpty(message)) {
			editTextRatingFeedback.requestFocus();
			errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageEmpty));
			errorTextView.setVisibility(View.VISIBLE);
		} else if (message.length() < Constants.HOTLINE_MAIL_MESSAGE_CARACTER_MAX) {
			errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageInvalid));
			errorTextView.setVisibility(View.VISIBLE);
		} else {
			errorTextView.setVisibility(View.INVISIBLE);

			// If connected send mail
			if (ConnectivityUtils.isConnectedAndAvailable()) {
				ViewUtils.activeProgressBar(progressBar, true);
				new Thread(new Runnable() {
					public void run() {
						boolean sent = false;
						try {
							// Get application version
							String applicationVersion = null;
							// If the package is not found the version stays null and is passed on
							// as null.
							try {
								PackageInfo packageInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(context.getPackageName(), 0);
								applicationVersion = (packageInfo != null) ? packageInfo.versionName : null;
							} catch (PackageManager.NameNotFoundException e) {
							}

							// Send mail
							RatingFeedbackDialog.this.manager.sendMailHotline(
									// Sender e-mail
									RatingFeedbackDialog.this.manager.getUser().getMail(),
									// Receiver e-mail
									ChatApplication.getInstance().getString(R.string.hotlineMail),
									// Subject mail
									String.format(ChatApplication.getInstance().getString(R.string.ratingFeedback_mail_title), stars),
									// Body mail
									editTextRatingFeedback.getText().toString(),
									//Application name
									ChatApplication.getInstance().getString(R.string.app_name),
									//Application version
									applicationVersion,
									//Mobile ID
									MobileUtils.getMobileIdentifier(),
									//Screen size
									MobileUtils.getScreenSizeInPx(),
									//Screen density
									MobileUtils.getScreenDensityName(),
									//Android version
									MobileUtils.getAndroidVersion(),
									//Model name
									MobileUtils.getModelInformations(),
									//Network class
									MobileUtils.getNetworkClass());
							// Reached only if sendMailHotline returned without throwing.
							sent = true;
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Send message to handler
						Message message = new Message();
						message.arg1 = MSG_RATING_FEEDBACK_SENT;
						message.arg2 = sent ? 1 : 0;
						weakRefHandler.sendMessage(message);
					}
				}).start();
			}
		}
	}

	public void setStars(int number) {
		stars = number;
	}

	// =======================================================================
	// Handler
	// =======================================================================
	public void updateView(Message message) {
		// A null message, or one whose arg1 is not the send tag, is ignored.
		if(message != null) {
			if(message.arg1 == MSG_RATING_FEEDBACK_SENT) {
				ViewUtils.activeProgressBar(progressBar, false);
				if (message.arg2 == 1)
					ViewUtils.alert(ChatApplication.getInstance().getString(R.string.ratingFeedback_mail_sent));
			}
		}
	}

	/**
	 * Handler used to avoid memory leaks. WeakRefHandler use WeakReference for
	 * target
	 */
	public static class WeakRefHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep the dialog and its context reachable. If
		 * the dialog has already been collected, handleMessage drops the message.
		 */
		private WeakReference<RatingFeedbackDialog> weakReference;

		private void setTarget(RatingFeedbackDialog dialog) {
			// Clears the old reference before pointing it at the new dialog.
			weakReference.clear();
			weakReference = new WeakReference<RatingFeedbackDialog>(dialog);
		}

		private WeakRefHandler(RatingFeedbackDialog dialog) {
			// Bound to the main looper, so handleMessage, and with it updateView, runs on the UI
			// thread whichever thread posted the message.
			super(Looper.getMainLooper());
			weakReference = new WeakReference<RatingFeedbackDialog>(dialog);
		}

		public void handleMessage(Message message) {
			RatingFeedbackDialog dialog = weakReference.get();
			if (dialog != null)
				dialog.updateView(message);
		}
	}
}
