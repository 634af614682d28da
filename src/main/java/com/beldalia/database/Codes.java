package com.beldalia.database;

/**
 * Codes shared with the server (purposes, error codes, deal states, slide actions, sort orders)
 * and the session names. Each value is the constant's name in lower case.
 */
public class Codes {
    public static final int REQUEST_REGISTER = 101;

    public static final String AVAILABLE = "available";
    public static final String CATEGORY = "category";
    public static final String DEAL = "deal";
    public static final String FAVOURITE = "favourite";
    public static final String FIXED = "fixed";
    public static final String INACTIVE_USER = "inactive_user";
    public static final String INVALID_OTP = "invalid_otp";
    public static final String JO_VALIDITY_EXPIRED = "jo_validity_expired";
    public static final String LOCATION = "location";
    public static final String LOGIN = "login";
    public static final String LOGOUT = "logout";
    public static final String POPULAR = "popular";
    public static final String PREFERENCES = "preferences";
    public static final String REGISTER = "register";
    public static final String SHOP = "shop";
    public static final String USER_ALREADY_EXIST = "user_already_exist";
    public static final String USER_NOT_EXIST = "user_not_exist";
    public static final String WEBVIEW = "webview";
}
