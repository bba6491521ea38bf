/*
 * Keeps the session token and the log-in details in memory and mirrors them to the default shared
 * preferences. load reads all five keys with empty defaults, saveToken writes all five back, and
 * clear empties the fields and then saves them through saveToken.
 */
package com.quavira.studio.Putong;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * The account's token and credentials, kept in the default SharedPreferences. userId holds the
 * account's own user id.
 */
public class AccountConfig {
    public String userToken = "";
    public String countryCode = "";
    public String nationalNumber = "";
    public String password = "";
    public String userId = "";

    public void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        userToken = prefs.getString("account_token", "");
        countryCode = prefs.getString("account_country_code", "");
        nationalNumber = prefs.getString("account_number", "");
        password = prefs.getString("account_password", "");
        userId = prefs.getString("account_user", "");
    }

    /**
     * Takes access_token when the answer has one and keeps the current token otherwise, then
     * saves everything.
     */
    public void saveToken(JSONObject answer, Context context) {
        // optString falls back to the current token, so an answer without access_token keeps the
        // token and only rewrites the other fields; with the empty object from clear, the
        // just-emptied token is saved.
        userToken = answer.optString("access_token", userToken);
        // apply writes in the background, but the in-memory fields are already current, so readers
        // of this object see the new values at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("account_token", userToken)
                .putString("account_country_code", countryCode)
                .putString("account_number", nationalNumber)
                .putString("account_password", password)
                .putString("account_user", userId)
                .apply();
    }

    public void clear(Context context) {
        userToken = "";
        countryCode = "";
        nationalNumber = "";
        password = "";
        userId = "";
        saveToken(new JSONObject(), context);
    }
}
