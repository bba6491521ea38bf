/*
 * Holds one match with non-null defaults, fills it from a service user object and fetches its
 * pictures into app storage. fromJson builds pictureUrls and pictureNames in step, so index i of
 * one list always pairs with index i of the other. loadPicture relies on that pairing to save URL
 * i under name i. Downloads share one client and finish on its threads, writing a temporary file
 * that is renamed into place.
 */
package com.quavira.studio.Putong;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A match as the list shows it; distance is in metres. A placeholder that holds only an id has no
 * null field, so it can be listed, sorted, filtered and saved before its profile is loaded.
 */
public class UserProfile {
    /** One client for every picture download, so they share its threads and connections. */
    private static final OkHttpClient pictureClient = new OkHttpClient();

    public String id = "";
    public String name = "";
    public Integer age = 0;
    public Integer distance = 0;
    /**
     * new Date(0) is the epoch, the value every time field holds until a profile is parsed.
     */
    public Date createdTime = new Date(0);
    public Date updatedTime = new Date(0);
    public Date fetchedTime = new Date(0);
    public ArrayList<String> pictureUrls = new ArrayList<>();
    public ArrayList<String> pictureNames = new ArrayList<>();

    public UserProfile() {
    }

    /**
     * The two lists are copied, but the Date objects are shared with the other profile.
     */
    public UserProfile(UserProfile other) {
        id = other.id;
        name = other.name;
        age = other.age;
        distance = other.distance;
        createdTime = other.createdTime;
        updatedTime = other.updatedTime;
        fetchedTime = other.fetchedTime;
        pictureUrls = new ArrayList<>(other.pictureUrls);
        pictureNames = new ArrayList<>(other.pictureNames);
    }

    /**
     * Reads a user object of the service. Times are in milliseconds since 1970, and the profile
     * counts as fetched now. Each picture is cached under the user's id and the picture's name.
     */
    public void fromJson(JSONObject user) throws JSONException {
        id = user.getString("id");
        // Only id is required and a missing id throws; the opt calls give empty text and 0 for
        // missing keys.
        name = user.optString("name");
        age = user.optInt("age");
        distance = user.optInt("distance");
        createdTime = new Date(user.optLong("createdTime"));
        updatedTime = new Date(user.optLong("activeTime"));
        // fetchedTime is the device clock at parse time, not a value from the service.
        fetchedTime = new Date();

        // Fresh lists drop the pictures of any earlier parse, so a second fromJson never appends
        // duplicates.
        pictureUrls = new ArrayList<>();
        pictureNames = new ArrayList<>();
        JSONArray pictures = user.optJSONArray("pictures");
        // A missing pictures array leaves both lists empty; a picture without url throws and stops
        // the parse with the lists partly filled.
        for (int i = 0; pictures != null && i < pictures.length(); i++) {
            String url = pictures.getJSONObject(i).getString("url");
            pictureUrls.add(url);
            // The name is the id, an underscore and the text after the URL's last slash, so user
            // 42 with .../p/a.jpg gives 42_a.jpg. A URL without a slash uses the whole URL,
            // because lastIndexOf gives -1 and the substring starts at 0.
            pictureNames.add(id + "_" + url.substring(url.lastIndexOf('/') + 1));
        }
    }

    /**
     * Downloads picture i into the files folder under pictureNames[i]. The file appears whole, so
     * a reader never sees part of it.
     */
    public void loadPicture(Context context, int i) {
        // i must be a valid index into both lists; the file lands in getFilesDir().
        final File file = new File(context.getFilesDir(), pictureNames.get(i));
        Request request = new Request.Builder().url(pictureUrls.get(i)).build();
        pictureClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // A failed status closes the response to release the connection and writes
                // nothing.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                // Writing to name.part and renaming afterwards means the final name never points
                // at a half-written download.
                File part = new File(file.getPath() + ".part");
                try (ResponseBody body = response.body(); FileOutputStream out = new FileOutputStream(part)) {
                    // bytes() reads the whole picture into memory before writing it.
                    out.write(body.bytes());
                } catch (IOException exception) {
                    exception.printStackTrace();
                    // On a read or write error the final name is not created, though a .part file
                    // may remain.
                    return;
                }
                part.renameTo(file);
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                // Network failures are only printed; no retry is made.
                exception.printStackTrace();
            }
        });
    }
}
