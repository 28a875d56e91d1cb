/*
 * Describes a user from a partner source: age, description, gender label, country, login and a
 * small thumbnail URL kept in small nested holder types, filled through setters. getLink fills the
 * login and thumbnail URL into a fixed link template. The update methods render the user into
 * views: an age-and-country line, a bold login with one capital letter, and the thumbnail loaded
 * at a pixel size through a PictureLoader.
 */
package com.m123.chat.android.library.bean;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.PixelUtils;
import com.m123.chat.android.library.view.PictureLoader;

public class PartnerUser {

    // PRIVATE CONSTANTS

    private static final String PARTNER_USER_LINK = "https://partner.example/?userPicture={thumb.small}&" +
        "source=Android&s1=UserList&s2={login}";

    // MEMBERS

    private int age;

    private String description;

    private Gender gender;

    private Location location;

    private String login;

    private Thumb thumb;

    // INNER CLASSES

    public static class Gender {

        private String label;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

    }

    public static class Location {

        private String country;

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

    }

    public static class Thumb {

        private String small;

        public String getSmall() {
            return small;
        }

        public void setSmall(String small) {
            this.small = small;
        }

    }

    // CONSTRUCTOR

    public PartnerUser() {

    }

    // PUBLIC METHODS

    public int getAge() {
        return age;
    }

    public String getDescription() {
        return description;
    }

    public Gender getGender() {
        return gender;
    }

    public String getLink() {

        // String.replace swaps every occurrence; thumb, its small URL and login must all be
        // non-null or this throws NullPointerException. For example login "alice" and thumbnail
        // "t.jpg" give userPicture=t.jpg and s2=alice.
        return PARTNER_USER_LINK.replace("{thumb.small}", thumb.getSmall()).replace("{login}", login);

    }

    public Location getLocation() {
        return location;
    }

    public String getLogin() {
        return login;
    }

    public Thumb getThumb() {
        return thumb;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setThumb(Thumb thumb) {
        this.thumb = thumb;
    }

    public void updateLocationAndAgeTextView(TextView textView) {

        String strCountry = null;

        if (location != null) {

            strCountry = location.getCountry();

        }

        // The age is formatted through the R.string.year resource; a country such as "France" is
        // appended as ", France", while a null location or empty country leaves only the age text.
        String strAge =   ChatApplication.getInstance().getString(R.string.year, age);
        
        textView.setText(!TextUtils.isEmpty(strCountry) ? strAge.concat(", " + strCountry) : strAge);

    }

    public void updateLoginTextView(TextView textView) {

        if (!TextUtils.isEmpty(login)) {

            // Upper-cases the first character and lower-cases the rest, so "jOHN" becomes "John";
            // a null or empty login leaves the view's text unchanged.
            String strLogin = login.substring(0, 1).toUpperCase();
            String tmpRestOfLogin = login.substring(1).toLowerCase();
            strLogin = strLogin.concat(tmpRestOfLogin);

            // Wrap the login in bold tags

            strLogin = "<b>" + strLogin + "</b>";

            // Parsed in legacy HTML mode so the b tags show as bold text.
            textView.setText(HtmlCompat.fromHtml(strLogin, HtmlCompat.FROM_HTML_MODE_LEGACY));

        }

    }

    public void updatePictureImageView(int sizeDpWidth, int sizeDpHeight, PictureLoader pictureLoader, ImageView imageView) {

        // thumb itself must be non-null; an empty URL leaves the image view as it was.
        if (!TextUtils.isEmpty(thumb.getSmall())) {

            // Requested sizes arrive in dp and are converted to pixels before loading.
            int sizePxWidth = PixelUtils.dpToPx(sizeDpWidth);
            int sizePxHeight = PixelUtils.dpToPx(sizeDpHeight);

            // The view is tagged with the URL it is meant to show.
            imageView.setTag(thumb.getSmall());

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            pictureLoader.displayImage(thumb.getSmall(), imageView, sizePxWidth, sizePxHeight, -1);

        }

    }

}
