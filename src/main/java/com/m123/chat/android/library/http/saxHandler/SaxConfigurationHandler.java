/*
 * Builds a Configuration from a streamed response. startElement creates a Configuration,
 * Versioning or DNS blacklist list when their wrapper elements open and gives every other element
 * a fresh text buffer. endElement first offers the closed element to any open versioning or
 * blacklist through inherited helpers, then maps known tag names onto Configuration setters. The
 * nested versioning and blacklist are attached to the configuration when their wrappers close.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.versionning.Versioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxConfigurationHandler extends SaxHandler {

    /**
     * Null until a configuration element starts, so getConfiguration returns null if none was
     * seen.
     */
    private Configuration configuration = null;

    private Versioning versioning = null;

    /**
     * Non-null from the moment a dnsBlacklistConfiguration element opens; its entries are added by
     * setDnsBlacklistAttributes.
     */
    private List<String> dnsBlacklist = null;

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
            @SuppressWarnings("unused") final Attributes attributes) {

        // Wrapper elements create objects instead of a buffer, so the buffer stays null from the
        // previous endElement until a leaf element opens.
        if (localName.equalsIgnoreCase("configuration")) {
            configuration = new Configuration();
        } else if (localName.equalsIgnoreCase("lastVersionConfiguration")) {
            versioning = new Versioning();
        } else if (localName.equalsIgnoreCase("dnsBlacklistConfiguration")) {
            dnsBlacklist = new ArrayList<>();
        } else {
            buffer = new StringBuffer();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Versioning is still set while its own wrapper closes, so the closing
        // lastVersionConfiguration tag is offered to setVersionningAttributes before it is
        // attached further down.
        if (versioning != null) {
            setVersionningAttributes(versioning, localName);
        }

        if (dnsBlacklist != null) {
            setDnsBlacklistAttributes(dnsBlacklist, localName);
        }

        // The configuration wrapper carries no value of its own, so its closing tag maps onto
        // nothing.
        if (!localName.equalsIgnoreCase("configuration")) {
            // This is a standalone if; the else-if chain below starts afresh and none of its names
            // equals this one.
            if (localName.equalsIgnoreCase("ITorRFormat")) {
                // Space-separated text such as "a b c" becomes the list ["a", "b", "c"].
                configuration.setITOrRFormat(getStringArray(getString(buffer)));
            }
            if (localName.equalsIgnoreCase("ITorRGuestFormat")) {
                configuration.setITOrRGuestFormat(getStringArray(getString(buffer)));
            } else if (localName.equalsIgnoreCase("ITandRTimerInSec")) {
                // For example "30 60 x 90" yields [30, 60, 90], the non-number being dropped.
                configuration.setITAndRTimerInSec(getIntegerArray(getString(buffer)));
            } else if (localName.equalsIgnoreCase("ITandRGuestTimerInSec")) {
                configuration.setITAndRGuestTimerInSec(getIntegerArray(getString(buffer)));
            } else if (localName.equalsIgnoreCase("ITandRTimerInNbActions")) {
                configuration.setITAndRTimerInNbActions(getIntegerArray(getString(buffer)));
            } else if (localName.equalsIgnoreCase("ITandRGuestTimerInNbActions")) {
                configuration.setITAndRGuestTimerInNbActions(getIntegerArray(getString(buffer)));
            } else if (localName.equalsIgnoreCase("lastVersionConfiguration")) {
                // Hands the filled Versioning to the configuration and clears the field, so later
                // elements are no longer offered to it.
                configuration.setVersioning(versioning);
                versioning = null;
            } else if (localName.equalsIgnoreCase("allowConnectiontimeOut")) {
                // The allowConnectiontimeOut tag is read as an int into the
                // check-state-after-connection time.
                configuration.setCheckStateAfterConnectionTime(getInt(buffer));
            } else if (localName.equalsIgnoreCase("allowOffline")) {
                configuration.setOfflineAllowed(getBool(buffer));
            } else if (localName.equalsIgnoreCase("adTrackingNotifOnly")) {
                configuration.setAdTrackingNotifOnly(getBool(buffer));
            } else if (localName.equalsIgnoreCase("dnsBlacklistConfiguration")) {
                // Attaches the list that setDnsBlacklistAttributes has filled since its wrapper
                // opened.
                configuration.setDnsBlacklist(dnsBlacklist);
            } else if (localName.equalsIgnoreCase("allowBanner")) {
                configuration.setAdBannerAllowed(getBool(buffer));
            } else if (localName.equalsIgnoreCase("allowIT")) {
                configuration.setAdITAllowed(getBool(buffer));
            } else if (localName.equalsIgnoreCase("allowNative")) {
                configuration.setAdNativeAllowed(getBool(buffer));
            } else if (localName.equalsIgnoreCase("allowRewarded")) {
                configuration.setAdRewardedAllowed(getBool(buffer));
            }
        }
        // Reset after every element so the next leaf starts from its own new buffer.
        buffer = null;
    }

    // Space-separated integers; entries that are not numbers are skipped
    private ArrayList<Integer> getIntegerArray(final String str) {
        final ArrayList<Integer> list = new ArrayList<>();

        // Null or empty input returns an empty list, never null.
        if (!TextUtils.isEmpty(str)) {
            // Splitting on one space turns double spaces into empty pieces; Integer.valueOf
            // rejects them and the catch drops them, so "1  2" gives [1, 2].
            for (final String s : str.split(" ")) {
                try {
                    list.add(Integer.valueOf(s));
                } catch (final Exception ignored) {
                }
            }
        }

        return list;
    }

    /**
     * Splits on single spaces and keeps every piece, empty ones included: "a  b" gives ["a", "",
     * "b"], while null or empty input gives an empty list.
     */
    private ArrayList<String> getStringArray(final String str) {
        final ArrayList<String> list = new ArrayList<>();

        if (!TextUtils.isEmpty(str)) {
            list.addAll(Arrays.asList(str.split(" ")));
        }

        return list;
    }

}
