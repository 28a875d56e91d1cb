package com.m123.chat.android.library.view.alertDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.dialog.AdvantagesDialogFragment;

/**
 * Shows a custom view with one image. The positive button opens the advantages dialog for the SKU
 * given to setSkuProduct, so both setters must be called before display().
 */
public class AdvantagePromotionDialog extends DefaultDialog {

    /**
     * Product SKU shown by the advantages dialog.
     */
    private String skuProduct;

    /**
     * Image displayed in the dialog.
     */
    private int drawableId;

    /**
     * Constructor.
     *
     * @param context Context
     */
    public AdvantagePromotionDialog(Context context) {
        super(context);
    }

    @Override
    public void display() {

        // Creation of the personalized view
        final View view = LayoutInflater.from(context).inflate(R.layout.alertdialog_advantage_promotion, null);

        final ImageView image = view.findViewById(R.id.image);
        // If setDrawableId was never called, drawableId is 0, and setBackgroundResource(0) removes
        // the background, leaving the image empty.
        image.setBackgroundResource(drawableId);

        // Uses the cancelable overload, so back or an outside touch closes the dialog without any
        // button hook running.
        super.build(view);
    }

    @Override

    public void onPositiveButtonListener() {
        // The context must be a FragmentActivity. A failing cast here is outside the try below, so
        // it is not swallowed.
        final FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        try {
            // Any exception from creating or showing the fragment is dropped, for example when the
            // activity state is already saved. The alert itself is still dismissed by
            // DefaultDialog.onClick.
            AdvantagesDialogFragment dialogFragment = AdvantagesDialogFragment.newInstance(skuProduct);
            dialogFragment.show(fragmentManager, "advantages_dialog");
        } catch (final Exception e) {
            // Ignore close dialog exception
        }
    }

    @Override
    public void onNeutralButtonListener() {
        // Sets counterIT to 1000 and does nothing else; DefaultDialog.onClick closes the dialog
        // afterwards.
        ChatApplication.getInstance().setCounterIT(1000);
    }

    public void setSkuProduct(String skuProduct) {
        this.skuProduct = skuProduct;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

}
