package com.m123.chat.android.library.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.view.PictureLoader;

/**
 * ContactTabBarFragment class for Contact bar fragment
 */
public class ContactTabBarFragment extends Fragment{

	private ViewGroup rootView;
	private Manager manager;
	private FragmentTabHost fragmentTabHost;

	/**
	 * Builder
	 */
	public static ContactTabBarFragment newInstance(){
		return new ContactTabBarFragment();
	}

	/**
	 * On create fragment
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = ChatApplication.getInstance().getManager();
	}

	/** 
	 * Called to have the fragment instantiate its user interface view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact_tab_bar, container, false);

		// change title
		if(getActivity() != null)
			getActivity().setTitle(HtmlCompat.fromHtml(ChatApplication.getInstance().getString(R.string.contactFragementTitle), HtmlCompat.FROM_HTML_MODE_LEGACY));

		// add action bar fragment Item
		setHasOptionsMenu(true);

		// init tab host
		initTabHost();

		return rootView;
	}

	/**
	 * onResume 
	 */
	@Override
	public void onResume() {
		super.onResume();

		manager = ChatApplication.getInstance().getManager();

		// manage displayed banner
		if(getActivity() != null){
			((MenuActivity) getActivity()).manageBannerAdVisibility();
		}

		// The view takes focus so it receives key events. The listener acts only on ACTION_UP, so
		// once per press, and returns false so back handling continues.
		if(getView()!=null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(event.getAction() == KeyEvent.ACTION_UP){
						if(keyCode == KeyEvent.KEYCODE_BACK){
							PictureLoader pictureLoader = PictureLoader.getInstance(ContactTabBarFragment.this.getActivity());
							pictureLoader.clearAlbumCache();
							pictureLoader.clearPictureCache();
						}
					}
					return false;
				}
			});		    
		}

	}

	/**
	 * Prepare the Screen's standard options menu to be displayed.
	 * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
	 */
	public void onPrepareOptionsMenu(Menu menu) {		
		// Disable menu display
		if(getActivity() != null){
			((MenuActivity)getActivity()).setEnabledMenu(R.id.menu_overflow, false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Init TabHost
	 */
	private void initTabHost() {
		// init tabhost
		fragmentTabHost = rootView.findViewById(android.R.id.tabhost);

		if(getActivity() != null){
			if(fragmentTabHost != null){
				// setup() must run before addTab. The tabs are child fragments of this fragment.
				fragmentTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);
			}

			// add contact tab
			addTab(Constants.TYPE_CONTACT_BUDDY, "favoris", R.string.buddytitle);

			// add follower tab 
			addTab(Constants.TYPE_CONTACT_FOLLOWER, "followers", R.string.followertitle);

			// select current tab
			// 0 = Contacts
			// 1 = Followers
			int tabToOpen = manager.getNbNewFollowers() != 0 ? 1 : 0;
			// The argument is a tab index, not a contact type: the followers tab sits at index 1
			// although its type is 2. Any nonzero new-follower count opens it.
			fragmentTabHost.setCurrentTab(tabToOpen);
		}
	}

	/**
	 * Add tab with typeContact param
	 */
	private void addTab(int typeContact, String tabTag, int tabTitleId) {

		Bundle bundle = new Bundle();
		bundle.putInt("TYPE_CONTACT", typeContact);

		if(getActivity() != null){

			// type 2 = followers
			if(typeContact == Constants.TYPE_CONTACT_FOLLOWER){
				fragmentTabHost.addTab(fragmentTabHost.newTabSpec(tabTag).setIndicator(createTabView(getActivity(), getString(tabTitleId))), FollowersFragment.class, bundle);
			}else{
				fragmentTabHost.addTab(fragmentTabHost.newTabSpec(tabTag).setIndicator(createTabView(getActivity(), getString(tabTitleId))), ContactFragment.class, bundle);
			}
		}
	}

	/**
	 * Create tab header view with title
	 */
	private View createTabView(final Context context, final String title) {
		// With a null parent, the layout params of the header's root are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.custom_tab_header, null);
		TextView textViewTabTitle = view.findViewById(R.id.textViewTitle);
		textViewTabTitle.setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
		return view;
	}
}
