/*
 * Fills a RecyclerView from one mixed list of objects: users with a nickname, native ad views,
 * image views, partner users, and anything else. getItemViewType sorts each item into a type by
 * its runtime class. onCreateViewHolder builds the holder for that type, and onBindViewHolder
 * sorts the item again and casts both holder and item to match, so all three methods must agree on
 * the type constants. User, partner-user and unrecognised items all inflate the same user grid
 * layout; unrecognised items shrink it to nothing. The list is kept by reference, so the caller's
 * later edits to it are what the adapter shows.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.PartnerUser;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.ItemClickListener;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on when creating and binding;
     * EMPTY_VIEW_TYPE is the fallback for any item or position that matches no other case.
     */
    private final static int USER_VIEW_TYPE = 0;
    private final static int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    private final static int EMPTY_VIEW_TYPE = -1;
    private final static int IMAGE_VIEW_TYPE = 2;
    private final static int PARTNER_USER_VIEW_TYPE = 3;
    private final Activity activity;
    private final ItemClickListener itemClickListener;
    private final Manager manager;
    private final PictureLoader pictureLoader;
    /**
     * Never null after construction; shared with whoever passed it in.
     */
    private final List<Object> recyclerViewItems;

    /**
     * Without a listener, user cards get no click handler; partner cards still handle their own
     * clicks in bindUser.
     */
    public UserAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager, PictureLoader pictureLoader) {
        this(recyclerViewItems, activity, manager, pictureLoader, null);
    }

    public UserAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager, PictureLoader pictureLoader, ItemClickListener itemClickListener) {
        // A null list becomes an empty one so size() and get() in the other methods never run on
        // null.
        this.recyclerViewItems = null == recyclerViewItems ? new ArrayList<>() : recyclerViewItems;
        this.activity = activity;
        this.pictureLoader = pictureLoader;
        this.manager = manager;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        if (null != this.recyclerViewItems)
            return this.recyclerViewItems.size();
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Order of checks matters: a User whose nickname is null or empty does not get
        // USER_VIEW_TYPE and, unless a later instanceof test matches, ends up as EMPTY_VIEW_TYPE.
        // An out-of-range position also gets EMPTY_VIEW_TYPE.
        if (position >= 0 && position < this.recyclerViewItems.size()) {
            Object recyclerViewItem = this.recyclerViewItems.get(position);
            if (recyclerViewItem instanceof User && !TextUtils.isEmpty(((User) recyclerViewItem).getNickname())) {
                return USER_VIEW_TYPE;
            } else if (recyclerViewItem instanceof MaxNativeAdView) {
                return UNIFIED_NATIVE_AD_VIEW_TYPE;
            } else if (recyclerViewItem instanceof ImageView) {
                return IMAGE_VIEW_TYPE;
            } else if (recyclerViewItem instanceof PartnerUser) {
                return PARTNER_USER_VIEW_TYPE;
            }
        }
        return EMPTY_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The type is worked out again from the same item, so each cast below matches the holder
        // class that onCreateViewHolder built for that type. A position outside the list binds
        // nothing.
        if (position >= 0 && position < this.recyclerViewItems.size()) {
            Object recyclerViewItem = this.recyclerViewItems.get(position);
            switch (getItemViewType(position)) {
                case USER_VIEW_TYPE:
                    UserViewHolder userViewHolder = (UserViewHolder) viewHolder;
                    userViewHolder.bindUser((User) recyclerViewItem);
                    break;
                case UNIFIED_NATIVE_AD_VIEW_TYPE:
                    NativeAdViewHolder nativeAdViewHolder = (NativeAdViewHolder) viewHolder;
                    nativeAdViewHolder.bindAd((MaxNativeAdView) recyclerViewItem);
                    break;
                case IMAGE_VIEW_TYPE:
                    ImageAdViewHolder imageAdViewHolder = (ImageAdViewHolder) viewHolder;
                    imageAdViewHolder.bindAd((ImageView) recyclerViewItem);
                    break;
                case PARTNER_USER_VIEW_TYPE:
                    PartnerUserViewHolder partnerUserViewHolder = (PartnerUserViewHolder) viewHolder;
                    partnerUserViewHolder.bindUser((PartnerUser) recyclerViewItem);
                    break;
                default:
                    EmptyViewHolder emptyViewHolder = (EmptyViewHolder) viewHolder;
                    emptyViewHolder.bindEmpty();
            }
        }
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every switch branch assigns a holder, so the @NonNull return is always met.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        switch (viewType) {
            case USER_VIEW_TYPE:
                view = inflater.inflate(R.layout.gridview_item_user, parent, false);
                UserViewHolder userViewHolder = new UserViewHolder(view, activity, manager, pictureLoader);
                viewHolder = userViewHolder;
                // The click handler is attached once per created holder, not per bind, because the
                // holder's views are reused for many positions.
                if (null != itemClickListener) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read at click time because the holder may since have
                            // been rebound elsewhere; NO_POSITION, seen when the item was removed
                            // or a layout update is pending, makes the click do nothing.
                            int position = userViewHolder.getBindingAdapterPosition();
                            if (position != RecyclerView.NO_POSITION)
                                itemClickListener.onClick(view, position);
                        }
                    });
                }
                break;
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                view = inflater.inflate(R.layout.ad_native_container, parent, false);
                viewHolder = new NativeAdViewHolder(view);
                break;
            case IMAGE_VIEW_TYPE:
                view = inflater.inflate(R.layout.ad_image, parent, false);
                viewHolder = new ImageAdViewHolder(view);
                break;
            case PARTNER_USER_VIEW_TYPE:
                // Partner users reuse the user card layout; their click behaviour is set per bind
                // from the partner's link.
                view = inflater.inflate(R.layout.gridview_item_user, parent, false);
                viewHolder = new PartnerUserViewHolder(activity, view, pictureLoader);
                break;
            default:
                // Unrecognised items still inflate the user layout, which bindEmpty then hides and
                // shrinks.
                view = inflater.inflate(R.layout.gridview_item_user, parent, false);
                viewHolder = new EmptyViewHolder(view);
        }
        return viewHolder;
    }

    /**
     * Looks up the card's child views once, at creation, so each bind only refills them for the
     * user at that position.
     */
    public static class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView imageBuddy;
        ImageView imagePhoto;
        ImageView imageSearch;
        ImageView imageStatus;
        TextView textAgeAndCountry;
        TextView textLogin;
        Activity activity;
        Manager manager;
        PictureLoader pictureLoader;

        public UserViewHolder(View userLayout, Activity activity, Manager manager, PictureLoader pictureLoader) {
            super(userLayout);
            this.activity = activity;
            this.manager = manager;
            this.pictureLoader = pictureLoader;

            bindViews(userLayout);
        }

        private void bindViews(View userLayout) {
            this.imagePhoto = (ImageView) userLayout.findViewById(R.id.User_image_photo);
            this.imageBuddy = (ImageView) userLayout.findViewById(R.id.User_image_buddy);
            this.textLogin = (TextView) userLayout.findViewById(R.id.User_text_login);
            this.textAgeAndCountry = (TextView) userLayout.findViewById(R.id.User_text_ageAndCountry);
            this.imageSearch = (ImageView) userLayout.findViewById(R.id.User_image_search);
            this.imageStatus = (ImageView) userLayout.findViewById(R.id.User_image_status);

            // The typeface is applied here, once per holder, rather than on every bind.
            ViewUtils.updateTypeFace(Arrays.asList(
                    this.textLogin, this.textAgeAndCountry
            ));
        }

        public void bindUser(User user) {
            // The picture comes from the picture loader at the USERS_PICTURE size constants when
            // the user has content, otherwise from an avatar. The buddy badge shows only when the
            // manager lists the user's persistent id as a buddy. The dating-gender icon is hidden
            // when the app is only for men.
            if (null != user && !TextUtils.isEmpty(user.getNickname())) {
                if (null != user.getContent())
                    UserUtils.updateProfilePictureImageView(user, Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, this.imagePhoto);
                else
                    UserUtils.updateProfileWithAvatarImageView(user, this.imagePhoto);
                UserUtils.updateStatusImageView(user, this.imageStatus);
                this.imageBuddy.setVisibility(manager.isBuddy(user.getPersistentId()) ? View.VISIBLE : View.GONE);
                UserUtils.updatePseudoTextView(user, this.textLogin);
                UserUtils.updateLocationAndAgeTextView(manager, user, this.textAgeAndCountry);

                if (!manager.isAppOnlyForMan())
                    UserUtils.updateDatingGenderImageView(user, this.imageSearch);
                else
                    this.imageSearch.setVisibility(View.GONE);
            } else {
                // Cleared because the holder is recycled; without this it would keep showing the
                // previous user's photo and texts.
                this.imagePhoto.setImageDrawable(null);
                this.textLogin.setText("");
                this.textAgeAndCountry.setText("");
                this.imageSearch.setVisibility(View.GONE);
                this.imageBuddy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holder for items no other view type claims; it shows no content.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        CardView User_constraint;

        public EmptyViewHolder(View userLayout) {
            super(userLayout);
            bindViews(userLayout);
        }

        private void bindViews(View userLayout) {
            this.User_constraint = (CardView) userLayout.findViewById(R.id.User_constraint);
        }

        public void bindEmpty() {
            // Hiding the card is not enough to free its grid cell, so the card also gets 0 by 0
            // layout params. Holders are reused only for the same view type, so this holder is
            // never expected to show a user again.
            this.User_constraint.setVisibility(View.GONE);
            this.User_constraint.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }

    /**
     * Like UserViewHolder, but it fills itself from the PartnerUser's own update methods and keeps
     * the card root so it can set a click target.
     */
    public static class PartnerUserViewHolder extends RecyclerView.ViewHolder {
        CardView constraint;
        ImageView imageBuddy;
        ImageView imagePhoto;
        ImageView imageSearch;
        ImageView imageStatus;
        TextView textAgeAndCountry;
        TextView textLogin;
        Activity activity;
        PictureLoader pictureLoader;

        public PartnerUserViewHolder(Activity activity, View userLayout, PictureLoader pictureLoader) {
            super(userLayout);
            this.activity = activity;
            this.pictureLoader = pictureLoader;

            bindViews(userLayout);
        }

        private void bindViews(View userLayout) {
            this.constraint = (CardView) userLayout.findViewById(R.id.User_constraint);
            this.imagePhoto = (ImageView) userLayout.findViewById(R.id.User_image_photo);
            this.imageBuddy = (ImageView) userLayout.findViewById(R.id.User_image_buddy);
            this.textLogin = (TextView) userLayout.findViewById(R.id.User_text_login);
            this.textAgeAndCountry = (TextView) userLayout.findViewById(R.id.User_text_ageAndCountry);
            this.imageSearch = (ImageView) userLayout.findViewById(R.id.User_image_search);
            this.imageStatus = (ImageView) userLayout.findViewById(R.id.User_image_status);

            ViewUtils.updateTypeFace(Arrays.asList(
                    this.textLogin, this.textAgeAndCountry
            ));
        }

        public void bindUser(PartnerUser user) {
            // With a null partner the picture, texts and status icon are cleared and the search
            // icon hidden, so a recycled holder shows nothing from before.
            if (null == user) {
                this.imagePhoto.setImageDrawable(null);
                this.textLogin.setText("");
                this.textAgeAndCountry.setText("");

                this.imageStatus.setImageDrawable(null);
                this.imageSearch.setVisibility(View.GONE);
            } else {
                // Status is always the online icon, the buddy badge is always hidden, and the
                // search icon is always shown as the dating_man drawable. Drawables come from the
                // application's resources and theme, not the activity's.
                user.updatePictureImageView(Constants.USERS_PICTURE_XSIZEDP, Constants.USERS_PICTURE_YSIZEDP, pictureLoader, this.imagePhoto);
                Resources resources = ChatApplication.getInstance().getResources();
                Resources.Theme theme = ChatApplication.getInstance().getTheme();
                this.imageStatus.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.online, theme));
                this.imageBuddy.setVisibility(View.GONE);
                user.updateLoginTextView(this.textLogin);
                user.updateLocationAndAgeTextView(this.textAgeAndCountry);

                this.imageSearch.setVisibility(View.VISIBLE);
                this.imageSearch.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.dating_man, theme));
                String link = user.getLink();
                // With a link, tapping the card opens it through the activity; with none, the
                // listener is removed so a recycled card does not open a previous partner's link.
                if (!TextUtils.isEmpty(link))
                    this.constraint.setOnClickListener(v -> ViewUtils.goToUrl(link, this.activity));
                else
                    this.constraint.setOnClickListener(null);
            }
        }
    }
}
