/*
 * Shows a web page inside the app's menu activity. The factory puts the URL, title and analytics
 * screen name in the argument bundle, onCreate reads them back, and onCreateView loads the URL
 * into a WebView with JavaScript on. Link clicks pass through the nested client, which keeps http
 * or https links to webchat.example and its subdomains in the view and sends any other link to an
 * outside app through an ACTION_VIEW intent. On resume the host, cast to MenuActivity, gets the
 * screen name and title, and the overflow menu item is disabled whenever the menu is prepared.
 */
package com.m123.chat.android.library.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.safedk.android.utils.Logger;

public class WebViewFragment extends Fragment{

    private static final String ARG_URL = "ARG_URL";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_ANALYTICS_SCREEN_NAME = "ARG_ANALYTICS_SCREEN_NAME";

    private String url;
    private String title;
    private String analyticsScreenName;

    /**
     * The values go into the argument bundle rather than straight into fields, so they come back
     * when the system recreates the fragment and onCreate runs again.
     */
    public static WebViewFragment newInstance(String url,String title,String analyticsScreenName) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_ANALYTICS_SCREEN_NAME, analyticsScreenName);
        fragment.setArguments(args);
        return fragment;
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all three fields stay null, so a null URL reaches loadUrl and onResume
        // passes null values on.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            title = getArguments().getString(ARG_TITLE);
            analyticsScreenName = getArguments().getString(ARG_ANALYTICS_SCREEN_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup view =(ViewGroup) inflater.inflate(R.layout.fragment_web_view, container, false);
        WebView webview = (WebView) view.findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The client gets this fragment so it can check isAdded and start activities for links
        // that leave the page.
        webview.setWebViewClient(new WebViewClientImpl(this));
        webview.loadUrl(url);
        // Without this call onPrepareOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // getActivity is null once the fragment is detached, and the cast requires the host to be
        // a MenuActivity.
        if(getActivity()!=null){
            ((MenuActivity)getActivity()).onResumeFragment(analyticsScreenName, title);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if(getActivity()!=null) {
            ((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow,false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Static, so it holds no hidden link to the outer fragment, only the one passed in.
     */
    static class WebViewClientImpl extends WebViewClient {

        private final Fragment fragment;
        public WebViewClientImpl(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the chat URL itself.
            if(isChatUrl(url)){
                return false;
            }else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity needs the fragment to be attached, so a click that arrives
                // after it is removed is ignored.
                if (fragment.isAdded()) {
                    try {
                        safedk_Fragment_startActivity(fragment, intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; it is dropped.
                    }
                }
                // True in both branches, so a non-chat link never loads in the WebView, even if no
                // app opens it.
                return true;
            }
        }

        private static boolean isChatUrl(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return false;
            }
            // Locale.ROOT keeps the lowercasing the same whatever the device language is.
            scheme = scheme.toLowerCase(java.util.Locale.ROOT);
            host = host.toLowerCase(java.util.Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return false;
            }
            return host.equals("webchat.example") || host.endsWith(".webchat.example");
        }

        /**
         * Logs the call, then forwards it to the fragment, skipping a null intent.
         */
        public static void safedk_Fragment_startActivity(Fragment fragment, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            fragment.startActivity(intent);
        }
    }

}
