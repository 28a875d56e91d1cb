/*
 * Binds the messages of one chat dialog to list rows. Each message is drawn on the left when its
 * sender id matches the other user's persistent id, and on the right otherwise. getView inflates
 * or recycles a row, resets its shared parts, then picks a text, media, audio, promo or
 * automatic-message renderer; each left or right helper hides the sibling views its kind does not
 * use and calls a shared show method. Promo rows carry a drawable resource id in their first
 * content id, which sets both the banner look and the subscription screen a tap opens. Date labels
 * are filled last by convertDate, and the message list is read from the dialog on every call
 * rather than copied.
 */
package com.m123.chat.android.library.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.dialog.AlbumDialogFragment;
import com.m123.chat.android.library.fragment.dialog.VoiceMessageDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Keeps only the references passed to the constructor; all per-row state lives in the recycled
 * views and the ViewHolder stored in their tags.
 */
public class ChatMessagesAdapter extends BaseAdapter {

    /**
     * Caches a row's subviews, looked up once when the row is inflated and stored as the view tag
     * so recycled rows skip findViewById; the Left and Right groups mirror each other, and the
     * promo group is used by both sides.
     */
    public static class ViewHolder {
        TextView textViewMessageDateLeft;
        RelativeLayout relativeLayoutMessageLeft;
        TextView textViewMessageLeft;
        ImageView imageViewMessageLeft;
        CardView cardViewMessageLeft;
        TableLayout tableLayoutMessageLeft;
        TextView textViewTableRowMessageLeft;
        ImageView imageViewPLayTableRowMessageLeft;
        TextView textViewMessageDateRight;
        RelativeLayout relativeLayoutMessageRight;
        TextView textViewMessageRight;
        ImageView imageViewMessageRight;
        CardView cardViewMessageRight;
        ImageView imageViewMessageState;
        TableLayout tableLayoutMessageRight;
        TextView textViewTableRowMessageRight;
        ImageView imageViewPLayTableRowMessageRight;
        FrameLayout frameLayoutMessagePromo;
        LinearLayout linearLayoutMessagePromo;
        ImageView imageViewMessagePromo;
        TextView textViewMessagePromo;

        /**
         * Private, so holders are only created here in getView.
         */
        private ViewHolder() {
        }
    }

    /**
     * The pattern stops at seconds, so a date passed through these formatters comes back with its
     * milliseconds dropped.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final TimeZone TZ_FR = TimeZone.getTimeZone("Europe/Paris");

    /**
     * Captured once when the class loads, so a later change of the device time zone does not reach
     * SDF_LOCAL.
     */
    private static final TimeZone TZ_LOCAL = TimeZone.getDefault();

    /**
     * Shared static formatter; the static block below binds it to the Paris zone before any use.
     */
    private static final SimpleDateFormat SDF_FR = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);

    private static final SimpleDateFormat SDF_LOCAL = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);

    static {
        SDF_FR.setTimeZone(TZ_FR);
        SDF_LOCAL.setTimeZone(TZ_LOCAL);
    }

    private final LayoutInflater inflater;

    private final Activity activity;

    private final PictureLoader pictureLoader;

    private final Manager manager;

    /**
     * The dialog whose message list backs every row; may be null, in which case the adapter
     * reports zero rows.
     */
    private final Dialog selectedDialog;

    public ChatMessagesAdapter(Activity activity, Dialog selectedDialog, Manager manager, PictureLoader pictureLoader) {
        super();
        inflater = LayoutInflater.from(activity);
        this.selectedDialog = selectedDialog;
        this.activity = activity;
        this.manager = manager;
        this.pictureLoader = pictureLoader;
    }

    /**
     * Fills a row's date label or hides it. The label is hidden when the date is null, when
     * parsing fails, or when the message is under 20 minutes old. Otherwise it shows the "today"
     * string plus the time for dates on the current calendar day, or a full date and time for any
     * other day.
     */
    private void convertDate(Date date, TextView textView) {
        if (date == null) {
            textView.setVisibility(View.GONE);
            return;
        }

        try {

            // Round-trip the date through the French and then the local date format
            date = SDF_LOCAL.parse(SDF_LOCAL.format(SDF_FR.parse(SDF_FR.format(date))));

            // Guards against a parse that yields null; a parse error instead goes to the catch
            // below, which also hides the label.
            if (date == null) {
                textView.setVisibility(View.GONE);
                return;
            }

            // No need to display send duration below 20 minutes
            if (System.currentTimeMillis() - date.getTime() < 1_200_000) {
                // 1_200_000 ms is 20 minutes: a message sent 5 minutes ago gives 300,000 and is
                // hidden, one sent 30 minutes ago gives 1,800,000 and is shown, and a date in the
                // future gives a negative difference and is hidden too.
                textView.setVisibility(View.GONE);
                return;
            }

            // English users get a 12-hour clock with AM/PM and month-first dates, everyone else a
            // 24-hour clock and day-first dates; 13:05 becomes "01:05 PM" with KK:mm a and "13:05"
            // with HH:mm.
            boolean isEnLang = MobileUtils.getLanguage().equalsIgnoreCase(Locale.US.getLanguage());
            SimpleDateFormat timeFormat = isEnLang ? new SimpleDateFormat("KK:mm a", Locale.US) : new SimpleDateFormat("HH:mm", Locale.getDefault());
            SimpleDateFormat dateTimeFormat = isEnLang ? new SimpleDateFormat("MM/dd/yyyy KK:mm a", Locale.US) : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            Calendar now = Calendar.getInstance();
            Calendar nodeCal = Calendar.getInstance();
            nodeCal.setTime(date);

            // Same day means the same day-of-year and the same year in the default calendar, so a
            // message from just before midnight yesterday gets the full date form.
            if (now.get(Calendar.DAY_OF_YEAR) == nodeCal.get(Calendar.DAY_OF_YEAR)
                    && now.get(Calendar.YEAR) == nodeCal.get(Calendar.YEAR)) {
                textView.setText(ChatApplication.getInstance().getString(R.string.todayDateMessage) + " " + timeFormat.format(date));
            } else {
                textView.setText(dateTimeFormat.format(date));
            }

            textView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Any failure in parsing or formatting hides the label rather than leaving a partial
            // or stale date.
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Never returns null, so getCount and getItem need no null checks; the list is the dialog's
     * own, so changes to it appear on the next call.
     */
    private List<Message> getMessages() {
        if (selectedDialog != null && selectedDialog.getMessages() != null) {
            return selectedDialog.getMessages();
        }
        return Collections.emptyList();
    }

    /**
     * Maps the first content's id, read as a drawable resource id, to a circular background. The
     * priority and top-message promos share one background. Unknown ids, zero, negative values,
     * empty ids or missing contents return null, which clears the frame's background. The id must
     * parse as an int: a non-numeric id throws NumberFormatException to the caller.
     */
    private Drawable getPromotionalMsgFrameBackground(Message message) {
        String messageType = null;
        if (message.getContents() != null && !message.getContents().isEmpty()) {
            messageType = message.getContents().get(0).getId();
        }

        if (!TextUtils.isEmpty(messageType)) {
            int msgType = Integer.parseInt(messageType);
            if (msgType > 0) {
                int resourceId = 0;
                if (msgType == R.drawable.message_priority_none || msgType == R.drawable.tm_promo_msg) {
                    resourceId = R.drawable.bg_circle_top_message;
                } else if (msgType == R.drawable.voice_promo_msg) {
                    resourceId = R.drawable.bg_circle_voice;
                } else if (msgType == R.drawable.na_promo_msg) {
                    resourceId = R.drawable.bg_circle_premium_pack;
                }

                if (resourceId > 0) {
                    return ChatApplication.getInstance().getDrawable(resourceId);
                }
            }
        }

        return null;
    }

    /**
     * Opens the voice-message dialog only when the activity can host support fragments and is not
     * finishing; any exception from creating or showing it is swallowed, so a tap never crashes
     * the list.
     */
    private void goToVoiceMessageDialogFragment(Message message) {
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            try {
                VoiceMessageDialogFragment dialogFragment = VoiceMessageDialogFragment.newInstance(message);
                dialogFragment.show(fragmentManager, "fragment_voicemessage");
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Runs when a promo banner is tapped, and acts only inside a MenuActivity: it logs which
     * incentive was tapped, then asks subscribePackPremium to open the matching subscription. The
     * five boolean flags passed to trackAdvantagesIncentive mark the promo kind by position. The
     * priority and top-message promos both lead to the TM subscription. An id matching no known
     * drawable leaves subscriptionId null, which subscribePackPremium ignores, and non-numeric ids
     * are caught and ignored here.
     */
    private void handlePromoClick(Message message) {
        if (message == null || activity == null) {
            return;
        }

        String messageType = null;
        if (message.getContents() != null && !message.getContents().isEmpty()) {
            messageType = message.getContents().get(0).getId();
        }

        if (!TextUtils.isEmpty(messageType)) {
            try {
                int msgType = Integer.parseInt(messageType);
                if (msgType > 0) {
                    if (activity instanceof MenuActivity) {
                        FirebaseAnalytics mFirebaseAnalytics = ((MenuActivity) activity).getFirebaseAnalytics();
                        String subscriptionId = null;
                        if (msgType == R.drawable.message_priority_none) {
                            AnalyticsUtils.trackAdvantagesIncentive(mFirebaseAnalytics, false, true, false, false, false);
                            subscriptionId = ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID);
                        } else if (msgType == R.drawable.tm_promo_msg) {
                            AnalyticsUtils.trackAdvantagesIncentive(mFirebaseAnalytics, false, false, true, false, false);
                            subscriptionId = ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID);
                        } else if (msgType == R.drawable.voice_promo_msg) {
                            AnalyticsUtils.trackAdvantagesIncentive(mFirebaseAnalytics, true, false, false, false, false);
                            subscriptionId = ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID);
                        } else if (msgType == R.drawable.na_promo_msg) {
                            AnalyticsUtils.trackAdvantagesIncentive(mFirebaseAnalytics, false, false, false, true, false);
                            subscriptionId = ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID);
                        }
                        subscribePackPremium(subscriptionId);
                    }
                }
            } catch (NumberFormatException e) {
                // Ignore
            }
        }
    }

    /**
     * True only for a non-null message whose text has something besides whitespace, so "   "
     * counts as no text.
     */
    private boolean hasText(Message message) {
        return (message != null && !TextUtils.isEmpty(message.getText()) && !TextUtils.isEmpty(message.getText().trim()));
    }

    /**
     * Also true for a null message, so callers treat it like a text-only message.
     */
    private boolean isContentsEmpty(Message message) {
        return (message == null || message.getContents() == null || message.getContents().isEmpty());
    }

    /**
     * Treats the message text as the name of a string resource in the app package. If such a
     * resource exists and is non-empty, its value is shown; otherwise the raw text is shown.
     * getIdentifier returns 0 for unknown names, which falls to the raw-text branch, and lookup
     * errors fall back the same way.
     */
    private void showAudio(Message message, Resources resources, TextView textView) {
        boolean hasText = hasText(message);
        textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (!hasText) {
            return;
        }

        try {
            int stringResId = resources.getIdentifier(message.getText(), "string", ChatApplication.getInstance().getPackageName());
            if (stringResId > 0) {
                String messageText = resources.getString(stringResId);
                textView.setText(TextUtils.isEmpty(messageText) ? message.getText() : messageText);
            } else {
                textView.setText(message.getText());
            }
        } catch (Exception e) {
            textView.setText(message.getText());
        }
    }

    /**
     * Left audio layout: shows the table row with its play button and hides the plain text, image
     * and card views that a recycled row may have used. The click listener captures this row's
     * message, and rebinding the row replaces it.
     */
    private void showAudioLeft(ViewHolder holder, Message message, Resources resources) {
        holder.tableLayoutMessageLeft.setVisibility(View.VISIBLE);
        holder.textViewMessageLeft.setVisibility(View.GONE);
        holder.imageViewMessageLeft.setVisibility(View.GONE);
        holder.cardViewMessageLeft.setVisibility(View.GONE);
        holder.imageViewPLayTableRowMessageLeft.setVisibility(View.VISIBLE);
        holder.imageViewPLayTableRowMessageLeft.setOnClickListener(view -> goToVoiceMessageDialogFragment(message));
        showAudio(message, resources, holder.textViewTableRowMessageLeft);
    }

    /**
     * Mirror of showAudioLeft for the user's own messages, using the Right views.
     */
    private void showAudioRight(ViewHolder holder, Message message, Resources resources) {
        holder.tableLayoutMessageRight.setVisibility(View.VISIBLE);
        holder.textViewMessageRight.setVisibility(View.GONE);
        holder.imageViewMessageRight.setVisibility(View.GONE);
        holder.cardViewMessageRight.setVisibility(View.GONE);
        holder.imageViewPLayTableRowMessageRight.setVisibility(View.VISIBLE);
        holder.imageViewPLayTableRowMessageRight.setOnClickListener(view -> goToVoiceMessageDialogFragment(message));
        showAudio(message, resources, holder.textViewTableRowMessageRight);
    }

    /**
     * Shows optional HTML text with tappable links, plus a picture of the given content loaded at
     * 200 x 288 dp converted to pixels. Tapping the picture opens the album dialog over all of the
     * message's contents, starting at index 0 whichever content was drawn.
     */
    private void showMedia(Message message, Content content, TextView textView, ImageView imageView) {
        boolean hasText = hasText(message);
        textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (hasText) {
            textView.setText(HtmlCompat.fromHtml(message.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        int pictureWidthPx = PixelUtils.dpToPx(200);
        int pictureHeightPx = PixelUtils.dpToPx(288);

        PictureUtils.displayContent(pictureLoader, content, pictureWidthPx, pictureHeightPx, imageView);
        imageView.setOnClickListener(v -> {
            if (activity instanceof FragmentActivity && !activity.isFinishing()) {
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                try {
                    // A new ArrayList is passed, so the dialog holds its own list rather than the
                    // message's.
                    AlbumDialogFragment dialogFragment = AlbumDialogFragment.newInstance(new ArrayList<>(message.getContents()), 0);
                    dialogFragment.show(fragmentManager, "fragment_album");
                } catch (Exception e) {
                    // Ignore
                }
            }
        });
    }

    /**
     * Unlike the text and audio variants, this leaves the text view's visibility to showMedia,
     * which sets it from hasText.
     */
    private void showMediaLeft(ViewHolder holder, Message message, Content content) {
        holder.tableLayoutMessageLeft.setVisibility(View.GONE);
        holder.imageViewMessageLeft.setVisibility(View.VISIBLE);
        holder.cardViewMessageLeft.setVisibility(View.VISIBLE);
        showMedia(message, content, holder.textViewMessageLeft, holder.imageViewMessageLeft);
    }

    /**
     * Mirror of showMediaLeft for the right side.
     */
    private void showMediaRight(ViewHolder holder, Message message, Content content) {
        holder.tableLayoutMessageRight.setVisibility(View.GONE);
        holder.imageViewMessageRight.setVisibility(View.VISIBLE);
        holder.cardViewMessageRight.setVisibility(View.VISIBLE);
        showMedia(message, content, holder.textViewMessageRight, holder.imageViewMessageRight);
    }

    /**
     * Shows the read or received tick on the user's own message only when they hold the PP or TM
     * subscription. It reads the two date labels' visibility as it stands when called. getView
     * calls it after resetting both labels to GONE and before convertDate, so moving the call
     * changes which rows get the tick.
     */
    private void showMessageState(ViewHolder holder, Message message) {
        boolean hasPlusPlus = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
        boolean hasTopMessage = manager.isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));

        if (!hasPlusPlus && !hasTopMessage) {
            holder.imageViewMessageState.setVisibility(View.GONE);
            return;
        }

        boolean isLastMessage = holder.textViewMessageDateRight.getVisibility() != View.VISIBLE &&
                holder.textViewMessageDateLeft.getVisibility() != View.VISIBLE;

        holder.imageViewMessageState.setVisibility(isLastMessage ? View.VISIBLE : View.GONE);
        // A null read flag counts as not read and shows the received icon.
        holder.imageViewMessageState.setImageResource(Boolean.TRUE.equals(message.getPropertyMessageStateRead()) ? R.drawable.msg_read : R.drawable.msg_received);
    }

    /**
     * Draws a promo banner in place of the right bubble. The background comes from
     * getPromotionalMsgFrameBackground, and the icon is the drawable whose resource id is the
     * single content's id. The icon is only set when the message has text and exactly one content.
     */
    private void showPromo(ViewHolder holder, Message message, Resources resources, Resources.Theme theme) {
        holder.linearLayoutMessagePromo.setVisibility(View.VISIBLE);
        holder.frameLayoutMessagePromo.setBackground(getPromotionalMsgFrameBackground(message));
        holder.relativeLayoutMessageRight.setVisibility(View.GONE);
        boolean hasText = hasText(message);
        holder.textViewMessagePromo.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (hasText) {
            holder.textViewMessagePromo.setText(HtmlCompat.fromHtml(message.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            if (message.getContents() != null && message.getContents().size() == 1) {
                String messageType = message.getContents().get(0).getId();
                if (messageType != null) {
                    holder.imageViewMessagePromo.setImageDrawable(ResourcesCompat.getDrawable(resources, Integer.parseInt(messageType), theme));
                }
            }
        }
        // The listener is set even when the text is hidden, so the banner stays tappable.
        holder.linearLayoutMessagePromo.setOnClickListener(view -> handlePromoClick(message));
    }

    /**
     * Renders the message as HTML with clickable links, or hides the view when there is no visible
     * text.
     */
    private void showText(Message message, TextView textView) {
        boolean hasText = hasText(message);
        textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (hasText) {
            textView.setText(HtmlCompat.fromHtml(message.getText(), HtmlCompat.FROM_HTML_MODE_LEGACY));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Hides the audio table, image and card that a recycled row may still show, then fills the
     * text bubble.
     */
    private void showTextLeft(ViewHolder holder, Message message) {
        holder.tableLayoutMessageLeft.setVisibility(View.GONE);
        holder.imageViewMessageLeft.setVisibility(View.GONE);
        holder.cardViewMessageLeft.setVisibility(View.GONE);
        showText(message, holder.textViewMessageLeft);
    }

    /**
     * Mirror of showTextLeft for the right side.
     */
    private void showTextRight(ViewHolder holder, Message message) {
        holder.tableLayoutMessageRight.setVisibility(View.GONE);
        holder.imageViewMessageRight.setVisibility(View.GONE);
        holder.cardViewMessageRight.setVisibility(View.GONE);
        showText(message, holder.textViewMessageRight);
    }

    /**
     * Shows an already-subscribed alert when the user holds this subscription. Otherwise it slides
     * in the AdvantagesFragment for it in content_frame and adds the change to the back stack, so
     * Back returns to the chat. A null or empty id does nothing.
     */
    private void subscribePackPremium(String subscribeId) {
        if (TextUtils.isEmpty(subscribeId)) {
            return;
        }

        if (manager.isSubscribed(subscribeId)) {
            ViewUtils.customNegativeAlert(activity, activity.getResources().getString(R.string.adv_alreadysubscribed));
        } else {
            if (activity == null || !(activity instanceof FragmentActivity)) {
                return;
            }

            AdvantagesFragment fragment = AdvantagesFragment.newInstance(subscribeId);
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            // commit throws IllegalStateException once the activity's state is saved; the retry
            // builds the same transaction and uses commitAllowingStateLoss so the screen still
            // opens, though it may not survive a state restore.
            try {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                                R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null).commit();
            } catch (IllegalStateException e) {
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left,
                                R.anim.pull_in_left, R.anim.push_out_right)
                        .replace(R.id.content_frame, fragment)
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Row count follows the live message list, so notifyDataSetChanged must be called after that
     * list changes.
     */
    public int getCount() {
        return getMessages().size();
    }

    /**
     * Out-of-range positions return null instead of throwing.
     */
    public Object getItem(int position) {
        List<Message> messages = getMessages();
        return (position >= 0 && position < messages.size()) ? messages.get(position) : null;
    }

    /**
     * The position doubles as the id, so ids shift when messages are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or rebinds one row. A new row is inflated and its holder cached in the tag; a
     * recycled row reuses its holder. Shared parts are reset, then the sender picks the side: the
     * other user's messages go left, everything else right. Automatic messages become an info
     * banner on the left and are hidden on the right. Other messages pick audio, media or text
     * from their first content, and the date label is filled last.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources resources = ChatApplication.getInstance().getResources();
        Resources.Theme theme = ChatApplication.getInstance().getTheme();

        final ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_chat, null);

            holder.textViewMessageDateLeft = view.findViewById(R.id.textViewMessageDateLeft);

            holder.relativeLayoutMessageLeft = view.findViewById(R.id.relativeLayoutMessageLeft);
            holder.textViewMessageLeft = view.findViewById(R.id.textViewMessageLeft);
            holder.imageViewMessageLeft = view.findViewById(R.id.imageViewMessageLeft);
            holder.cardViewMessageLeft = view.findViewById(R.id.cardViewMessageLeft);

            holder.tableLayoutMessageLeft = view.findViewById(R.id.tableLayoutMessageLeft);
            holder.textViewTableRowMessageLeft = view.findViewById(R.id.textViewTableRowMessageLeft);
            holder.imageViewPLayTableRowMessageLeft = view.findViewById(R.id.imageViewPLayTableRowMessageLeft);

            holder.textViewMessageDateRight = view.findViewById(R.id.textViewMessageDateRight);

            holder.relativeLayoutMessageRight = view.findViewById(R.id.relativeLayoutMessageRight);
            holder.textViewMessageRight = view.findViewById(R.id.textViewMessageRight);
            holder.imageViewMessageRight = view.findViewById(R.id.imageViewMessageRight);
            holder.cardViewMessageRight = view.findViewById(R.id.cardViewMessageRight);
            holder.imageViewMessageState = view.findViewById(R.id.imageViewMessageState);

            holder.tableLayoutMessageRight = view.findViewById(R.id.tableLayoutMessageRight);
            holder.textViewTableRowMessageRight = view.findViewById(R.id.textViewTableRowMessageRight);
            holder.imageViewPLayTableRowMessageRight = view.findViewById(R.id.imageViewPLayTableRowMessageRight);

            holder.frameLayoutMessagePromo = view.findViewById(R.id.frameLayoutMessagePromo);
            holder.linearLayoutMessagePromo = view.findViewById(R.id.linearLayoutMessagePromo);
            holder.imageViewMessagePromo = view.findViewById(R.id.imageViewMessagePromo);
            holder.textViewMessagePromo = view.findViewById(R.id.textViewMessagePromo);

            view.setTag(holder);

            // Applies the app typeface once per inflated row to the date, message and promo text
            // views; the audio row labels keep the layout's font.
            ViewUtils.updateTypeFace(Arrays.asList(holder.textViewMessageDateLeft, holder.textViewMessageLeft,
                    holder.textViewMessageDateRight, holder.textViewMessageRight, holder.textViewMessagePromo));
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Reset view
        holder.textViewMessageDateLeft.setVisibility(View.GONE);
        holder.textViewMessageDateRight.setVisibility(View.GONE);
        holder.textViewMessageDateLeft.setText("");
        holder.textViewMessageDateRight.setText("");
        // Date labels, the promo banner and the state tick are cleared for every row, because
        // recycled views keep whatever the previous message set; bubbles are shown or hidden per
        // branch below.
        holder.linearLayoutMessagePromo.setVisibility(View.GONE);
        holder.imageViewMessageState.setVisibility(View.GONE);

        // A missing dialog or list, or a position outside the list, returns the reset row without
        // binding.
        if (selectedDialog == null || selectedDialog.getMessages() == null ||
                position < 0 || position >= selectedDialog.getMessages().size()) {
            return view;
        }

        final Message message = selectedDialog.getMessages().get(position);
        if (message == null) {
            return view;
        }

        TextView dateTextView = null;
        String idFriend = null;
        if (selectedDialog.getOtherUser() != null) {
            idFriend = selectedDialog.getOtherUser().getPersistentId();
        }
        // With no other-user id neither side is bound, and no date is shown.
        if (idFriend != null) {
            if (idFriend.equals(message.getSenderPersistentIdentification())) {
                holder.relativeLayoutMessageRight.setVisibility(View.GONE);
                dateTextView = holder.textViewMessageDateLeft;

                // Automatic messages from the other user show as a blocked-info banner instead of
                // a bubble.
                if (Boolean.TRUE.equals(message.getPropertyMessageSendAuto())) {
                    holder.relativeLayoutMessageLeft.setVisibility(View.GONE);
                    if (hasText(message)) {
                        holder.linearLayoutMessagePromo.setVisibility(View.VISIBLE);
                        // Parentheses in the text stand for HTML angle brackets: "(b)hi(/b)"
                        // becomes "<b>hi</b>" and renders bold. Every parenthesis is replaced,
                        // including ones in plain wording.
                        final String msg = message.getText().replaceAll("\\(", "<").replaceAll("\\)", ">");
                        holder.textViewMessagePromo.setText(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        holder.imageViewMessagePromo.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.image_message_info_blocked, theme));
                    } else {
                        holder.linearLayoutMessagePromo.setVisibility(View.GONE);
                    }
                } else {
                    holder.linearLayoutMessagePromo.setVisibility(View.GONE);
                    holder.relativeLayoutMessageLeft.setVisibility(View.VISIBLE);

                    if (!isContentsEmpty(message)) {
                        final Content content = message.getContents().get(0);
                        // Content type 2 is shown as an audio message
                        if (content != null && content.getType() != null && content.getType() == Constants.CONTENT_TYPE_SOUND) {
                            showAudioLeft(holder, message, resources);
                        } else {
                            showMediaLeft(holder, message, content);
                        }
                    } else {
                        showTextLeft(holder, message);
                    }
                }
            } else {
                holder.relativeLayoutMessageLeft.setVisibility(View.GONE);

                if (Boolean.TRUE.equals(message.getPropertyMessageSendAuto())) {
                    holder.relativeLayoutMessageRight.setVisibility(View.GONE);
                    // Clearing the date changes the message object itself, so any later reader
                    // also sees no date; this path sets no date label either way.
                    message.setDate(null); // So date not displayed
                } else {
                    holder.relativeLayoutMessageRight.setVisibility(View.VISIBLE);
                    dateTextView = holder.textViewMessageDateRight;

                    // A right-side message without an id is drawn as a promo banner and gets no
                    // state tick; only messages with an id go on to a content renderer.
                    if (message.getId() == null) {
                        showPromo(holder, message, resources, theme);
                    } else {
                        if (!isContentsEmpty(message)) {
                            final Content content = message.getContents().get(0);
                            if (content != null && content.getType() != null && content.getType() == Constants.CONTENT_TYPE_SOUND) {
                                showAudioRight(holder, message, resources);
                            } else {
                                showMediaRight(holder, message, content);
                            }
                        } else {
                            showTextRight(holder, message);
                        }

                        showMessageState(holder, message);
                    }
                }
            }

            // dateTextView stays null for automatic messages on the right, so their rows have no
            // date.
            if (dateTextView != null) {
                convertDate(message.getDate(), dateTextView);
            }
        }
        return view;
    }
}
