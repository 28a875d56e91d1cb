package com.m123.chat.android.library.utils;

import android.text.TextUtils;

import java.util.Random;

/**
 * Builds a friendly opening line in which the sender introduces themself, e.g.
 * "Hey! I'm Max, 32, from Paris, France. Would you like to chat?". Greeting and closing vary;
 * missing values are left out.
 */
public class IceBreakerGenerator {

    private static final String[] GREETINGS = {"Hi", "Hello", "Hey", "Hi there"};
    private static final String[] CLOSINGS = {"Nice to meet you!", "How are you today?",
            "Would you like to chat?", "What brings you here?", "How is your day going?"};
    private static final Random RANDOM = new Random();

    public static String generateMessage(String nickname, Integer age, String country, String department) {
        StringBuilder message = new StringBuilder(pick(GREETINGS)).append('!');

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
        return message.append(' ').append(pick(CLOSINGS)).toString();
    }

    private static String pick(String[] choices) {
        return choices[RANDOM.nextInt(choices.length)];
    }
}
