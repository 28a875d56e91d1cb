package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A conversation with one other user. Equality and ordering depend only on otherUser. Lookups of
 * the latest message scan from the end of the list, so they assume the list is in ascending date
 * order (see orderbyMessageDate).
 */
public class Dialog implements Parcelable, Comparable<Dialog>, Cloneable {

    public static final Parcelable.Creator<Dialog> CREATOR = new Parcelable.Creator<Dialog>() {

        @Override
        public Dialog createFromParcel(Parcel source) {
            return new Dialog(source);
        }

        @Override
        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    private User otherUser = null;

    private List<Message> messages = new ArrayList<>();

    private int dateResIdOfLastMessageReceived = 0;

    public Dialog() {

    }

    /**
     * Must read fields in the same order writeToParcel writes them: user, typed message list, then
     * the int.
     */
    private Dialog(Parcel in) {

        otherUser = in.readParcelable(User.class.getClassLoader());
        in.readTypedList(messages, Message.CREATOR);
        dateResIdOfLastMessageReceived = in.readInt();

    }

    /**
     * Object.clone is shallow, so the copy shares the same otherUser and messages list. The catch
     * cannot fire because the class implements Cloneable.
     */
    public Object clone() {

        try {

            return super.clone();

        } catch (CloneNotSupportedException e) {

            e.printStackTrace(System.err);

            return null;

        }

    }

    /**
     * The operands are reversed (another against this), so sorting gives descending User order.
     * Throws if either otherUser is null.
     */
    @Override
    public int compareTo(Dialog another) {
        return another.getOtherUser().compareTo(otherUser);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Compares only otherUser; throws if the other dialog's otherUser is null.
     */
    @Override
    public boolean equals(Object o) {

        return o instanceof Dialog && ((Dialog) o).getOtherUser().equals(otherUser);
    }

    public int getDateResIdOfLastMessageReceived() {
        return dateResIdOfLastMessageReceived;
    }

    /**
     * Checked in order: voice icon if the first content is type 2, otherwise the priority icon if
     * priority > 0, otherwise none.
     */
    public int getDrawableIdLastMsgType() {

        int drawable = R.drawable.message_priority_none;

        if (messages != null && !messages.isEmpty()) {

            Message lastMessageReceived = getLastMessageReceived();

            if (lastMessageReceived != null) {

                // Content type 2 is a voice message
                if (lastMessageReceived.getContents() != null && !lastMessageReceived.getContents().isEmpty()
                    && lastMessageReceived.getContents().get(0).getType().intValue() == Constants.CONTENT_TYPE_SOUND) {

                    drawable = R.drawable.message_voice;

                } else {

                    if (lastMessageReceived.getPriority() > 0) {

                        drawable = R.drawable.nav_new_msgs_selected;

                    }

                }

            }

        }

        return drawable;

    }

    /**
     * Walks from the newest message backwards and skips system messages. Returns null when no
     * message came from otherUser. Throws if otherUser is null.
     */
    public Message getLastMessageReceived() {

        if (messages != null && !messages.isEmpty()) {

            for (int i = messages.size() - 1; i >= 0; i--) {

                Message message = messages.get(i);

                // Type 10 (promo) is a system message
                if (message.getType() != Constants.MESSAGE_TYPE_PROMO
                    && message.getSenderPersistentIdentification().equals(otherUser.getPersistentId())) {

                    return message;

                }

            }

        }

        return null;

    }

    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Counts unread, non-system messages that were not sent by loggedUser. Returns 0 when
     * loggedUser is null; messages with an empty sender are never counted.
     */
    public int getNumberOfUnreadMessage(User loggedUser) {

        int nb = 0;

        if (messages != null && !messages.isEmpty()) {

            for (Message msg : messages) {

                if (msg != null && msg.getType() != Constants.MESSAGE_TYPE_PROMO) {

                    if (!TextUtils.isEmpty(msg.getSenderPersistentIdentification()) && loggedUser != null) {

                        if (!msg.getIsRead() && !msg.getSenderPersistentIdentification().equals(loggedUser.getPersistentId())) {

                            nb++;

                        }

                    }

                }

            }

        }

        return nb;

    }

    public User getOtherUser() {
        return otherUser;
    }

    /**
     * Returns true at the first non-system message sent by loggedUser. Returns false when
     * loggedUser is null or has an empty id.
     */
    public boolean isAtLeastOneMessageSent(User loggedUser) {

        if (messages != null && !messages.isEmpty()) {

            for (Message msg : messages) {

                if (loggedUser != null && !TextUtils.isEmpty(loggedUser.getPersistentId())) {

                    if (msg != null && msg.getType() != Constants.MESSAGE_TYPE_PROMO
                        && !TextUtils.isEmpty(msg.getSenderPersistentIdentification())) {

                        if (msg.getSenderPersistentIdentification().equals(loggedUser.getPersistentId())) {

                            return true;

                        }

                    }

                }

            }

        }

        return false;

    }

    public boolean isLastMessageIsPriority() {

        if (messages != null && !messages.isEmpty()) {

            Message lastMessageReceived = getLastMessageReceived();

            if (lastMessageReceived != null && lastMessageReceived.getPriority() > 0) {

                return true;

            }

        }

        return false;

    }

    /**
     * Sorts ascending by date, and pairs containing a null compare as equal. If the sort throws,
     * for instance because those ties break the comparator contract, the exception is absorbed and
     * nothing is reported.
     */
    public void orderbyMessageDate() {

        if (messages != null && !messages.isEmpty()) {

            try {

                Collections.sort(messages, new Comparator<Message>() {

                    @Override
                    public int compare(Message lhs, Message rhs) {

                        try {

                            if (lhs != null && rhs != null && lhs.getDate() != null && rhs.getDate() != null) {

                                return lhs.getDate().compareTo(rhs.getDate());

                            } else {

                                return 0;

                            }

                        } catch (IllegalArgumentException e) {

                            return 0;

                        }

                    }

                });

            } catch (Exception e) {

            }

        }

    }

    public void setDateResIdOfLastMessageReceived(int dateResId) {
        this.dateResIdOfLastMessageReceived = dateResId;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    /**
     * Walking from newest to oldest, once a message from otherUser is seen, every older non-system
     * message not from otherUser is marked read. Example: [mine1, theirs1, mine2] marks mine1 but
     * not mine2.
     */
    public void setMessagesReadStatus() {

        if (messages != null && !messages.isEmpty()) {

            boolean canMsgsReadBeSet = false;

            for (int i = messages.size() - 1; i >= 0; i--) {

                Message msg = messages.get(i);

                if (msg != null && msg.getType() != Constants.MESSAGE_TYPE_PROMO) {

                    if (otherUser != null && !TextUtils.isEmpty(msg.getSenderPersistentIdentification())
                        && msg.getSenderPersistentIdentification().equals(otherUser.getPersistentId())) {

                        canMsgsReadBeSet = true;

                    } else if (canMsgsReadBeSet) {

                        msg.setPropertyMessageStateRead(true);

                        msg.setIsRead(true);

                    }

                }

            }

        }

    }

    public void setOtherUser(User otherUser) {
        this.otherUser = otherUser;
    }

    /**
     * Branch order matters: today is checked before yesterday, before the day before, before this
     * week, before this month. If nothing matches, the previous value is kept because -1 never
     * passes the > 0 check.
     */
    public void updateDateResIdOfLastMessageReceived() {

        Message lastMessageReceived = getLastMessageReceived();

        int dateResId = -1;

        if (lastMessageReceived != null) {

            Date dateMessage = lastMessageReceived.getDate();

            Calendar calDateMessage = Calendar.getInstance();

            calDateMessage.setTime(dateMessage);

            if (DateUtils.isToday(calDateMessage)) {

                if (DateUtils.isSameHour(calDateMessage)) {

                    if (DateUtils.isLessThanFiveMinutesAgo(calDateMessage)) {

                        dateResId = R.string.lastReceivedMessageNow;

                    } else {

                        dateResId = R.string.lastReceivedMessageSeveralMinutesAgo;

                    }

                } else if (DateUtils.isOneHourAgo(calDateMessage)) {

                    dateResId = R.string.lastReceivedMessage2HoursAgo;

                } else {

                    dateResId = R.string.lastReceivedMessageToday;

                }

            } else if (DateUtils.isYesterday(calDateMessage)) {

                dateResId = R.string.lastReceivedMessageYesterday;

            } else if (DateUtils.isBeforeYesterday(calDateMessage)) {

                dateResId = R.string.lastReceivedMessageBeforeYesterday;

            } else if (DateUtils.isSameWeek(Calendar.getInstance(), calDateMessage)) {

                dateResId = R.string.lastReceivedMessageThisWeek;

            } else if (DateUtils.isSameMonth(Calendar.getInstance(), calDateMessage)) {

                dateResId = R.string.lastReceivedMessageThisMonth;

            }

        }

        if (dateResId > 0) {

            setDateResIdOfLastMessageReceived(dateResId);

        }

    }

    /**
     * Write order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeParcelable(otherUser, flags);
        dest.writeTypedList(messages);
        dest.writeInt(dateResIdOfLastMessageReceived);
    }

}
