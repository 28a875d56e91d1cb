/*
 * Holds the filters for a user search, each field starting at a default so a fresh instance works
 * before any setter runs: page size and age range come from Constants, gender, service and dating
 * type start at -1, text filters at null, and distances at 0. Setters store values as given with
 * no range or consistency check, so ageMin can end up above ageMax. toString joins every field
 * into one comma-separated line.
 */
package com.m123.chat.android.library.bean;

import com.m123.chat.android.library.Constants;

public class CriteriaUser {
    private int max = Constants.SEARCH_MAX_NUMBER_PER_PAGE;
    private String keywords = null;
    /**
     * -1 is the starting value for gender, serviceType and datingType; the two Integer fields can
     * also be set to null, which the int gender cannot hold.
     */
    private int gender = -1;
    private Integer serviceType = -1;
    private Integer datingType = -1;
    private int ageMin = Constants.SEARCH_MIN_AGE;
    private int ageMax = Constants.SEARCH_MAX_AGE;
    /**
     * Boolean.FALSE and Boolean.TRUE are unboxed into primitive fields, so these behave exactly
     * like the literals false and true.
     */
    private boolean hasProfilePicture = Boolean.FALSE;
    private boolean hasPublicAlbum = Boolean.FALSE;
    private String nickname = null;
    private String countryISO3 = null;
    private String subdivisions = null;
    /**
     * The only flag that starts true; setOnlyOnline(false) has to be called to clear it.
     */
    private boolean onlyOnline = Boolean.TRUE;
    private boolean onlyVip = Boolean.FALSE;
    /**
     * Both distance bounds start at 0 and are stored as given; nothing here keeps distanceMin at
     * or below distanceMax.
     */
    private int distanceMin = 0;
    private int distanceMax = 0;

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public int getAgeMin() {
        return ageMin;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public boolean isHasProfilePicture() {
        return hasProfilePicture;
    }

    public void setHasProfilePicture(boolean hasProfilePicture) {
        this.hasProfilePicture = hasProfilePicture;
    }

    public boolean isOnlyOnline() {
        return onlyOnline;
    }

    public void setOnlyOnline(boolean onlyOnline) {
        this.onlyOnline = onlyOnline;
    }

    public boolean isOnlyVip() {
        return onlyVip;
    }

    public void setOnlyVip(boolean onlyVip) {
        this.onlyVip = onlyVip;
    }

    public String getSubdivisions() {
        return subdivisions;
    }

    public void setSubdivisions(String subdivisions) {
        this.subdivisions = subdivisions;
    }

    public boolean isHasPublicAlbum() {
        return hasPublicAlbum;
    }

    public void setHasPublicAlbum(boolean hasPublicAlbum) {
        this.hasPublicAlbum = hasPublicAlbum;
    }

    public Integer getServiceType() {
        return serviceType;
    }

    /**
     * Accepts null in place of the -1 default; getServiceType then returns null, so a caller
     * unboxing it to int would get a NullPointerException.
     */
    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }

    public Integer getDatingType() {
        return datingType;
    }

    /**
     * Same as setServiceType: null is kept, and getDatingType hands it back unchanged.
     */
    public void setDatingType(Integer datingType) {
        this.datingType = datingType;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getDistanceMin() {
        return distanceMin;
    }

    public void setDistanceMin(int distanceMin) {
        this.distanceMin = distanceMin;
    }

    public int getDistanceMax() {
        return distanceMax;
    }

    public void setDistanceMax(int distanceMax) {
        this.distanceMax = distanceMax;
    }

    public String getCountryISO3() {
        return countryISO3;
    }

    public void setCountryISO3(String countryISO3) {
        this.countryISO3 = countryISO3;
    }

    @Override
    public String toString() {
        // Covers all sixteen fields; null strings print as the text null, and serviceType and
        // datingType follow a comma with no space.
        return "max=" + max + ", gender=" + gender + ",serviceType=" + serviceType + ",datingType=" + datingType +
                ", ageMin=" + ageMin + ", ageMax=" + ageMax + ", hasProfilePicture=" + hasProfilePicture + ", hasPublicAlbum=" + hasPublicAlbum +
                ", nickname=" + nickname + ", keywords=" + keywords +
                ", countryISO3=" + countryISO3 + ", subdivisions=" + subdivisions + ", onlyOnline=" + onlyOnline + ", onlyVip=" + onlyVip+
                ", distanceMin=" + distanceMin + ", distanceMax=" + distanceMax;
    }

}
