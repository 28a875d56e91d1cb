/*
 * Shows a set of users as markers on a map hosted in a child map fragment, either from a list
 * passed in the arguments or, in the near-me mode, from online profiles fetched through the
 * manager. Users closer than 100 metres to a group's first user share one marker, which is drawn
 * with a count badge; tapping a marker opens a popup describing one user or listing the group.
 * Profile loads run one at a time on a single background executor and report back through a
 * main-looper handler, whose message arg1 selects the view update. Lifecycle order matters:
 * onCreate reads the arguments, onCreateView builds criteria and the handler, onActivityCreated
 * attaches the child map, and onResume asks for the map, whose ready callback then draws markers
 * or starts a load.
 */
package com.m123.chat.android.library.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.MapUserAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment for map profil in chat
 */
public class CustomMapFragment extends SupportMapFragment {

    /**
     * const
     */
    private static final int MSG_TYPE_TOAST_WITH_END_LOADING = 0;
    /**
     * Message kinds carried in Message.arg1 from the load tasks to updateView; the error kind
     * carries the alert text in obj, the user kind carries the loaded list in obj.
     */
    private static final int MSG_TYPE_LOAD_USER = 1;
    private static final int MSG_TYPE_END_LOADING = 2;

    /**
     * Gender filter for the near-me loads; loadUser dispatches on it and addMarker uses it to pick
     * the cluster drawable. The field defaults to 0, so LOAD_ALL applies until a menu item or the
     * man-only check changes it.
     */
    private static final int LOAD_ALL = 0;
    private static final int LOAD_MAN = 1;
    private static final int LOAD_WOMAN = 2;

    /**
     * Zoom used when centring on a tapped marker, and also the cap the camera listener enforces by
     * pulling the camera back.
     */
    private static final int ZOOM_MAX = 12;

    /**
     * business
     */
    private GoogleMap googleMap;
    /**
     * Users to draw; set from the arguments in onCreate and replaced by a fresh list in
     * startLoading. updateView compares a result message's list against this reference, so
     * replacing it discards older pending results.
     */
    private ArrayList<User> listUser;
    private Manager manager;
    private PictureLoader pictureLoader;
    /**
     * Refreshed from the host activity in onCreateView and onResume; gates near-me loading and the
     * choice between centring on the own position or fitting all markers.
     */
    private boolean gpsActivated = false;
    /**
     * Popup for the tapped marker; created on each marker tap but shown only by the next camera
     * change.
     */
    private PopupWindow popupWindowInfo;
    /**
     * Vertical offset for showAtLocation, always the negated marker icon height plus deltaOffsetY,
     * so the popup sits above the map centre where the tapped marker was moved.
     */
    private int offsetY = 0;
    /**
     * Extra lift for the popup: 0 for a single user, 40 for a group list.
     */
    private int deltaOffsetY = 0;
    /**
     * Set by a marker tap and consumed by the next camera change, which then shows the popup
     * instead of hiding it.
     */
    private boolean mustShowPopup;
    /**
     * Tracks whether the popup was shown by this fragment; hidePopupWindow only dismisses when it
     * is true.
     */
    private boolean isVisiblePopupInfo;
    /**
     * Marker groups rebuilt by addMarker; each group's random id is stored as the map marker's
     * title, which is how a tap finds its group.
     */
    private ArrayList<MarkerUser> listMarkerUser;
    /**
     * Becomes true once the first camera animation after drawing markers finishes; from then on
     * onResume no longer calls initializeMap.
     */
    private boolean isAddingMarker;
    /**
     * True between startLoading and stopLoading; marker taps are ignored meanwhile.
     */
    private boolean isLoading;
    private int loadType;
    /**
     * Child map fragment placed in R.id.map; its map, not this fragment's own, is the one
     * configured and drawn on.
     */
    private SupportMapFragment supportMapFragment;
    /**
     * True for the near-me mode opened from the menu: profiles are loaded, the own location layer
     * is enabled, the gender submenu is offered and the back-key listener is skipped.
     */
    private boolean fromMenu;
    /**
     * Chooses between the interactive marker listeners and a listener that swallows taps; filled
     * from the arguments in onCreate.
     */
    private Boolean isInfoWindowClickable;
    /**
     * Search criteria shared by every load task; each task overwrites gender and maximum before
     * calling the manager, so only one task should use it at a time, which the single-thread
     * executor provides.
     */
    private CriteriaUser criteriaUser = null;
    /**
     * Runs load tasks strictly one after another in submission order; shut down in onDestroy so no
     * new loads are accepted afterwards.
     */
    private final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    /**
     * view
     */
    private ViewGroup rootView;
    /**
     * Spinner shown by startLoading and hidden by stopLoading.
     */
    private ProgressBar progressBarWait;

    /**
     * handler
     */
    private WeakRefHandler weakRefHandler;

    /**
     * Static helper method for create a new {@link CustomMapFragment}
     *
     * @param listUser       list of user
     * @param isInfoWindow   true si click on info windows redirect to profil or nothing
     * @param isMenuNearMeUI true si view from menu near me
     * @return instance of {@link CustomMapFragment}
     */
    public static CustomMapFragment newInstance(ArrayList<User> listUser, Boolean isInfoWindow, boolean isMenuNearMeUI) {
        // The argument keys written here are the ones onCreate reads back; renaming one side
        // silently drops that value.
        CustomMapFragment fragment = new CustomMapFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("LIST_USER", listUser);
        args.putBoolean("INFO_WINDOW_CLICKABLE", isInfoWindow);
        args.putBoolean("FROM_MENU", isMenuNearMeUI);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view the superclass returns is not used; the fragment's own layout is returned
        // instead, and the map lives in a child map fragment added later in R.id.map.
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so onPrepareOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);
        //Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_custom_map, container, false);
        // The host activity is assumed to be a MenuActivity here and in every later cast.
        if (getActivity() != null) {
            //initialize location
            gpsActivated = ((MenuActivity) getActivity()).isGPSActivated();
        }
        //init search criteria
        initSearchCriteria();
        //init components
        initComponents(rootView);
        //init handler
        initHandler();
        //init location
        gpsActivated = ((MenuActivity) getActivity()).isGPSActivated();
        // The location manager is started only when GPS is on; the same check is repeated on every
        // resume.
        if (gpsActivated) {
            ((MenuActivity) getActivity()).initLocationManager();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so R.id.map already exists in the inflated layout when the
        // child map fragment is placed into it.
        super.onActivityCreated(savedInstanceState);
        FragmentManager myFragmentManager = getChildFragmentManager();
        //add child fragment
        supportMapFragment = SupportMapFragment.newInstance();
        try {
            // commit throws IllegalStateException once the activity state is saved; the fallback
            // commits anyway, accepting that this change may be lost on restore.
            myFragmentManager.beginTransaction().replace(R.id.map, supportMapFragment).commit();
        } catch (IllegalStateException e) {
            //add child fragment allowing state loss
            myFragmentManager.beginTransaction().replace(R.id.map, supportMapFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so manager, picture loader and the argument values are ready
        // when the view and the map callbacks need them.
        super.onCreate(savedInstanceState);
        //get manager
        manager = ChatApplication.getInstance().getManager();
        //init picture loader
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        //get data from fragment
        if (getArguments() != null) {
            // Without arguments listUser stays null and the fragment draws nothing until a load
            // replaces it.
            listUser = getArguments().getParcelableArrayList("LIST_USER");
            isInfoWindowClickable = getArguments().getBoolean("INFO_WINDOW_CLICKABLE");
            fromMenu = getArguments().getBoolean("FROM_MENU");
        }
    }

    @Override
    public void onResume() {
        // Every resume re-applies the title, the back-key listener, the location manager and,
        // until the first markers are framed, map initialisation.
        super.onResume();
        if (getActivity() != null) {
            //handle menu visibility for phone
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), false);
            //update title
            String title = "";
            // The near-me mode and the plain map mode use different title strings, rendered as
            // legacy HTML.
            if (fromMenu) {
                title = ChatApplication.getInstance().getString(R.string.nearMeFragmentTitle);
            } else {
                title = ChatApplication.getInstance().getString(R.string.mapFragmentTitle);
            }
            //force display menu on actionbar
            getActivity().setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
            //listen event for return button
            if (!fromMenu && getView() != null) {
                // The root view must be focusable and focused to receive key events at all;
                // otherwise the back key never reaches the listener below.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the release of the back key clears the picture caches; returning
                        // false leaves the back press to normal handling, so navigation still
                        // happens.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            //force picture loader
                            pictureLoader.clearAlbumCache();
                            pictureLoader.clearPictureCache();
                        }
                        return false;
                    }
                });
            }
            //init location
            gpsActivated = ((MenuActivity) getActivity()).isGPSActivated();
            // GPS state can change while the fragment is paused, so it is read again here before
            // loading or centring.
            if (gpsActivated) {
                ((MenuActivity) getActivity()).initLocationManager();
            }
            //intialize Map
            if (!isAddingMarker) {
                // Skipped once the first camera animation has finished, so coming back from a
                // profile does not clear the markers or start a new load.
                initializeMap();
            }
        }
    }

    @Override
    public void onDestroyView() {
        //clear handler
        if (weakRefHandler != null) {
            // Drops pending load results so updateView cannot run against views that are being
            // released.
            weakRefHandler.removeCallbacksAndMessages(null);
        }

        // View references are cleared because the view is gone; a new onCreateView sets
        // progressBarWait again.
        rootView = null;
        progressBarWait = null;
        supportMapFragment = null;
        //hide popup
        if (popupWindowInfo != null && popupWindowInfo.isShowing()) {
            // A popup left open would keep a window tied to the destroyed view, so it is dismissed
            // here.
            popupWindowInfo.dismiss();
            popupWindowInfo = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // After this sendMessage does nothing, so a load still running delivers no result;
        // shutdown lets that task finish but rejects new ones.
        weakRefHandler = null;
        loadExecutor.shutdown();
        // Both lists are emptied and released with the fragment.
        if (listMarkerUser != null) {
            listMarkerUser.clear();
            listMarkerUser = null;
        }
        if (listUser != null) {
            listUser.clear();
            listUser = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        //initialize option menu, show/hide specific menu
        initMenuOption();
        // The menu state is reset every time the menu is prepared, so items hidden by other
        // screens stay consistent here.
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialize menu option on actionBar
     */
    private void initMenuOption() {
        // Hides search and profile actions; in near-me mode the gender submenu is offered unless
        // the app is for men only, in which case the overflow is disabled just as in plain map
        // mode.
        if (getActivity() != null) {
            //hide menu search
            ((MenuActivity) getActivity()).showHideMenu(R.id.menu_search, false);
            //hide profile menu
            ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add_guest, false);
            ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_add, false);
            ((MenuActivity) getActivity()).showHideMenu(R.id.menu_profile_remove, false);
            ((MenuActivity) getActivity()).showHideMenu(R.id.menu_account_delete, false);
            //update menu overflow
            if (fromMenu) {
                //disable submenu for man application
                if (manager.isAppOnlyForMan()) {
                    //deactivated overflow menu
                    ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
                } else {
                    //show sub menu
                    ((MenuActivity) getActivity()).showHideMenu(R.id.menu_overflow, true);
                    //hide/show submenu
                    ArrayList<Integer> listActivatedItem = new ArrayList<>();
                    // These three ids match the cases handled in onOptionsItemSelected.
                    listActivatedItem.add(R.id.action_all);
                    listActivatedItem.add(R.id.action_man);
                    listActivatedItem.add(R.id.action_woman);
                    //show list of menu
                    ((MenuActivity) getActivity()).showHideSubMenu(listActivatedItem, true);
                    //hide list of menu
                    ArrayList<Integer> listDisabledItem = new ArrayList<>();
                    ((MenuActivity) getActivity()).showHideSubMenu(listDisabledItem, false);
                }
            } else {
                //disable overflow menu
                ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
            }
        }
    }

    /**
     * Init component (view, object, layout)
     *
     * @param view root view
     */
    private void initComponents(ViewGroup view) {
        //init progressBarWait
        progressBarWait = (ProgressBar) view.findViewById(R.id.progressBarWait);
        // The spinner starts hidden; only startLoading shows it.
        ViewUtils.activeProgressBar(progressBarWait, false);
    }

    /**
     * Initialize search criteria
     */
    private void initSearchCriteria() {
        // Base criteria for every near-me load: online users within the configured age range;
        // gender and maximum count are set by each load task.
        criteriaUser = new CriteriaUser();
        criteriaUser.setOnlyOnline(true);
        criteriaUser.setAgeMax(Constants.SEARCH_MAX_AGE);
        criteriaUser.setAgeMin(Constants.SEARCH_MIN_AGE);
    }

    /**
     * Initialize handler
     */
    private void initHandler() {
        // A new view reuses the existing handler and points it at this fragment instead of
        // creating a second one.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Update view from a handler message
     *
     * @param msg Message
     */
    private void updateView(Message msg) {
        // Runs on the main thread via the handler; a null message is ignored.
        if (msg != null) {
            switch (msg.arg1) {
                // Shows the error text carried in obj and ends loading without touching the
                // markers.
                case MSG_TYPE_TOAST_WITH_END_LOADING:
                    String err = (String) msg.obj;
                    //error get user list
                    ViewUtils.customNegativeAlert(getActivity(), err);
                    //disabled loading
                    stopLoading();
                    break;

                // The identity check drops stale results: if load A captured list A and a later
                // startLoading set listUser to list B, A's message carries A, fails this test and
                // is ignored; only B's result is drawn. isAdded guards the context addMarker
                // needs.
                case MSG_TYPE_LOAD_USER:
                    //valid condition before use context
                    if (isAdded() && msg.obj == listUser) {
                        //init marker map
                        addMarker();
                        //disabled loading
                        stopLoading();
                    }
                    break;

                // Sent when a load task threw; loading ends without any alert.
                case MSG_TYPE_END_LOADING:
                    //disabled loading
                    stopLoading();
                    break;
            }
        }
    }

    /**
     * Start loading
     */
    private void startLoading() {
        // The new list is the one the load task captures, so results go into it, and the marker
        // check in updateView compares against it.
        listUser = new ArrayList<>();
        isLoading = true;
        ViewUtils.activeProgressBar(progressBarWait, true);
    }

    /**
     * Stop loading
     */
    private void stopLoading() {
        // Always clears the flag so marker taps work again, even when no markers were drawn.
        isLoading = false;
        ViewUtils.activeProgressBar(progressBarWait, false);
    }

    /**
     * Send message to handler for update view
     *
     * @param msg Message
     */
    public void sendMessage(Message msg) {
        // Called from the load worker thread; the handler hands the message to the main thread,
        // and after onDestroy the message is silently dropped.
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(msg);
        }
    }

    /**
     * インスタンスを強く保持せずにHandlerを使用する
     */
    public static class WeakRefHandler extends Handler {

        /**
         * Weak reference so a queued message does not keep a finished fragment alive.
         */
        private WeakReference<CustomMapFragment> weakReference;

        /**
         * <p>
         * コンストラクタ<br>
         * パラメータで Fragment のインスタンスを受け取り、{@link #weakReference} で保持する
         * </p>
         *
         * @param fragment target fragment
         */
        private WeakRefHandler(CustomMapFragment fragment) {
            // Bound to the main looper so handleMessage, and thus updateView, always runs on the
            // UI thread whatever thread sends.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<CustomMapFragment>(fragment);
        }

        /**
         * The old reference is cleared before the new target is stored.
         */
        private void setTarget(CustomMapFragment target) {
            weakReference.clear();
            weakReference = new WeakReference<CustomMapFragment>(target);

        }

        /*
         * (非 Javadoc)
         *
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
        @Override
        public void handleMessage(Message msg) {
            // The fragment is looked up at delivery time, not when the message was sent.
            CustomMapFragment fragment = weakReference.get();
            //update view element
            fragment.updateView(msg);
        }
    }

    /**
     * Initial map
     */
    private void initializeMap() {
        //listen map
        if (supportMapFragment != null) {
            // The callback runs on the main thread once the child map is ready; if the view is
            // already gone, supportMapFragment is null and nothing is configured.
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // display google map
                    googleMap = map;
                    //display switch position if initialize gps
                    try {
                        // Enabling the own-location layer throws a SecurityException without
                        // location permission; the fallback keeps the map usable with the layer
                        // off.
                        googleMap.setMyLocationEnabled(fromMenu);
                    } catch (Exception e) {
                        googleMap.setMyLocationEnabled(false);
                    }
                    //Hide +/- zoom button
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    //display compass
                    googleMap.getUiSettings().setCompassEnabled(true);
                    // The location button only appears when the location layer above is enabled.
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    //hide navigation toolbar
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    //manage event tap on marker
                    if (isInfoWindowClickable) {
                        // A tap finds the marker group by title, builds the popup content, then
                        // moves the camera; the popup itself appears in the camera change
                        // listener.
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                //valid condition for click (disable click on loading)
                                if (!isLoading) {
                                    //identify marker selected
                                    String title = marker.getTitle();
                                    // Stays null if no group matches the title or no activity is
                                    // attached.
                                    View view = null;
                                    //identify view for different case
                                    for (MarkerUser markUser : listMarkerUser) {
                                        // Titles are the group ids written in addMarker, so after
                                        // markers are rebuilt only current markers match.
                                        if (markUser.getId().equalsIgnoreCase(title)) {
                                            ArrayList<User> listUser = new ArrayList<>();
                                            // One user gets the detailed row layout; two or more
                                            // get a scrolling list and a 40 pixel higher popup.
                                            if (markUser.getNbUser() == 1) {
                                                //inflate custom info window
                                                if (getActivity() != null) {
                                                    view = getActivity().getLayoutInflater().inflate(R.layout.list_item_message, null);
                                                    //create view
                                                    createInfoWindow(view, markUser.getUser(0));
                                                }
                                                //update delta offset Y
                                                deltaOffsetY = 0;

                                            } else {
                                                //for 2 or more
                                                //inflate custom info window
                                                if (getActivity() != null) {
                                                    view = getActivity().getLayoutInflater().inflate(R.layout.custom_infowindow_list_map, null);
                                                    //create view
                                                    createListInfoWindow(view, markUser.getListUser());
                                                }
                                                //update delta offset Y
                                                deltaOffsetY = 40;
                                            }
                                            // Group ids are unique, so the search stops at the
                                            // first match.
                                            break;
                                        }
                                    }
                                    //get info marker icon
                                    Bitmap man = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_man);
                                    // calculate offset height
                                    offsetY = -(man.getHeight() + deltaOffsetY);
                                    //hide popup if is show
                                    if (popupWindowInfo != null && isVisiblePopupInfo && popupWindowInfo.isShowing()) {
                                        // Only one popup is shown at a time; the previous one is
                                        // dismissed before a new one is created.
                                        popupWindowInfo.dismiss();
                                    }
                                    //define width popup info
                                    int width = 0;
                                    if (getActivity() != null) {
                                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                                        if (wm != null) {
                                            Display display = wm.getDefaultDisplay();
                                            android.graphics.Point size = new android.graphics.Point();
                                            display.getSize(size);
                                            // The popup width is the display width minus 30
                                            // pixels; without an activity it stays 0.
                                            width = size.x - 30;
                                        }
                                    }

                                    // Created but not shown; the camera move below triggers the
                                    // change listener that shows it.
                                    popupWindowInfo = new PopupWindow(view, width, WindowManager.LayoutParams.WRAP_CONTENT);
                                    popupWindowInfo.setOutsideTouchable(true);
                                    popupWindowInfo.setAnimationStyle(android.R.anim.fade_in);
                                    // Consumed by the next camera change, which will show this
                                    // popup instead of hiding it.
                                    mustShowPopup = true;

                                    //animate camera
                                    CameraPosition cameraPosition = new CameraPosition.Builder()
                                            .target(marker.getPosition())
                                            .zoom(ZOOM_MAX)
                                            .build();
                                    // moveCamera is immediate, so the camera change that follows
                                    // reliably shows the popup at the centre where this marker now
                                    // sits.
                                    googleMap.moveCamera(CameraUpdateFactory
                                            .newCameraPosition(cameraPosition));
                                }
                                // Returning true suppresses the default info window and camera
                                // behaviour, also while loading.
                                return true;
                            }
                        });
                        // Tapping empty map closes an open popup.
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                //hide popup if is open
                                if (isVisiblePopupInfo && popupWindowInfo != null && popupWindowInfo.isShowing()) {
                                    //hide popup
                                    hidePopupWindow();
                                }
                            }
                        });
                    } else {
                        // In non-clickable mode taps are consumed so no default info window opens.
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                return true;
                            }
                        });
                    }
                    // listen event change camera
                    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            // The first camera change after a marker tap shows the popup above the
                            // map centre; any later change, such as a pan or zoom, hides it again.
                            if (mustShowPopup) {
                                //show popup
                                popupWindowInfo.showAtLocation((View) rootView.findViewById(R.id.map), Gravity.CENTER, 0, offsetY);
                                //update boolean mustShowPopup
                                mustShowPopup = false;
                                //update boolean isVisiblePopupInfo
                                isVisiblePopupInfo = true;

                            } else {
                                //hide popup if is open
                                if (isVisiblePopupInfo && popupWindowInfo != null && popupWindowInfo.isShowing()) {
                                    //hide popup
                                    hidePopupWindow();
                                }
                            }
                            // Limit the zoom level
                            float maxZoom = ZOOM_MAX;
                            // Zoom is capped at ZOOM_MAX: at zoom 14, deltaAllow is 12 - 14 = -2,
                            // so gestures are disabled and the camera animates back to 12; that
                            // animation fires another change with deltaAllow 0, which re-enables
                            // gestures.
                            float minZoom = 0;
                            float currentZoom = cameraPosition.zoom;

                            float deltaAllow = maxZoom - currentZoom;
                            if (deltaAllow < minZoom) {
                                //disable zooming
                                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                                googleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_MAX));
                            } else {
                                ////enable zooming
                                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                            }

                        }
                    });
                    //valid condition for update marker
                    if (!fromMenu) {
                        //valid condition for load data
                        if (isAdded()) {
                            //add marker
                            addMarker();
                        }
                    } else {
                        //change menu
                        if (manager.isAppOnlyForMan()) {
                            // A man-only app loads men only; otherwise loadType keeps its current
                            // value, LOAD_ALL on first use.
                            loadType = LOAD_MAN;
                        }
                        //load data only if gps activated
                        if (gpsActivated) {
                            // Without GPS the near-me map stays empty and no load starts; in plain
                            // map mode the argument list was drawn above instead.
                            loadUser();
                        }
                    }
                }
            });
        }
    }

    /**
     * Call Web service for load user
     * According to load type
     */
    private void loadUser() {
        // Unknown values start nothing; all three known values start a load through startLoading.
        switch (loadType) {
            case LOAD_ALL:
                loadBoth();
                break;

            case LOAD_MAN:
                loadMan();
                break;

            case LOAD_WOMAN:
                loadWoman();
                break;
        }
    }

    /**
     * Call Web service for load user
     * Only man
     */
    private void loadMan() {
        // Called on the main thread: the list is replaced and the spinner shown before the task is
        // queued.
        startLoading();
        // The task works on this captured list, not on the field, so a later startLoading cannot
        // redirect its results.
        final ArrayList<User> users = listUser;
        //launch a new thread
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int codeWS;
                    String message = "";
                    //get user
                    criteriaUser.setGender(Constants.USER_SEX_MAN);
                    // Up to 50 men, starting at offset 0.
                    criteriaUser.setMax(50);
                    //call ws for Man
                    codeWS = manager.getProfiles(0, criteriaUser);
                    switch (codeWS) {
                        case Constants.HTTP_RESPONSE_CODE_OK:
                            // ArrayList.clone makes a shallow copy, so the users added here stay
                            // in place even if the manager later reuses its result list.
                            users.addAll((ArrayList<User>) manager.getProfilesByCriteria().clone());
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                        case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                            //reconnect user
                            manager.reconnectUser(getActivity(), pictureLoader);
                            break;
                        default:
                            // Any other response code becomes the generic failure alert.
                            message = getString(R.string.httpFailure);
                            break;
                    }

                    // A non-empty message means failure and is sent as an alert; otherwise the
                    // captured list is sent for drawing.
                    if (!message.isEmpty()) {
                        Message messageToSend = new Message();
                        messageToSend.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
                        //add error
                        messageToSend.obj = message;
                        //update event log
                        sendMessage(messageToSend);
                    } else {
                        //update profil
                        Message msg = new Message();
                        //add flag
                        msg.arg1 = MSG_TYPE_LOAD_USER;
                        // The list reference is what updateView compares against listUser.
                        msg.obj = users;
                        //update view
                        sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any exception only ends loading; no alert is shown and the markers stay as
                    // they were.
                    e.printStackTrace();
                    //send message error
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_END_LOADING;
                    //update event log
                    sendMessage(msg);
                }
            }
        });
        // The Thread object is never started itself; the executor calls its run method on its own
        // single worker thread.
        loadExecutor.execute(loadThread);
    }

    /**
     * Call Web service for load user
     * Only woman
     */
    private void loadWoman() {
        // Same flow as loadMan, but for women.
        startLoading();
        final ArrayList<User> users = listUser;
        //launch a new thread
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int codeWS;
                    String message = "";
                    //get user
                    criteriaUser.setGender(Constants.USER_SEX_WOMAN);
                    // Up to 50 women, starting at offset 0.
                    criteriaUser.setMax(50);
                    //call ws for Woman
                    codeWS = manager.getProfiles(0, criteriaUser);
                    switch (codeWS) {
                        case Constants.HTTP_RESPONSE_CODE_OK:
                            // A shallow copy of the manager's result is appended to the captured
                            // list.
                            users.addAll((ArrayList<User>) manager.getProfilesByCriteria().clone());
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                        case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                            //reconnect user
                            manager.reconnectUser(getActivity(), pictureLoader);
                            break;
                        default:
                            message = getString(R.string.httpFailure);
                            break;
                    }

                    // Success sends the captured list; failure sends the alert text.
                    if (!message.isEmpty()) {
                        Message messageToSend = new Message();
                        messageToSend.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
                        //add error
                        messageToSend.obj = message;
                        //update event log
                        sendMessage(messageToSend);
                    } else {
                        //update profil
                        Message msg = new Message();
                        //add flag
                        msg.arg1 = MSG_TYPE_LOAD_USER;
                        msg.obj = users;
                        //update view
                        sendMessage(msg);
                    }
                } catch (Exception e) {
                    // Any exception ends loading without an alert.
                    e.printStackTrace();
                    //send message error
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_END_LOADING;
                    //update event log
                    sendMessage(msg);
                }
            }
        });
        // Queued behind any earlier load on the single worker.
        loadExecutor.execute(loadThread);
    }

    /**
     * Call Web service for load user
     * Both user
     */
    private void loadBoth() {
        // Loads men and women in two calls so the total stays at the same maximum of 50.
        startLoading();
        final ArrayList<User> users = listUser;
        //launch a new thread
        Thread loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int codeWS;
                    String message = "";
                    //get user
                    criteriaUser.setGender(Constants.USER_SEX_MAN);
                    // 25 men first; the women request below asks for 25 more.
                    criteriaUser.setMax(25);
                    //call ws for Man
                    codeWS = manager.getProfiles(0, criteriaUser);
                    switch (codeWS) {
                        case Constants.HTTP_RESPONSE_CODE_OK:
                            // Men are appended first, so in the final list men precede women.
                            users.addAll((ArrayList<User>) manager.getProfilesByCriteria().clone());
                            break;

                        case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                        case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                            //reconnect user
                            manager.reconnectUser(getActivity(), pictureLoader);
                            break;
                        default:
                            message = getString(R.string.httpFailure);
                            break;
                    }

                    // A failure on the men call sends the alert and skips the women call, so no
                    // partial list is drawn.
                    if (!message.isEmpty()) {
                        Message messageToSend = new Message();
                        messageToSend.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
                        //add error
                        messageToSend.obj = message;
                        //update event log
                        sendMessage(messageToSend);
                    } else {
                        //call ws for Woman
                        criteriaUser.setGender(Constants.USER_SEX_WOMAN);
                        // The same shared criteria are switched to women for the second request.
                        criteriaUser.setMax(25);
                        // Offset 0 again, since each gender is a separate query.
                        codeWS = manager.getProfiles(0, criteriaUser);
                        switch (codeWS) {
                            case Constants.HTTP_RESPONSE_CODE_OK:
                                users.addAll((ArrayList<User>) manager.getProfilesByCriteria().clone());
                                break;

                            case Constants.HTTP_RESPONSE_CODE_ERROR_SESSION_INVALID:
                            case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                                //reconnect user
                                manager.reconnectUser(getActivity(), pictureLoader);
                                break;
                            default:
                                message = getString(R.string.httpFailure);
                                break;
                        }
                        // A failure here also discards the men already loaded; nothing is drawn.
                        if (!message.isEmpty()) {
                            Message messageToSend = new Message();
                            messageToSend.arg1 = MSG_TYPE_TOAST_WITH_END_LOADING;
                            //add error
                            messageToSend.obj = message;
                            //update event log
                            sendMessage(messageToSend);
                        } else {
                            //update profil
                            Message msg = new Message();
                            //add flag
                            msg.arg1 = MSG_TYPE_LOAD_USER;
                            // Both halves are sent together in one message.
                            msg.obj = users;
                            //update view
                            sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in either call ends loading without an alert.
                    e.printStackTrace();
                    //send message error
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_END_LOADING;
                    //update event log
                    sendMessage(msg);
                }
            }
        });
        // Queued behind any earlier load on the single worker.
        loadExecutor.execute(loadThread);
    }

    /**
     * Methode permettent d'afficher un marker google map
     */
    private void addMarker() {
        // An empty or null list leaves the current markers untouched.
        if (listUser != null && !listUser.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            if (googleMap != null) {
                // Old markers are removed before drawing the new groups.
                googleMap.clear();

            }
            //init list marker
            listMarkerUser = new ArrayList<>();

            //build list marker
            //must calculate distance of two markers if they are less than 100 meters create a MarkerUser otherwise add the markerUser to the listMarkerUser
            for (User user : listUser) {
                // Each user with coordinates is compared against every group built so far; within
                // 100 metres of a group's first user it joins that group, otherwise it starts a
                // new group. The loop does not stop at the first match, so a user near several
                // groups is added to each of them. Example: A at the origin, B 50 m away and C 1
                // km away give two groups, one with A and B badged "2", one with C alone.
                if (user != null) {
                    boolean exist = false;
                    if (user.getLatitude() != null && user.getLongitude() != null) {
                        // Coordinates are stored as strings and parsed to doubles here; users
                        // missing either one get no marker.
                        LatLng position = new LatLng(Double.parseDouble(user.getLatitude()), Double.parseDouble(user.getLongitude()));
                        //calculate distance of two markers
                        //notify if the markers are less than 100 meter
                        for (MarkerUser markerUser : listMarkerUser) {
                            if (markerUser.isNearPosition(position)) {
                                exist = true;
                                markerUser.addUser(user);
                            }
                        }
                        if (!exist) {
                            //create marker
                            MarkerUser markerUser = new MarkerUser(position, user);
                            listMarkerUser.add(markerUser);
                        }
                    }

                }
            }
            //display marker
            if (listMarkerUser != null && !listMarkerUser.isEmpty()) {
                for (MarkerUser markerUser : listMarkerUser) {
                    // create marker
                    Bitmap icon = null;
                    // A single user gets a gendered icon; the couple value shares the woman
                    // drawable, and any other sex value leaves icon null, so no marker is added
                    // for that group.
                    if (markerUser.getNbUser() == 1) {
                        //get gender of user
                        int sex = markerUser.getUser(0).getSex();
                        switch (sex) {
                            case Constants.USER_SEX_MAN:
                                icon = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_man);
                                break;

                            case Constants.USER_SEX_WOMAN:
                                icon = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_woman);
                                break;

                            case Constants.USER_SEX_COUPLE:
                                icon = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), R.drawable.btn_map_woman);
                                break;
                        }
                    } else {
                        //create cluster marker
                        int resourceCluster = R.drawable.map_cluster_marker;
                        // Cluster colour follows the current load type; LOAD_ALL keeps the neutral
                        // drawable.
                        switch (loadType) {
                            case LOAD_WOMAN:
                                resourceCluster = R.drawable.map_cluster_marker_women;
                                break;
                            case LOAD_MAN:
                                resourceCluster = R.drawable.map_cluster_marker_men;
                                break;
                        }
                        Bitmap bitmapCluster = BitmapFactory.decodeResource(ChatApplication.getInstance().getResources(), resourceCluster);
                        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
                        // resource bitmaps are imutable, so we need to convert it to mutable one
                        icon = Bitmap.createBitmap(bitmapCluster.getWidth(), bitmapCluster.getHeight(), bitmapConfig);
                        Canvas canvas = new Canvas(icon);
                        Rect bounds = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                        Paint paint = new Paint();
                        // text properties
                        canvas.drawBitmap(bitmapCluster, 0, 0, paint);
                        paint.setColor(Color.WHITE);
                        // The badge text is 16 dp, converted to pixels for this screen.
                        paint.setTextSize(convertToPixels());
                        Rect textBounds = new Rect();
                        //text to display
                        String text = Integer.toString(markerUser.getNbUser());
                        paint.getTextBounds(text, 0, text.length(), textBounds);
                        int textWidth = (int) paint.measureText(text);
                        int yHeight = textBounds.height();

                        // The count is centred with small fixed nudges: in a 100 by 100 icon with
                        // text 20 px wide and 16 px high, x = 50 - 10 - 2 = 38 and the baseline y
                        // = 8 + 50 - 4 = 54.
                        canvas.drawText(text, bounds.centerX() - textWidth / 2.0f - 2.0f, yHeight / 2.0f + bounds.centerY() - 4.0f, paint);
                    }
                    if (icon != null) {

                        BitmapDescriptor smallMarkerIcon = BitmapDescriptorFactory.fromBitmap(icon);

                        // The group id becomes the marker title, which the click listener uses to
                        // find the group again.
                        MarkerOptions markOpts = new MarkerOptions().position(markerUser.getPosition()).title(markerUser.getId()).icon(smallMarkerIcon);

                        Marker mark = null;

                        if (googleMap != null) {
                            mark = googleMap.addMarker(markOpts);
                            if (mark != null) {
                                // Only markers actually added to the map extend the bounds used to
                                // frame the camera.
                                builder.include(mark.getPosition());
                            }
                        }
                    }

                }
                // Bounds of every drawn marker, used when the camera is not centred on the own
                // position.
                final LatLngBounds bounds = builder.build();

                CameraUpdate cu;
                try {
                    // With GPS on and a known own position, the camera centres there at zoom 5;
                    // otherwise it fits all markers with 5 pixels of padding.
                    if (gpsActivated && manager.getUser() != null && !TextUtils.isEmpty(manager.getUser().getLatitude()) && !TextUtils.isEmpty(manager.getUser().getLongitude())) {
                        cu = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(manager.getUser().getLatitude()), Double.parseDouble(manager.getUser().getLongitude())), 5.0f);
                    } else {
                        // Fitting bounds needs a laid-out map; before layout this throws
                        // IllegalStateException, handled below by waiting for the map to load.
                        cu = CameraUpdateFactory.newLatLngBounds(bounds, 5);
                    }

                    googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // Marks the first framing as done so onResume stops reinitialising the
                            // map.
                            isAddingMarker = true;
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } catch (IllegalStateException e) {
                    // Retries the same camera choice once the map has loaded and has a size.
                    googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            // Same choice as above: own position at zoom 5 if available, otherwise
                            // all marker bounds.
                            CameraUpdate cu = gpsActivated && manager.getUser() != null && !TextUtils.isEmpty(manager.getUser().getLatitude()) && !TextUtils.isEmpty(manager.getUser().getLongitude()) ? CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(manager.getUser().getLatitude()), Double.parseDouble(manager.getUser().getLongitude())), 5.0f) : CameraUpdateFactory.newLatLngBounds(bounds, 5);

                            googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    // Set only once this delayed animation finishes, like in the
                                    // direct path.
                                    isAddingMarker = true;
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        }
                    });
                }

            }

        }
    }

    /**
     * Methode permettent de créer une popupwindow
     */
    private void createInfoWindow(View view, final User user) {
        // Called when view have been clicked
        view.setOnClickListener(new View.OnClickListener() {
            // Tapping anywhere on the row opens the user's profile, just like the go-to icon
            // below.
            @Override
            public void onClick(View v) {
                // got to profil
                goToProfil(user);
            }
        });
        //get screen size
        android.graphics.Point size = new android.graphics.Point();
        if (getActivity() != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                display.getSize(size);
            }
        }

        //init image Profil
        ImageView imageViewProfil = (ImageView) view.findViewById(R.id.imageViewPhoto);

        // Users with picture content use the picture loader; others get their avatar image.
        if (user.getContent() != null) {
            UserUtils.updateProfilePictureImageView(user, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, imageViewProfil);
        } else {
            UserUtils.updateProfileWithAvatarImageView(user, imageViewProfil);
        }

        //init status statut
        ImageView imageViewStatus = (ImageView) view.findViewById(R.id.imageViewStatus);
        // Status icon is set from the user by the shared helper.
        UserUtils.updateStatusImageView(user, imageViewStatus);

        //init buddy logo
        ImageView imageViewBuddy = (ImageView) view.findViewById(R.id.imageViewBuddy);
        // The buddy badge shows only for users the manager lists as buddies.
        imageViewBuddy.setVisibility(manager.isBuddy(user.getPersistentId()) ? View.VISIBLE : View.GONE);

        //init search logo
        //dating/chating/andMore
        if (!manager.isAppOnlyForMan()) {
            // The search-gender icon is filled only when the app is not for men only; otherwise
            // the layout's default is kept.
            ImageView imageViewSearch = (ImageView) view.findViewById(R.id.imageViewSearch);
            UserUtils.updateDatingGenderImageView(user, imageViewSearch);
        }

        //init view
        //info pseudo
        TextView textViewPseudo = (TextView) view.findViewById(R.id.textViewLogin);
        // Pseudo, age and location reuse the helpers used for message rows.
        UserUtils.updatePseudoTextView(user, textViewPseudo);

        //update location and age
        TextView textViewAgeLocation = (TextView) view.findViewById(R.id.textViewAgeCountry);
        UserUtils.updateLocationAndAgeTextView(manager, user, textViewAgeLocation);

        //init go to icon
        ImageView imageViewGoTo = (ImageView) view.findViewById(R.id.imageViewMessage);
        // The row layout is reused, so its message icon is swapped for a go-to icon here.
        imageViewGoTo.setImageDrawable(ChatApplication.getInstance().getDrawable(R.drawable.go_to));
        //listen button
        imageViewGoTo.setOnClickListener(new View.OnClickListener() {
            // Same action as tapping the row itself.
            @Override
            public void onClick(View v) {
                //go to profil
                goToProfil(user);
            }
        });

    }

    /**
     * Create list of user info window
     * @param view View
     * @param listUser list of user
     */
    private void createListInfoWindow(View view,ArrayList<User> listUser){
        //configuration for List User
        ListView listViewUser = (ListView) view.findViewById(R.id.listViewUser);
        if (getActivity()!=null) {
            // The adapter gets this fragment along with the users, manager and picture loader;
            // without an activity the list stays without an adapter.
            MapUserAdapter itemsAdapter =new  MapUserAdapter(listUser, getActivity(), manager, pictureLoader,this);

            //link between listView and adapter
            listViewUser.setAdapter(itemsAdapter);
        }
    }

    /**
     * Method for go to a user profil
     *
     * @param user User
     */
    private void goToProfil(User user) {
        //display profile view
        //update list of User
        ArrayList<User> listUser = new ArrayList<>();
        // The single user is wrapped in a list only to look up its dialog.
        listUser.add(user);
        //free popup in memory
        hidePopupWindow();
        //init list dialog
        ArrayList<Dialog> listDialog = new ArrayList<>();
        //valid condition for Account receive
        Dialog dialog = manager.getDialog(listUser.get(0));
        // When the manager has no dialog for this user, an empty list is passed on.
        if (dialog != null) {
            listDialog.add(dialog);
        }
        // A freshly created fragment is not yet added, so the isAdded check below always passes.
        Fragment fragment = ChatPagerFrag.newInstance(listDialog, 0, "PROFILE");
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            if (!fragment.isAdded()) {
                try {
                    // The profile is added over this hidden fragment and put on the back stack, so
                    // back returns to the map; the fallback after a saved state adds it without
                    // hiding this fragment.
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .hide(this)
                            .add(R.id.content_frame, fragment).addToBackStack(null)
                            .commit();
                } catch (IllegalStateException e) {
                    //commit allowing state loss
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .add(R.id.content_frame, fragment).addToBackStack(null)
                            .commitAllowingStateLoss();
                }
                ((MenuActivity)getActivity()).incrCounterAction();
            }
        }
    }

    /**
     * Hide popup window info
     */
    public void hidePopupWindow() {
        //hide popup
        if (isVisiblePopupInfo) {
            //valid popup is not null and is show
            if (popupWindowInfo != null && popupWindowInfo.isShowing()) {
                // The visibility flag is cleared only when dismiss succeeds; an exception leaves
                // it set.
                try {
                    popupWindowInfo.dismiss();
                    isVisiblePopupInfo = false;
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Convert to pixles
     * (16 * Density ) Pixel
     *
     * @return int
     */
    private static int convertToPixels() {
        // 16 dp rounded to pixels: with density 2.0, 32 + 0.5 truncates to 32; with density 1.5,
        // 24 + 0.5 truncates to 24.
        return (int) (ChatApplication.getInstance().getResources().getDisplayMetrics().density * 16 + 0.5f);
    }

    /**
     * Manage menu selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // get id element clicked
        int id = item.getItemId();
        // The load is queued before loadType changes, but addMarker only reads loadType when the
        // result message is handled on the main thread after this method returns, so the new type
        // picks the cluster drawable. Every item, handled or not, counts an action and returns
        // true.
        if (id == R.id.action_all) {
            //load users
            loadBoth();
            //replace gender
            loadType = LOAD_ALL;
        } else if (id == R.id.action_man) {
            //load users
            loadMan();
            //replace gender
            loadType = LOAD_MAN;
        } else if (id == R.id.action_woman) {
            //load users
            loadWoman();
            //replace gender
            loadType = LOAD_WOMAN;
        }
        // Counts the menu action on the host activity.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).incrCounterAction();
        }
        return true;
    }

    /**
     * Class MarkerUser
     */
    public class MarkerUser {
        /**
         * business
         */
        private final String id = UUID.randomUUID().toString();
        /**
         * The group's position is that of its first user and never moves; nearness checks and the
         * marker use it.
         */
        private final LatLng position;
        /**
         * Users sharing this marker, in the order they were added.
         */
        private final ArrayList<User> listUser;


        /**
         * Constructor
         *
         * @param position LatLng
         * @param user     User
         */
        public MarkerUser(LatLng position, User user) {
            // A group always starts with exactly one user, so getUser(0) is always valid.
            super();
            this.position = position;
            //init list Item
            this.listUser = new ArrayList<>();
            //add first user
            this.listUser.add(user);

        }

        /**
         * add a new User
         *
         * @param user User
         */
        public void addUser(User user) {
            // No distance check is done here; the caller decides via isNearPosition.
            listUser.add(user);
        }

        /**
         * Return user id generated
         *
         * @return String
         */
        public String getId() {
            // Random id, unique per group, used as the marker title.
            return id;
        }

        /**
         * The live list is returned, not a copy; the list adapter receives it directly.
         */
        public ArrayList<User> getListUser() {
            return listUser;
        }

        /**
         * Return number of user
         *
         * @return int
         */
        public int getNbUser() {
            // One means a single-user marker and popup; more means a cluster badge and list popup.
            return listUser.size();
        }

        /**
         * Return position of user
         *
         * @return LntLng
         */
        public LatLng getPosition() {
            // Used as the marker position and bounds point.
            return position;
        }

        /**
         * Return specific user
         *
         * @param index int
         * @return User
         */
        public User getUser(int index) {
            // Index 0 is always present; larger indexes must stay below getNbUser.
            return listUser.get(index);
        }

        /**
         * Check if two marker are near therefore not greater than 100 meter
         *
         * @param otherPosition LatLng
         * @return boolean
         */
        public boolean isNearPosition(LatLng otherPosition) {
            //calculate distance of two markers
             //notify if the markers are less than 100 meter
            //convert to LatLng to Location
            Location startPoint=new Location("StartPosition");
            // Distance is measured only from the group's first user, so groups can chain: with A
            // at 0 m, B at 90 m joins A's group, but C at 180 m is 180 m from A and starts its own
            // group even though it is 90 m from B.
            startPoint.setLatitude(this.position.latitude);
            startPoint.setLongitude(this.position.longitude);
            // The provider names are only labels; distanceTo uses just the coordinates.
            Location endPoint=new Location("EndPosition");
            endPoint.setLatitude(otherPosition.latitude);
            endPoint.setLongitude(otherPosition.longitude);
            //calculate distance
            return startPoint.distanceTo(endPoint) < 100;
        }
    }

}
