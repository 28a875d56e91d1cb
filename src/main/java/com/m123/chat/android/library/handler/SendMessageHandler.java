/*
 * Handles, on the main looper, the outcome of sending a chat message, chosen by the message's what
 * code. On success it bumps the sent counter and appends the sent message to the manager's current
 * dialog at the next index. It may add a promotional message after it, refreshes the adapter,
 * broadcasts an update event, and picks an alert from subscription, recipient connection and
 * offline settings. Error codes show inhibited-sender or suspended-profile dialogs, or reconnect
 * the user on a worker thread and forward a censored result to the fragment's handler. The
 * single-argument constructor leaves fragment and adapter null, so only the dialog model is
 * updated.
 */
package com.m123.chat.android.library.handler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.ChatMessagesAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.ChatFrag;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.promotionalAdvantages.ChatMessage;
import com.m123.chat.android.library.utils.promotionalAdvantages.PromotionalMessage;
import com.m123.chat.android.library.view.alertDialog.Dialogs;

import java.util.ArrayList;

/**
 * send message handler
 */
public class SendMessageHandler extends Handler {

    private final Manager manager;
    private final ChatFrag chatFragment;
    private final ChatMessagesAdapter chatMessagesAdapter;
    ChatFrag.WeakRefHandler weakRefHandler;

    public SendMessageHandler(final Manager manager, final ChatFrag chatFragment, final ChatMessagesAdapter chatMessagesAdapter, ChatFrag.WeakRefHandler weakRefHandler){
        // Bound to the main looper so handleMessage can touch views and adapters, whichever thread
        // posts to it.
        super(Looper.getMainLooper());
        this.manager = manager;
        this.chatFragment = chatFragment;
        this.chatMessagesAdapter = chatMessagesAdapter;
        this.weakRefHandler = weakRefHandler;

    }
    /**
     * With fragment and adapter null, updateView skips the adapter refresh and broadcast, and
     * handleMessage skips alerts and every error case.
     */
    public SendMessageHandler(final Manager manager){
        super(Looper.getMainLooper());
        this.manager = manager;
        this.chatFragment = null;
        this.chatMessagesAdapter = null;
    }


    /**
     * Requires manager.getCurrentDialog() to be non-null, which updateView checks first. The
     * message is appended only when the dialog has both a message list and another user, and the
     * dialog is then stored again under that user's persistent id.
     */
    private void addMessageToDialog(int indexInDialog,String message, final long messageId, final Content messageContents, boolean automatic, boolean isRead){
        // Build the message
        final Message sentMessage = new Message();
        // A zero id leaves the id unset. Promotional messages pass 0, and so does a sent message
        // whose bundle lacks "messageId", since getLong defaults to 0.
        if(messageId > 0){
            sentMessage.setId(messageId);
        }
        sentMessage.setIndexInDialog(indexInDialog);
        sentMessage.setIsRead(isRead);
        if(automatic){
            sentMessage.setPropertyMessageSendAuto(true);
        }
        if(manager.getCurrentDialog().getOtherUser() != null){
            sentMessage.setRecipientPersistentIdentification(manager.getCurrentDialog().getOtherUser().getPersistentId());
        }
        if(manager.getUser() != null){
            sentMessage.setSenderPersistentIdentification(manager.getUser().getPersistentId());
        }
        sentMessage.setText(message);

        if(messageContents != null){
            final ArrayList<Content> contents = new ArrayList<>();
            contents.add(messageContents);
            sentMessage.setContents(contents);
        }

        // Only unread messages from a PP or TM subscriber get priority 1; promotional messages
        // pass isRead true and so never get it.
        if(  (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) ||
                manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) && !isRead ){
            sentMessage.setPriority((short)1);
        }

        // Send the message and make visible the message in the screen
        if (manager.getCurrentDialog().getMessages() != null && manager.getCurrentDialog().getOtherUser() != null) {
            manager.getCurrentDialog().getMessages().add(sentMessage);
            manager.addDialog(manager.getCurrentDialog().getOtherUser().getPersistentId(), manager.getCurrentDialog());
        }
    }

    /**
     *  Offer a promotional advantage message
     * @param indexInDialog get message index in dialog
     */
    private void sendPromotionalAdvantageMessage(int indexInDialog){
        if(manager.isAdvantageAvailableOnApp()){
            // The promotional choice depends on the sent counter, which handleMessage increments
            // before calling updateView.
            PromotionalMessage promotionalMessage = ChatMessage.getPromotionalMessage(ChatApplication.getInstance().getCounterMsgSent(),manager);
            if(promotionalMessage != null){
                final Content promotionalAdvantageContent = new Content();
                // The content id carries the drawable resource id as text; for example, an id of
                // 42 becomes "42".
                promotionalAdvantageContent.setId(""+promotionalMessage.getDrawableId());
                // The promotional message goes one index after the sent message, marked read and
                // with no id.
                addMessageToDialog(indexInDialog+1,promotionalMessage.getText(),0, promotionalAdvantageContent,false,true);
            }
        }
    }

    private void updateView( final String messageText, final long messageId,final Content messageContents, boolean automatic){

        // The next index is the highest existing index plus one; for example, indexes 3, 7 and 5
        // give 8. A missing or empty list gives 0, and null entries are skipped.
        int indexInDialog =0 ;
        if(manager.getCurrentDialog()!=null   && manager.getCurrentDialog().getMessages() != null && !manager.getCurrentDialog().getMessages().isEmpty() ){
            for (Message message : manager.getCurrentDialog().getMessages()){
                if( message != null &&  message.getIndexInDialog() > indexInDialog ){
                    indexInDialog = message.getIndexInDialog();
                }
            }
            indexInDialog++;
        }
        if(manager.getCurrentDialog() != null){
            addMessageToDialog(indexInDialog,messageText,messageId,messageContents,automatic,false);
            // Uses the same condition under which addMessageToDialog appended the sent message, so
            // a promotion only follows a message that was actually added.
            if(manager.getCurrentDialog().getMessages() != null && manager.getCurrentDialog().getOtherUser()!= null) {
                sendPromotionalAdvantageMessage(indexInDialog);
            }
        }

        if(chatMessagesAdapter != null)
            chatMessagesAdapter.notifyDataSetChanged();

        // Tells other receivers to refresh the message list; it is sent only while the fragment is
        // attached to an activity.
        final Intent intentUpdateChatMessageAdapterEvent = new Intent("com.m123.chat.android.library.UpdateChatMessageAdapterEvent");
        if(chatFragment != null && chatFragment.getActivity() != null){
            chatFragment.getActivity().sendBroadcast(
                    intentUpdateChatMessageAdapterEvent);
        }
    }

    @Override
    public void handleMessage( final android.os.Message message) {
        final User user;
        // The catch at the end swallows every exception, so a failure at any step quietly skips
        // the rest, including the widget permission prompt.
        try {
            switch (message.what) {
                case Constants.NOTIFICATION_MESSAGE_SENT:
                    // Incrementation of number of message sent
                    ChatApplication.getInstance().incrCounterMsgSent();

                    // Missing bundle values fall back to a 0 id, null text and contents, and false
                    // for automatic.
                    final long messageId = message.getData().getLong("messageId");
                    final String messageText = message.getData().getString("messageText");
                    final Content messageContents = message.getData().getParcelable("messageContents");
                    final Boolean isAutomatic = message.getData().getBoolean("messageAutomatic");

                    updateView(messageText,messageId, messageContents, isAutomatic);

                    if (chatFragment != null) {
                        user = message.getData().getParcelable("USER");
                        // Subscribers always get the priority alert. Otherwise a connected
                        // recipient gets no alert, offline-allowed configurations get the offline
                        // alert, and anything else broadcasts the disconnected user, which may be
                        // null, to the activity.
                        if (manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID)) ||
                                manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID))) {
                            ViewUtils.customPositiveAlert(chatFragment.getActivity(), ChatApplication.getInstance().getResources().getString(R.string.priorityMsgSent));
                        } else {
                            if (user != null && user.getConnected()) {
                                // Do nothing...
                            } else {
                                if (manager.getConfiguration() != null && manager.getConfiguration().isOfflineAllowed()) {
                                    // Display : offline message sent
                                    ViewUtils.customPositiveAlert(chatFragment.getActivity(), ChatApplication.getInstance().getResources().getString(R.string.offlineMsgSent));
                                } else {
                                    // Receive info about the disconnected Recipient.
                                    final Intent intentRecipientDisconnectedEvent = new Intent("com.m123.chat.android.library.RecipientDisconnectedEvent");
                                    intentRecipientDisconnectedEvent.putExtra("USER_DISCONNECTED", user);
                                    if (chatFragment.getActivity() != null) {
                                        chatFragment.getActivity().sendBroadcast(
                                                intentRecipientDisconnectedEvent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case Constants.HTTP_RESPONSE_CODE_ERROR_SENDER_INHIBED:
                    if (chatFragment != null) {
                        final String messageReceiverPseudo = message.getData().getString("messageReceiverPseudo");
                        // The alert is shown only when the display pseudo is non-empty; it
                        // replaces the {pseudo} placeholder in the string.
                        if (!TextUtils.isEmpty(UserUtils.getPseudoToDisplay(messageReceiverPseudo))) {
                            final String userSuspended = ChatApplication.getInstance().getString(R.string.senderInhibed).replace("{pseudo}", UserUtils.getPseudoToDisplay(messageReceiverPseudo));
                            // Display message sender is inhibated.
                            ViewUtils.customNegativeAlert(chatFragment.getActivity(), userSuspended);
                        }
                    }
                    break;
                case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_SUSPENDED:
                    if (chatFragment != null) {
                        Dialogs.messageSentFromInacDialog(chatFragment.getActivity() );
                    }
                    break;

                case Constants.HTTP_RESPONSE_CODE_ERROR_USER_NOT_CONNECTED:
                    if (chatFragment != null) {
                        // reconnectUser runs on a new thread, not on this main-looper handler. If
                        // it throws, statusCode stays 0 and falls through to the default case.
                        new Thread( new Runnable() {
                            @Override
                            public void run() {
                                int statusCode=0;
                                try {
                                    statusCode = manager.reconnectUser(chatFragment.getActivity(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                switch (statusCode) {

                                    case Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED:
                                        final android.os.Message message = new android.os.Message();
                                        message.what = Constants.HTTP_RESPONSE_CODE_ERROR_PROFILE_CENSORED;
                                        // Only the censored code is passed on, through the
                                        // fragment's handler, which receives it on its own thread;
                                        // every other status is ignored.
                                        chatFragment.getWeakRefHandler().sendMessage( message);
                                        break;

                                    default:
                                        break;
                                }

                            }
                        }).start();
                    }
                    break;
                default:
                    break;
            }
            // Runs after every what code, the default case included, whenever the fragment is
            // attached, and it casts the activity to MenuActivity.
            if(chatFragment != null && chatFragment.getActivity() != null) {
                ((MenuActivity) chatFragment.getActivity()).showDialogWidgetPermission();
            }
        }catch (Exception e){
            // Nothing to do
        }
    }

}
