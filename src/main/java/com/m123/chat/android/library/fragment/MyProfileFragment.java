/*
 * Shows and edits the signed-in user's own profile in two modes. Info mode shows pseudo, age and
 * location, comment, dating and shape text, and pictures mode shows collapsible public and private
 * album grids beside the profile photo. Blocking Manager calls (refresh user data, censorship
 * check, photo deletion, upload authorization) each run on a new thread and post a Message whose
 * arg1 names the result to WeakRefHandler, which calls updateView on the main thread. Edits are
 * made in dialog fragments, and ReceiverMessage picks up the matching update broadcasts between
 * onResume and onPause. Views exist only between onCreateView and onDestroyView, which drops
 * pending messages before nulling every view field.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AlbumContentAdapter;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.BirthdateAndLocationEditDialogFragment;
import com.m123.chat.android.library.fragment.dialog.CommentEditDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ContentUpdateDialogFragment;
import com.m123.chat.android.library.fragment.dialog.DatingEditDialogFragment;
import com.m123.chat.android.library.fragment.dialog.ShapeEditDialogFragment;
import com.m123.chat.android.library.http.profile.IsUploadAuthorized;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.DefaultDialog;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host must be a MenuActivity: several callbacks cast getActivity() to it, and that cast
 * throws ClassCastException under any other host.
 */
public class MyProfileFragment extends Fragment {
    /**
     * Result codes that the worker threads write into Message.arg1 and that the switch in
     * updateView dispatches on. The three upload codes are also passed on unchanged to
     * Dialogs.uploadAuthorizedDialog and MenuActivity.goToContentEditDialogFragment.
     */
    private static final int MSG_LOAD_DATA_USER = 1;
    private static final int MSG_PROFILE_PICTURE_CENSORED = 2;
    private static final int MSG_TYPE_TOAST_ERROR = 5;
    private static final int MSG_TYPE_DELETE_PICTURE_PROFILE = 6;
    private static final int MSG_TYPE_USER_UPLOAD_UNAUTHORIZED = 7;
    private static final int MSG_TYPE_USER_UPLOAD_PP_AUTHORIZED = 8;
    public static final int MSG_TYPE_USER_UPLOAD_PUBLIC_ALBUM_AUTHORIZED = 9;
    public static final int MSG_TYPE_USER_UPLOAD_PRIVATE_ALBUM_AUTHORIZED = 10;
    /**
     * Values for modeDisplay, kept apart from the message codes. Only DISPLAY_MODE_INFO is ever
     * tested, so any other value means pictures mode.
     */
    private static final int DISPLAY_MODE_INFO = 3;
    private static final int DISPLAY_MODE_PICTURES = 4;
    /**
     * A fragment field, so it survives onDestroyView and onCreateView. loadUserData reopens the
     * mode that was last chosen instead of resetting to info.
     */
    private int modeDisplay = DISPLAY_MODE_INFO;
    /**
     * Created once by initHandler and retargeted when the view is rebuilt. It is set to null in
     * onDestroy, after which sendMessage drops every result.
     */
    private WeakRefHandler weakRefHandler;
    /**
     * Album lists last read from selectedUser by displayUserPictures. The grid and toggle
     * listeners read these fields at click time, and ReceiverMessage edits them in place on move
     * and delete events.
     */
    private ArrayList<Content> publicPictures;
    private ArrayList<Content> privatePictures;
    private LinearLayout MP_linear_info;
    private LinearLayout MP_linear_pictures;
    private GridView MP_grid_picture_public;
    private GridView MP_grid_picture_private;
    private EditText MP_edit_comment;
    private ImageButton MP_button_comment;
    private ImageButton MP_button_pseudo;
    private ImageButton MP_button_location;
    private ImageButton MP_button_dating;
    private ImageButton MP_button_shape;
    private ImageButton MP_button_picture_public_new;
    private ImageButton MP_button_picture_private_new;
    private ImageButton MP_imagebutton_trash;
    private ImageButton MP_imagebutton_picture;
    private ImageView MP_image_picture;
    private ImageView MP_image_picture_public;
    private ImageView MP_image_picture_private;
    private TextView MP_text_login;
    private TextView MP_text_location;
    private TextView MP_text_dating;
    private TextView MP_text_shape;
    private TextView MP_text_no_picture_public;
    private TextView MP_text_no_picture_private;
    private ProgressBar MP_progressbar;
    private RelativeLayout MP_relative_picture;
    /**
     * Obtained once in onCreate. Every worker thread calls it, and so do the VIP checks in the
     * click listeners.
     */
    private Manager manager;
    /**
     * Starts as manager.getUser(). It is replaced by the worker in updateUserData and by several
     * broadcast cases, so the views always render the User that was assigned last.
     */
    private User selectedUser;
    private AppPreferences appPreferences;
    private PictureLoader pictureLoader;
    private ReceiverMessage receiverMessage;
    /**
     * Lets unregisterReceiver skip the call unless onResume recorded a registration, because both
     * onPause and onDestroy call it.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Takes no arguments; all state comes from the application's Manager in onCreate.
     */
    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment instance, unlike onCreateView. The Manager, preferences, picture
        // loader and starting user therefore outlive any rebuild of the view.
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
        selectedUser = manager.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here. Views are bound first, and the handler must exist before the two
        // worker threads start, or sendMessage would drop their results. Listeners come last, once
        // every view field is set. The listener for the profile-picture button is added later, in
        // loadUserData.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_profile, container, false);
        setHasOptionsMenu(true);
        initComponents(rootView);
        initHandler();
        // Both loaders run at the same time. The first message to arrive hides the progress bar,
        // because updateView hides it for every message.
        updateUserData();
        isProfilePictureCensored();
        onClickListener();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pending results are removed first so that updateView cannot run against the view fields
        // nulled below. The handler itself is kept for the next onCreateView.
        if (weakRefHandler != null) {
            weakRefHandler.removeCallbacksAndMessages(null);
        }
        if (MP_imagebutton_trash != null) {
            MP_imagebutton_trash.setOnClickListener(null);
        }
        if (MP_imagebutton_picture != null) {
            MP_imagebutton_picture.setOnClickListener(null);
        }
        if (MP_button_comment != null) {
            MP_button_comment.setOnClickListener(null);
        }
        if (MP_button_pseudo != null) {
            MP_button_pseudo.setOnClickListener(null);
        }
        if (MP_button_location != null) {
            MP_button_location.setOnClickListener(null);
        }
        if (MP_button_dating != null) {
            MP_button_dating.setOnClickListener(null);
        }
        if (MP_button_shape != null) {
            MP_button_shape.setOnClickListener(null);
        }
        if (MP_button_picture_public_new != null) {
            MP_button_picture_public_new.setOnClickListener(null);
        }
        if (MP_button_picture_private_new != null) {
            MP_button_picture_private_new.setOnClickListener(null);
        }
        if (MP_edit_comment != null) {
            MP_edit_comment.clearFocus();
            MP_edit_comment.setOnClickListener(null);
            MP_edit_comment.setOnFocusChangeListener(null);
            MP_edit_comment.setCustomSelectionActionModeCallback(null);
        }
        // Removes from both grids the AlbumContentAdapter instances built in displayUserPictures.
        if (MP_grid_picture_public != null) {
            MP_grid_picture_public.setAdapter(null);
        }
        if (MP_grid_picture_private != null) {
            MP_grid_picture_private.setAdapter(null);
        }
        // Every view reference is nulled so the fragment, which can outlive its view, does not
        // keep the old hierarchy reachable. loadUserData checks the trash button for null before
        // touching any view.
        MP_linear_info = null;
        MP_linear_pictures = null;
        MP_relative_picture = null;
        MP_grid_picture_public = null;
        MP_grid_picture_private = null;
        MP_image_picture = null;
        MP_image_picture_public = null;
        MP_image_picture_private = null;
        MP_imagebutton_trash = null;
        MP_imagebutton_picture = null;
        MP_edit_comment = null;
        MP_button_comment = null;
        MP_button_pseudo = null;
        MP_button_location = null;
        MP_button_dating = null;
        MP_button_shape = null;
        MP_button_picture_public_new = null;
        MP_button_picture_private_new = null;
        MP_text_login = null;
        MP_text_location = null;
        MP_text_dating = null;
        MP_text_shape = null;
        MP_text_no_picture_public = null;
        MP_text_no_picture_private = null;
        MP_progressbar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With the handler null, sendMessage does nothing for worker threads that finish after
        // destruction.
        weakRefHandler = null;
        if (publicPictures != null) {
            publicPictures.clear();
            publicPictures = null;
        }
        if (privatePictures != null) {
            privatePictures.clear();
            privatePictures = null;
        }
        // onPause has usually run already; the registration flag then makes this call do nothing.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Broadcasts are only handled while the fragment is resumed. onResume registers again.
        unregisterReceiver();
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disables the overflow item through the host activity each time the options menu is
        // prepared while this fragment is shown.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, Boolean.FALSE);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialisation de l affichage
     *
     * @param rootView the main selectedView
     */
    private void initComponents(ViewGroup rootView) {
        MP_relative_picture = rootView.findViewById(R.id.MP_relative_picture);
        MP_linear_info = rootView.findViewById(R.id.MP_linear_info);
        MP_linear_pictures = rootView.findViewById(R.id.MP_linear_pictures);
        MP_image_picture = rootView.findViewById(R.id.MP_image_picture);
        MP_imagebutton_picture = rootView.findViewById(R.id.MP_imagebutton_picture);
        MP_button_pseudo = rootView.findViewById(R.id.MP_button_pseudo);
        MP_button_location = rootView.findViewById(R.id.MP_button_location);
        MP_button_comment = rootView.findViewById(R.id.MP_button_comment);
        MP_button_dating = rootView.findViewById(R.id.MP_button_dating);
        MP_button_shape = rootView.findViewById(R.id.MP_button_shape);
        MP_progressbar = rootView.findViewById(R.id.MP_progressbar);
        MP_text_login = rootView.findViewById(R.id.MP_text_login);
        MP_text_location = rootView.findViewById(R.id.MP_text_location);
        MP_edit_comment = rootView.findViewById(R.id.MP_edit_comment);
        MP_text_dating = rootView.findViewById(R.id.MP_text_dating);
        MP_text_shape = rootView.findViewById(R.id.MP_text_shape);
        MP_progressbar = rootView.findViewById(R.id.MP_progressbar);
        MP_image_picture_public = rootView.findViewById(R.id.MP_image_picture_public);
        MP_grid_picture_public = rootView.findViewById(R.id.MP_grid_picture_public);
        MP_button_picture_public_new = rootView.findViewById(R.id.MP_button_picture_public_new);
        MP_image_picture_private = rootView.findViewById(R.id.MP_image_picture_private);
        MP_button_picture_private_new = rootView.findViewById(R.id.MP_button_picture_private_new);
        MP_grid_picture_private = rootView.findViewById(R.id.MP_grid_picture_private);
        MP_text_no_picture_public = rootView.findViewById(R.id.MP_text_no_picture_public);
        MP_text_no_picture_private = rootView.findViewById(R.id.MP_text_no_picture_private);
        MP_imagebutton_trash = rootView.findViewById(R.id.MP_imagebutton_trash);
        TextView MP_text_picture_public_desc = rootView.findViewById(R.id.MP_text_picture_public_desc);
        TextView MP_text_picture_private_desc = rootView.findViewById(R.id.MP_text_picture_private_desc);

        // Starts with the progress bar off; each loader turns it on again before starting its
        // thread.
        ViewUtils.activeProgressBar(MP_progressbar, false);

        // EditText extends TextView, so the comment field gets the same typeface as the labels.
        List<TextView> textViewList = Arrays.asList(MP_text_login, MP_text_location
                , MP_edit_comment, MP_text_dating
                , MP_text_shape, MP_text_picture_public_desc, MP_text_picture_private_desc);
        ViewUtils.updateTypeFace(new ArrayList<>(textViewList));

        //Pour que les items ne soient pas visibles
        MP_grid_picture_public.setVisibility(View.GONE);
        MP_text_no_picture_public.setVisibility(View.GONE);
        // The toggle listeners read these buttons' visibility to decide whether an album is open.
        // The buttons must start GONE so that the first click opens the album.
        MP_button_picture_public_new.setVisibility(View.GONE);

        //Pour que les items ne soient pas visibles
        MP_grid_picture_private.setVisibility(View.GONE);
        MP_text_no_picture_private.setVisibility(View.GONE);
        MP_button_picture_private_new.setVisibility(View.GONE);

    }

    /**
     * Mise a jour de l'affichage pour le mode Info ou Pictures
     *
     * @param mode <code>DISPLAY_MODE_INFO</code>, <code>DISPLAY_MODE_PICTURES</code>
     */
    public void displayMode(int mode) {
        // Info mode shows the info block and the profile photo area; any other mode shows only the
        // pictures block. The chosen content is then refilled from selectedUser, so calling this
        // again is how the current mode is redrawn.
        modeDisplay = mode;
        MP_linear_info.setVisibility(modeDisplay == DISPLAY_MODE_INFO ? View.VISIBLE : View.GONE);
        MP_linear_pictures.setVisibility(modeDisplay == DISPLAY_MODE_PICTURES ? View.VISIBLE : View.GONE);
        MP_relative_picture.setVisibility(modeDisplay == DISPLAY_MODE_INFO ? View.VISIBLE : View.GONE);
        if (modeDisplay == DISPLAY_MODE_INFO) {
            displayUserInfo();
        } else {
            displayUserPictures();
        }
    }

    /**
     * Valorisation des vues avec les informations de selectedUser
     */
    private void displayUserInfo() {
        UserUtils.updatePseudoTextView(selectedUser, MP_text_login);
        // Passes manager.getUser() as a second user alongside selectedUser when building the age
        // and location text.
        UserUtils.updateAgeAndLocationInformationTextView(selectedUser, manager.getUser(), MP_text_location);
        displayUserComment(selectedUser.getComment());
        displayUserDating();
        displayUserShape();
    }

    /**
     * Valorisation des vues avec les albums de selectedUser (2 : public, 1 : prive)
     */
    private void displayUserPictures() {
        // Both lists are re-read from selectedUser on every call, replacing the fields. Grids are
        // bound only for non-empty lists. When a list is empty, the toggle listeners show the
        // no-picture text instead.
        publicPictures = selectedUser.getContentsAlbums(Constants.ALBUM_TYPE_PUBLIC, Constants.CONTENT_TYPE_PICTURE);
        privatePictures = selectedUser.getContentsAlbums(Constants.ALBUM_TYPE_PRIVATE, Constants.CONTENT_TYPE_PICTURE);
        if (publicPictures != null && !publicPictures.isEmpty()) {
            AlbumContentAdapter adapterPublic = new AlbumContentAdapter(publicPictures, getActivity(), pictureLoader);
            MP_grid_picture_public.setAdapter(adapterPublic);
            // position indexes publicPictures, the list just given to the adapter. Any exception
            // from building or showing the edit dialog, such as an index outside a list that has
            // since shrunk, is swallowed, so the click then does nothing.
            MP_grid_picture_public.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ouverture de la fenetre d'edition du contenu
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        try {
                            ContentUpdateDialogFragment contentUpdateDialogFragment = ContentUpdateDialogFragment.newInstance(publicPictures.get(position), Constants.ALBUM_TYPE_PUBLIC);
                            contentUpdateDialogFragment.show(fm, "fragment_contentalbum");
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }
        if (privatePictures != null && !privatePictures.isEmpty()) {
            AlbumContentAdapter adapterPrivate = new AlbumContentAdapter(privatePictures, getActivity(), pictureLoader);
            MP_grid_picture_private.setAdapter(adapterPrivate);
            // Mirrors the public grid's listener but opens the editor with ALBUM_TYPE_PRIVATE and
            // reads from privatePictures.
            MP_grid_picture_private.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ouverture de la fenetre d'edition du contenu
                    if (getActivity() != null) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        try {
                            ContentUpdateDialogFragment contentUpdateDialogFragment = ContentUpdateDialogFragment.newInstance(privatePictures.get(position), Constants.ALBUM_TYPE_PRIVATE);
                            contentUpdateDialogFragment.show(fm, "fragment_contentalbum");
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }
    }

    /**
     * Mise en place des ecouteurs d'action
     */
    private void onClickListener() {
        // Non-VIP users get the guest dialog, and the album stays as it is.
        MP_image_picture_public.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!manager.isVIPUser()) {
                    Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                    return;
                }

                // Whether the album is open is read from the new-picture button, not the grid,
                // because an open album with no pictures keeps its grid GONE. Example: closed and
                // empty, the button is GONE, so all three views become VISIBLE; the grid is then
                // corrected to GONE while the no-picture text stays VISIBLE. The next click sees
                // the button VISIBLE and hides all three.
                int newVisibility = MP_button_picture_public_new.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                MP_grid_picture_public.setVisibility(newVisibility);
                MP_text_no_picture_public.setVisibility(newVisibility);
                MP_button_picture_public_new.setVisibility(newVisibility);

                //Suite à l'ouverture d'une grille on ferme l'autre
                if (MP_grid_picture_public.getVisibility() == View.VISIBLE) {
                    MP_grid_picture_private.setVisibility(View.GONE);
                    MP_text_no_picture_private.setVisibility(View.GONE);
                    MP_button_picture_private_new.setVisibility(View.GONE);

                    // In the opening branch the grid and the no-picture text are set from the
                    // list, so exactly one of them ends up VISIBLE.
                    MP_grid_picture_public.setVisibility(publicPictures != null && !publicPictures.isEmpty() ? View.VISIBLE : View.GONE);
                    MP_text_no_picture_public.setVisibility(publicPictures != null && !publicPictures.isEmpty() ? View.GONE : View.VISIBLE);
                }
                // The profile photo area is hidden on every click, whether the album opened or
                // closed.
                MP_relative_picture.setVisibility(View.GONE);

            }
        });
        MP_image_picture_private.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!manager.isVIPUser()) {
                    Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                    return;
                }

                // The same toggle as the public album, mirrored: opening the private album
                // collapses the public grid, text and button.
                int newVisibility = MP_button_picture_private_new.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
                MP_grid_picture_private.setVisibility(newVisibility);
                MP_text_no_picture_private.setVisibility(newVisibility);
                MP_button_picture_private_new.setVisibility(newVisibility);

                //Suite à l'ouverture d'une grille on ferme l'autre
                if (MP_grid_picture_private.getVisibility() == View.VISIBLE) {
                    MP_grid_picture_public.setVisibility(View.GONE);
                    MP_text_no_picture_public.setVisibility(View.GONE);
                    MP_button_picture_public_new.setVisibility(View.GONE);

                    MP_grid_picture_private.setVisibility(privatePictures != null && !privatePictures.isEmpty() ? View.VISIBLE : View.GONE);
                    MP_text_no_picture_private.setVisibility(privatePictures != null && !privatePictures.isEmpty() ? View.GONE : View.VISIBLE);
                }
                MP_relative_picture.setVisibility(View.GONE);

            }
        });
        // The dating, shape, location and comment editors share one pattern: activity check, VIP
        // check, then a dialog fragment shown under its own tag. ReceiverMessage redraws the
        // dating text when an UpdateUserDatingInfoEvent broadcast arrives.
        MP_button_dating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {

                    if (!manager.isVIPUser()) {
                        Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                        return;
                    }

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Any exception from creating or showing the dialog is swallowed, so a failed
                    // show leaves the screen unchanged.
                    try {
                        DatingEditDialogFragment datingEditDialogFragment = DatingEditDialogFragment.newInstance();
                        datingEditDialogFragment.show(fm, "fragment_dating");
                    } catch (Exception ignored) {
                    }

                }
            }
        });

        MP_button_shape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {

                    if (!manager.isVIPUser()) {
                        Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                        return;
                    }

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    try {
                        ShapeEditDialogFragment shapeEditDialogFragment = ShapeEditDialogFragment.newInstance();
                        shapeEditDialogFragment.show(fm, "fragment_shape");
                    } catch (Exception ignored) {
                    }

                }
            }
        });

        MP_button_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() != null) {

                    if (!manager.isVIPUser()) {
                        Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                        return;
                    }

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    try {
                        BirthdateAndLocationEditDialogFragment birthdateEditDialogFragment = BirthdateAndLocationEditDialogFragment.newInstance();
                        birthdateEditDialogFragment.show(fm, "fragment_birthdate");
                    } catch (Exception ignored) {
                    }

                }
            }
        });

        MP_button_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {

                    if (!manager.isVIPUser()) {
                        Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                        return;
                    }

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    try {
                        CommentEditDialogFragment commentEditDialogFragment = CommentEditDialogFragment.newInstance();

                        commentEditDialogFragment.show(fm, "fragment_comment");
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // This pseudo button is the only control in this fragment that switches to pictures mode.
        MP_button_pseudo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayMode(DISPLAY_MODE_PICTURES);
            }
        });


        // Before any upload screen opens, the new-picture buttons ask Manager, on a worker thread,
        // whether uploads are allowed for that album.
        MP_button_picture_public_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userUploadAuthorizedCheck(Constants.ALBUM_TYPE_PUBLIC);
            }
        });

        MP_button_picture_private_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userUploadAuthorizedCheck(Constants.ALBUM_TYPE_PRIVATE);
            }
        });

        // Deleting the profile photo always goes through a confirmation dialog first.
        MP_imagebutton_trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogDeleteContent();
            }
        });
    }

    /**
     * Mise a jour de la vue pour le commentaire utilisateur
     *
     * @param userComment user's comment
     */
    private void displayUserComment(String userComment) {
        // Null, empty and whitespace-only comments return early and leave the text the field
        // already shows. The second emptiness check, after trim, ensures substring(0, 1) never
        // runs on an empty string. The result is trimmed, its first character upper-cased and the
        // rest lower-cased: "  hELLO World " becomes "Hello world".
        if (TextUtils.isEmpty(userComment))
            return;
        userComment = userComment.trim();
        if (TextUtils.isEmpty(userComment))
            return;
        String firstChar = userComment.substring(0, 1).toUpperCase();
        String rest = userComment.substring(1).toLowerCase();
        userComment = firstChar.concat(rest);
        MP_edit_comment.setText(userComment);
    }

    /**
     * Mise a jour de la vue pour la rencontre
     */
    private void displayUserDating() {
        // A missing or non-positive service type shows the placeholder prompt in the informative
        // color instead of a value.
        if (selectedUser.getServiceType() == null || selectedUser.getServiceType() <= 0) {
            MP_text_dating.setText(ChatApplication.getInstance().getString(R.string.settings_profile_dating));
            MP_text_dating.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_informative_text));
            return;
        }

        String datingSearchType = UserUtils.getDatingTypeTextToDisplay(selectedUser);
        String datingSearchGender = UserUtils.getDatingGenderTextToDisplay(selectedUser);

        // Both texts must be non-empty, or the placeholder is shown. When
        // manager.isAppOnlyForMan() is true, only the search-type line appears. Otherwise two
        // lines appear, the gender label and value, then a newline, then the type label and value.
        if (!TextUtils.isEmpty(datingSearchGender) && !TextUtils.isEmpty(datingSearchType)) {

            MP_text_dating.setVisibility(View.VISIBLE);
            MP_text_dating.setText(manager.isAppOnlyForMan()
                    ? ChatApplication.getInstance().getString(R.string.profileDatingSearchType) + " " + datingSearchType
                    : ChatApplication.getInstance().getString(R.string.profileDatingSearchGender) + " " + datingSearchGender + "\n" + ChatApplication.getInstance().getString(R.string.profileDatingSearchType) + " " + datingSearchType);
            MP_text_dating.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_main_text));

        } else {
            MP_text_dating.setText(ChatApplication.getInstance().getString(R.string.settings_profile_dating));
            MP_text_dating.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_informative_text));
        }

    }

    /**
     * Mise a jour de la vue pour la forme utilisateur
     */
    private void displayUserShape() {

        String size = "";
        String weight;

        if (selectedUser.getHeight() != null && selectedUser.getHeight() > 0) {
            // The cast makes the division float arithmetic, and the result is formatted with two
            // decimals, so 178 becomes "1.78". DecimalFormat follows the default locale, so some
            // locales print "1,78".
            float heightFloatValue = (float) selectedUser.getHeight() / 100;
            String heightValue = new DecimalFormat("0.00").format(heightFloatValue);
            size = String.format(ChatApplication.getInstance().getString(R.string.profileSize), heightValue);
        }

        // A missing or non-positive weight leaves weight empty, and the checks below rely on that.
        if (selectedUser.getWeight() != null && selectedUser.getWeight() > 0) {
            weight = String.format(ChatApplication.getInstance().getString(R.string.profileWeight), selectedUser.getWeight());
        } else {
            //Cas ou ce n'est pas renseigné
            weight = "";
        }

        // With neither value set, the same placeholder string as the dating field is shown in the
        // informative color.
        if (size.isEmpty() && weight.isEmpty()) {
            MP_text_shape.setText(ChatApplication.getInstance().getString(R.string.settings_profile_dating));
            MP_text_shape.setTextColor(ChatApplication.getInstance().getResources().getColor(R.color.color_informative_text));
            return;
        }

        //Alimentation du texte
        String text;

        // One value gives " " plus that value. With size text S and weight text W both present,
        // the text becomes " S - W". A leading space is present in every case.
        if (!size.isEmpty()) {
            text = " ".concat(size);
        } else {
            text = " ".concat(weight);
        }

        //Taille et poids renseignes
        if (!size.isEmpty() && !weight.isEmpty()) {
            text = " " + size + " - " + weight;
        }
        MP_text_shape.setText(text);

    }

    /**
     * Refreshes selectedUser from Manager on a worker thread, then posts MSG_LOAD_DATA_USER so
     * updateView runs loadUserData on the main thread. The field is assigned before the message is
     * posted. If getUserData throws, the trace is printed and no message is sent, so loadUserData
     * does not run.
     */
    private void updateUserData() {
        if (isAdded()) {
            ViewUtils.activeProgressBar(MP_progressbar, true);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        //Mise a jour des informations de l'utilisateur

                        selectedUser = manager.getUserData(selectedUser);

                        Message message = new Message();
                        message.arg1 = MSG_LOAD_DATA_USER;
                        sendMessage(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Deletes the profile photo on a worker thread. A result of 0 is the success path: the
     * analytics property user_with_photo is set to false and MSG_TYPE_DELETE_PICTURE_PROFILE is
     * posted. Any other result posts MSG_TYPE_TOAST_ERROR carrying the httpFailure text in obj.
     */
    private void deletePictureProfile() {

        ViewUtils.activeProgressBar(MP_progressbar, true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    String errorMessage = "";

                    int result = manager.deleteProfilePicture();

                    if (result == 0) {
                        if (getActivity() != null) {
                            AnalyticsUtils.updateUserProperty(((MenuActivity) getActivity()).getFirebaseAnalytics(), "user_with_photo", Boolean.FALSE.toString());
                        }
                    } else {
                        errorMessage = getString(R.string.httpFailure);
                    }

                    Message msg = new Message();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        msg.obj = errorMessage;
                        msg.arg1 = MSG_TYPE_TOAST_ERROR;

                    } else {
                        msg.arg1 = MSG_TYPE_DELETE_PICTURE_PROFILE;
                    }
                    sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

        // Counted on the calling thread as soon as the worker starts, whatever the deletion's
        // outcome.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).incrCounterAction();
        }
    }

    /**
     * Asks Manager on a worker thread whether the profile photo is censored. The Boolean answer
     * goes out in msg.obj with MSG_PROFILE_PICTURE_CENSORED.
     */
    private void isProfilePictureCensored() {

        if (isAdded()) {
            ViewUtils.activeProgressBar(MP_progressbar, true);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        //Verification de la censure de la photo de profil
                        boolean isPPCensored = manager.isProfilePictureCensored();

                        Message message = new Message();
                        message.arg1 = MSG_PROFILE_PICTURE_CENSORED;
                        message.obj = isPPCensored;
                        sendMessage(message);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the main thread for MSG_LOAD_DATA_USER. The null check on the trash button skips
     * everything once onDestroyView has released the views. A user with content gets the photo
     * loaded at the fixed picture size and a visible trash button; without content, the avatar is
     * shown and the trash button hidden.
     */
    private void loadUserData() {

        //Affichage de la photo et du avatar si la photo est null
        if (selectedUser != null && MP_imagebutton_trash != null) {

            if (selectedUser.getContent() != null) {
                UserUtils.updateProfilePictureImageView(selectedUser, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, MP_image_picture);
                MP_imagebutton_trash.setVisibility(View.VISIBLE);
            } else {
                UserUtils.updateProfileWithAvatarImageView(selectedUser, MP_image_picture);
                MP_imagebutton_trash.setVisibility(View.GONE);
            }


            // Redraws whichever mode was active, so a data refresh keeps the user in pictures mode
            // if it was open.
            displayMode(modeDisplay);

            // This listener is attached only after a data load succeeds. Passing 0 as the album
            // type selects the profile-picture code in userUploadAuthorizedCheck.
            MP_imagebutton_picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!manager.isVIPUser()) {
                        Dialogs.guestFeatureInformationDialog(getActivity(), CreateAccountActivity.class);
                        return;
                    }

                    userUploadAuthorizedCheck(0);

                }
            });

        }

    }

    /**
     * Mise a jour de la vue lors du message recu du backend
     *
     * @param msg the msg
     */
    private void updateView(Message msg) {
        // Hides the progress bar for every message before dispatching on arg1; codes not listed
        // are ignored.
        if (msg != null) {
            ViewUtils.activeProgressBar(MP_progressbar, false);
            switch (msg.arg1) {

                case MSG_LOAD_DATA_USER:
                    loadUserData();
                    break;

                case MSG_TYPE_TOAST_ERROR:
                    String errorText = (String) msg.obj;
                    if (!TextUtils.isEmpty(errorText)) {
                        ViewUtils.customNegativeAlert(getActivity(), errorText);
                    }
                    break;

                // The user_with_photo property is set to false for every censorship result, before
                // the value is examined. The dialog appears only when the value is true.
                case MSG_PROFILE_PICTURE_CENSORED:

                    if (getActivity() != null) {
                        AnalyticsUtils.updateUserProperty(((MenuActivity) getActivity()).getFirebaseAnalytics(), "user_with_photo", Boolean.FALSE.toString());
                    }

                    Boolean isPCensored = (Boolean) msg.obj;
                    if (isPCensored) {
                        displayProfilePictureCensoredDialog();
                    }

                    break;

                // Clears the content on the Manager's user so later reads see no photo. It then
                // shows the avatar for selectedUser and hides the trash button.
                case MSG_TYPE_DELETE_PICTURE_PROFILE:

                    if (manager != null && manager.getUser() != null) {
                        manager.getUser().setContent(null);
                    }

                    //Affichage du avatar apres avoir supprime la photo de profil
                    UserUtils.updateProfileWithAvatarImageView(selectedUser, MP_image_picture);
                    MP_imagebutton_trash.setVisibility(View.GONE);

                    break;

                // Unauthorized uploads show the refusal dialog, with 0 passed as the code.
                case MSG_TYPE_USER_UPLOAD_UNAUTHORIZED:
                    Dialogs.uploadAuthorizedDialog(getActivity(), false, 0);
                    break;

                case MSG_TYPE_USER_UPLOAD_PP_AUTHORIZED:
                case MSG_TYPE_USER_UPLOAD_PRIVATE_ALBUM_AUTHORIZED:
                case MSG_TYPE_USER_UPLOAD_PUBLIC_ALBUM_AUTHORIZED:

                    // obj carries sendWarningAlert from userUploadAuthorizedCheck. With a warning,
                    // the dialog is shown and given the code in arg1. Without one, the host opens
                    // the content editor for that code, and a host that is not a MenuActivity does
                    // nothing.
                    Boolean sendWarningAlert = (Boolean) msg.obj;

                    if (sendWarningAlert) {
                        Dialogs.uploadAuthorizedDialog(getActivity(), true, msg.arg1);
                    } else {
                        // Redirection vers l'edition du contenu si non warning alert
                        FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity instanceof MenuActivity) {
                            ((MenuActivity) fragmentActivity).goToContentEditDialogFragment(msg.arg1);
                        }
                    }

                    break;

            }
        }
    }

    /**
     * Unregisters only when a registration is recorded and an activity is attached. The
     * IllegalArgumentException that Android throws for a receiver it does not know is caught and
     * printed.
     */
    private void unregisterReceiver() {
        try {
            if (receiverMessage != null && isReceiverRegistered && getActivity() != null) {
                getActivity().unregisterReceiver(receiverMessage);
                isReceiverRegistered = false;
            }
        } catch (IllegalArgumentException ilEx) {
            ilEx.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Reports itself to MenuActivity by simple class name, then sets the title to the
        // upper-cased profile label wrapped in bold markup.
        super.onResume();

        if (getActivity() != null) {
            ((MenuActivity) getActivity()).onResumeFragment(getClass().getSimpleName(), false);

            String title = getString(R.string.settingsMyProfileLabel).toUpperCase();
            getActivity().setTitle(HtmlCompat.fromHtml("<b>" + title + "<b>", HtmlCompat.FROM_HTML_MODE_LEGACY));

            // Register the receiver
            receiverMessage = new ReceiverMessage();
            if (!isReceiverRegistered) {
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateUserBirthdateLocationInfoEvent"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateUserCommentInfoEvent"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateUserShapeInfoEvent"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.UpdateUserDatingInfoEvent"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.PictureProfileUploadEvent"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumUploadEvent"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumMoveEvent"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.ContentAlbumDeleteEvent"), Context.RECEIVER_NOT_EXPORTED);
                isReceiverRegistered = true;
            }

        }

    }

    /**
     * A positive answer starts deletePictureProfile, and a negative one calls forceCancel. display
     * is overridden to call build from DefaultDialog.
     */
    private void showDialogDeleteContent() {
        DefaultDialog dial = new DefaultDialog(getActivity()) {
            @Override
            public void onPositiveButtonListener() {
                deletePictureProfile();
            }

            @Override
            public void onNegativeButtonListener() {
                forceCancel();
            }

            @Override
            public void display() {
                super.build();
            }
        };

        dial.setDialogTitle(ChatApplication.getInstance().getString(R.string.textViewContentAlbumDelete));
        dial.setText(ChatApplication.getInstance().getString(R.string.textViewContentPhotoAlbumDeleteConfirm));
        dial.setPositiveButtonText(ChatApplication.getInstance().getString(R.string.dialogDeletePictureYes));
        dial.setNegativeButtonText(ChatApplication.getInstance().getString(R.string.cancel));
        dial.display();
    }

    /**
     * Initialize Handler in a weak context.
     */
    private void initHandler() {
        // The handler is reused across rebuilds of the view; setTarget points it at this fragment
        // again.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Public so that the worker threads can post through it. It quietly drops the message once
     * onDestroy has set the handler to null.
     */
    public void sendMessage(Message msg) {
        if (weakRefHandler != null) {
            weakRefHandler.sendMessage(msg);
        }
    }

    /**
     * Picks the public list for ALBUM_TYPE_PUBLIC and the private list for any other type. It then
     * removes the first entry whose id equals the content's id. A null or empty list, or no match,
     * changes nothing.
     */
    private void removePicture(Content content, int albumType) {
        ArrayList<Content> contents = albumType == Constants.ALBUM_TYPE_PUBLIC ? publicPictures : privatePictures;
        if (contents != null && !contents.isEmpty()) {
            for (int i = 0; i < contents.size(); i++) {
                Content locContent = contents.get(i);
                if (locContent.getId().equals(content.getId())) {
                    contents.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Chooses the list the same way as removePicture and appends the content to the end.
     */
    private void addPicture(Content content, int albumType) {
        ArrayList<Content> contents = albumType == Constants.ALBUM_TYPE_PUBLIC ? publicPictures : privatePictures;
        if (contents == null) {
            contents = new ArrayList<>();
        }
        contents.add(content);
    }

    /**
     * The alert is skipped once the PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW preference is
     * true. The preferences object is passed along to the alert.
     */
    private void displayProfilePictureCensoredDialog() {
        if (!appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_PICTURE_CENSORED_NOT_SHOW")) {
            Dialogs.profilePictureCensoredAlert(getActivity(), appPreferences);
        }
    }

    /**
     * albumType is ALBUM_TYPE_PUBLIC or ALBUM_TYPE_PRIVATE from the new-picture buttons, or 0 from
     * the profile-picture button.
     */
    private void userUploadAuthorizedCheck(final int albumType) {

        ViewUtils.activeProgressBar(MP_progressbar, true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    IsUploadAuthorized isUploadAuthorized = manager.userUploadAuthorizedCheck();

                    // These defaults apply when the response code is not OK: the upload counts as
                    // authorized and no warning is sent. Only an OK response can therefore refuse
                    // an upload or raise a warning.
                    boolean uploadAuthorized = true;
                    boolean sendWarningAlert = false;

                    if (isUploadAuthorized.isCodeOk()) {
                        uploadAuthorized = isUploadAuthorized.isAuthorized();
                        sendWarningAlert = isUploadAuthorized.isSendWarningAlert();
                    }

                    Message message = new Message();
                    message.obj = sendWarningAlert;

                    if (uploadAuthorized) {

                        // Each authorized album type gets its own code so that updateView can pass
                        // it on. Any other type, such as 0 for the profile picture, falls to the
                        // profile-picture code.
                        switch (albumType) {

                            case Constants.ALBUM_TYPE_PUBLIC:
                                message.arg1 = MSG_TYPE_USER_UPLOAD_PUBLIC_ALBUM_AUTHORIZED;
                                break;

                            case Constants.ALBUM_TYPE_PRIVATE:
                                message.arg1 = MSG_TYPE_USER_UPLOAD_PRIVATE_ALBUM_AUTHORIZED;
                                break;

                            default:
                                message.arg1 = MSG_TYPE_USER_UPLOAD_PP_AUTHORIZED;
                                break;

                        }

                    } else {
                        message.arg1 = MSG_TYPE_USER_UPLOAD_UNAUTHORIZED;
                    }
                    sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();

    }

    /**
     * Static, so the handler holds the fragment only through a weak reference. It is bound to the
     * main looper, so handleMessage, and with it updateView, runs on the UI thread even though
     * messages are posted from worker threads.
     */
    public static class WeakRefHandler extends Handler {
        private WeakReference<MyProfileFragment> weakReference;
        private WeakRefHandler(MyProfileFragment fragment) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        /**
         * Clears the old reference before replacing it; initHandler calls this when the view is
         * created again.
         */
        private void setTarget(MyProfileFragment fragment) {
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        /**
         * Forwards every message to the current fragment; all result handling lives in updateView.
         */
        @Override public void handleMessage(Message msg) {
            weakReference.get().updateView(msg);
        }
    }

    /**
     * An inner, non-static class, so it reads and assigns the fragment's fields directly.
     * registerReceiver was called without a Handler, so Android delivers onReceive on the main
     * thread and touching views here is allowed.
     */
    public class ReceiverMessage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && intent != null && intent.getAction() != null) {
                // Mise a jour du titre
                if (getActivity() != null) {
                    // The title is reset on every event, before the action is examined.
                    String title = getString(R.string.settingsMyProfileLabel).toUpperCase();
                    getActivity().setTitle(HtmlCompat.fromHtml("<b>" + title + "<b>", HtmlCompat.FROM_HTML_MODE_LEGACY));
                }

                switch (intent.getAction()) {
                    // Each profile-field event reloads selectedUser from Manager and redraws only
                    // the matching view. The isAdded checks skip the update when the fragment is
                    // detached.
                    case "com.m123.chat.android.library.UpdateUserBirthdateLocationInfoEvent":
                        if (isAdded()) {
                            selectedUser = manager.getUser();
                            UserUtils.updateAgeAndLocationInformationTextView(selectedUser, manager.getUser(), MP_text_location);
                        }
                        break;
                    case "com.m123.chat.android.library.UpdateUserCommentInfoEvent":
                        if (isAdded()) {
                            // The new comment comes from the NEW_USER_COMMENT extra rather than
                            // from Manager. A null or blank value leaves the old text.
                            String userComment = intent.getStringExtra("NEW_USER_COMMENT");
                            displayUserComment(userComment);
                        }
                        break;
                    case "com.m123.chat.android.library.UpdateUserShapeInfoEvent":
                        if (isAdded()) {
                            selectedUser = manager.getUser();
                            displayUserShape();
                        }
                        break;
                    case "com.m123.chat.android.library.UpdateUserDatingInfoEvent":
                        if (isAdded()) {
                            selectedUser = manager.getUser();
                            displayUserDating();
                        }
                        break;
                    // Upload events only show a confirmation alert; neither the grids nor the
                    // photo is redrawn here.
                    case "com.m123.chat.android.library.PictureProfileUploadEvent":
                        ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.textViewImageCaptureUploaded));
                        break;
                    case "com.m123.chat.android.library.ContentAlbumUploadEvent":
                        ViewUtils.customPositiveAlert(getActivity(), ChatApplication.getInstance().getString(R.string.textViewImageCaptureUploaded));
                        break;
                    // BUNDLE_DATA_ALBUM_CONTENT_STATUS names the album the content was in: public
                    // content moves to the private list, and anything else moves to the public
                    // list. A missing bundle leaves content null, and the event is ignored.
                    // displayUserPictures then re-reads both lists from selectedUser and rebinds
                    // the grids.
                    case "com.m123.chat.android.library.ContentAlbumMoveEvent":
                        if (isAdded()) {
                            Content content = null;
                            int albumType = 0;
                            Bundle bundle = intent.getExtras();
                            if (bundle != null) {
                                content = (Content) bundle.get("BUNDLE_DATA_ALBUM_CONTENT");
                                albumType = bundle.getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
                            }
                            if (content != null) {
                                if (albumType == Constants.ALBUM_TYPE_PUBLIC) {
                                    removePicture(content, Constants.ALBUM_TYPE_PUBLIC);
                                    addPicture(content, Constants.ALBUM_TYPE_PRIVATE);
                                } else {
                                    removePicture(content, Constants.ALBUM_TYPE_PRIVATE);
                                    addPicture(content, Constants.ALBUM_TYPE_PUBLIC);
                                }
                                displayUserPictures();
                            }
                        }
                        break;
                    // Removes the content from the list for its album type. A missing status reads
                    // as 0, which removePicture treats as the private album.
                    case "com.m123.chat.android.library.ContentAlbumDeleteEvent":
                        if (isAdded()) {
                            Content content = null;
                            int albumType = 0;
                            Bundle bundle = intent.getExtras();
                            if (bundle != null) {
                                content = (Content) bundle.get("BUNDLE_DATA_ALBUM_CONTENT");
                                albumType = bundle.getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
                            }
                            if (content != null) {
                                removePicture(content, albumType);
                                displayUserPictures();
                            }
                        }
                        break;
                }
            }
        }
    }

}
