package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.dialog.AdvantagesDialogFragment;

/**
 * Uses the generic alertdialog layout. It cannot be cancelled, so the user has to choose between
 * the advantages offer and the privacy options form.
 */
public class CMPRefusedDialog extends DefaultDialog {

    /**
     * Constructor.
     *
     * @param context Context
     */
    public CMPRefusedDialog(Context context) {
        super(context);
    }

    @Override
    public void display() {
        View view = LayoutInflater.from(context).inflate(R.layout.alertdialog, null);
        // false makes back and outside touches ignored; only the buttons close this dialog.
        super.build(view, false);
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }

        // This must stay after build(), because the dialog buttons exist only once the dialog has
        // been created and shown.
        setPositiveButtonSize(400, 400);
        setNegativeButtonSize(400, 400);
    }

    @Override
    public void onPositiveButtonListener() {
        final FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        try {
            // The SKU comes from the NA_SUBSCRIPTION_ID string resource, and a separate tag from
            // AdvantagePromotionDialog is used. Exceptions are swallowed as in that class.
            AdvantagesDialogFragment dialogFragment = AdvantagesDialogFragment.newInstance(
                    ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID), true);
            dialogFragment.show(fragmentManager, "advantages_dialog_from_CMP");
        } catch (final Exception e) {
            // Ignore close dialog exception
        }
    }

    @Override
    public void onNegativeButtonListener() {
        // The negative button reopens the consent privacy form, which requires the context to be
        // an Activity.
        ChatApplication.getInstance().getAppConsent().showPrivacyOptionsForm((Activity) context);
    }
}
