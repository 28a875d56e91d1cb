/*
 * Answers three network questions through the system ConnectivityManager: whether the active
 * network is connected, whether the active private DNS server is in a given list, and whether a
 * VPN is in use. The connectivity check also shows the no-internet alert when it fails, and the
 * DNS check calls it first, so checking DNS while offline shows that alert too.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.util.List;
import java.util.Objects;

public class ConnectivityUtils {
    @SuppressWarnings({"SameReturnValue", "unused", "deprecation"})
    public static boolean isConnectedAndAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)ChatApplication.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.getState().compareTo(NetworkInfo.State.CONNECTED) == 0) {
                return true;
            }
        }

        ViewUtils.alert(ChatApplication.getInstance().getResources().getString(R.string.noInternetAccessExplanation));
        return false;
    }

    /**
     * Returns true only on API 28 or later, with a non-empty list, while connected, when private
     * DNS is active and its server name exactly matches an entry; every other case returns false.
     */
    public static boolean isForbiddenDNS(final Activity activity, final List<String> dnsForbiddenList) {
        boolean allowDnsConnection = false;
        if (dnsForbiddenList != null && !dnsForbiddenList.isEmpty() && Build.VERSION.SDK_INT >= 28) {
            if (isConnectedAndAvailable()) {
                final ConnectivityManager cManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cManager != null) {
                    boolean isDNSActive = false;
                    String dnsName = null;

                    try {
                        // With no active network or no link properties, requireNonNull throws; the
                        // catch leaves the name null and the flag false, so the result is false.
                        dnsName = Objects.requireNonNull(cManager.getLinkProperties(cManager.getActiveNetwork())).getPrivateDnsServerName();
                        isDNSActive = Objects.requireNonNull(cManager.getLinkProperties(cManager.getActiveNetwork())).isPrivateDnsActive();
                    } catch (final NullPointerException ignored) {
                    }

                    if (!TextUtils.isEmpty(dnsName) && isDNSActive) {
                        allowDnsConnection = dnsForbiddenList.contains(dnsName);
                    }
                }
            }
        }
        return allowDnsConnection;
    }

    /**
     * True when the active network's capabilities include VPN transport, or else when the legacy
     * VPN network reports connected; false if the service is unavailable.
     */
    public static boolean isVPNConnectionActivated(final Activity activity) {
        final ConnectivityManager cManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager != null) {
            final NetworkCapabilities caps = cManager.getNetworkCapabilities(cManager.getActiveNetwork());
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
            // Fall back to the legacy VPN network type.
            final NetworkInfo networkInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }
}
