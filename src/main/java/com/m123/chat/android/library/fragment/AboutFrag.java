/*
 * Builds an About screen. onCreateView inflates the layout, initComponents fills the text views
 * with HTML-formatted strings and creates a main-looper handler, and onClickListener makes each
 * link view open its URL. The customer-care contact first goes through a captcha: CaptchaUtils
 * gets the handler and a request code, and the handler opens the hotline dialog only when a reply
 * carries that code and a true result. onDestroyView removes every listener, drops pending handler
 * messages and clears the view references, so initComponents must run before onClickListener on
 * each new view.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.fragment.dialog.ContactHotlineDialogFragment;
import com.m123.chat.android.library.utils.CaptchaUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.Arrays;

public class AboutFrag  extends Fragment {

    /**
     * These view references are set in initComponents and nulled in onDestroyView, so they are
     * valid only while a view exists.
     */
    ImageView imgFb;
    ImageView imgTwitter;
    ImageView imgInstagram;
    TextView textCommunityCharter;
    TextView  textCCContact;
    TextView  textPS;
    TextView  textLN;
    TextView  textCgu;
    ViewGroup rootView;

    /**
     * Receives captcha results on the main thread. It is created for each view in initComponents,
     * purged in onDestroyView and dropped in onDestroy.
     */
    private Handler handler;

    public AboutFrag() {
        // Required empty public constructor
    }

    /**
     * textService and textCustomerCareAddress stay local because they get no listener.
     * textCustomerCareAddress keeps its layout text and only has its typeface updated.
     */
    private void initComponents(final ViewGroup rootView) {

        TextView textService = rootView.findViewById(R.id.FA_text_service);
        TextView textCustomerCareAddress = rootView.findViewById(R.id.FA_text_customercare_address);
        textCCContact = rootView.findViewById(R.id.FA_text_customercare_contact);
        textPS = rootView.findViewById(R.id.FA_text_privacystatement);
        textLN = rootView.findViewById(R.id.FA_text_legalnotice);
        textCgu = rootView.findViewById(R.id.FA_text_cgu);
        textCommunityCharter = rootView.findViewById(R.id.FA_text_community_charter);
        imgFb = rootView.findViewById(R.id.FA_img_fb);
        imgTwitter = rootView.findViewById(R.id.FA_img_twitter);
        imgInstagram = rootView.findViewById(R.id.FA_img_insta);
        textService.setText(HtmlCompat.fromHtml(getString(R.string.aboutService), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCCContact.setText(HtmlCompat.fromHtml(getString(R.string.aboutCustomerCareContact), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textPS.setText(HtmlCompat.fromHtml(getString(R.string.aboutPrivacyStatement), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textLN.setText(HtmlCompat.fromHtml(getString(R.string.aboutLegalNotice), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCgu.setText(HtmlCompat.fromHtml(getString(R.string.aboutCGU), HtmlCompat.FROM_HTML_MODE_LEGACY));
        textCommunityCharter.setText(HtmlCompat.fromHtml(getString(R.string.aboutCommunityCharter), HtmlCompat.FROM_HTML_MODE_LEGACY));

        ViewUtils.updateTypeFace(Arrays.asList(
                textService,
                textCustomerCareAddress,
                textCCContact,
                textPS,
                textLN,
                textCgu,
                textCommunityCharter
        ));

        // Shows the hotline dialog once the captcha has been solved
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message with any other arg1 is ignored, so only replies tagged with the
                // customer-contact request code can open the dialog.
                if (msg.arg1 == Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CUSTOMER_CONTACT) {
                    // Comparing with Boolean.TRUE means a null or non-Boolean obj never counts as
                    // success. The activity check skips the dialog once the fragment is detached.
                    if ((Boolean.TRUE).equals(msg.obj) && getActivity() != null) {
                        ViewUtils.goToDialogFragment(getActivity(),
                                ContactHotlineDialogFragment.newInstance(),
                                "fragment_about");
                    }
                }
            }
        };
    }

    public static AboutFrag newInstance() {
        return new AboutFrag();
    }

    /**
     * Must run after initComponents, because every view passed here is dereferenced. Each URL is
     * looked up only when its view is tapped.
     */
    private void onClickListener() {
        setOpenLinkOnClick(textPS, R.string.privacyStatement_link);
        setOpenLinkOnClick(textLN, R.string.legalNotice_link);
        setOpenLinkOnClick(textCgu, R.string.cgu_link);
        setOpenLinkOnClick(textCommunityCharter, R.string.communityCharter_link);
        setOpenLinkOnClick(imgFb, R.string.facebookLink);
        setOpenLinkOnClick(imgTwitter, R.string.twitterLink);
        setOpenLinkOnClick(imgInstagram, R.string.instagramLink);
        textCCContact.setOnClickListener(v -> {
            final FragmentActivity activity = getActivity();
            // handler is null after onDestroy, and the activity is null once the fragment is
            // detached. In either case a tap does nothing instead of starting a captcha.
            if (activity == null || handler == null) {
                return;
            }
            CaptchaUtils.resolveCaptcha(activity, handler, Constants.NOTIFICATION_CAPTCHA_VALIDATION_RESULT_FROM_CUSTOMER_CONTACT);
        });
    }

    /**
     * The URL string is read through the application instance at click time, not through the
     * fragment's context.
     */
    private void setOpenLinkOnClick(final View view, final int urlResId) {
        view.setOnClickListener(v -> ViewUtils.goToUrl(ChatApplication.getInstance().getString(urlResId), AboutFrag.this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);
        setHasOptionsMenu(true);
        initComponents(rootView);
        onClickListener();
        return rootView;
    }

    @Override
    public void onDestroy() {
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Pending captcha replies are discarded, so the handler cannot open a dialog after the
        // view is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (textPS != null) {
            textPS.setOnClickListener(null);
        }
        if (textLN != null) {
            textLN.setOnClickListener(null);
        }
        if (textCgu != null) {
            textCgu.setOnClickListener(null);
        }
        if (textCommunityCharter != null) {
            textCommunityCharter.setOnClickListener(null);
        }
        if (imgFb != null) {
            imgFb.setOnClickListener(null);
        }
        if (imgTwitter != null) {
            imgTwitter.setOnClickListener(null);
        }
        if (imgInstagram != null) {
            imgInstagram.setOnClickListener(null);
        }
        if (textCCContact != null) {
            textCCContact.setOnClickListener(null);
        }
        // Listeners are removed first because they are lambdas that capture this fragment. Nulling
        // the fields then lets the old views be released while the fragment instance lives on.
        textPS = null;
        textLN = null;
        textCgu = null;
        textCommunityCharter = null;
        imgFb = null;
        imgTwitter = null;
        imgInstagram = null;
        textCCContact = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final FragmentActivity activity = getActivity();
        // The instanceof check also covers a null activity, so a detached fragment skips the menu
        // call.
        if (activity instanceof MenuActivity) {
            ((MenuActivity) activity).manageMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        // Reports the simple class name, AboutFrag, to the hosting MenuActivity on each resume.
        if (activity instanceof MenuActivity) {
            ((MenuActivity) activity).onResumeFragment(getClass().getSimpleName());
        }
    }
}
