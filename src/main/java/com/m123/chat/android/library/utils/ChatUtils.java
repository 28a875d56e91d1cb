/*
 * Decides whether the current device may enter the chat by running a fixed chain of checks. It
 * returns a Message without sending it, and arg1 holds the first result code set. A fresh Message
 * has arg1 of 0, and each block runs only while arg1 is still 0, so the first check to set a code
 * wins. The checks run in this order: bypass parameter, VPN, forbidden DNS, blocked mobile
 * identifier, blocked IP address, then location, which either sets a redirect or grants access.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Message;
import android.text.TextUtils;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;

import timber.log.Timber;

public class ChatUtils {

    public static Message checkChatAccessAuthorized(Activity activity, String gappcheckParam) {
        Message msg = new Message();
        Manager manager = ChatApplication.getInstance().getManager();

        // A gappcheckParam of "gappcheck", in any letter case, grants access and skips every check
        // below.
        if(!TextUtils.isEmpty(gappcheckParam) && gappcheckParam.equalsIgnoreCase("gappcheck")) {
            msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS; // authorized
        }

        if(msg.arg1 == 0) {
            // The DNS blacklist check is skipped when the configuration has not been loaded.
            if(ConnectivityUtils.isVPNConnectionActivated(activity)) {
                msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR_VPN_CONNECTION_ACTIVATED; // VPN active
            } else if (manager.getConfiguration() != null && ConnectivityUtils.isForbiddenDNS(activity, manager.getConfiguration().getDnsBlacklist())) {
                msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR_DNS_FORBIDDEN; // forbidden DNS
            }
        }

        if(msg.arg1 == 0) {
            // An exception while reading or checking the identifier is only printed, and the chain
            // moves on to the IP check.
            try {
                final String identifier = MobileUtils.getMobileIdentifier();
                if(!TextUtils.isEmpty(identifier) && manager.isIPAddressOrMobileIdBlocked(identifier)) {
                    msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR_MOBILE_ID_BLOCKED; // mobile identifier blocked
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        if(msg.arg1 == 0) {
            try {
                if(manager.isIPAddressOrMobileIdBlocked()) {
                    msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR_ADDRESS_IP_BLOCKED; // IP address blocked
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        if(msg.arg1 == 0) {
            try {
                // The location is refreshed right before the redirect lookup that reads it.
                manager.refreshLocation((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE));
                String[] result = manager.getUrlRedirectIfNotAllowed();
                // Only a two-element result counts as a redirect, and obj joins both parts with a
                // comma; for example, "a" and "b" give "a,b". Any other result grants access.
                if(result!= null && result.length == 2) {
                    msg.arg1 = Constants.HANDLER_MSG_TYPE_ERR_REDIRECT_GOOGLE_PLAY; // location not allowed, redirect
                    msg.obj = result[0] + "," + result[1];
                } else {
                    msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS;
                }
            } catch (Exception exc) {
                Timber.e("error on checkCountryAuthorized(): %s", exc.getMessage());
                exc.printStackTrace();
                // A failure anywhere in the location step grants access instead of blocking it.
                msg.arg1 = Constants.HANDLER_MSG_TYPE_DONE_CHAT_ACCESS;
            }
        }
        return msg;
    }
}
