package com.m123.chat.android.library.bean;

/**
 * A member's sign-in identifiers; the password may be null.
 */
public class UserIdentifiers {

    private final String nickname;
    private final String password;

    public UserIdentifiers(String nickname, String password) {
        this.nickname = nickname;
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPassword() {
        return password;
    }
}
