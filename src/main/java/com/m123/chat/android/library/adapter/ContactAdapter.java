/*
 * Binds a list of User contacts to rows of the list_item_contact layout and reuses rows through a
 * ViewHolder kept in each row's tag. getView inflates a row and builds its holder with
 * createViewHolder only when no recycled view is given. It then hands all binding to updateView,
 * which fills the photo, status, pseudo, age and location, last connection and gender views
 * through UserUtils. A user flagged as selected for deletion by long click is drawn with a fixed
 * delete picture and a highlight background instead of its photo.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<User> {
    /**
     * Same list reference that is passed to the ArrayAdapter superclass; getCount and getView
     * tolerate null here but getItem does not.
     */
    private final List<User> listContact;
    private final LayoutInflater inflater;
    private final Manager manager;
    private final PictureLoader pictureProfileLoader;

    public ContactAdapter(List<User> listContact, Activity activite,
                          Manager manager, PictureLoader picProfile) {
        // The resource id is 0 because getView is overridden and inflates its own layout, so the
        // superclass never inflates a row itself.
        super(activite, 0, listContact);
        this.inflater = LayoutInflater.from(activite);
        this.listContact = listContact;
        this.pictureProfileLoader = picProfile;
        this.manager = manager;
    }


    /**
     * Called once per newly inflated row, so the findViewById lookups and typeface setup are not
     * repeated when a row is recycled.
     */
    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();

        holder.imageViewPhoto = view
                .findViewById(R.id.imageViewPhoto);
        holder.imageViewStatus = view
                .findViewById(R.id.imageViewStatus);
        holder.textViewLogin = view.findViewById(R.id.textViewLogin);
        holder.textViewAgeCountry = view
                .findViewById(R.id.textViewAgeCountry);
        holder.imageViewSearch = view
                .findViewById(R.id.imageViewSearch);
        holder.linearLayoutItem = view
                .findViewById(R.id.linearLayoutItem);
        holder.textViewLastCnxDate = view
                .findViewById(R.id.textViewLastCnxDate);


        List<TextView> listTextView = Arrays
                .asList(holder.textViewLogin,
                        holder.textViewAgeCountry,
                        holder.textViewLastCnxDate);

        ViewUtils.updateTypeFace(new ArrayList<>(listTextView));

        // Runs after ViewUtils.updateTypeFace so the italic style is built on whatever typeface
        // that call left on the last-connection text, rather than being overwritten by it.
        holder.textViewLastCnxDate.setTypeface(
                holder.textViewLastCnxDate.getTypeface(),
                Typeface.ITALIC);

        return holder;
    }

    /**
     * Returns without touching the views when the list is null or empty; otherwise position must
     * be a valid index or List.get throws.
     */
    private void updateView(ViewHolder holder, int position) {

        if (listContact == null || (listContact.isEmpty())) {
            return;
        }

        User destinataire = listContact.get(position);

        if (destinataire != null) {

            // Each branch sets the photo and the background itself, so a recycled row that last
            // showed the other state has both replaced.
            if (!destinataire.isSelectedForDeletionByLongClick()) {

                // A user with content gets a picture sized by the shared user picture constants
                // and loaded through pictureProfileLoader; a user without content gets an avatar
                // instead.
                if (destinataire.getContent() != null) {
                    UserUtils.updateProfilePictureImageView(
                            destinataire,
                            Constants.USERS_PICTURE_XSIZEDP,
                            Constants.USERS_PICTURE_YSIZEDP,
                            pictureProfileLoader,
                            holder.imageViewPhoto);
                } else {
                    UserUtils.updateProfileWithAvatarImageView(
                            destinataire,
                            holder.imageViewPhoto);
                }

                // Modify the background color if selected or not
                holder.linearLayoutItem.setBackgroundColor(
                        ChatApplication.getInstance().getResources()
                                .getColor(R.color.background));

                // The cast requires linearLayoutItem's parent in list_item_contact to be a
                // RelativeLayout; the margins are zeroed each time a normal row is bound.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.linearLayoutItem
                        .getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                holder.linearLayoutItem.setLayoutParams(params);
            } else {

                // Center crop with the delete drawable replaces the profile picture until the flag
                // is cleared and the row is bound again.
                holder.imageViewPhoto
                        .setScaleType(ImageView.ScaleType.CENTER_CROP);

                holder.imageViewPhoto
                        .setImageResource(R.drawable.delete_profil_selected);

                // Modify the background color if selected or not
                holder.linearLayoutItem.setBackgroundColor(
                        ChatApplication.getInstance().getResources()
                                .getColor(
                                        R.color.color_hint_title));
            }

            UserUtils.updateStatusImageView(destinataire,
                    holder.imageViewStatus);

            UserUtils.updatePseudoTextView(destinataire,
                    holder.textViewLogin);

            UserUtils.updateLocationAndAgeTextView(manager,
                    destinataire, holder.textViewAgeCountry);

            UserUtils.updateLastConnectionInformationTextView(
                    destinataire,
                    holder.textViewLastCnxDate);

            // showing the gender only if the application is not only for
            // men
            if (!manager.isAppOnlyForMan()) {
                // When the app is only for men this view is not touched here, so it keeps the
                // layout default or the image from an earlier bind.
                UserUtils.updateDatingGenderImageView(
                        destinataire,
                        holder.imageViewSearch);
            }
        }

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        if (listContact != null) {
            return listContact.size();
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User destinataire = null;

        if (listContact != null && !(listContact.isEmpty())) {
            // get the current destinataire
            destinataire = listContact.get(position);
        }

        View resultView;

        if (convertView == null) {
            // Inflating against parent without attaching lets the list view add the row itself
            // while the row's root layout attributes are still resolved.
            resultView = inflater.inflate(R.layout.list_item_contact, parent,
                    false);
            // creates a ViewHolder and store references to the children views
            ViewHolder viewHolder = createViewHolder(resultView);

            // A fresh row is bound as soon as its holder exists; recycled rows read the holder
            // back from the tag in the else branch.
            updateView(viewHolder, position);

            // store the holder with the view.
            resultView.setTag(viewHolder);
        } else {
            resultView = convertView;

            // A recycled row is rebound whenever its user is non-null, as a fresh row is, even
            // when the user has no nickname.
            if (destinataire != null) {
                updateView((ViewHolder) resultView.getTag(), position);
            }

        }

        return resultView;
    }

    @Override
    public User getItem(int position) {
        // Unlike getCount there is no null check, so a null list makes this throw.
        return listContact.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the user, when the list
        // changes.
        return position;
    }

    public static class ViewHolder {
        ImageView imageViewPhoto;
        ImageView imageViewStatus;
        TextView textViewLogin;
        TextView textViewAgeCountry;
        ImageView imageViewSearch;
        LinearLayout linearLayoutItem;
        TextView textViewLastCnxDate;

        /**
         * Private constructor: instances come only from createViewHolder inside this adapter.
         */
        private ViewHolder() {}
    }
}
