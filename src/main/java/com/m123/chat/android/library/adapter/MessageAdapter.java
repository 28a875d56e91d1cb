/*
 * A RecyclerView adapter that shows a mixed list of Dialog objects and MaxNativeAdView ads as
 * conversation rows. getItemViewType sorts each item into one of three types: a dialog row, which
 * needs an other user with a non-empty nickname; an ad row; or an empty row. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the item back using that
 * same type. The display mode given to the constructor decides whether
 * MessageViewHolder.bindMessage shows the last-message icon and date always or only when messages
 * are unread.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Item view types returned by getItemViewType. EMPTY_VIEW_TYPE covers both unknown objects and
     * dialogs whose other user is missing or has no nickname.
     */
    private static final int EMPTY_VIEW_TYPE = -1;
    private static final int DIALOG_VIEW_TYPE = 0;
    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;

    /**
     * Display modes passed as the constructor's view argument and compared only with
     * MessageAdapter.this.view in bindMessage. They are separate from the item view types, even
     * though MESSAGE_VIEW and UNIFIED_NATIVE_AD_VIEW_TYPE are both 1.
     */
    public final static int MESSAGE_VIEW = 1;
    public final static int DIALOG_VIEW = 2;

    private final int view;
    /**
     * Holds the caller's list itself, not a copy, so the caller's later changes show up once the
     * adapter is notified.
     */
    private final List<Object> recyclerViewItems;
    private final Activity activity;
    private final Manager manager;
    private final PictureLoader pictureLoader;
    private final CustomItemClickListener customItemClickListener;

    /**
     * Builds the adapter without a click listener, so dialog rows get no click or long-click
     * handlers.
     */
    public MessageAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager,PictureLoader pictureLoader, int view) {
        this(recyclerViewItems, activity, manager, pictureLoader,null, view);
    }

    public MessageAdapter(List<Object> recyclerViewItems, Activity activity, Manager manager, PictureLoader pictureLoader, CustomItemClickListener customItemClickListener, int view) {
        // A null list becomes an immutable empty list, so getItemCount returns 0 and get is never
        // called on null.
        this.recyclerViewItems = (recyclerViewItems == null) ? Collections.emptyList() : recyclerViewItems;
        this.activity = activity;
        this.pictureLoader = pictureLoader;
        this.manager = manager;
        this.customItemClickListener = customItemClickListener;
        this.view = view;
    }

    @Override
    public int getItemCount() {
        return recyclerViewItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a Dialog whose other user has the nickname "" falls through to
        // EMPTY_VIEW_TYPE and is bound as a collapsed row.
        Object recyclerViewItem = recyclerViewItems.get(position);
        if (recyclerViewItem instanceof Dialog){
            Dialog dialog = (Dialog) recyclerViewItem;
            if ((dialog.getOtherUser() != null) && (!TextUtils.isEmpty(dialog.getOtherUser().getNickname()))){
                return DIALOG_VIEW_TYPE;
            }
        }else if (recyclerViewItem instanceof MaxNativeAdView) {
            return UNIFIED_NATIVE_AD_VIEW_TYPE;
        }
        return EMPTY_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Uses the holder's own type rather than rechecking the item, so each cast matches the
        // holder class that onCreateViewHolder made for that type.
        final int viewType = holder.getItemViewType();
        switch (viewType) {
            case DIALOG_VIEW_TYPE:
                ((MessageViewHolder) holder).bindMessage((Dialog) recyclerViewItems.get(position));
                break;
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                ((NativeAdViewHolder) holder).bindAd((MaxNativeAdView) recyclerViewItems.get(position));
                break;
            default:
                ((EmptyViewHolder) holder).bindEmpty();
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case DIALOG_VIEW_TYPE:
                itemView = inflater.inflate(R.layout.list_item_message, parent, false);
                MessageViewHolder viewHolder = new MessageViewHolder(itemView, activity, manager, pictureLoader);
                // Handlers are attached once per holder, when it is created, and not on every
                // bind.
                if (customItemClickListener!=null){
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is read at click time because the holder is recycled
                            // across items. NO_POSITION means the item was removed or its layout
                            // is pending, so the click is ignored.
                            int position = viewHolder.getBindingAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                customItemClickListener.onClick(view, position);
                            }
                        }
                    });
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            int position = viewHolder.getBindingAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                return customItemClickListener.onItemLongClick(view, position);
                            }
                            // Returning false leaves the long press unconsumed when there is no
                            // valid position.
                            return false;
                        }
                    });
                }
                return viewHolder;
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                itemView = inflater.inflate(R.layout.ad_native_container, parent, false);
                return new NativeAdViewHolder(itemView);
            default:
                // Empty rows reuse the message layout, and bindEmpty then collapses it.
                itemView = inflater.inflate(R.layout.list_item_message, parent, false);
                return new EmptyViewHolder(itemView);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout relativeLayout;

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);
            relativeLayout = itemView.findViewById(R.id.relativeLayoutItemMessage);
        }

        public void bindEmpty() {
            // Hides the row content and gives its layout zero width and height, so an empty item
            // takes up no visible space.
            relativeLayout.setVisibility(View.GONE);
            relativeLayout.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
        }
    }

    /**
     * This is an inner class, not a static one, so bindMessage can read the adapter's display mode
     * through MessageAdapter.this.view.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        /**
         * These fields hide the adapter fields of the same names, but they receive the same
         * objects through the constructor.
         */
        private Activity activity;
        private Manager manager;
        private PictureLoader pictureProfileLoader;

        ImageView imageViewPhoto, imageViewStatus, imageViewBuddy, imageViewSearch, imageViewMessage;
        TextView textViewLogin, textViewAgeCountry, textViewReceivedDate;
        LinearLayout linearLayoutItem;

        public MessageViewHolder(@NonNull View itemView, Activity activity, Manager manager, PictureLoader pictureProfileLoader) {
            super(itemView);
            this.activity = activity;
            this.manager = manager;
            this.pictureProfileLoader = pictureProfileLoader;
            bindViews(itemView);
        }

        private void bindViews(View view) {
            imageViewPhoto = view.findViewById(R.id.imageViewPhoto);
            imageViewStatus = view.findViewById(R.id.imageViewStatus);
            textViewLogin = view.findViewById(R.id.textViewLogin);
            textViewAgeCountry = view.findViewById(R.id.textViewAgeCountry);
            textViewReceivedDate = view.findViewById(R.id.textViewReceivedDate);
            imageViewBuddy = view.findViewById(R.id.imageViewBuddy);
            imageViewSearch = view.findViewById(R.id.imageViewSearch);
            imageViewMessage = view.findViewById(R.id.imageViewMessage);
            linearLayoutItem = view.findViewById(R.id.linearLayoutItem);
            // Typefaces are applied once, when the holder is created, and not on every bind.
            ViewUtils.updateTypeFace(Arrays.asList(textViewLogin, textViewAgeCountry));
        }

        /**
         * Fills every part of the row from the dialog's other user. If the dialog or its other
         * user is null, nothing is touched and the recycled views keep their previous content.
         */
        public void bindMessage(Dialog dialog) {
            if((dialog != null) && (dialog.getOtherUser() != null)) {
                final User otherUser = dialog.getOtherUser();
                // -1 stays the value unless the display mode picks a date resource, and only a
                // positive id shows the date line further down.
                int idDateResLastMsgReceived = -1;
                final Resources resources = ChatApplication.getInstance().getResources();
                final Context context = itemView.getContext();
                // A user marked for deletion by long click gets a delete icon in place of the
                // photo and a highlight background.
                if (otherUser.isSelectedForDeletionByLongClick()) {
                    imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageViewPhoto.setImageResource(R.drawable.delete_profil_selected);
                    linearLayoutItem.setBackgroundColor(ContextCompat.getColor(context, R.color.color_hint_title));
                }else{
                    // With picture content, the photo is loaded at the fixed list size through the
                    // loader; otherwise an avatar is shown.
                    if (otherUser.getContent() != null) {
                        UserUtils.updateProfilePictureImageView(otherUser,Constants.USERS_PICTURE_XSIZEDP,Constants.USERS_PICTURE_YSIZEDP,pictureProfileLoader,imageViewPhoto);
                    }else{
                        UserUtils.updateProfileWithAvatarImageView(otherUser, imageViewPhoto);
                    }
                    // The background and margins are reset here because a recycled holder may
                    // still carry the highlight from a previous bind.
                    linearLayoutItem.setBackgroundColor(ContextCompat.getColor(context, R.color.background_cell));
                    ViewGroup.LayoutParams layoutParams = linearLayoutItem.getLayoutParams();
                    if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                        marginParams.setMargins(0, 0, 0, 0);
                        linearLayoutItem.setLayoutParams(marginParams);
                    }
                }
                UserUtils.updateStatusImageView(otherUser,imageViewStatus);
                UserUtils.updatePseudoTextView(otherUser,textViewLogin);
                UserUtils.updateLocationAndAgeTextView(manager,otherUser,textViewAgeCountry);
                imageViewBuddy.setVisibility(manager.isBuddy(otherUser.getPersistentId())?View.VISIBLE:View.GONE);
                // The gender icon is only refreshed when the app is not limited to men; otherwise
                // imageViewSearch keeps its layout or earlier state.
                if(!manager.isAppOnlyForMan()) {
                    UserUtils.updateDatingGenderImageView(otherUser, imageViewSearch);
                }
                final Resources.Theme theme = ChatApplication.getInstance().getTheme();
                // In DIALOG_VIEW mode with 0 unread messages, the icon becomes invisible and the
                // id stays -1, so the date is hidden too. MESSAGE_VIEW always shows both. Any
                // other mode hides the icon and the date.
                switch (MessageAdapter.this.view){
                    case DIALOG_VIEW:
                        if (dialog.getNumberOfUnreadMessage(manager.getUser()) > 0){
                            idDateResLastMsgReceived = dialog.getDateResIdOfLastMessageReceived();
                            imageViewMessage.setImageDrawable(ResourcesCompat.getDrawable(resources, dialog.getDrawableIdLastMsgType(),theme));
                            imageViewMessage.setVisibility(View.VISIBLE);
                        }else{
                            // INVISIBLE, not GONE, keeps the icon's space so the row layout does
                            // not shift.
                            imageViewMessage.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case MESSAGE_VIEW:
                        idDateResLastMsgReceived = dialog.getDateResIdOfLastMessageReceived();
                        imageViewMessage.setImageDrawable(ResourcesCompat.getDrawable(resources, dialog.getDrawableIdLastMsgType(),theme));
                        imageViewMessage.setVisibility(View.VISIBLE);
                        break;
                    default:
                        imageViewMessage.setVisibility(View.INVISIBLE);
                        break;
                }
                // Resource ids are positive, so the -1 sentinel is the only value that hides the
                // date.
                if (idDateResLastMsgReceived>0) {
                    textViewReceivedDate.setVisibility(View.VISIBLE);
                    String lastReceivedMessage = resources.getString(R.string.lastReceivedMessage);
                    String dateLastMessageReceived = resources.getString(idDateResLastMsgReceived);
                    // The text is the "last received" label, a space, and then the date string
                    // taken from the dialog's resource id.
                    textViewReceivedDate.setText(lastReceivedMessage + " " + dateLastMessageReceived);
                }else{
                    textViewReceivedDate.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
