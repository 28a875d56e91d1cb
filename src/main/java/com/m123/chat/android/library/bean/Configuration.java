/*
 * Holds a set of settings: versioning data, a DNS blacklist, a state-check time, an offline flag,
 * five ad flags, and ad formats and timers kept as paired user and guest lists. Each pair has two
 * setters but a single getter taking an isUser flag, where true picks the user list and false the
 * guest list. Getters return the stored objects themselves and setters keep the references they
 * are given, so changes to those lists made elsewhere show up here.
 */
package com.m123.chat.android.library.bean;

import com.m123.chat.android.library.bean.versionning.Versioning;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    /**
     * Both start null, so getVersioning and getDnsBlacklist return null on an instance whose
     * setters were never called.
     */
    private Versioning versioning = null;
    private List<String> dnsBlacklist = null;
    /**
     * Stays -1 until setCheckStateAfterConnectionTime runs; nothing here checks the range of the
     * int that is stored.
     */
    private int checkStateAfterConnectionTime = -1;
    private boolean offlineAllowed = false;

    /**
     * All five ad flags start false, and each getter returns its flag exactly as the matching
     * setter left it.
     */
    private boolean adTrackingNotifOnly  = false;
    private boolean adBannerAllowed      = false;
    private boolean adITAllowed          = false;
    private boolean adNativeAllowed      = false;
    private boolean adRewardedAllowed    = false;

    /**
     * The format lists start empty rather than null, so a fresh instance can be iterated at once;
     * a setter given null replaces the list with null.
     */
    private ArrayList<String> ITOrRFormat      = new ArrayList<String>();
    private ArrayList<String> ITOrRGuestFormat = new ArrayList<String>();

    /**
     * Timer lists also start empty, each user list paired with a guest list that only the isUser
     * argument of the shared getter reaches.
     */
    private ArrayList<Integer> ITAndRTimerInSec      = new ArrayList<Integer>();
    private ArrayList<Integer> ITAndRGuestTimerInSec = new ArrayList<Integer>();

    private ArrayList<Integer> ITAndRTimerInNbActions      = new ArrayList<Integer>();
    private ArrayList<Integer> ITAndRGuestTimerInNbActions = new ArrayList<Integer>();

    public Versioning getVersioning() {
        return versioning;
    }

    public void setVersioning(Versioning versioning) {
        this.versioning = versioning;
    }

    public int getCheckStateAfterConnectionTime() {
        return checkStateAfterConnectionTime;
    }

    public void setCheckStateAfterConnectionTime(int checkStateAfterConnectionTime) {
        this.checkStateAfterConnectionTime = checkStateAfterConnectionTime;
    }

    public List<String> getDnsBlacklist() { return dnsBlacklist; }

    public void setDnsBlacklist(List<String> dnsBlacklist) { this.dnsBlacklist = dnsBlacklist; }

    public boolean isOfflineAllowed() {
        return offlineAllowed;
    }

    public void setOfflineAllowed(boolean offlineAllowed) {
        this.offlineAllowed = offlineAllowed;
    }

    public boolean isAdTrackingNotifOnly() {
        return adTrackingNotifOnly;
    }

    public void setAdTrackingNotifOnly(boolean adTrackingNotifOnly) {
        this.adTrackingNotifOnly = adTrackingNotifOnly;
    }

    public boolean isAdBannerAllowed() {
        return adBannerAllowed;
    }

    public void setAdBannerAllowed(boolean adBannerAllowed) {
        this.adBannerAllowed = adBannerAllowed;
    }

    public boolean isAdITAllowed() {
        return adITAllowed;
    }

    public void setAdITAllowed(boolean adITAllowed) {
        this.adITAllowed = adITAllowed;
    }

    public boolean isAdNativeAllowed() {
        return adNativeAllowed;
    }

    public void setAdNativeAllowed(boolean adNativeAllowed) {
        this.adNativeAllowed = adNativeAllowed;
    }

    public boolean isAdRewardedAllowed() {
        return adRewardedAllowed;
    }

    public void setAdRewardedAllowed(boolean adRewardedAllowed) {
        this.adRewardedAllowed = adRewardedAllowed;
    }

    /**
     * Returns the field itself, not a copy: with isUser true, adding 30 to the result puts 30 into
     * ITAndRTimerInSec.
     */
    public ArrayList<Integer> getITAndRTimerInSec(boolean isUser) {
        if(isUser){
            return ITAndRTimerInSec;
        }
        else{
            return ITAndRGuestTimerInSec;
        }
    }

    /**
     * Stores the passed reference without copying; passing null makes getITAndRTimerInSec(true)
     * return null instead of an empty list.
     */
    public void setITAndRTimerInSec(ArrayList<Integer> ITAndRTimerInSec) {
        this.ITAndRTimerInSec = ITAndRTimerInSec;
    }

    public void setITAndRGuestTimerInSec(ArrayList<Integer> ITAndRGuestTimerInSec) {
        this.ITAndRGuestTimerInSec = ITAndRGuestTimerInSec;
    }

    public ArrayList<Integer> getITAndRTimerInNbActions(boolean isUser) {
        if(isUser){
            return ITAndRTimerInNbActions;
        }
        else{
            return ITAndRGuestTimerInNbActions;
        }
    }

    public void setITAndRTimerInNbActions(ArrayList<Integer> ITAndRTimerInNbActions) {
        this.ITAndRTimerInNbActions = ITAndRTimerInNbActions;
    }

    public void setITAndRGuestTimerInNbActions(ArrayList<Integer> ITAndRGuestTimerInNbActions) {
        this.ITAndRGuestTimerInNbActions = ITAndRGuestTimerInNbActions;
    }

    /**
     * Same selection as the timer getters: true yields ITOrRFormat, false yields ITOrRGuestFormat.
     */
    public ArrayList<String> getITOrRFormat(boolean isUser) {
        if(isUser){
            return ITOrRFormat;
        }
        else{
            return ITOrRGuestFormat;
        }
    }

    public void setITOrRFormat(ArrayList<String> ITOrRFormat) {
        this.ITOrRFormat = ITOrRFormat;
    }

    public void setITOrRGuestFormat(ArrayList<String> ITOrRGuestFormat) {
        this.ITOrRGuestFormat = ITOrRGuestFormat;
    }

    /**
     * Prints all fifteen fields, labelling versioning as versionning and relying on the toString
     * of each list and of Versioning.
     */
    @Override
    public String toString() {
        return "Configuration{" +
                "ITOrRFormat=" + ITOrRFormat +
                ", ITOrRGuestFormat=" + ITOrRGuestFormat +
                ", ITAndRTimerInSec=" + ITAndRTimerInSec +
                ", ITAndRGuestTimerInSec=" + ITAndRGuestTimerInSec +
                ", ITAndRTimerInNbActions=" + ITAndRTimerInNbActions +
                ", ITAndRGuestTimerInNbActions=" + ITAndRGuestTimerInNbActions +
                ", versionning=" + versioning +
                ", dnsBlacklist=" + dnsBlacklist +
                ", checkStateAfterConnectionTime=" + checkStateAfterConnectionTime +
                ", offlineAllowed=" + offlineAllowed +
                ", adTrackingNotifOnly=" + adTrackingNotifOnly +
                ", adBannerAllowed=" + adBannerAllowed +
                ", adITAllowed=" + adITAllowed +
                ", adNativeAllowed=" + adNativeAllowed +
                ", adRewardedAllowed=" + adRewardedAllowed +
                '}';
    }
}
