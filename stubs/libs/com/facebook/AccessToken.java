// Stand-in for the Facebook SDK's AccessToken (facebook-core): the token a login returns, with the
// account it was granted for (user id, name, e-mail), which the stand-in GraphRequest answers /me from.
package com.facebook;

public final class AccessToken {
    final String token;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }
}
