/*
 * Picks a promotional text to insert into a chat at fixed message positions. getPromotionalMessage
 * looks up the current message index in advantageByIndex and stops if Utils.isAdvantageSubscribed
 * reports that the user already has that advantage. Otherwise getMsgTextByAdvantage draws a random
 * text from the matching pool. That text goes through Utils.convertMsgTextCustom with the current
 * dialog's other user and is wrapped, with the advantage's drawable, in a PromotionalMessage. All
 * pools are static and are read from the application's string resources once, when the class is
 * first initialized, so ChatApplication.getInstance() must already work by then.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_TM_PRIORITY;
import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_TM_REPORT;
import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_VO;

public class ChatMessage {

    /**
     * Maps the index of a chat message to the advantage that needs to be promoted.
     */
    private static final LinkedHashMap<Integer, String> advantageByIndex
            = new LinkedHashMap<Integer, String>() {
        {
            // Keys run from 1 to 97 with widening gaps. An unlisted index, such as 9, yields no
            // promotion, while 5 and 8 both yield TM_PRIORITY.
            put(1, ADVANTAGE_TM_REPORT);
            put(3, ADVANTAGE_VO);
            put(5, ADVANTAGE_TM_PRIORITY);
            put(8, ADVANTAGE_TM_PRIORITY);
            put(11, ADVANTAGE_TM_REPORT);
            put(13, ADVANTAGE_VO);
            put(17, ADVANTAGE_TM_PRIORITY);
            put(20, ADVANTAGE_VO);
            put(24, ADVANTAGE_TM_REPORT);
            put(29, ADVANTAGE_TM_PRIORITY);
            put(32, ADVANTAGE_TM_REPORT);
            put(36, ADVANTAGE_VO);
            put(41, ADVANTAGE_TM_PRIORITY);
            put(46, ADVANTAGE_VO);
            put(51, ADVANTAGE_TM_REPORT);
            put(57, ADVANTAGE_TM_PRIORITY);
            put(62, ADVANTAGE_VO);
            put(67, ADVANTAGE_TM_REPORT);
            put(77, ADVANTAGE_TM_PRIORITY);
            put(87, ADVANTAGE_VO);
            put(97, ADVANTAGE_TM_REPORT);
        }
    };

    /**
     * Each pool is filled once during static initialization. Adding a resource here widens the
     * random draw with no other change, because selection uses size().
     */
    private static final ArrayList<String> tmReportMessages = new ArrayList<String>() {
        {
            add(ChatApplication.getInstance().getString(R.string.tm_report_promo_1));
            add(ChatApplication.getInstance().getString(R.string.tm_report_promo_2));
            add(ChatApplication.getInstance().getString(R.string.tm_report_promo_3));
            add(ChatApplication.getInstance().getString(R.string.tm_report_promo_4));
        }
    };

    private static final ArrayList<String> tmPriorityMessages = new ArrayList<String>() {
        {
            add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_1));
            add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_2));
            add(ChatApplication.getInstance().getString(R.string.tm_priority_promo_3));
        }
    };

    private static final ArrayList<String> voiceMessages = new ArrayList<String>() {
        {
            add(ChatApplication.getInstance().getString(R.string.voice_promo_1));
            add(ChatApplication.getInstance().getString(R.string.voice_promo_2));
            add(ChatApplication.getInstance().getString(R.string.voice_promo_3));
        }
    };

    private static final ArrayList<String> voiceTargetFromManMessages
            = new ArrayList<String>() {

        {
            add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_man_1));
            add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_man_2));
        }
    };

    private static final ArrayList<String> voiceTargetFromWomanMessages
            = new ArrayList<String>() {
        {
            add(ChatApplication.getInstance().getString(R.string.voice_promo_target_from_woman_1));
        }
    };

    private static String getMsgTextByAdvantage(String advantage, boolean isManChatForTarget) {
        String promoText = null;
        if (!TextUtils.isEmpty(advantage)) {
            if (advantage.equalsIgnoreCase(ADVANTAGE_TM_REPORT)) {

                // Math.random() is in [0,1), so multiplying by size and truncating gives an index
                // from 0 to size-1. With 4 texts, 0.8 becomes 3.2 and picks the last one.
                promoText = tmReportMessages.get((int) (Math.random() * tmReportMessages.size()));

            } else if (advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {

                ArrayList<String> allMsg = new ArrayList<>(tmPriorityMessages);
                promoText = allMsg.get((int) (Math.random() * allMsg.size()));

            } else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {

                // Starting from a copy keeps the addAll below from growing the shared static pool.
                ArrayList<String> allMsg = new ArrayList<>(voiceMessages);
                // A true flag adds two texts, for 5 in total, and false adds one, for 4. For
                // example, 0.7 × 5 = 3.5 selects index 3, the first man-target text.
                allMsg.addAll(isManChatForTarget ?
                        new ArrayList<>(voiceTargetFromManMessages) :
                        new ArrayList<>(voiceTargetFromWomanMessages));

                promoText = allMsg.get((int) (Math.random() * allMsg.size()));
            }
        }
        // Null when the advantage is empty or matches none of the three known values.
        return promoText;
    }

    public static PromotionalMessage getPromotionalMessage(int currentMsgIndex, Manager mManager) {
        PromotionalMessage promotionalMsg = null;
        // Only scheduled indices go further; every other index returns null without touching the
        // manager.
        if(advantageByIndex.get(currentMsgIndex) != null) {
            // Any exception in the block, such as from a null user, dialog or sex value, is
            // swallowed and leaves the result null.
            try {
                String advantage = advantageByIndex.get(currentMsgIndex);
                if (!TextUtils.isEmpty(advantage)) {
                    // Users who already hold the advantage get no promotion for it.
                    if (!Utils.isAdvantageSubscribed(mManager, advantage)) {
                        boolean isManChatForTarget;
                        if (advantage.equalsIgnoreCase(ADVANTAGE_TM_PRIORITY)) {
                            if (mManager.getUser().getSex().intValue() == 0) {
                                mManager.getCurrentDialog().getOtherUser().getSex().intValue();
                            }
                            isManChatForTarget = false;

                        } else if (advantage.equalsIgnoreCase(ADVANTAGE_VO)) {
                            // For VO, a sex value of 0 adds the man-target texts to the draw, and
                            // any other value adds the woman-target text.
                            isManChatForTarget =
                                    mManager.getUser().getSex().intValue() == 0;

                        } else {
                            isManChatForTarget = false;
                        }

                        // Customization reads the current dialog's other user, so without a
                        // current dialog this call throws and the method returns null.
                        String promoText = Utils.convertMsgTextCustom(
                                getMsgTextByAdvantage(advantage, isManChatForTarget),
                                mManager.getCurrentDialog().getOtherUser(),
                                advantage
                        );
                        promotionalMsg
                                = new PromotionalMessage(promoText, Utils.getMsgDrawableIdByAdvantage(advantage));
                    }
                }
            } catch (Exception pe) {

            }
        }

        // Null unless a scheduled, unsubscribed advantage produced a message.
        return promotionalMsg;
    }
}
