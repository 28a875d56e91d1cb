/*
 * A RecyclerView adapter that shows each User as a card with a picture, a nickname, and age with
 * location, plus pass, chat and message buttons. onCreateViewHolder inflates the card, and
 * ProfilePictureViewHolder.bind fills it and rewires the three buttons so each press reaches
 * OnSwipeActionListener with the position from the latest bind.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfilePictureSwipeAdapter extends RecyclerView.Adapter<ProfilePictureSwipeAdapter.ProfilePictureViewHolder> {

    /**
     * Holds the caller's list itself. A null list gives zero items.
     */
    private final List<User> users;
    private final Activity activity;
    private final PictureLoader pictureProfileLoader;
    private final OnSwipeActionListener listener;

    public ProfilePictureSwipeAdapter(List<User> users, Activity activity, PictureLoader pictureProfileLoader, OnSwipeActionListener listener) {
        this.users = users;
        this.activity = activity;
        this.pictureProfileLoader = pictureProfileLoader;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ProfilePictureViewHolder viewHolder, int position) {
        // Populate the data into the template view using the data object
        viewHolder.bind(position, users.get(position));
    }

    @Override
    public ProfilePictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View view = LayoutInflater.from(activity).inflate(R.layout.item_profile_picture, parent, false);

        // Return a new holder instance
        return new ProfilePictureViewHolder(view, pictureProfileLoader);
    }

    @Override
    public int getItemCount() {
        return (users == null) ? 0 : users.size();
    }

    /**
     * Each callback receives the position that was passed to the holder's most recent bind.
     */
    public interface OnSwipeActionListener {
        void onPassClicked(int position);

        void onChatClicked(int position);

        void onIceBreakerClicked(int position);
    }

    /**
     * This is an inner class so the button lambdas can reach the adapter's listener field.
     */
    public class ProfilePictureViewHolder extends RecyclerView.ViewHolder {

        private final PictureLoader pictureProfileLoader;
        private ImageView IPP_image_picture;

        private TextView IPP_text_pseudo;
        private TextView IPP_text_ageAndCountry;

        private ImageButton IPP_button_chat;
        private ImageButton IPP_button_msg;
        private ImageButton IPP_button_pass;

        public ProfilePictureViewHolder(View view, PictureLoader pictureProfileLoader) {
            super(view);
            this.pictureProfileLoader = pictureProfileLoader;
            bindViews(view);
        }

        private void bindViews(View view) {
            IPP_image_picture = view.findViewById(R.id.IPP_image_picture);
            IPP_text_pseudo = view.findViewById(R.id.IPP_text_pseudo);
            IPP_text_ageAndCountry = view.findViewById(R.id.IPP_text_ageAndCountry);
            IPP_button_chat = view.findViewById(R.id.IPP_button_chat);
            IPP_button_msg = view.findViewById(R.id.IPP_button_msg);
            IPP_button_pass = view.findViewById(R.id.IPP_button_pass);
            // Typefaces are applied once, when the holder is created, and not on every bind.
            ViewUtils.updateTypeFace(new ArrayList<>(Arrays.asList(IPP_text_pseudo,IPP_text_ageAndCountry)));
        }

        /**
         * The position is captured in the lambdas at bind time, and the listeners are replaced on
         * every bind so a recycled card never reports an earlier item's index.
         */
        public void bind(final int position, User user) {
            // With picture content, the picture is loaded at the swipe-card size; otherwise an
            // avatar is shown.
            if (user.getContent() != null) {
                UserUtils.updateProfilePictureImageView(user, Constants.PP_SWIPE_PICTURE_XSIZEDP, Constants.PP_SWIPE_PICTURE_YSIZEDP, pictureProfileLoader, IPP_image_picture);
            } else {
                UserUtils.updateProfileWithAvatarImageView(user, IPP_image_picture);
            }
            UserUtils.updatePseudoTextView(user, IPP_text_pseudo);
            // The Manager comes from the application singleton, because this adapter is not given
            // one.
            UserUtils.updateLocationAndAgeTextView(ChatApplication.getInstance().getManager(), user, IPP_text_ageAndCountry);

            // The message button reports onIceBreakerClicked, not onChatClicked. With a null
            // listener, all three buttons do nothing.
            IPP_button_msg.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onIceBreakerClicked(position);
                }
            });
            IPP_button_pass.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onPassClicked(position);
                }
            });
            IPP_button_chat.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onChatClicked(position);
                }
            });
        }
    }
}
