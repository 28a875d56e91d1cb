package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;

import com.m123.chat.android.library.R;

/**
 * Static factories for AlertDialogs that cannot be cancelled by touch but still react to the back
 * key through an explicit key listener. Both return null instead of building on a missing or
 * finishing activity, so every caller must null-check before show().
 */
public class DialogUtils
{
    /**
     * Method for create custom alert dialog with positive and negative buttons
     *
     * @param activity        the base activity.
     * @param title           the title of the alert dialog
     * @param view            the view of the custom alert dialog
     * @param textPositive    the text of the positive button
     * @param listenerPositive    the listener of the positive button
     * @param textNegative    the text of the negative button
     * @param listenerNegative    the listener of the negative button
     * @return an {@link AlertDialog}.
     */
    @Nullable
    public static AlertDialog createCustomMapAlertDialog(@Nullable final Activity activity, @Nullable final String title, @Nullable final View view,
                                                         @Nullable final String textPositive, @Nullable final OnClickListener listenerPositive, @Nullable final String textNegative, @Nullable final OnClickListener listenerNegative)
    {
        // A dialog attached to a finishing activity cannot be shown reliably, so nothing is built
        // in that case and null is returned.
        if ((activity != null) && !activity.isFinishing())
        {
            // Create a new instance of AlertDialog.Builder with custom theme
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.alertDialogStyle);

            // Set the dialog title
            builder.setTitle(title)
                    // Custom view
                    .setView(view)
                    // Disable the cancellation dialog on touch screen
                    .setCancelable(false)
                    // Set the action buttons
                    .setPositiveButton(textPositive, listenerPositive)
                    // Set Dialog listener
                    .setOnKeyListener(new OnKeyListener()
                    {
                        // setCancelable(false) also blocks the default back handling, so this
                        // listener is what lets back close the dialog. It acts only on ACTION_UP
                        // and skips canceled events, so an aborted press does not close it.
                        // Returning true consumes the key.
                        @Override
                        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
                        {
                            // Cancel the dialog when the back button is released
                            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled())
                            {
                                dialog.cancel();
                                return true;
                            }

                            return false;
                        }
                    });

            // Add the negative button
            if (listenerNegative != null)
            {
                // The negative button is added only when a listener is given; a text without a
                // listener shows no button.
                builder.setNegativeButton(textNegative, listenerNegative);
            }

            // Create the AlertDialog object and return it
            return builder.create();
        }

        return null;
    }


    /**
     * Method for create custom alert dialog with a custom view and no title
     *
     * @param activity          the base activity.
     * @param view              the view of the custom alert dialog
     * @param backButtonDisabled  {@code true} if the back button is disabled, {@code false} otherwise.
     * @param alertDialogStyleId the id of the alert dialog style theme
     * @return an {@link AlertDialog}.
     */
    @Nullable
    public static AlertDialog createCustomViewAlertDialog(@Nullable final Activity activity, @Nullable final View view, final boolean backButtonDisabled, final int alertDialogStyleId)
    {
        // Same null contract as the map dialog. The style id goes straight to the builder. The
        // title feature is removed on the created dialog, which has to happen before it is shown.
        if ((activity != null) && !activity.isFinishing())
        {
            // Create a new instance of AlertDialog.Builder with custom theme
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, alertDialogStyleId);

            // Set the dialog view view
            builder
                    // Custom view
                    .setView(view)
                    // Disable the cancellation dialog on touch screen
                    .setCancelable(false)
                    // Set Dialog listener
                    .setOnKeyListener(new OnKeyListener()
                    {
                        // When backButtonDisabled is true this returns false. The non-cancelable
                        // dialog then ignores back, so it can only be closed from its own view.
                        @Override
                        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
                        {
                            // Is the back button disabled
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                                    && !event.isCanceled() && !backButtonDisabled)
                            {
                                dialog.cancel();
                                return true;
                            }
                            return false;
                        }
                    });

            // Create the AlertDialog object
            final AlertDialog alertDialog = builder.create();

            // Remove the dialog title
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // Return the alert dialog
            return alertDialog;
        }

        return null;
    }
}
