package com.m123.chat.android.library.utils;

import android.content.res.Resources;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;

import java.util.Random;

/**
 * Builds a friendly opening line in which the sender introduces themself, e.g.
 * "Hey! I'm Max, 32, from Paris, France. Would you like to chat?". Greeting and closing vary;
 * missing values are left out. Greetings and closings are the string arrays icebreaker_greetings
 * and icebreaker_closings.
 */
public class IceBreakerGenerator {

    private static final Random RANDOM = new Random();

    public static String generateMessage(String nickname, Integer age, String country, String department) {
        Resources resources = ChatApplication.getInstance().getResources();
        StringBuilder message = new StringBuilder(pick(resources.getStringArray(R.array.icebreaker_greetings))).append('!');

        StringBuilder about = new StringBuilder();
        if (!TextUtils.isEmpty(nickname)) {
            about.append(nickname);
        }
        if (age != null && age > 0) {
            about.append(about.length() > 0 ? ", " : "").append(age);
        }
        if (about.length() > 0) {
            message.append(" I'm ").append(about);
        }

        String place = TextUtils.isEmpty(department) ? country
                : TextUtils.isEmpty(country) ? department : department + ", " + country;
        if (!TextUtils.isEmpty(place)) {
            message.append(about.length() > 0 ? ", from " : " I'm from ").append(place);
        }
        if (about.length() > 0 || !TextUtils.isEmpty(place)) {
            message.append('.');
        }
        return message.append(' ').append(pick(resources.getStringArray(R.array.icebreaker_closings))).toString();
    }

    private static String pick(String[] choices) {
        return choices[RANDOM.nextInt(choices.length)];
    }
}
