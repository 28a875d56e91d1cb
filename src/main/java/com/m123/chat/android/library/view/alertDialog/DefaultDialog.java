/*
 * Builds and shows an AlertDialog from a title, message and button labels stored by the setters,
 * and sends button clicks to hooks that subclasses can override. Subclasses supply display().
 * build reads the stored fields when it creates the dialog, so the setters must be called before
 * it runs. The created AlertDialog is kept in one field that onClick, the button-size setters and
 * the cancel methods all use, so those only work after a build has succeeded. Every labelled
 * button uses this object as its listener, and onClick dismisses the dialog after the matching
 * hook has run.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.R;

/**
 * Implements OnClickListener so build can pass this same instance to all three buttons, and
 * onClick can tell them apart by their id.
 */
public abstract class DefaultDialog implements DialogInterface.OnClickListener{
    /**
     * dialogTitle goes to the AlertDialog's own title bar. title is only shown in a custom view's
     * textTitle view. text goes to the custom view's textText view or, when there is no view, to
     * the dialog message.
     */
    private String dialogTitle = null;
    private String title = null;
    private String text = null;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;
    /**
     * Zero, which is the default, or a negative value makes build fall back to
     * R.style.alertDialogStyle.
     */
    private int themeId;

    /**
     * Assigned only in build. It stays null until a build gets past the activity checks, and each
     * later successful build replaces it.
     */
    private AlertDialog alertDialog;

    protected Context context;

    public abstract void display();

    public DefaultDialog(Context context) {
        this.context = context;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setPositiveButtonText(String positiveButtonText) {
        this.positiveButtonText = positiveButtonText;
    }

    public void setNegativeButtonText(String negativeButtonText) {
        this.negativeButtonText = negativeButtonText;
    }

    public void setNeutralButtonText(String neutralButtonText) {
        this.neutralButtonText = neutralButtonText;
    }

    /**
     * The ids -1, -2 and -3 are the values of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE and
     * BUTTON_NEUTRAL.
     */
    public void setPositiveButtonSize(int width, int height){
    	setButtonSize(-1, width, height);
    }
    
    public void setNegativeButtonSize(int width, int height){
    	setButtonSize(-2, width, height);
    }
    
    public void setNeutralButtonSize(int width, int height){
    	setButtonSize(-3, width, height);
    }
    
    /**
     * alertDialog is read directly, so this must run after build has created the dialog. A width
     * or height of zero or less leaves that dimension unchanged. For example,
     * setPositiveButtonSize(200, 0) sets only the width, to 200.
     */
    private void setButtonSize(int buttonId, int width, int height){
    	TextView txt = alertDialog.getButton(buttonId);
    	if(height > 0){
    		txt.setHeight(height);
    	}
    	if(width > 0){
    		txt.setWidth(width);
    	}
    }
    
    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    /***********************************************************************************************
    /	CLICK LISTENERS
    /**********************************************************************************************/

    public void onPositiveButtonListener(){}
    /**
     * These hooks are empty by default; subclasses override the ones for the buttons they give
     * labels to.
     */
    public void onNegativeButtonListener(){}
    public void onNeutralButtonListener(){}
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	// which holds the DialogInterface button constant. Any other value runs no hook, but the
    	// dialog is still dismissed below.
    	switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				onPositiveButtonListener();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				onNeutralButtonListener();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				onNegativeButtonListener();
				break;
			default:
				break;
		
    	}
    	// Runs after every hook, so the dialog closes whether or not the hook closed it itself.
    	alertDialog.dismiss();
    }

    /***********************************************************************************************
    /	ALERT DIALOG
    /**********************************************************************************************/

    public void build(){
        // Default: no custom view and a cancelable dialog.
        build(null, true);
    }

    public void build(boolean cancelable){
        build(null, cancelable);
    }

    public void build(View v){
        build(v, true);
    }

    public void build(View v, final boolean cancelable){
        try {
            // The cast means build needs an Activity. A non-Activity context throws
            // ClassCastException, which is caught below. That case, a null context and a finishing
            // activity all return without creating a dialog, which leaves alertDialog unchanged.
            if (context == null || ((Activity)context).isFinishing()) {
                return;
            }

        } catch (Exception e) {
            return;
        }

        AlertDialog.Builder alert;
        
        // With a custom view, title and text are parsed as legacy-mode HTML and written into its
        // textTitle and textText views. If the view lacks one of those ids, that step is skipped.
        if(v != null) {
            if (themeId > 0){
                alert = new AlertDialog.Builder(context, themeId);
            } else {
                alert = new AlertDialog.Builder(context, R.style.alertDialogStyle);
            }
            TextView dialogTitle = v.findViewById(R.id.textTitle);
            if (dialogTitle != null){
                dialogTitle.setText(this.title == null ? null : HtmlCompat.fromHtml(this.title, HtmlCompat.FROM_HTML_MODE_LEGACY));
                // INVISIBLE rather than GONE, so a null or empty string still keeps the view's
                // space in the layout.
                dialogTitle.setVisibility(TextUtils.isEmpty(this.title) ? View.INVISIBLE : View.VISIBLE);
            }
            TextView dialogText = v.findViewById(R.id.textText);
            if (dialogText != null){
                dialogText.setText(this.text == null ? null : HtmlCompat.fromHtml(this.text, HtmlCompat.FROM_HTML_MODE_LEGACY));
                dialogText.setVisibility(TextUtils.isEmpty(this.text) ? View.INVISIBLE : View.VISIBLE);
            }
            alert.setView(v);
        } else {
            if (themeId > 0){
                alert = new AlertDialog.Builder(context, themeId);
            } else {
                alert = new AlertDialog.Builder(context, R.style.alertDialogStyle);
            }
            // Without a view, text becomes the standard message. Null text passes null, so no
            // message is shown.
            alert.setMessage(this.text == null ? null : HtmlCompat.fromHtml(this.text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        }

        // This refers to the field, not the TextView local in the custom-view branch, because that
        // local is out of scope here.
        if(!TextUtils.isEmpty(dialogTitle)){
            alert.setTitle(dialogTitle);
        }
        alert.setCancelable(cancelable).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled once, on key release, and only if the press was not cancelled.
                // When the dialog is not cancelable, returning false leaves the key to default
                // handling, and setCancelable(false) keeps that from closing the dialog.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    if (cancelable) {
                        dialog.cancel();
                        return true;
                    }
                }
                return false;
            }
        });

        // A button is added only for a non-empty label, so an unset label means neither the button
        // nor its hook ever appears.
        if(!TextUtils.isEmpty(negativeButtonText)){
            alert.setNegativeButton(HtmlCompat.fromHtml(negativeButtonText, HtmlCompat.FROM_HTML_MODE_LEGACY), this);
        }

        if(!TextUtils.isEmpty(positiveButtonText)){
            alert.setPositiveButton(HtmlCompat.fromHtml(positiveButtonText, HtmlCompat.FROM_HTML_MODE_LEGACY), this);
        }

        if(!TextUtils.isEmpty(neutralButtonText)){
            alert.setNeutralButton(HtmlCompat.fromHtml(neutralButtonText, HtmlCompat.FROM_HTML_MODE_LEGACY), this);
        }

        alertDialog = alert.create();
        // Requested between create and show, so a dialog without a title gets no empty title area.
        if(TextUtils.isEmpty(dialogTitle)) {//remove useless title
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        alertDialog.show();
    }
    
    /**
     * Does nothing if the dialog was never built or is already hidden.
     */
    public void cancelAlertDialog(){
    	if(alertDialog != null && alertDialog.isShowing()){
    		alertDialog.dismiss();
	    	alertDialog.cancel();
		} 
    }

    /**
     * Unlike a plain dismiss, cancel also notifies any cancel listener before closing.
     */
    public void forceCancel(){
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.cancel();
        }
    }

    /**
     * Null until a build succeeds.
     */
    public AlertDialog getAlertDialog() {
        return alertDialog;
    }
}
