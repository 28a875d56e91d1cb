/*
 * Shows the user's conversations that have new messages after filtering, as a list with a native
 * ad row, a banner comparing filtered and total new-message counts, a multi-select delete mode and
 * navigation into a chat pager or the filtering screen. Dialogs come from the Manager, are cloned
 * into the shared objects list and shown by MessageAdapter; loadView decides visibility, ad
 * placement and banner text from that list. Refreshes arrive by three routes that all end in
 * reloadMessages: the messageRefreshAllowed observer, the broadcast receiver and onResume. A long
 * click switches to a selection mode that unregisters the receiver and blocks refreshes.
 * Confirming sends one Manager.deleteDialog call per selected row, and the replies come back
 * through WeakRefHandler into updateView, which counts them down before leaving the mode.
 */
package com.m123.chat.android.library.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.CreateAccountActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.MessageAdapter;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.thread.UsersStatusThread;
import com.m123.chat.android.library.listener.CustomItemClickListener;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AndroidUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.alertDialog.Dialogs;
import com.m123.chat.android.library.viewmodel.MessageViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Fragment whose list state (objects, selection flags, ad view) lives on the fragment and outlives
 * its view, so view-touching methods must tolerate the view fields being null between
 * onDestroyView and the next onCreateView.
 */
public class MessageFragment extends Fragment {

   private ConstraintLayout constraintDelete;
   private TextView textCount;
   private TextView textNoMessage;
   private TextView textNumberFilteredMessages;
   private TextView textFilteredMessageViewLink;
   private TextView textMREC;
   private RecyclerView recyclerMessage;
   private Button buttonDelete;
   private Button buttonCancel;
   /**
    * Taken from the activity-scoped ViewModelProvider in onCreate; loadView reads the total
    * new-message count from it, and it stays null if onCreate found no activity.
    */
   private MessageViewModel messageViewModel = null;
   /**
    * Holds cloned Dialog entries plus the native ad view object (which may be null) at one slot;
    * it is refilled in place by reloadMessages and mutated by updateView before the adapter is
    * notified.
    */
   private ArrayList<Object> objects;
   private MessageAdapter messageAdapter;
   private PictureLoader pictureLoader;
   private Manager manager;
   /**
    * Passed to Manager.deleteDialog so each deletion result is posted back on the main thread and
    * reaches updateView.
    */
   private WeakRefHandler weakRefHandler;
   /**
    * Recreated on demand by registerReceiver because unregisterReceiver drops it.
    */
   private ReceiverMessage receiverMessage;
   private ProgressBar progressBarWait;
   /**
    * Guards against registering the receiver twice or unregistering one that was never registered.
    */
   private boolean isReceiverRegistered = false;
   private UsersStatusThread usersStatusThread;
   private FrameLayout frameAd;
   private AppPreferences appPreferences;
   private ImageView imageMREC;
   /**
    * Number of deletion replies still expected for the current batch; updateView decrements it and
    * ends selection mode when the last reply arrives.
    */
   private int nbDialogToDelete = 0;
   private MaxAd currentNativeAd;
   private MaxNativeAdLoader nativeAdLoader;
   private MaxNativeAdView nativeAdView;
   /**
    * Each setValue(true) while the observer set up in onCreate is active triggers reloadMessages;
    * it is set to false while selection mode is on so the list is not rebuilt under the user.
    */
   private final MutableLiveData<Boolean> messageRefreshAllowed = new MutableLiveData<>(true);
   /**
    * LONG_CLICK while the delete bar is shown; the receiver ignores all broadcasts and onResume
    * skips re-registering while it is set.
    */
   private Action actionInProgress = Action.NO_ACTION;
   private CustomItemClickListener customItemClickListener;
   /**
    * Written by the scroll listener and used by loadView to scroll back after a refresh, for
    * example after returning from a chat.
    */
   private int firstCompletelyVisibleItemPosition = 0;

   /*
    * methods
    */

   private void countNbUserToDelete() {
      // Counts every selected row across the whole list on each call rather than incrementing, so
      // marking an already selected row again does not change the total.
      int nbUserToDelete = 0;
      for (int i = 0; i < objects.size(); i++) {
         Object object = objects.get(i);
         if (object instanceof Dialog) {
            Dialog dialog = (Dialog) object;
            User user = dialog.getOtherUser();
            if (user != null && user.isSelectedForDeletionByLongClick()) {
               nbUserToDelete++;
            }
         }
      }
      // The count is formatted into the selected string resource, e.g. two marked rows show that
      // string with 2.
      textCount.setText(getString(R.string.selected, nbUserToDelete));
   }

   /**
    * Builds the template view that loadAd fills: the binder maps each ad asset (title, body,
    * rating, advertiser, icon, media, options, call to action) to a view id in the ad_native
    * layout.
    */
   private MaxNativeAdView createNativeAdView() {
      final MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.ad_native)
                                                                    .setTitleTextViewId(R.id.native_title)
                                                                    .setBodyTextViewId(R.id.native_body)
                                                                    .setStarRatingContentViewGroupId(R.id.star_rating_view)
                                                                    .setAdvertiserTextViewId(R.id.advertiser_textView)
                                                                    .setIconImageViewId(R.id.native_icon)
                                                                    .setMediaContentViewGroupId(R.id.native_media_container)
                                                                    .setOptionsContentViewGroupId(R.id.options_view)
                                                                    .setCallToActionButtonId(R.id.native_cta)
                                                                    .build();


      return new MaxNativeAdView(binder, getActivity());
   }

   private void displayNewFeatureDialog() {
      // The dialog is shown only when the preference flag is false and the user holds neither of
      // the two subscriptions; the preferences object is handed to the dialog.
      if (!(appPreferences.getBooleanPrefs("PREFERENCES_MESSAGES_FILTERING_FEATURE_DISPLAY")) && !(manager.isSubscribed(ChatApplication.getInstance()
                                                                                                                                        .getString(R.string.PP_SUBSCRIPTION_ID))) && !(manager.isSubscribed(ChatApplication.getInstance()
                                                                                                                                                                                                                           .getString(R.string.TM_SUBSCRIPTION_ID)))) {
         FragmentActivity activity = getActivity();
         if (activity != null) {
            Dialogs.newFeatureOnMessagesDialog(activity, appPreferences);
         }
      }
   }

   private void initComponents(ViewGroup view) {

      constraintDelete = view.findViewById(R.id.Message_constraint_delete);
      buttonDelete = view.findViewById(R.id.Message_button_delete);
      buttonCancel = view.findViewById(R.id.Message_button_cancel);
      textCount = view.findViewById(R.id.Message_text_count);
      textNoMessage = view.findViewById(R.id.Message_text_noMessage);
      progressBarWait = view.findViewById(R.id.Message_progressBar_wait);
      textNumberFilteredMessages = view.findViewById(R.id.Message_text_numberFilteredMessages);
      textFilteredMessageViewLink = view.findViewById(R.id.Message_text_filteredMessageViewLink);
      recyclerMessage = view.findViewById(R.id.Message_recycler_message);
      frameAd = view.findViewById(R.id.Message_frame_Ad);
      imageMREC = view.findViewById(R.id.Message_image_MREC);
      textMREC = view.findViewById(R.id.Message_text_MREC);

      // Applies the library typeface to the text-bearing views listed here; the ad and MREC views
      // keep their own styling.
      ViewUtils.updateTypeFace(Arrays.asList(textCount,
                                             textNoMessage,
                                             buttonCancel,
                                             buttonDelete,
                                             textNumberFilteredMessages,
                                             textFilteredMessageViewLink));
   }

   private void initHandler() {

      // The handler is created once and only retargeted on later calls, so deletion replies posted
      // to it keep arriving at the current fragment instance.
      if (weakRefHandler == null) {
         weakRefHandler = new WeakRefHandler(this);
      } else {
         weakRefHandler.setTarget(this);
      }
   }

   private void initMessageAdapter(Activity activity,
                                   CustomItemClickListener customItemClickListener) {
      // Built in MESSAGE_VIEW mode with the current objects list; loadView calls this only while
      // messageAdapter is null, i.e. once per view.
      messageAdapter = new MessageAdapter(objects, activity, manager, pictureLoader, customItemClickListener, MessageAdapter.MESSAGE_VIEW);

      recyclerMessage.setAdapter(messageAdapter);
      recyclerMessage.setLayoutManager(new LinearLayoutManager(activity));
   }

   private boolean isCurrentFragment() {
      FragmentActivity fragmentActivity = getActivity();
      if (fragmentActivity != null) {
         // FragmentManager returns the most recently added fragment in content_frame, so when the
         // chat pager or filtering screen has been added on top this returns false and broadcast
         // reloads are skipped.
         Fragment currentFragment = fragmentActivity.getSupportFragmentManager()
                                                    .findFragmentById(R.id.content_frame);
         if (currentFragment instanceof MessageFragment
             && currentFragment.isAdded()) {
            return true;
         }
      }
      return false;
   }

   private void loadMessages() {
      // Builds a fresh list of clones rather than holding the Manager's own Dialog objects; a null
      // or empty result leaves objects empty and loadView shows the empty state.
      ArrayList<Dialog> dialogs = manager.getDialogsFilteredWithNewMessages();
      objects = new ArrayList<>();
      if (dialogs != null && !dialogs.isEmpty()) {
         for (Dialog dialog : dialogs) {
            objects.add(dialog.clone());
         }
      }
      loadView();
   }

   private void loadView() {

      // reloadMessages can be called from the observer or the receiver before onCreateView or
      // after onDestroyView has nulled the views, so nothing is drawn then.
      if (this.recyclerMessage == null) {
         return;
      }

      if (objects != null && !objects.isEmpty()) {
         int nbItems = objects.size();
         // The ad goes at index min(size, slot): with a slot of 3 and 5 dialogs it is inserted at
         // index 3, and with 2 dialogs nbItemsFixed is 2 and it is appended at the end. On a
         // second pass over the same list that index no longer holds a Dialog, so no second ad is
         // inserted. If no ad has loaded yet, nativeAdView is null and a null entry takes the
         // slot.
         int nbItemsFixed = Math.min(nbItems, Constants.NATIVE_POSITION_NEWMESSAGES);
         if ((nbItems > nbItemsFixed && objects.get(nbItemsFixed) instanceof Dialog)
             || nbItems == nbItemsFixed) {
            objects.add(nbItemsFixed, nativeAdView);
         }
         //hide Ad other than native Ad
         imageMREC.setVisibility(View.GONE);
         textMREC.setVisibility(View.GONE);
         frameAd.setVisibility(View.GONE);

         PictureUtils.preLoadProfilePicture(pictureLoader, objects, 200, 288);

         FragmentActivity activity = getActivity();
         // The first pass with an attached activity creates the adapter and starts at the top;
         // later passes only notify the existing adapter and restore the last fully visible row.
         if (activity != null && isAdded() && messageAdapter == null) {
            initMessageAdapter(activity, customItemClickListener);
            scrollToPosition(0);
         } else {
            if (messageAdapter != null) {
               messageAdapter.notifyDataSetChanged();
            }
            // we need to back to the position of the recyclerView where the user scroll
            if (firstCompletelyVisibleItemPosition > 0 && recyclerMessage.getLayoutManager() != null) {
               scrollToPosition(firstCompletelyVisibleItemPosition);
            }
         }
      } else {
         // Empty list: when ads are visible, the image-and-teaser MREC is tried first, and only if
         // it did not load from Google AdMob is the activity's MREC view placed into frameAd.
         if (AdvertisingUtils.isAdViewVisible()) {
            boolean isLoadFromGoogleAdmob = AdvertisingUtils.addImageAndTeaserAd(AdvertisingUtils.AD_MREC, manager, "MESSAGES", imageMREC, textMREC);

            FragmentActivity activity = getActivity();
            if (!isLoadFromGoogleAdmob && activity instanceof MenuActivity) {
               AdvertisingUtils.addMRECView(((MenuActivity) activity).getMRECAd(), frameAd);
            }
            if (activity != null && isAdded() && messageAdapter == null) {
               // The empty-state adapter gets no click listener.
               initMessageAdapter(activity, null);
               recyclerMessage.setVisibility(View.VISIBLE);
            } else if (messageAdapter != null) {
               messageAdapter.notifyDataSetChanged();
            }
         }
      }

      // The list is shown only when it has entries, including the ad entry.
      recyclerMessage.setVisibility(objects != null && !objects.isEmpty() ? View.VISIBLE : View.GONE);

      if (objects != null && objects.size() == 1) {
         Object objectToDisplay = objects.get(0);
         // A single entry that is null or a Dialog without another user counts as no conversation,
         // so the no-message text replaces the list.
         if (objectToDisplay == null || objectToDisplay instanceof Dialog && ((Dialog) objectToDisplay).getOtherUser() == null) {
            textNoMessage.setVisibility(View.VISIBLE);
            recyclerMessage.setVisibility(View.GONE);
         }
      }

      // The banner compares the total new-message count from the view model with the Manager's
      // filtered count. A total of 0 shows the no-new-message text; a total above the filtered
      // count uses the after-filtering strings and the more-messages link; otherwise the plain
      // count strings and the update link are used.
      int messageCount = messageViewModel.getMessageCountValue();
      String linkText;
      String numberText;
      textNoMessage.setVisibility(View.GONE);
      textNumberFilteredMessages.setVisibility(View.VISIBLE);
      if (messageCount == 0) {
         //No new message at all
         textNumberFilteredMessages.setText(HtmlCompat.fromHtml(getString(R.string.messageNoNewMessage), HtmlCompat.FROM_HTML_MODE_LEGACY));
         textFilteredMessageViewLink.setText(HtmlCompat.fromHtml(getString(R.string.filteredmessageUpdateLink), HtmlCompat.FROM_HTML_MODE_LEGACY));
      } else {
         // Example: total 7 and filtered 2 gives the after-filtering plural text with {number}
         // replaced by 2 and the more-messages link; total 1 and filtered 1 gives the singular
         // text and the update link.
         if (messageCount > manager.getNbNewMessagesFiltered()) {
            linkText = getString(R.string.filteredmessageMoreMessagesLink);
            numberText = getString(
                  manager.getNbNewMessagesFiltered() <= 1 ?
                  R.string.filteredMessageNumberAfterFilteringSingular :
                  R.string.filteredMessageNumberAfterFilteringPlurial
            );
         } else {
            linkText = getString(R.string.filteredmessageUpdateLink);
            numberText = getString(
                  manager.getNbNewMessagesFiltered() <= 1 ?
                  R.string.filteredMessageNumberSingular :
                  R.string.filteredMessageNumberPlurial
            );
         }
         String numberOfNewFilteredMessageText = numberText;
         numberOfNewFilteredMessageText = numberOfNewFilteredMessageText.replace("{number}", Integer.toString(
               manager.getNbNewMessagesFiltered()));
         textNumberFilteredMessages.setText(numberOfNewFilteredMessageText);
         textFilteredMessageViewLink.setText(HtmlCompat.fromHtml(linkText, HtmlCompat.FROM_HTML_MODE_LEGACY));
      }
   }

   public static MessageFragment newInstance() {
      return new MessageFragment();
   }

   private void onClickListener() {
      // Delete confirms the selection and Cancel leaves selection mode; both do nothing unless a
      // long click started it.
      buttonDelete.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            stopLongClickAction(true);
         }
      });

      buttonCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            stopLongClickAction(false);
         }
      });

      // Guest users get an information dialog leading to account creation; VIP users get the
      // filtering screen added over this fragment on the back stack.
      textFilteredMessageViewLink.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null) {
               //A guest user gets an information dialog pointing to account creation
               if (!manager.isVIPUser()) {
                  Dialogs.guestFeatureInformationDialog(fragmentActivity, CreateAccountActivity.class);
                  return;
               }

               MessageFilteringFragment messageFilteringFragment = MessageFilteringFragment.newInstance();
               FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
               // commit throws IllegalStateException once the activity state is saved, so the same
               // transaction is retried with commitAllowingStateLoss.
               try {
                  fragmentManager.beginTransaction()
                                 .setCustomAnimations(R.anim.pull_in_right,
                                                      R.anim.push_out_left,
                                                      R.anim.pull_in_left,
                                                      R.anim.push_out_right)
                                 .add(R.id.content_frame, messageFilteringFragment)
                                 .addToBackStack(null)
                                 .commit();
               } catch (IllegalStateException ise) {
                  fragmentManager.beginTransaction()
                                 .setCustomAnimations(R.anim.pull_in_right,
                                                      R.anim.push_out_left,
                                                      R.anim.pull_in_left,
                                                      R.anim.push_out_right)
                                 .add(R.id.content_frame, messageFilteringFragment)
                                 .addToBackStack(null)
                                 .commitAllowingStateLoss();
               }


               // Counts the navigation as a user action on the hosting MenuActivity.
               if (fragmentActivity instanceof MenuActivity) {
                  ((MenuActivity) fragmentActivity).incrCounterAction();
               }
            }
         }
      });

      recyclerMessage.addOnScrollListener(new RecyclerView.OnScrollListener() {
         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // get the position of item that is fully visible
            // in order to get back to it when we come back from discussion
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The cast relies on initMessageAdapter having set a LinearLayoutManager, the only
            // layout manager this fragment installs.
            firstCompletelyVisibleItemPosition = layoutManager != null ? ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition() : 0;
         }
      });

   }

   private void onItemClickListener() {
      customItemClickListener = new CustomItemClickListener() {

         @Override
         public void onDeleteItemClick(View v,
                                       int pos) {
         }

         @Override
         public void onClick(View v,
                             int position) {
            try {
               // Guards against taps on stale positions after the list shrank, e.g. after a
               // deletion.
               if (objects == null || objects.isEmpty() || position >= objects.size()) {
                  return;
               }

               Object object = objects.get(position);
               // Taps on the ad row are ignored.
               if (!(object instanceof Dialog)) {
                  return;
               }

               Dialog dialog = (Dialog) object;
               // Rows without another user cannot open a chat, and a row already marked for
               // deletion does not open one either.
               if (dialog.getOtherUser() == null || dialog.getOtherUser()
                                                          .isSelectedForDeletionByLongClick()) {
                  return;
               }

               // Collects every dialog with a user and moves the tapped one to the front so the
               // pager opens at index 0: for [A, ad, B, C] with C tapped (position 3) the result
               // is [C, A, B].
               ArrayList<Dialog> dialogs = new ArrayList<>();
               for (int i = 0; i < objects.size(); i++) {
                  Object o = objects.get(i);
                  if (!(o instanceof Dialog)) {
                     continue;
                  }

                  Dialog d = (Dialog) o;
                  if (d.getOtherUser() == null) {
                     continue;
                  }

                  if (i == position) {
                     dialogs.add(0, d);
                  } else {
                     dialogs.add(d);
                  }
               }

               if (isAdded()) {
                  FragmentActivity fragmentActivity = getActivity();
                  if (fragmentActivity != null) {
                     // This fragment is hidden under the pager; the fallback transaction adds the
                     // pager without hiding it.
                     ChatPagerFrag chatPagerFrag = ChatPagerFrag.newInstance(dialogs, 0, "CHAT");
                     FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                     try {
                        fragmentManager.beginTransaction()
                                       .setCustomAnimations(R.anim.pull_in_right,
                                                            R.anim.push_out_left,
                                                            R.anim.pull_in_left,
                                                            R.anim.push_out_right)
                                       .hide(MessageFragment.this)
                                       .add(R.id.content_frame, chatPagerFrag)
                                       .addToBackStack(null)
                                       .commit();
                     } catch (Exception illegalStateException) {
                        fragmentManager.beginTransaction()
                                       .setCustomAnimations(R.anim.pull_in_right,
                                                            R.anim.push_out_left,
                                                            R.anim.pull_in_left,
                                                            R.anim.push_out_right)
                                       .add(R.id.content_frame, chatPagerFrag)
                                       .addToBackStack(null)
                                       .commitAllowingStateLoss();
                     }


                     if (fragmentActivity instanceof MenuActivity) {
                        ((MenuActivity) fragmentActivity).incrCounterAction();
                     }
                  }
               }
            } catch (Exception exception) {
            }
         }

         @Override
         public boolean onItemLongClick(View v,
                                        int position) {
            // The first long click enters selection mode and marks the row; later long clicks only
            // add rows, since startLongClickAction returns early once the mode is on.
            startLongClickAction();
            updateSelectedItem(position);
            return true;
         }
      };
   }

   private void preLoadNative() {
      // Loading is skipped when there is no activity, when the configuration exists and forbids
      // native ads, when ad views are hidden, or when the manifest metadata has no native ad unit
      // id.
      Activity activity = getActivity();
      if (activity == null) {
         return;
      }
      boolean isAdAllowed = true;
      Configuration configuration = manager.getConfiguration();
      if (configuration != null && !configuration.isAdNativeAllowed()) {
         isAdAllowed = false;
      }
      if (!AdvertisingUtils.isAdViewVisible()) {
         isAdAllowed = false;
      }

      String maxNativeAdId = AndroidUtils.getMetaDataValue(activity, "alm_native_adUnitId");

      if (TextUtils.isEmpty(maxNativeAdId) || !isAdAllowed) {
         return;
      }

      nativeAdLoader = new MaxNativeAdLoader(maxNativeAdId);
      // The content URL extra is the store listing built from the running package name.
      nativeAdLoader.setExtraParameter("content_url",
                                       "https://play.google.com/store/apps/details?id=" + ChatApplication.getContext()
                                                                                                          .getPackageName());
      nativeAdLoader.setPlacement("Messages_0");
      nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
         @Override
         public void onNativeAdLoaded(final MaxNativeAdView maxNativeAdView,
                                      final MaxAd ad) {
            // Runs on the UI thread because nativeAdView is read by loadView there; the previously
            // loaded ad is destroyed first even when the new view is null.
            activity.runOnUiThread(() -> {
               // Clean up any pre-existing native ad to prevent memory leaks.
               if (currentNativeAd != null) {
                  nativeAdLoader.destroy(currentNativeAd);
               }

               if (maxNativeAdView == null) {
                  return;
               }

               // Save ad for cleanup.
               currentNativeAd = ad;

               // Only stored: the ad row appears the next time loadView inserts it, because
               // loadMessages in onCreateView may run before this callback arrives.
               nativeAdView = maxNativeAdView;
            });
         }

         @Override
         public void onNativeAdLoadFailed(final String adUnitId,
                                          final MaxError error) {
            Timber.e("MaxNativeAdListener: onNativeAdLoadFailed: '"
                     + error.getCode()
                     + ", "
                     + error.getMessage()
                     + ", "
                     + error.getMediatedNetworkErrorCode()
                     + ", "
                     + error.getMediatedNetworkErrorMessage());
         }

         @Override
         public void onNativeAdClicked(final MaxAd ad) {
         }
      });
      // Loading is asynchronous; the template from createNativeAdView is filled and returned
      // through onNativeAdLoaded.
      nativeAdLoader.loadAd(createNativeAdView());
   }

   private void registerReceiver() {
      // Registers on the application context with the three library event actions as a
      // non-exported receiver; unregisterReceiver uses the same application context, as Android
      // requires for a matching unregister.
      if (!isReceiverRegistered) {
         if (isAdded() && getActivity() != null) {
            if (receiverMessage == null) {
               receiverMessage = new ReceiverMessage();
            }
            Context context = getActivity().getApplicationContext();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.m123.chat.android.library.NewMessageEvent");
            intentFilter.addAction("com.m123.chat.android.library.UpdateBuddyEvent");
            intentFilter.addAction("com.m123.chat.android.library.DialogDeletedEvent");
            context.registerReceiver(receiverMessage, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            isReceiverRegistered = true;
         }
      }
   }


   private void reloadMessages() {
      // An empty result clears the list and lets loadView show the empty state and MREC ad.
      ArrayList<Dialog> dialogs = manager.getDialogsFilteredWithNewMessages();
      if (dialogs == null || dialogs.isEmpty()) {
         if (objects != null && !objects.isEmpty()) {
            objects.clear();
         }
         loadView();
         return;
      }

      if (objects == null) {
         objects = new ArrayList<>();
      }

      // Maps each displayed other user to its dialog so that refreshed dialogs for the same user
      // (by User.equals and hashCode) keep the User object already on screen, including its
      // deletion-selection flag.
      HashMap<User, Dialog> dialogHashMap = new HashMap<>();
      for (Object object : objects) {
         if (object instanceof Dialog) {
            Dialog dialog = (Dialog) object;
            User user = dialog.getOtherUser();
            if (user != null) {
               dialogHashMap.put(user, dialog);
            }
         }
      }

      ArrayList<Dialog> newDialogs = new ArrayList<>();
      for (Dialog dialog : dialogs) {
         User user = dialog.getOtherUser();
         if (user != null) {
            Dialog oldDialog = dialogHashMap.get(user);
            if (oldDialog != null) {
               // The old User is set on the Dialog returned by the Manager, and that Dialog is
               // then cloned.
               dialog.setOtherUser(oldDialog.getOtherUser());
            }
         }

         dialog = (Dialog) dialog.clone();
         // Priority dialogs are inserted at index 0, so several of them end up in reverse order:
         // [A, P1, B, P2] becomes [P2, P1, A, B].
         if (dialog.isLastMessageIsPriority()) {
            newDialogs.add(0, dialog);
         } else {
            newDialogs.add(dialog);
         }
      }

      // The existing list is refilled in place rather than replaced; the ad entry is dropped here
      // and reinserted by loadView.
      objects.clear();
      objects.addAll(newDialogs);

      loadView();
   }

   private void scrollToPosition(int position) {
      if (recyclerMessage.getLayoutManager() != null) {
         recyclerMessage.getLayoutManager()
                        .scrollToPosition(position);
      }
   }

   private void startLongClickAction() {
      // Entering selection mode stops broadcasts and refreshes so the rows and their positions
      // stay put while the user marks them.
      if (actionInProgress != Action.NO_ACTION) {
         return;
      }

      unregisterReceiver();
      messageRefreshAllowed.setValue(false);
      actionInProgress = Action.LONG_CLICK;

      constraintDelete.setVisibility(View.VISIBLE);
   }

   private void startThread() {
      // Starts a new status thread only if none is running, so repeated onCreateView and onResume
      // calls do not stack threads.
      if (usersStatusThread == null || !usersStatusThread.isAlive()) {
         usersStatusThread = new UsersStatusThread();
         usersStatusThread.start();
      }
   }

   private void stopLongClickAction(Boolean isDelete) {
      if (actionInProgress != Action.LONG_CLICK) {
         return;
      }

      // Cancel unmarks every user, hides the bar and restores live updates; setting refresh
      // allowed to true also triggers an immediate reload through the observer.
      if (!isDelete) {
         for (Object object : objects) {
            if (object instanceof Dialog) {
               User user = ((Dialog) object).getOtherUser();
               if (user != null) {
                  user.setSelectedForDeletionByLongClick(false);
               }
            }
         }

         if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
         }

         constraintDelete.setVisibility(View.GONE);

         registerReceiver();
         messageRefreshAllowed.setValue(true);
         FragmentActivity fragmentActivity = getActivity();
         if (fragmentActivity instanceof MenuActivity) {
            ((MenuActivity) fragmentActivity).forceUpdateNewMsgThread();
         }
         actionInProgress = Action.NO_ACTION;
         return;
      }

      // Delete shows the progress bar and stays in selection mode; updateView ends the mode once
      // the last deletion reply has been counted down.
      ViewUtils.activeProgressBar(progressBarWait, true);
      ArrayList<Dialog> dialogToDelete = new ArrayList<>();
      for (Object object : objects) {
         if (object instanceof Dialog) {
            Dialog dialog = (Dialog) object;
            User user = dialog.getOtherUser();
            if (user != null && user.isSelectedForDeletionByLongClick()) {
               dialogToDelete.add(dialog);
            }
         }
      }

      // Set before any call so replies arriving afterwards count down from the full batch size,
      // e.g. 3.
      nbDialogToDelete = dialogToDelete.size();

      for (Dialog dialog : dialogToDelete) {
         if (dialog == null) {
            continue;
         }

         User user = dialog.getOtherUser();
         if (user == null || weakRefHandler == null) {
            continue;
         }

         // Each deletion reports back asynchronously through weakRefHandler as a
         // NOTIFICATION_DIALOG_DELETED message.
         manager.deleteDialog(user, weakRefHandler);
      }

      FragmentActivity fragmentActivity = getActivity();
      if (fragmentActivity instanceof MenuActivity) {
         ((MenuActivity) fragmentActivity).incrCounterAction();
      }
   }

   private void stopThread() {
      // Asks the running thread to shut down; startThread will create a fresh one on resume.
      if (usersStatusThread != null && usersStatusThread.isAlive()) {
         usersStatusThread.shutdown();
         usersStatusThread = null;
      }
   }

   private void unregisterReceiver() {
      // Needs an activity to reach the application context the receiver was registered on;
      // otherwise the flags stay set.
      if (isReceiverRegistered && receiverMessage != null) {
         if (getActivity() != null) {
            try {
               getActivity().getApplicationContext()
                            .unregisterReceiver(receiverMessage);
            } catch (IllegalArgumentException e) {
               e.printStackTrace();
            } finally {
               // Reset in finally so the next registerReceiver creates and registers a new
               // receiver even after a failed unregister.
               isReceiverRegistered = false;
               receiverMessage = null;
            }
         }
      }
   }

   private void updateSelectedItem(int position) {
      // Marking only ever sets the flag, so a long click on an already selected row leaves it
      // selected; only Cancel clears flags.
      if (position < 0 || position >= objects.size()) {
         return;
      }

      Object object = objects.get(position);
      if (object instanceof Dialog) {
         Dialog dialog = (Dialog) object;
         if (dialog.getOtherUser() != null) {
            dialog.getOtherUser()
                  .setSelectedForDeletionByLongClick(true);
         }
      }

      countNbUserToDelete();
      if (messageAdapter != null) {
         messageAdapter.notifyDataSetChanged();
      }
   }

   private void updateView(Message message) {
      // 999009: result of a dialog deletion
      if (message == null || message.what != Constants.NOTIFICATION_DIALOG_DELETED) {
         return;
      }
      Dialog dialogResult = (Dialog) message.obj;
      if (dialogResult == null || objects == null) {
         return;
      }
      //Update the list on screen.
      objects.removeIf(object -> {
         if (object instanceof Dialog) {
            Dialog dialog = (Dialog) object;
            return dialog.getOtherUser() != null && dialog.getOtherUser()
                                                          .equals(dialogResult.getOtherUser());
         }
         return false;
      });

      if (messageAdapter != null) {
         messageAdapter.notifyDataSetChanged();
      }
      if (actionInProgress == Action.LONG_CLICK) {
         // With 3 selected, the first two replies lower the counter from 3 to 2 and then 1 and
         // return; the third sees 1, hides the bar and progress, and leaves selection mode.
         if (nbDialogToDelete > 1) {
            //Already deleted one Dialog and not the last one.
            nbDialogToDelete--;
            return;
         }
         constraintDelete.setVisibility(View.GONE);
         actionInProgress = Action.NO_ACTION;
         ViewUtils.activeProgressBar(progressBarWait, false);
         nbDialogToDelete = 0;
      }

      // Restores live updates; setting the value true triggers a reload through the observer, and
      // the activity's new-message thread is forced to refresh.
      registerReceiver();
      messageRefreshAllowed.setValue(true);
      FragmentActivity activity = getActivity();
      if (activity instanceof MenuActivity) {
         ((MenuActivity) activity).forceUpdateNewMsgThread();
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Manager, preferences and picture loader come from the application, so they do not depend
      // on the view.
      manager = ChatApplication.getInstance()
                               .getManager();
      appPreferences = new AppPreferences(ChatApplication.getContext());
      pictureLoader = PictureLoader.getInstance(ChatApplication.getContext());
      //The view model is scoped to the activity.
      FragmentActivity activity = getActivity();
      if (activity == null) {
         return;
      }
      // Scoped to the activity so the message count is shared with other screens of the same
      // activity.
      messageViewModel = new ViewModelProvider(activity).get(MessageViewModel.class);
      // Observed with the fragment's own lifecycle rather than the view's, so it survives view
      // recreation; loadView's null check on the list view covers the time when no view exists.
      messageRefreshAllowed.observe(this, new Observer<Boolean>() {
         @Override
         public void onChanged(Boolean refreshAllowed) {
            if (Boolean.TRUE.equals(refreshAllowed)) {
               reloadMessages();
            }
         }
      });
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_message, container, false);

      // Allow the menu overflow
      setHasOptionsMenu(true);

      // Order matters: views must be bound before the handler, listeners and loadMessages touch
      // them; the item listener must exist before loadMessages so loadView can pass it to the new
      // adapter; preLoadNative starts the ad load before the first list build.
      startThread();
      initComponents(view);
      initHandler();
      preLoadNative();
      onItemClickListener();
      loadMessages();
      onClickListener();
      displayNewFeatureDialog();
      return view;
   }

   @Override
   public void onDestroy() {
      // Dropping the handler means Manager replies to this fragment are no longer delivered after
      // destruction.
      weakRefHandler = null;

      if (usersStatusThread != null) {
         usersStatusThread.interrupt();
         usersStatusThread = null;
      }

      // Destroys the last loaded ad through its loader before releasing the loader.
      if (nativeAdLoader != null) {
         if (currentNativeAd != null) {
            nativeAdLoader.destroy(currentNativeAd);
            currentNativeAd = null;
         }

         nativeAdLoader = null;
      }

      if (objects != null) {
         objects.clear();
         objects = null;
      }

      // Called again here because onPause may not have unregistered if no activity was attached
      // then.
      unregisterReceiver();
      super.onDestroy();
   }

   @Override
   public void onDestroyView() {
      // Pending deletion replies are removed so updateView does not run against the view fields
      // nulled below.
      if (weakRefHandler != null) {
         weakRefHandler.removeCallbacksAndMessages(null);
      }
      if (buttonDelete != null) {
         buttonDelete.setOnClickListener(null);
      }
      if (buttonCancel != null) {
         buttonCancel.setOnClickListener(null);
      }
      if (textFilteredMessageViewLink != null) {
         textFilteredMessageViewLink.setOnClickListener(null);
      }
      // Detaching the adapter lets the next onCreateView build a new one, since loadView creates
      // an adapter only when messageAdapter is null.
      if (recyclerMessage != null && messageAdapter != null) {
         recyclerMessage.setAdapter(null);
         messageAdapter = null;
      }

      recyclerMessage = null;
      constraintDelete = null;
      textCount = null;
      textNoMessage = null;
      textNumberFilteredMessages = null;
      textFilteredMessageViewLink = null;
      textMREC = null;
      buttonDelete = null;
      buttonCancel = null;
      progressBarWait = null;
      frameAd = null;
      imageMREC = null;

      super.onDestroyView();
   }

   @Override
   public void onPause() {
      // Receiver and status thread stop while hidden; refresh is re-enabled here, and selection
      // mode, if on, stays on.
      unregisterReceiver();
      messageRefreshAllowed.setValue(true);
      stopThread();
      super.onPause();
   }

   @Override
   public void onPrepareOptionsMenu(Menu menu) {
      // Disable the menu
      FragmentActivity activity = getActivity();
      // Disables the overflow menu item on the hosting MenuActivity while this screen prepares its
      // menu.
      if (activity instanceof MenuActivity) {
         ((MenuActivity) activity).setEnabledMenu(R.id.menu_overflow, false);
      }
      super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onResume() {
      super.onResume();
      //Resume thread.
      startThread();

      FragmentActivity activity = getActivity();
      if (activity instanceof MenuActivity) {
         ((MenuActivity) activity).onResumeFragment(getClass().getSimpleName(), false);
      }

      // Allow the menu overflow
      setHasOptionsMenu(true);

      // In selection mode the receiver stays off and refresh stays blocked until Delete or Cancel
      // finishes.
      if (actionInProgress == Action.NO_ACTION) {
         registerReceiver();
         messageRefreshAllowed.setValue(true);
      }
      if (getView() != null) {
         getView().setFocusableInTouchMode(true);
         getView().requestFocus();
         // The key listener returns false, so every key event continues to the default handling.
         getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v,
                                 int keyCode,
                                 KeyEvent event) {
               return false;
            }
         });
      }
      // Always reloads on resume, also in selection mode, where reloadMessages keeps the existing
      // User objects and their selection flags.
      reloadMessages();
   }

   /**
    * Selection state of the list: LONG_CLICK while rows are being marked for deletion, NO_ACTION
    * otherwise.
    */
   public enum Action {LONG_CLICK, NO_ACTION}

   /*
    * Inner classes
    */

   public static class WeakRefHandler extends Handler {

      private WeakReference<MessageFragment> weakReference;

      private WeakRefHandler(MessageFragment messageFragment) {
         super(Looper.getMainLooper());
         this.weakReference = new WeakReference<>(messageFragment);
      }

      /**
       * Replaces the weak reference when initHandler runs again, so messages already queued reach
       * the current fragment.
       */
      private void setTarget(MessageFragment messageFragment) {
         this.weakReference.clear();
         this.weakReference = new WeakReference<>(messageFragment);
      }

      @Override
      public void handleMessage(Message message) {
         // If the fragment has been collected, the message is dropped.
         MessageFragment messageFragment = weakReference.get();
         if (messageFragment != null) {
            messageFragment.updateView(message);
         }
      }
   }

   /**
    * Inner class so it can read the fragment's list and action state; it is registered only
    * outside selection mode, and it also returns early if an event slips in during selection.
    */
   public class ReceiverMessage extends BroadcastReceiver {

      @Override
      public void onReceive(Context context,
                            Intent intent) {
         if (actionInProgress != Action.NO_ACTION) {
            return;
         }
         if (intent == null) {
            return;
         }
         String action = intent.getAction();
         // An intent without an action reloads the list, but only if this fragment is the front
         // fragment in content_frame.
         if (TextUtils.isEmpty(action)) {
            if (isCurrentFragment()) {
               reloadMessages();
            }
            return;
         }

         Bundle extras = intent.getExtras();

         // A buddy update refreshes only the first row whose other user's persistent id matches
         // the extra; a missing id matches no row.
         if ("com.m123.chat.android.library.UpdateBuddyEvent".equals(action) && extras != null) {
            String buddyId = intent.getExtras()
                                   .getString("USER_PERSISTENT_ID");
            if (objects == null || objects.isEmpty()) {
               return;
            }
            for (int i = 0; i < objects.size(); i++) {
               Object object = objects.get(i);
               if (!(object instanceof Dialog)) {
                  continue;
               }

               User user = ((Dialog) object).getOtherUser();
               String dialogFriendId = user != null ? user.getPersistentId() : null;
               if (TextUtils.isEmpty(dialogFriendId) || !dialogFriendId.equals(buddyId)) {
                  continue;
               }

               messageAdapter.notifyItemChanged(i);
               return;
            }
         } else if ("com.m123.chat.android.library.DialogDeletedEvent".equals(action) && extras != null) {
            // The deleted Dialog travels in the extras under the USER_PERSISTENT_ID key and is fed
            // to updateView synchronously, as if the handler had posted it.
            Dialog dialog = (Dialog) extras.get("USER_PERSISTENT_ID");
            if (dialog == null) {
               return;
            }
            Message message = new Message();
            message.what = Constants.NOTIFICATION_DIALOG_DELETED;
            message.obj = dialog;
            updateView(message);
         } else if (isCurrentFragment()) {
            reloadMessages();
         }
      }
   }
}
