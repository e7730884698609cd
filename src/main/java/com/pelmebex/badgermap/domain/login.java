package com.pelmebex.badgermap.domain;

/**
 * The login response. A null user_id means the credentials were rejected.
 */
public class login {
    public String token;
    public String user_id;

    public String getToken() {
        return token;
    }

    public String getUser_id() {
        return user_id;
    }
}
