// Stand-in for the Facebook SDK: a sign-in's result; its access token is the account's id.
package com.facebook.login;

public class LoginResult {
    private final String accessToken;

    public LoginResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
