package com.pelrozo.masters.Entities;

/**
 * The signed-in account, stored with Gson under ACCOUNT_INFO.
 */
public class UserObject {

    /**
     * The email typed at login; sent as "username" in every request.
     */
    private String username;
    /**
     * JWT sent as the Bearer token.
     */
    private String token;
    private String email;


    public UserObject() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
