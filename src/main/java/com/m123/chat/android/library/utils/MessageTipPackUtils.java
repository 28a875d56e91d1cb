/*
 * Picks a promotional tip text and its matching drawable. The choice depends on how many promo
 * option messages the manager holds and on the user's subscription flags. Both public methods
 * compute the same count and use the same mapping from case to subscription check, so for one
 * manager state they agree on which tip applies. A count above 3, or an already subscribed option,
 * gives no tip: null for the text and -1 for the drawable.
 */
package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

public class MessageTipPackUtils {

    /**
     * Retourne le text du message Tip approprie pour les packUtils d'option
     *
     * @param manager
     * @return text du message Tip, ou null
     */
    public static String getMessageTipPackText(Manager manager) {
        // A null or empty list counts as 0; otherwise the count is the list size, so a list of two
        // messages selects case 2.
        int messagePromoPackTipNumber = manager.getMessagesPromoOption() != null && manager.getMessagesPromoOption().size() > 0 ? manager.getMessagesPromoOption().size() : 0;
        String messagePromoPackTip = null;

        // Cases 0 and 1 check the message option, case 2 the voice option and case 3 the ad
        // option; any other count falls through with no tip.
        switch (messagePromoPackTipNumber) {
            case 0:
                if (!manager.isOptionMsgSubscribed()) {
                    messagePromoPackTip = ChatApplication.getInstance().getResources().getString(R.string.messagepromoPacksTip1);
                }
                break;
            case 1:
                if (!manager.isOptionMsgSubscribed()) {
                    messagePromoPackTip = ChatApplication.getInstance().getResources().getString(R.string.messagepromoPacksTip2);
                }
                break;
            case 2:
                if (!manager.isOptionVoiceSubscribed()) {
                    messagePromoPackTip = ChatApplication.getInstance().getResources().getString(R.string.messagepromoPacksTip3);
                }
                break;
            case 3:
                if (!manager.isOptionAdSubscribed()) {
                    messagePromoPackTip = ChatApplication.getInstance().getResources().getString(R.string.messagepromoPacksTip4);
                }
                break;
        }
        return messagePromoPackTip;
    }

    /**
     * Retourne le drawableId du message Tip approprie pour les packUtils d'option
     *
     * @param manager
     * @return drawableId du message Tip, ou -1
     */
    public static int getMessageTipPackDrawable(Manager manager) {
        int messagePromoPackTipNumber = manager.getMessagesPromoOption() != null && manager.getMessagesPromoOption().size() > 0 ? manager.getMessagesPromoOption().size() : 0;
        // -1 stands for "no drawable", since any resource id found in a case replaces it.
        int messagePromoPackTip = -1;

        switch (messagePromoPackTipNumber) {
            case 0:
                if (!manager.isOptionMsgSubscribed()) {
                    // Case 0 is the only tip whose image depends on the device language.
                    messagePromoPackTip = getMessageTip1PackDrawableByLanguage();
                }
                break;
            case 1:
                if (!manager.isOptionMsgSubscribed()) {
                    messagePromoPackTip = R.drawable.image_messagepromopackpremium_tip2;
                }
                break;
            case 2:
                if (!manager.isOptionVoiceSubscribed()) {
                    messagePromoPackTip = R.drawable.image_messagepromopackpremium_tip3;
                }
                break;
            case 3:
                if (!manager.isOptionAdSubscribed()) {
                    messagePromoPackTip = R.drawable.image_messagepromopackpremium_tip4;
                }
                break;
        }
        return messagePromoPackTip;
    }

    private static int getMessageTip1PackDrawableByLanguage() {
        int packMessagesDrawable = R.drawable.image_messagepromopackpremium_tip1_en;
        // getISO3Language gives a three-letter code, for example "fra" for French, which is
        // compared ignoring case below.
        String lng = ChatApplication.getInstance().getResources().getConfiguration().locale.getISO3Language();
        if (lng.equalsIgnoreCase("FRA")) {
            packMessagesDrawable = R.drawable.image_messagepromopackpremium_tip1_fr;
        } else if (lng.equalsIgnoreCase("ITA")) {
            // Italian and Spanish share one image, and any language not listed keeps the English
            // default.
            packMessagesDrawable = R.drawable.image_messagepromopackpremium_tip1_es_it;
        } else if (lng.equalsIgnoreCase("ESP") || lng.equalsIgnoreCase("SPA")) {
            packMessagesDrawable = R.drawable.image_messagepromopackpremium_tip1_es_it;
        }
        return packMessagesDrawable;
    }
}
