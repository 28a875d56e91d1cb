/*
 * Shows the users listed on the map screen as rows of list_item_map. Each getView call binds the
 * photo or avatar, status, pseudo, age and location, a buddy marker and, unless the app is only
 * for men, the dating gender, reusing rows through a ViewHolder in the view tag. Tapping the
 * message image or the whole row calls goToChatAndProfile. That method gathers the dialogs of the
 * listed users, opens a ChatPagerFrag over the content frame on the back stack and then closes the
 * map fragment's popup window. The activity given to the constructor must be a FragmentActivity
 * for that transaction to run.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatPagerFrag;
import com.m123.chat.android.library.fragment.CustomMapFragment;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Defines the Adapter for the list of CustomMapFragment
 *
 */
public class MapUserAdapter extends ArrayAdapter<User> {
    /********* Adapter pour la liste dans la CustomMapFragment ******************/
    private final ArrayList<User> listUserMap;
    private final LayoutInflater inflater;
    private final Activity activity;
    private final Manager manager;
    /**
     * Kept only to close its popup window after a row opens the chat pager.
     */
    private final CustomMapFragment mapFragment;
    private PictureLoader pictureLoader;

    public MapUserAdapter(ArrayList<User> listUserMap, Activity activite,
                          Manager manager, PictureLoader pictureLoader,
                          CustomMapFragment mapFragment) {
        super(activite, 0, listUserMap);
        this.inflater = LayoutInflater.from(activite);
        this.listUserMap = listUserMap;
        // Stored to reach the support fragment manager on click; the cast in goToChatAndProfile
        // fails unless this is a FragmentActivity.
        this.activity = activite;
        this.manager = manager;
        this.pictureLoader = pictureLoader;
        this.mapFragment = mapFragment;
    }

    @Override
    public int getCount() {
        if (listUserMap != null) {
            return listUserMap.size();
        }
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View resultView;

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null root, the layout attributes declared on the row's root element are
            // ignored.
            resultView = inflater.inflate(R.layout.list_item_map, null);

            holder.imageViewPhoto = resultView
                    .findViewById(R.id.imageViewPhoto);
            holder.imageViewStatus = resultView
                    .findViewById(R.id.imageViewStatus);
            holder.textViewLogin = resultView
                    .findViewById(R.id.textViewLogin);
            holder.textViewAgeCountry = resultView
                    .findViewById(R.id.textViewAgeCountry);
            holder.imageViewBuddy = resultView
                    .findViewById(R.id.imageViewBuddy);
            holder.imageViewSearch = resultView
                    .findViewById(R.id.imageViewSearch);
            holder.imageView = resultView
                    .findViewById(R.id.imageViewMessage);

            List<TextView> listTextView = Arrays
                    .asList(holder.textViewLogin,
                            holder.textViewAgeCountry);

            // The typeface update runs once per inflated row, not on each rebind.
            ViewUtils.updateTypeFace(new ArrayList<>(listTextView));

            resultView.setTag(holder);
        } else {
            resultView = convertView;
            holder = (ViewHolder) resultView.getTag();
        }

        // l'utilisateur de cette ligne
        User destinataire = this.listUserMap.get(position);

        // chargement de la photo uniquement si elle existe
        if (destinataire.getContent() != null) {
            // Sized by the shared user picture constants and loaded through pictureLoader; the
            // else branch gives users without content an avatar.
            UserUtils.updateProfilePictureImageView(destinataire,
                    Constants.USERS_PICTURE_XSIZEDP,
                    Constants.USERS_PICTURE_YSIZEDP, pictureLoader,
                    holder.imageViewPhoto);
        } else {
            UserUtils.updateProfileWithAvatarImageView(destinataire,
                    holder.imageViewPhoto);
        }

        UserUtils.updateStatusImageView(destinataire, holder.imageViewStatus);

        UserUtils.updatePseudoTextView(destinataire, holder.textViewLogin);

        UserUtils.updateLocationAndAgeTextView(manager, destinataire,
                holder.textViewAgeCountry);

        // si ce contact est un buddy, on affiche l'indicateur buddy
        holder.imageViewBuddy
                .setVisibility((manager.isBuddy(destinataire.getPersistentId()) ? View.VISIBLE
                        : View.GONE));

        // showing the gender only if the application is not only for men
        if (!manager.isAppOnlyForMan()) {
            // With a men-only app the gender view is never updated here, so it keeps its layout
            // default or the image from an earlier bind.
            UserUtils.updateDatingGenderImageView(destinataire,
                    holder.imageViewSearch);
        }

        // on écoute un clic sur une image d'un contact et on déclenche la
        // création du chat + profil
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are replaced on every bind and capture this call's position, so a
                // recycled row opens the user it currently shows.
                goToChatAndProfile(position);
            }
        });

        // on écoute un clic sur l'item entier dans la liste et on déclenche
        // la création du chat + profil
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToChatAndProfile(position);
            }
        });

        return resultView;
    }

    /**
     * Transition animee entre la page map et la page profil liée au clic sur une image/item
     *
     * @param position la position de destinataire sur la map
     */
    private void goToChatAndProfile(int position) {
        // Collects, in list order, the Dialog that manager.getDialog returns for each listed user
        // and skips users for whom it returns null; this list and the clicked position go to
        // ChatPagerFrag.newInstance together with "PROFILE".
        ArrayList<Dialog> liste = new ArrayList<>();
        for (User s : listUserMap) {
            Dialog dialog = manager.getDialog(s);
            if (dialog != null)
                liste.add(dialog);
        }

        ChatPagerFrag communicationPagerFragment = ChatPagerFrag
                .newInstance(liste, position, "PROFILE");

        // Throws ClassCastException if the activity is not a FragmentActivity.
        FragmentManager fragmentManager = ((FragmentActivity) activity)
                .getSupportFragmentManager();
        try {
            // The four animations are enter, exit, pop-enter and pop-exit, and addToBackStack lets
            // back remove the pager with the reverse slide; commit throws IllegalStateException
            // once the activity has saved its state, which the catch block answers by building the
            // same transaction again.
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right,
                            R.anim.push_out_left, R.anim.pull_in_left,
                            R.anim.push_out_right)
                    .add(R.id.content_frame, communicationPagerFragment)
                    .addToBackStack(null)
                    .commit();
        } catch (IllegalStateException e) {
            // etat deja sauvegarde : on retente sans verifier l'etat
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.pull_in_right,
                            R.anim.push_out_left, R.anim.pull_in_left,
                            R.anim.push_out_right)
                    .add(R.id.content_frame, communicationPagerFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        // Runs after either commit path, so the popup closes whether or not the state-loss
        // fallback was used.
        mapFragment.hidePopupWindow();
    }

    @Override
    public User getItem(int position) {
        // No null check here, unlike getCount, so a null list makes this throw.
        return this.listUserMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the user.
        return position;
    }

    public static class ViewHolder {
        ImageView imageViewPhoto;
        ImageView imageViewStatus;
        TextView textViewLogin;
        ImageView imageViewBuddy;
        ImageView imageViewSearch;
        TextView textViewAgeCountry;
        ImageView imageView;

        /**
         * Private constructor: holders are created only inside getView.
         */
        private ViewHolder() {}
    }

}
