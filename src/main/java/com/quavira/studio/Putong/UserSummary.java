/*
 * Reads only the id of a recommended user and resets rank to 1, so parsing into a reused object
 * restarts its count.
 */
package com.quavira.studio.Putong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recommended profile. rank counts how often it was recommended, 1 when first seen.
 */
public class UserSummary {
    public String id = "";
    public int rank = 1;

    public void fromJson(JSONObject user) throws JSONException {
        id = user.getString("id");
        rank = 1;
    }
}
