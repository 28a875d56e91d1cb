/*
 * Picks a promotional text for the NA advantage when a CumReac count reaches one of a few fixed
 * values. getPromotionalMessage checks the count against advantageByIndex and skips users who
 * already subscribe. It then draws a random text from the general NA pool plus one sex-dependent
 * pool. The text is customized through Utils.convertMsgTextCustom with no dialog partner and
 * wrapped with the advantage's drawable. The text pools load from string resources once, at class
 * initialization.
 */
package com.m123.chat.android.library.utils.promotionalAdvantages;

import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import static com.m123.chat.android.library.utils.promotionalAdvantages.Utils.ADVANTAGE_NA;

public class DialogEvent {

    /**
     * Maps a CumReac count to the advantage that needs to be promoted.
     */
    private static final LinkedHashMap<Integer, String> advantageByIndex
            = new LinkedHashMap<Integer, String>() {
        {
            // Only counts 2, 4, 7, 10, 14 and 18 trigger a promotion; a count of 3 or 19 returns
            // null.
            put(2, ADVANTAGE_NA);
            put(4, ADVANTAGE_NA);
            put(7, ADVANTAGE_NA);
            put(10, ADVANTAGE_NA);
            put(14, ADVANTAGE_NA);
            put(18, ADVANTAGE_NA);
        }
    };

    private static final ArrayList<String> naMessages = new ArrayList<String>() {
        {
            add(ChatApplication.getInstance().getString(R.string.na_promo_1));
            add(ChatApplication.getInstance().getString(R.string.na_promo_2));
            add(ChatApplication.getInstance().getString(R.string.na_promo_3));
            add(ChatApplication.getInstance().getString(R.string.na_promo_4));
        }
    };

    private static final ArrayList<String> naTargetFromManMessages
            = new ArrayList<String>() {

        {
            add(ChatApplication.getInstance().getString(R.string.na_promo_target_for_man_1));
        }
    };

    private static final ArrayList<String> naTargetFromWomanMessages
            = new ArrayList<String>() {
        {
            add(ChatApplication.getInstance().getString(R.string.na_promo_target_for_woman_1));
        }
    };

    private static String getMsgTextByAdvantage(String advantage, boolean isManChatForTarget) {
        String promoText = null;
        if (!TextUtils.isEmpty(advantage)) {
            if (advantage.equalsIgnoreCase(ADVANTAGE_NA)) {

                // Copying first means addAll leaves the static pool unchanged. Both sex pools hold
                // one text, so the draw is always over 5 texts; for example, 0.9 × 5 = 4.5 picks
                // index 4, the sex-specific one.
                ArrayList<String> allMsg = new ArrayList<>(naMessages);
                allMsg.addAll(isManChatForTarget ?
                        new ArrayList<>(naTargetFromManMessages) :
                        new ArrayList<>(naTargetFromWomanMessages));

                promoText = allMsg.get((int) (Math.random() * allMsg.size()));
            }
        }
        return promoText;
    }

    public static PromotionalMessage getPromotionalMessage(int currentCumReac, Manager mManager) {
        PromotionalMessage promotionalMsg = null;
        // Unlisted counts skip straight to the null return.
        if(advantageByIndex.get(currentCumReac) != null) {
            // A null user or sex value, or any other exception, leaves the result null.
            try {
                String advantage = advantageByIndex.get(currentCumReac);
                if (!TextUtils.isEmpty(advantage)) {
                    if (!Utils.isAdvantageSubscribed(mManager, advantage)) {
                        // A sex value of 0 selects the man-target pool; any other value selects
                        // the woman-target pool.
                        boolean isManChatForTarget =
                                mManager.getUser().getSex().intValue() == 0;

                        String promoText = Utils.convertMsgTextCustom(
                                getMsgTextByAdvantage(advantage, isManChatForTarget),
                                null,
                                advantage
                        );
                        promotionalMsg
                                = new PromotionalMessage(promoText, Utils.getMsgDrawableIdByAdvantage(advantage));
                    }
                }
            } catch (Exception pe) {

            }
        }

        return promotionalMsg;
    }
}
