/*
 * Keeps a local list of matched user profiles in step with a remote service over OkHttp, and
 * automatically likes recommended users when enabled. restoreSession loads the account and the
 * saved lists from SharedPreferences, then checks the token; a valid or refreshed token leads to
 * onLoginSuccess, which starts three repeating timers. The conversation poll feeds syncMatches,
 * which adds placeholder profiles and schedules loadUser to fill them; the auto-like task fetches
 * recommendations and likes or drops them; the stale task reloads old profiles and saves state.
 * The lists are static, each guarded by its own ReentrantLock, and listeners receive copies
 * through callbacks that run on OkHttp, Timer or main-looper threads.
 */
package com.quavira.studio;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavira.studio.Putong.AccountConfig;
import com.quavira.studio.Putong.ApiRequests;
import com.quavira.studio.Putong.UserProfile;
import com.quavira.studio.Putong.UserSummary;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lists, locks, account and request builder are static, so they are shared by every instance,
 * and each constructor call replaces them all with fresh empty ones.
 */
public class MatchManager {
    /**
     * Each instance has its own client; every request in this class is sent asynchronously with
     * enqueue.
     */
    private OkHttpClient httpClient = new OkHttpClient();

    /**
     * Public and static, so other code reads the token and credentials here; the constructor
     * replaces it with a new AccountConfig, and restoreSession fills it through load.
     */
    public static AccountConfig account;
    private static ApiRequests requestBuilder;

    // Threads for various checks and updates.
    private Timer refreshTimer;
    /**
     * A cancelled java.util.Timer cannot take new tasks, so startTimers cancels these and builds
     * new ones rather than rescheduling.
     */
    private Timer cleanupTimer;
    private Timer likeTimer;

    /**
     * Profiles keyed by id; an entry may be a placeholder holding only its id until loadUser fills
     * it. Reads and writes hold matchLock, and restoreSession may replace the whole list object
     * with one read from preferences.
     */
    private static ArrayList<UserProfile> matchList;
    /**
     * Counts loadUser requests in flight: raised before each enqueue, lowered with a floor of 0 in
     * each callback, and reset to 0 by syncMatches and cleanupStaleMatches.
     */
    public int pendingCount;
    private static ReentrantLock matchLock;

    /**
     * Ids in this list are skipped by syncMatches, so they are never re-added as placeholders;
     * clearAll empties it.
     */
    private static ArrayList<UserProfile> passedList;
    private static ReentrantLock passedLock;

    private static Boolean isInitialized;

    /**
     * Summaries from the latest recommendations fetch, guarded by recommendLock;
     * cleanupRecommendations empties it after each fetch, and saveState stores what is left under
     * "putong_recos_all".
     */
    private static ArrayList<UserSummary> recommendList;
    private static ReentrantLock recommendLock;

    /**
     * Its fields are reused for auto-like state: getDataArray writes the like counters into
     * minPrice, maxPrice and maxDistance, minRating counts likes sent, useLocation switches
     * auto-like on, and radius is compared with minPrice. It is stored as JSON under
     * "mAutolikeDataStruct".
     */
    public FilterOptions autolikeData;

    // Current location sent with requests.
    public Location location;

    // Callback methods.
    public LoginListener loginListener;
    public AccountListener accountListener;
    public SaveListener saveListener;
    public DataListener dataListener;

    /**
     * All three timers are created here only so that the first startTimers call has something to
     * cancel.
     */
    public MatchManager() {
        account = new AccountConfig();
        requestBuilder = new ApiRequests();
        matchList = new ArrayList<>();
        matchLock = new ReentrantLock();
        passedList = new ArrayList<>();
        passedLock = new ReentrantLock();
        isInitialized = false;
        recommendList = new ArrayList<>();
        recommendLock = new ReentrantLock();
        this.refreshTimer = new Timer();
        this.cleanupTimer = new Timer();
        this.likeTimer = new Timer();
        autolikeData = new FilterOptions();
        pendingCount = 0;
    }

    /**
     * Callbacks for list and counter changes; onMatchesChanged always receives a fresh copy, so
     * the receiver may keep or change it without holding matchLock.
     */
    public interface DataListener {
        void onLoginRequired();
        void onTokenMissingNotice();
        void onCountChanged(int count);
        void onAutolikeChanged(FilterOptions settings);
        void onReset();
        void onMatchesChanged(ArrayList<UserProfile> newList);
    }

    /**
     * Receives the results of token checks, token refresh, registration and logout; most of these
     * calls come from OkHttp callback threads.
     */
    public interface AccountListener {
        void onConflict();
        void onRestored();
        void onLoggedOut();
        void onAccessDenied();
        void onRateLimited();
        void onNoCredentials();
        void onInvalidCode();
        void onUnknownError();
        void onNetworkError();
    }

    /**
     * Receives the results of loginWithCode only.
     */
    public interface LoginListener {
        void onAuthorized();
        void onError();
        void onTokenExpired();
        void onForbidden();
        void onInvalidToken();
    }

    /**
     * Fired at the end of saveState, whether or not serialization succeeded.
     */
    public interface SaveListener {
        void onSaved();
    }

    /**
     * True only when "meta" has code 200 and the message is exactly "OK". A body that could not be
     * read, a top-level code 400 or a missing meta counts as not OK.
     */
    private Boolean isOkResponse(JSONObject body) {
        Boolean isResponseOk = false;
        if (body == null || body.optInt("code") == 400) return isResponseOk;
        JSONObject meta = body.optJSONObject("meta");
        if (meta != null && (meta.optInt("code") == 200) &&
                meta.optString("message").equals("OK"))
        {
            isResponseOk = true;
        }

        return isResponseOk;
    }

    /**
     * True only when "meta" has code 201 and the message is exactly "Created". A body that could
     * not be read, a top-level code 400 or a missing meta counts as false.
     */
    private Boolean isCreatedResponse(JSONObject body) {
        Boolean isResponseOk = false;
        if (body == null || body.optInt("code") == 400) return isResponseOk;
        JSONObject meta = body.optJSONObject("meta");
        if (meta != null && (meta.optInt("code") == 201) &&
                meta.optString("message").equals("Created"))
        {
            isResponseOk = true;
        }

        return isResponseOk;
    }

    /**
     * Builds a new list of copies made with the UserProfile copy constructor, so callers hand out
     * a snapshot that later changes to matchList do not touch. Callers hold matchLock while
     * calling it.
     */
    private static ArrayList<UserProfile> copyMatches(ArrayList<UserProfile> oldList) {
        ArrayList<UserProfile> newList = new ArrayList(oldList.size());

        for (UserProfile entry : oldList) {
            newList.add(new UserProfile(entry));
        }

        return newList;
    }

    /**
     * Parses the reply, returns null unless isOkResponse passes, and otherwise returns the array
     * named by label inside "data". As a side effect any "counters" object updates the like
     * counters and notifies the listener before the array is returned.
     */
    private JSONArray getDataArray(Response response, String label) {
        JSONObject body = parseBody(response);
        JSONArray dataArray = null;

        if (isOkResponse(body)) {
            JSONObject counters = body.optJSONObject("counters");
            if (counters != null) {
                // minPrice gets likes remaining, maxPrice the total and maxDistance the reset
                // value, all from counters.likeLimit; cleanupRecommendations then decides on
                // minPrice.
                autolikeData.minPrice =
                        counters.optJSONObject("likeLimit").optInt("remaining");
                autolikeData.maxPrice =
                        counters.optJSONObject("likeLimit").optInt("total");
                autolikeData.maxDistance =
                        counters.optJSONObject("likeLimit").optInt("reset");

                if (dataListener != null) {
                    dataListener.onAutolikeChanged(autolikeData);
                }
            }

            // optJSONArray returns null when the label is absent, so callers treat a missing array
            // like a failed reply.
            dataArray = body.optJSONObject("data").optJSONArray(label);
        }

        return dataArray;
    }

    /**
     * Reads the whole body into memory, gunzips it only when the reply carries exactly one
     * Content-Encoding header equal to "gzip", and parses the text as one JSON object. Reading
     * bytes() consumes the body, so each response can be parsed only once. Any IOException or
     * JSONException yields null, which isOkResponse and the callers treat as a failed reply.
     */
    private JSONObject parseBody(Response response) {
        JSONObject body;

        try {
            InputStream baseStream = new ByteArrayInputStream(response.body().bytes());
            List<String> contentEncoding = response.headers().values("Content-Encoding");


            String responseData = "";
            InputStreamReader responseBody;
            // Two encoding headers, or any value other than "gzip", reads the bytes as plain text.
            if (contentEncoding.size() == 1 && contentEncoding.get(0).equals("gzip")) {
                InputStream zippedStream = new GZIPInputStream(baseStream);
                responseBody = new InputStreamReader(zippedStream);
            } else {
                responseBody = new InputStreamReader(baseStream);
            }
            BufferedReader reader = new BufferedReader(responseBody);
            String currentLine;

            while ((currentLine = reader.readLine()) != null) {
                // Lines are joined with no separator, which drops line breaks; JSON needs none
                // between tokens.
                responseData = String.format("%s%s", responseData, currentLine);
            }

            body = new JSONObject(responseData);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            body = null;
        }

        return body;
    }

    /**
     * Takes the location as a parameter, so each timer run sends the value the field held at that
     * moment. Failures are only printed, and the list stays as it was.
     */
    private void loadConversations(Context context, Location currentLoc) {
        Request request = requestBuilder.buildConversationsRequest(account, false, currentLoc);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONArray dataArray = getDataArray(response, "conversations");
                if (dataArray == null) return;
                syncMatches(dataArray, context);
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            } //onFailure
        });
    }

    /**
     * Merges the server conversation list into matchList in two passes. The first adds a
     * placeholder for each new id and schedules loadUser for it; the second removes local entries
     * whose id no longer appears in dataArray. Example: with two stored matches A and B and a
     * reply holding B and C, C becomes a placeholder, loadUser(C) runs after 100 ms (C is the
     * second valid id), A is removed, and the listener gets a copy of [B, C] because the list
     * shrank.
     */
    private void syncMatches(JSONArray dataArray, final Context context) {
        Boolean isInitializing;

        // An empty list here means the first fill, which is the only case that reports
        // onCountChanged below.
        if (matchList.size() == 0) {
            isInitializing = true;
        } else {
            isInitializing = false;
        } //if/else

        pendingCount = 0;
        Integer validCount = 0;
        try {
            for (int i = 0; i < dataArray.length(); i++) {
                String userId = dataArray.getJSONObject(i).getString("id");
                // Entries with id "-1" are neither added nor counted, so they do not delay later
                // loads.
                if (userId.equals("-1")) continue;
                validCount++;
                Boolean matchExists = false;

                // Each list is locked only for its own scan; neither lock is held while the other
                // is taken, so the two locks are never nested here.
                matchLock.lock();
                try {
                    for (UserProfile match : matchList) {
                        if (match.id.equals(userId)) {
                            matchExists = true;
                            break;
                        }
                    }
                } finally {
                    matchLock.unlock();
                }
                Boolean filterExists = false;

                passedLock.lock();
                try {
                    for (UserProfile passed : passedList) {
                        if (passed.id.equals(userId)) {
                            filterExists = true;
                            break;
                        }
                    }
                } finally {
                    passedLock.unlock();
                }

                // Ids already present or in passedList are left alone, so polls every two minutes
                // do not reload known profiles.
                if (matchExists || filterExists) continue;

                // The placeholder is added at once, before any profile data arrives, so the next
                // poll sees the id and does not schedule a second load for it.
                UserProfile placeholder = new UserProfile();
                placeholder.id = userId;
                matchLock.lock();
                try {
                    matchList.add(placeholder);
                } finally {
                    matchLock.unlock();
                }

                // Loads are posted to the main looper and spaced 50 ms apart by the count of valid
                // ids so far; e.g. the fourth valid id loads after 200 ms. loadUser only enqueues
                // a request, so the main thread is not blocked.
                final Handler handler = new Handler(context.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadUser(userId);
                    }
                }, validCount*50);
            } //i for

            ArrayList<UserProfile> newList = null;
            matchLock.lock();
            try {
                int oldSize = matchList.size();
                ListIterator<UserProfile> listIterator = matchList.listIterator();
                while (listIterator.hasNext()) {
                    String localId = listIterator.next().id;
                    Boolean hasDeleted = true;
                    // The scan does not stop at the first hit; hasDeleted stays false once any
                    // entry in the reply has this id, including entries skipped above as "-1".
                    for (int i = 0; i < dataArray.length(); i++) {
                        if (!localId.equals(dataArray.getJSONObject(i).getString("id"))) {
                            continue;
                        } //if

                        hasDeleted = false;
                    } //for

                    if (hasDeleted) listIterator.remove();
                } //while
                // Only a shrink produces a copy here; placeholders added above are reported later
                // by loadUser once their data arrives.
                if (matchList.size() < oldSize) newList = copyMatches(matchList);
            } finally {
                matchLock.unlock();
            }
            // A match gone at the service leaves the list on screen too.
            if (newList != null && dataListener != null) dataListener.onMatchesChanged(newList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // validCount is the number of ids in the reply other than "-1", whether or not they were
        // new.
        if (isInitializing && dataListener != null) {
            dataListener.onCountChanged(validCount);
        } //if
    }

    /**
     * Requests one user and merges the first element of the "users" array into every matchList
     * entry with that id through fromJson, then sends the listener a copy of the whole list. An
     * entry removed meanwhile is simply not found; a JSONException, for example from an empty
     * array, drops the reply with no callback.
     */
    private void loadUser(final String userId) {
        Request request = requestBuilder.buildUserRequest(account, userId, location);
        Call call = httpClient.newCall(request);

        pendingCount++;
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The floor of 0 matters because syncMatches and cleanupStaleMatches reset the
                // counter while requests are still in flight; without it a late reply would take
                // it to -1.
                pendingCount = pendingCount>0?pendingCount-1:0;
                JSONArray dataArray = getDataArray(response, "users");
                try {
                    if (dataArray != null) {
                        JSONObject userObject = dataArray.getJSONObject(0);
                        ArrayList<UserProfile> newList;
                        matchLock.lock();
                        try {
                            // The copy is built in the same pass as the merge, under one lock
                            // hold, so the listener sees the update together with every other
                            // entry.
                            newList = new ArrayList(matchList.size());
                            for (UserProfile entry : matchList) {
                                if (entry.id.equals(userId)) {
                                    entry.fromJson(userObject);
                                }
                                newList.add(new UserProfile(entry));
                            }
                        } finally {
                            matchLock.unlock();
                        }
                        if (dataListener != null) {
                            dataListener.onMatchesChanged(newList);
                        }
                    }
                } catch (JSONException e) {
                }
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                pendingCount = pendingCount>0?pendingCount-1:0;
                e.printStackTrace();
            } //onFailure
        });
    }

    /**
     * Posts a message to one user; the reply is parsed and checked against the 201 "Created" form,
     * and no local state changes either way. filterMatches is the only caller shown.
     */
    private void sendMessage(final String userId, String message) {
        Request request = requestBuilder.buildMessageRequest(account, userId, location, message);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject body = parseBody(response);
                if (isCreatedResponse(body)) {
                }
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Asks the service to end the match, and on an OK reply removes every local entry whose id
     * equals the id of the first returned relationship, which is taken from the reply, not from
     * the argument. The listener then gets a copy of the whole list even if nothing was removed.
     */
    private void unmatchUser(final String userId) {
        Request request = requestBuilder.buildUnmatchRequest(account, userId,location);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONArray dataArray = getDataArray(response, "relationships");
                try {
                    if (dataArray != null) {
                        String localId = dataArray.getJSONObject(0).getString("id");
                        ArrayList<UserProfile> newList;
                        matchLock.lock();
                        try {
                            ListIterator<UserProfile> listIterator = matchList.listIterator();
                            while (listIterator.hasNext()) {
                                if (listIterator.next().id.equals(localId)) {
                                    listIterator.remove();
                                }
                            }
                            newList = copyMatches(matchList);
                        } finally {
                            matchLock.unlock();
                        }
                        if (dataListener != null) dataListener.onMatchesChanged(newList);
                    }
                } catch (JSONException e) {
                }
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends one like; enqueue returns at once, so cleanupRecommendations can call this while
     * holding recommendLock without waiting on the network. The reply does not change any local
     * state.
     */
    private void likeUser(String userId) {
        Request request = requestBuilder.buildLikeRequest(account, userId, location);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject body = parseBody(response);
                if (!isOkResponse(body)) {
                }
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Reads the device list and stores an owner id into account.userId. It runs at the end of
     * every onLoginSuccess, after the timers have started.
     */
    private void fetchDeviceOwner() {
        Request request = requestBuilder.buildDevicesRequest(account, location);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONArray dataArray = getDataArray(response, "devices");
                if (dataArray == null) return;
                try {
                    String ownerId = "";
                    // Keeps the first owner id of type "user" and ignores later differing ids. If
                    // none is found, account.userId becomes empty.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject entry = dataArray.getJSONObject(i);
                        JSONObject data = entry.optJSONObject("owner");
                        if (data.optString("type").equals("user")) {
                            String localId = data.optString("id");
                            if (!ownerId.equals("")) {
                                if (!ownerId.equals(localId)) {
                                }
                            } else {
                                ownerId = localId;
                            }
                        } //if/else
                    } //i for

                    account.userId = ownerId;
                } catch (JSONException e) {
                }
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Probes the token with a conversations request and picks the next step from the reply: a
     * top-level code 400 reports onNoCredentials; meta code 200 with "OK" counts as logged in;
     * otherwise an empty country code, number or password asks for login; otherwise a new token is
     * requested. An unreadable body or network failure does nothing beyond printing.
     */
    private void checkToken(final Context context) {
        Request request = requestBuilder.buildConversationsRequest(account, true, location);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject body = parseBody(response);
                if (body != null) {
                    if (body.optInt("code") == 400) {
                        if (accountListener != null) {
                            accountListener.onNoCredentials();
                        }
                    } else {
                        JSONObject meta = body.optJSONObject("meta");
                        if (meta != null && !((meta.optInt("code") != 200) ||
                                !meta.optString("message").equals("OK")))
                        {
                            // An empty object rather than null is passed, so onLoginSuccess still
                            // calls account.saveToken, with no token fields in it.
                            JSONObject jsonData = new JSONObject();
                            onLoginSuccess(jsonData, context);
                        } else if ((account.countryCode.length()==0) ||
                                (account.nationalNumber.length()==0) ||
                                (account.password.length()==0))
                        {
                            if (dataListener != null) {
                                dataListener.onLoginRequired();
                            }
                        } else {
                            refreshAccessToken(context);
                        }
                    }
                } //body
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Requests a new token with the stored credentials and no pass code. A reply with
     * "access_token" is a login; otherwise the "code" picks the callback: 40000 gives
     * onInvalidCode, 40008 and 40012 both give onRateLimited, 40022 starts logout, 40300 gives
     * onAccessDenied, and anything else, including a missing code, gives onUnknownError. A network
     * failure is only printed.
     */
    private void refreshAccessToken(final Context context) {
        Request request = requestBuilder.buildTokenRequest(account, true, null);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject body = parseBody(response);
                // A body that could not be read counts as one without a code.
                if (body == null) body = new JSONObject();
                if (body.has("access_token")) {
                    onLoginSuccess(body, context);
                } else {
                    switch (body.optInt("code")) {
                        case 40000:
                            if (accountListener != null) {
                                accountListener.onInvalidCode();
                            }
                            break;
                        case 40008:
                            if (accountListener != null) {
                                accountListener.onRateLimited();
                            }
                            break;
                        case 40012:
                            if (accountListener != null) {
                                accountListener.onRateLimited();
                            }
                            break;
                        case 40022:
                            // logout reports onLoggedOut from its own callback once its request
                            // completes.
                            logout();
                            break;
                        case 40300:
                            if (accountListener != null) {
                                accountListener.onAccessDenied();
                            }
                            break;
                        default:
                            if (accountListener != null) {
                                accountListener.onUnknownError();
                            }
                            break;
                    } //switch
                } //if/else
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on an OkHttp thread. The order is: store the token so that later requests built from
     * account use it, notify the listeners, restart the three timers, then look up the device
     * owner.
     */
    private void onLoginSuccess(JSONObject newData, Context context) {
        if (newData != null) account.saveToken(newData, context);

        if (accountListener != null) accountListener.onRestored();
        if (loginListener != null) loginListener.onAuthorized();
        if (dataListener != null) dataListener.onReset();

        // startTimers cancels the previous timers first, so repeated logins do not add extra
        // polling.
        startTimers(context);
        fetchDeviceOwner();
    }

    /**
     * Reloads every match whose data counts as stale, spacing the loads 50 ms apart on the main
     * looper, and then schedules saveState 60 s later. Ages are in seconds. Example: updated 2
     * days ago (172800 < 604800) and fetched 45 min ago (2700 > 1800) is reloaded; updated 30 days
     * ago and fetched 2 h ago (7200 s) fails all three age rules and is reloaded only if distance
     * is 0.
     */
    private void cleanupStaleMatches(final Context context) {
        Date currentTime = new Date();
        Integer staleCount = 0;
        int partialBad = 0;
        int pruneBad = 0;
        int ignoreBad = 0;
        int countBad = 0;

        matchLock.lock();
        try {
            pendingCount = 0;
            for (final UserProfile match : matchList) {
                // fetchedTime and updatedTime are read without null checks, so every entry,
                // placeholders included, must carry both.
                long fetchAge = (currentTime.getTime() - match.fetchedTime.getTime()) / 1000;
                long updateAge = (currentTime.getTime() - match.updatedTime.getTime()) / 1000;

                // Reload profiles whose data is too old for how recently they were updated.
                if (((updateAge < 7 * 24 * 60 * 60) && (30 * 60 < fetchAge)) ||
                        ((updateAge < 93 * 24 * 60 * 60) && (24 * 60 * 60 < fetchAge)) ||
                        (5 * 24 * 60 * 60 < fetchAge) || match.distance == 0)
                {
                    Handler handler = new Handler(context.getMainLooper());
                    // staleCount is raised after posting, so the first reload runs at once and the
                    // next ones at 50, 100 and so on.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadUser(match.id);
                        }
                    }, staleCount * 50);
                    staleCount++;

                    // Each reloaded entry falls into the first rule it meets, in the same order as
                    // the condition above; these tallies are local to this run.
                    if ((updateAge < 7 * 24 * 60 * 60) && (30 * 60 < fetchAge)) {
                        partialBad++;
                    } else if ((updateAge < 93 * 24 * 60 * 60) && (24 * 60 * 60 < fetchAge)) {
                        pruneBad++;
                    } else if (5 * 24 * 60 * 60 < fetchAge) {
                        ignoreBad++;
                    } else if (match.distance == 0) {
                        countBad++;
                    }
                } //if
            } //for entry
        } finally {
            matchLock.unlock();
        }

        // The count is reported only when more than 90 profiles were reloaded in this run.
        if ((90 < staleCount) && (dataListener != null)) {
            dataListener.onCountChanged(staleCount);
        }

        // A new one-shot Timer each run, so the save happens 60 s after the reloads were posted,
        // leaving most of them time to finish.
        Timer saveDelay = new Timer();
        saveDelay.schedule(new TimerTask() {
            @Override
            public void run() {
                saveState(context);
            }
        }, 60000);
    }

    /**
     * For each id other than "-1", an entry already in recommendList has its rank raised, and a
     * new id is added, built from its JSON. When the array was present, cleanupRecommendations
     * then likes or drops every entry; a failed reply skips that, and a JSONException stops the
     * pass there.
     */
    private void fetchRecommendations(final Context context) {
        Request request = requestBuilder.buildRecommendationsRequest(account, location);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONArray dataArray = getDataArray(response, "users");
                Integer entryCount = 0;
                try {
                    if (dataArray != null) {
                        entryCount = dataArray.length();
                        for (int i = 0; i < dataArray.length(); i++) {
                            String userId = dataArray.getJSONObject(i).getString("id");
                            if (userId.equals("-1")) continue;
                            Boolean matchExists = false;
                            recommendLock.lock();
                            try {
                                for (UserSummary existing : recommendList) {
                                    if (existing.id.equals(userId)) {
                                        // Rank rises each time the same id appears again while its
                                        // entry is still listed, which the like rule in
                                        // cleanupRecommendations reads.
                                        existing.rank++;
                                        matchExists = true;
                                        break;
                                    }
                                } //for index match
                            } finally {
                                recommendLock.unlock();
                            }

                            if (!matchExists) {
                                UserSummary entry = new UserSummary();
                                entry.fromJson(dataArray.getJSONObject(i));
                                recommendLock.lock();
                                try {
                                    recommendList.add(entry);
                                } finally {
                                    recommendLock.unlock();
                                }
                            }
                        } //for i

                        cleanupRecommendations(context);
                    } //dataArray
                } catch (JSONException e) {
                }
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * This empties recommendList. Every entry is removed, and entries meeting the condition are
     * liked first. For example, with minPrice 6 (likes remaining), an entry seen three times
     * (rank 3) is liked. With minPrice 5, an entry is liked only if radius is below 5.
     */
    private void cleanupRecommendations(Context context) {
        recommendLock.lock();
        try {
            ListIterator<UserSummary> listIterator = recommendList.listIterator();
            while (listIterator.hasNext()) {
                UserSummary entry = listIterator.next();
                if (((5 < autolikeData.minPrice) && (2 < entry.rank)) ||
                        (autolikeData.radius < autolikeData.minPrice))
                {
                    // likeUser only enqueues, so the lock is not held across the request; each
                    // like raises minRating by one.
                    likeUser(entry.id);
                    listIterator.remove();
                    // minRating counts the entries liked this way, and the saved settings keep
                    // the running total.
                    autolikeData.minRating++;
                }
                else {
                    listIterator.remove();
                }
            } //while
            // The listener receives the live autolikeData object, not a copy.
            if (dataListener != null) {
                dataListener.onAutolikeChanged(autolikeData);
            }
        } finally {
            recommendLock.unlock();
        }

        // Saved after the lock is released, so the minRating total survives a restart through
        // loadAutolikeData.
        saveAutolikeData(context);
    }

    /**
     * Replaces autolikeData with the stored copy when one exists and notifies the listener; with
     * no stored string the current object stays and no callback fires. A stored JSON null parses
     * to null and is replaced by defaults.
     */
    private void loadAutolikeData(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String savedData = prefs.getString("mAutolikeDataStruct", null);
        Type savedType = new TypeToken<FilterOptions>(){}.getType();

        if (savedData != null) {
            autolikeData = gson.fromJson(savedData, savedType);

            if (autolikeData == null) {
                autolikeData = new FilterOptions();
            }

            if (dataListener != null) {
                dataListener.onAutolikeChanged(autolikeData);
            }
        }
    }

    /**
     * apply writes the preferences asynchronously; any exception is logged under the tag
     * "IOException" and the settings stay only in memory.
     */
    public void saveAutolikeData(Context context) {
        try {
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(context).edit();
            Gson gson = new Gson();
            String jsonData = gson.toJson(autolikeData);
            editor.putString("mAutolikeDataStruct", jsonData);
            editor.apply();
        } catch (Exception e) {
            Log.e("IOException",e.getLocalizedMessage());
        }
    }

    /**
     * Clears the app's internal files directory from getFilesDir, not its cache directory.
     */
    private void clearCache(Context context) {
        File rootCacheDir = context.getFilesDir();
        deleteRecursive(rootCacheDir);
    }

    /**
     * Deletes files at every depth but keeps the directories themselves, including the root passed
     * in.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            } //child for
        } else {
            fileOrDirectory.delete();
        } //if/else
    }

    /**
     * Stores matchList and recommendList as JSON under their own keys, each serialized while its
     * lock is held, so no thread changes a list during serialization. restoreSession reads these
     * keys back.
     */
    private void saveState(Context context) {
        if (matchList != null) {
            matchLock.lock();
            try {
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(context).edit();
                Gson gson = new Gson();
                String jsonString = gson.toJson(matchList);
                editor.putString("putong_matches_all", jsonString);
                editor.apply();
            } catch (Exception e) {
                Log.e("IOException", e.getLocalizedMessage());
            } finally {
                matchLock.unlock();
            }
        }

        if (recommendList != null) {
            recommendLock.lock();
            try {
                SharedPreferences.Editor editor =
                        PreferenceManager.getDefaultSharedPreferences(context).edit();
                Gson gson = new Gson();
                String jsonString = gson.toJson(recommendList);
                editor.putString("putong_recos_all", jsonString);
                editor.apply();
            } catch (Exception e) {
                Log.e("IOException", e.getLocalizedMessage());
            } finally {
                recommendLock.unlock();
            }
        }

        if (saveListener != null) saveListener.onSaved();
    }

    /**
     * Selects matches whose four measures fall inside searchRange and returns their distances in
     * list order. Last active is whole weeks since updatedTime, time since match whole days since
     * createdTime, age as stored, distance in metres against a range in km. A maximum of exactly
     * 100 removes that upper bound. Selected entries can also be unmatched or messaged, each
     * action posted at selectedCount*200 ms. An exception is logged and the distances gathered so
     * far are returned.
     */
    public List<Integer> filterMatches(SearchRange searchRange,
                                       final boolean isOlderThanAll, final boolean showSent,
                                       final String customMessage, Context context)
    {
        List<Integer> selectedDistances = new ArrayList();

        if (matchList != null) {
            matchLock.lock();
            int selectedCount = 0;
            try {
                Date currentTimestamp = new Date();

                for (final UserProfile entry : matchList) {
                    // Integer division truncates: a match made 36 hours ago counts as 1 day, and
                    // one updated 13 days ago counts as 1 week.
                    int ratedTimeInDays = (int)((currentTimestamp.getTime()-entry.createdTime.getTime()) / (1000*60*60*24));
                    int aliveTimeInWeeks = (int)((currentTimestamp.getTime()-entry.updatedTime.getTime()) / (1000*60*60*24*7));
                    Boolean aliveCheck;
                    // Example: minLastActive 2 with maxLastActive 100 selects anything inactive
                    // for two weeks or more, however long.
                    if (searchRange.maxLastActive == 100) {
                        aliveCheck =
                                (searchRange.minLastActive <= aliveTimeInWeeks);
                    } else {
                        aliveCheck =
                                (searchRange.minLastActive <= aliveTimeInWeeks) &&
                                        (aliveTimeInWeeks <= searchRange.maxLastActive);
                    } //if/else

                    Boolean timeSinceMatchCheck;
                    if (searchRange.maxTimeSinceMatch == 100) {
                        timeSinceMatchCheck =
                                (searchRange.minTimeSinceMatch <= ratedTimeInDays);
                    } else {
                        timeSinceMatchCheck =
                                (searchRange.minTimeSinceMatch <= ratedTimeInDays) &&
                                        (ratedTimeInDays <= searchRange.maxTimeSinceMatch);
                    } //if/else

                    Boolean ageCheck;
                    if (searchRange.maxAge == 100) {
                        ageCheck =
                                (searchRange.minAge <= entry.age);
                    } else {
                        ageCheck =
                                (searchRange.minAge <= entry.age) &&
                                        (entry.age <= searchRange.maxAge);
                    } //if/else

                    // The distance range is in km and entry.distance in metres.
                    Boolean radiusCheck;
                    if (searchRange.maxDistance == 100) {
                        // Example: minDistance 2 and maxDistance 10 keep entries from 2000 m to
                        // 10000 m inclusive.
                        radiusCheck =
                                (searchRange.minDistance * 1000 <= entry.distance);
                    } else {
                        radiusCheck =
                                (searchRange.minDistance * 1000 <= entry.distance) &&
                                        (entry.distance <= searchRange.maxDistance * 1000);
                    } //if/else

                    if (!(timeSinceMatchCheck && aliveCheck && ageCheck && radiusCheck)) continue;

                    selectedCount++;
                    selectedDistances.add(entry.distance);
                    // The unmatch runs later on the main looper, after this method has released
                    // matchLock; its reply takes the lock again to remove the entry.
                    if (isOlderThanAll) {
                        final Handler handler = new Handler(context.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                unmatchUser(entry.id);
                            }
                        }, selectedCount*200);
                    } //if

                    // Messages use the same delay as the unmatch for the same entry, so the third
                    // selected entry gets both at 600 ms.
                    if (showSent && (customMessage != null)) {
                        final Handler handler = new Handler(context.getMainLooper());
                        handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        sendMessage(entry.id, customMessage);
                        }
                        }, selectedCount*200);
                    } //if
                } //entry for
            } catch (Exception e) {
                Log.e("IOException",e.getLocalizedMessage());
            } finally {
                matchLock.unlock();
            }
        } //if

        return selectedDistances;
    }

    /**
     * Sends the logout request for the current account; a network failure is only printed and no
     * callback fires.
     */
    public void logout() {
        Request request = requestBuilder.buildLogoutRequest(account);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject body = parseBody(response);
                // onLoggedOut fires for any response, whatever its code. Account data is not
                // cleared here.
                if (body != null && body.optString("code").equals("200")) {
                } //code

                if (accountListener != null) {
                    accountListener.onLoggedOut();
                } //if
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Loads the stored account. With an empty token it clears every list and the files directory
     * and asks for login. Otherwise it reports onRestored, replaces matchList and recommendList
     * with their saved copies when present, loads the auto-like settings and, unless the token
     * equals the literal "token", checks it with the service.
     */
    public void restoreSession(Context context) {
        Type savedType;
        account.load(context);

        if (account.userToken.length() == 0) {
            clearAll(context);
            if (dataListener != null) dataListener.onLoginRequired();
        } else {
            if (accountListener != null) accountListener.onRestored();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String jsonString;

            ArrayList<UserProfile> androidList;

            jsonString = prefs.getString("putong_matches_all",null);
            if (jsonString != null) {
                savedType = new TypeToken<ArrayList<UserProfile>>(){}.getType();
                matchLock.lock();
                try {
                    // The list object itself is replaced, so copies handed out earlier keep the
                    // old contents.
                    matchList = gson.fromJson(jsonString, savedType);
                    androidList = copyMatches(matchList);
                } finally {
                    matchLock.unlock();
                }
                if (dataListener != null) {
                    dataListener.onMatchesChanged(androidList);
                } //if
            }

            jsonString = prefs.getString("putong_recos_all",null);
            if (jsonString != null) {
                savedType = new TypeToken<ArrayList<UserSummary>>(){}.getType();
                recommendLock.lock();
                try {
                    recommendList = gson.fromJson(jsonString, savedType);
                } finally {
                    recommendLock.unlock();
                }
            }

            loadAutolikeData(context);

            // Checked last: a good token starts the timers, which work on the state restored
            // above.
            if (!account.userToken.equals("token")) {
                checkToken(context);
            }
        }
    }

    /**
     * Exchanges a pass code for a token. A reply with "access_token" is a login; otherwise 40000
     * gives onInvalidToken, 40008 and 40012 both give onTokenExpired, 40300 gives onForbidden and
     * any other code, including a missing one, gives onError. A network failure is only printed.
     */
    public void loginWithCode(String passCode, final Context context) {
        Request request = requestBuilder.buildTokenRequest(account, false, passCode);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject body = parseBody(response);
                // A body that could not be read counts as one without a code.
                if (body == null) body = new JSONObject();
                if (body.has("access_token")) {
                    onLoginSuccess(body, context);
                } else {
                    switch (body.optInt("code")) {
                        case 40000:
                            if (loginListener != null) {
                                loginListener.onInvalidToken();
                            }
                            break;
                        case 40008:
                            if (loginListener != null) {
                                loginListener.onTokenExpired();
                            }
                            break;
                        case 40012:
                            if (loginListener != null) {
                                loginListener.onTokenExpired();
                            }
                            break;
                        case 40300:
                            if (loginListener != null) {
                                loginListener.onForbidden();
                            }
                            break;
                        default:
                            if (loginListener != null) {
                                loginListener.onError();
                            }
                            break;
                    } //switch
                } //access_token
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The credentials are written into account before the request is built, so
     * buildRegisterRequest and a later refreshAccessToken both use them; they stay set whatever
     * the reply. A network failure reports onNetworkError.
     */
    public void registerAccount(String countryCode, String nationalNumber,
                                String secretPassword, final Context context)
    {
        account.countryCode = countryCode;
        account.nationalNumber = nationalNumber;
        account.password = secretPassword;

        Request request = requestBuilder.buildRegisterRequest(account);
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject data = parseBody(response);
                // 40011 reports a conflict and then requests a token with the stored credentials.
                // Any other code, or a body that could not be read, gives onNoCredentials.
                if (data != null && data.optInt("code") == 40011) {
                    if (accountListener != null) {
                        accountListener.onConflict();
                    }
                    refreshAccessToken(context);
                } else {
                    if (accountListener != null) {
                        accountListener.onNoCredentials();
                    } //if
                } //conflict
            } //onResponse

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (accountListener != null) accountListener.onNetworkError();
            } //onFailure
        });
    }

    /**
     * Only notifies; it makes no request and changes no state.
     */
    public void onTokenMissing() {
        if ((account.userToken.length()==0) && (dataListener != null)) {
            dataListener.onTokenMissingNotice();
        }
    }

    public void startTimers(final Context context) {
        // The task reads the public location field at each run, so a location set later applies
        // from the next poll.
        TimerTask pullEvents = new TimerTask() {
            @Override
            public void run() {
                loadConversations(context, location);
            }
        };
        // Conversations run every 120000 ms (2 min), auto-like every 300000 ms (5 min) and stale
        // cleanup every 1800000 ms (30 min). Each first runs after 1 ms. Every call replaces the
        // tasks of the call before.
        refreshTimer.cancel();
        cleanupTimer.cancel();
        likeTimer.cancel();
        refreshTimer = new Timer();
        cleanupTimer = new Timer();
        likeTimer = new Timer();
        Integer repeatMS = 1*60*1000*2;
        refreshTimer.schedule(pullEvents, 1, repeatMS);

        TimerTask autoLikeEvents = new TimerTask() {
            @Override
            public void run() {
                autoLikeIfEnabled(context);
            }
        };
        repeatMS = 1*60*1000*5;
        likeTimer.schedule(autoLikeEvents, 1, repeatMS);


        TimerTask cleanupRemoved = new TimerTask() {
            @Override
            public void run() {
                cleanupStaleMatches(context);
            }
        };
        repeatMS = 1*60*1000*30;
        cleanupTimer.schedule(cleanupRemoved, 1, repeatMS);
    }

    /**
     * useLocation acts as the on/off switch for auto-like; when it is false the timer task runs
     * but sends nothing.
     */
    public void autoLikeIfEnabled(Context context) {
        if (autolikeData.useLocation) {
            fetchRecommendations(context);
        }
    }

    /**
     * Clears the lists and files first, then the stored account, so the saveState inside clearAll
     * writes empty lists before the credentials go.
     */
    public void resetAll(Context context) {
        clearAll(context);
        account.clear(context);
    }

    /**
     * Each list is emptied under its own lock, one after another; the files directory is then
     * cleared, the empty lists are saved over the stored ones, and the listener gets an empty
     * list.
     */
    public void clearAll(Context context) {
        matchLock.lock();
        try {
            matchList.clear();
        } finally {
            matchLock.unlock();
        }
        passedLock.lock();
        try {
            passedList.clear();
        } finally {
            passedLock.unlock();
        }
        recommendLock.lock();
        try {
            recommendList.clear();
        } finally {
            recommendLock.unlock();
        }

        clearCache(context);
        saveState(context);
        if (dataListener != null) {
            dataListener.onMatchesChanged(new ArrayList(0));
        }
    }
}
