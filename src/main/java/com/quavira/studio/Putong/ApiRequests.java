/*
 * Turns AccountConfig fields and call arguments into OkHttp requests. Every builder goes through
 * start, which forms the URL from the service setting and the path, appends lat and lng, asks for
 * gzip and adds the bearer token when present. post then attaches a JSON body. Reads stay GET,
 * while messages, unmatches, likes, tokens, registration and log-out are POSTs; the last three
 * carry the phone number built by phone.
 */
package com.quavira.studio.Putong;

import android.location.Location;

import com.google.gson.JsonObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds each request that MatchManager sends to the match service. The service's address is the
 * setting "quavira.service" (a system property), by default a service on this machine. Every
 * request carries the token once there is one, and the location where one is given.
 */
public class ApiRequests {
    /**
     * The charset is part of the media type, so every body is sent as UTF-8 JSON.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private Request.Builder start(AccountConfig account, String path, Location location) {
        // The property is read on every call, so changing it, as StartApp and AppTest do, affects
        // the next request built.
        String url = System.getProperty("quavira.service", "http://localhost:8080") + path;
        if (location != null) {
            // Uses & when the path already has a query and ? otherwise; for example
            // /v1/conversations?limit=1 at 48.8566, 2.3522 becomes
            // ?limit=1&lat=48.8566&lng=2.3522.
            url += (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude()
                    + "&lng=" + location.getLongitude();
        }
        Request.Builder builder = new Request.Builder().url(url).header("Accept-Encoding", "gzip");
        // An empty token adds no header, which lets token and registration requests go out before
        // any log-in.
        if (account.userToken.length() > 0) {
            builder.header("Authorization", "Bearer " + account.userToken);
        }
        return builder;
    }

    private Request post(Request.Builder builder, JsonObject body) {
        return builder.post(RequestBody.create(JSON, body.toString())).build();
    }

    private JsonObject phone(AccountConfig account) {
        JsonObject body = new JsonObject();
        body.addProperty("countryCode", account.countryCode);
        body.addProperty("number", account.nationalNumber);
        return body;
    }

    /** checkOnly asks for one conversation, enough to tell whether the token is good. */
    public Request buildConversationsRequest(AccountConfig account, boolean checkOnly, Location location) {
        return start(account, checkOnly ? "/v1/conversations?limit=1" : "/v1/conversations", location).build();
    }

    public Request buildUserRequest(AccountConfig account, String userId, Location location) {
        // The user id is appended unencoded, so it must already be valid in a URL path.
        return start(account, "/v1/users/" + userId, location).build();
    }

    public Request buildMessageRequest(AccountConfig account, String userId, Location location, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("content", message);
        return post(start(account, "/v1/users/" + userId + "/messages", location), body);
    }

    public Request buildUnmatchRequest(AccountConfig account, String userId, Location location) {
        // Unmatch and like send an empty JSON object, so they are still POSTs with a body.
        return post(start(account, "/v1/users/" + userId + "/unmatch", location), new JsonObject());
    }

    /** The like that autolike gives. */
    public Request buildLikeRequest(AccountConfig account, String userId, Location location) {
        return post(start(account, "/v1/users/" + userId + "/like", location), new JsonObject());
    }

    public Request buildDevicesRequest(AccountConfig account, Location location) {
        return start(account, "/v1/devices", location).build();
    }

    /** A token for the number and its password, or for the number and the texted code. */
    public Request buildTokenRequest(AccountConfig account, boolean byPassword, String code) {
        JsonObject body = phone(account);
        // grant_type decides which of password and code goes into the body; the other one is left
        // out.
        body.addProperty("grant_type", byPassword ? "password" : "textcode");
        if (byPassword) {
            body.addProperty("password", account.password);
        } else {
            body.addProperty("code", code);
        }
        // Token, registration and log-out requests never carry a location.
        return post(start(account, "/v1/oauth/token", null), body);
    }

    public Request buildRegisterRequest(AccountConfig account) {
        JsonObject body = phone(account);
        body.addProperty("password", account.password);
        return post(start(account, "/v1/users", null), body);
    }

    /** Ends the session and asks for a code to be texted to the number. */
    public Request buildLogoutRequest(AccountConfig account) {
        return post(start(account, "/v1/logout", null), phone(account));
    }

    public Request buildRecommendationsRequest(AccountConfig account, Location location) {
        return start(account, "/v1/recommendations", location).build();
    }
}
