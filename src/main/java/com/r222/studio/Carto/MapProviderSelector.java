/*
 * Picks a map provider code, either from a stored manual choice or, when that is 0, from whether a
 * network country lookup reports China. The provider, the inChina flag and the last lookup
 * location are static, so every instance shares them. loadSettings restores them from the default
 * shared preferences. selectMapProvider answers from the cached flag when the new location is
 * within 10 km of the last lookup; otherwise it starts detectCountry and returns -1, and the
 * listener's onProviderReady tells the caller to ask again. saveSettings persists all three values
 * after a lookup or a manual change.
 */
package com.r222.studio.Carto;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MapProviderSelector {

    /**
     * 0 means automatic. selectMapProvider maps inChina to 2 and otherwise to 1; any other value
     * stored through setMapProvider is returned as it is.
     */
    private static int mapProvider = 0;
    private static boolean inChina = false;

    /**
     * An empty provider at 0,0 until loadSettings or a lookup moves it, so a first call far from
     * there starts a lookup.
     */
    private static Location lastLocation = new Location("");

    /**
     * Runs asynchronously. Only a body containing country_code changes inChina: "CN" sets it, any
     * other code clears it. After that the settings are saved and the listener is told. Parse
     * errors and failed lookups leave the previous value in place and tell the listener too.
     */
    private void detectCountry(final Context context) {
        // The system property "quavira.lookup" overrides the URL. The body is expected to be JSON
        // with a country_code field.
        String url = System.getProperty("quavira.lookup", "http://api.ipstack.com/check?access_key=YOUR_IPSTACK_ACCESS_KEY&fields=country_code");
        Request request = new Request.Builder().url(url).header("Content-Type", "application/json").build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                String responseStr = null;

                // Only a successful status is read; any other status just closes the response.
                if (response.isSuccessful()) {
                    try {
                        // OkHttp runs enqueue callbacks on a background thread, so onProviderReady
                        // is called off the main thread.
                        responseStr = response.body().string();
                        JSONObject location = new JSONObject(responseStr);
                        if (location.has("country_code")) {
                            if (location.optString("country_code").equals("CN")) {
                                inChina = true;
                            } else {
                                inChina = false;
                            }
                            saveSettings(context);
                            if (listener != null) {
                                listener.onProviderReady();
                            }
                        }
                    } catch (Exception exception) {
                        if (listener != null) listener.onProviderReady();
                    }
                }
                response.close();
            }

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (listener != null) listener.onProviderReady();
            }
        });
    }

    private void saveSettings(Context context) {
        try {
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefs.putInt("mMapProvider", mapProvider);
            prefs.putBoolean("mInChina", inChina);

            // Stored as floats, so the restored location keeps only about seven significant
            // digits, which is fine for the 10 km check.
            prefs.putFloat("ltemp", (float)lastLocation.getLatitude());
            prefs.putFloat("Ltemp", (float)lastLocation.getLongitude());

            // apply writes in the background. Any exception while editing is logged and the values
            // stay unsaved.
            prefs.apply();
        } catch (Exception exception) {
            Log.e("Exception", exception.getLocalizedMessage());
        }
    }

    public int getMapProvider() {
        return mapProvider;
    }

    public interface ProviderListener {
        void onProviderReady();
    }
    public ProviderListener listener;

    public int selectMapProvider(Context context, Location location) {
        // This local shadows the static field; -1 means no answer yet.
        int mapProvider = -1;

        if (this.mapProvider == 0) {
            // distanceTo is in metres. For example, a point 3 km from the last lookup reuses
            // inChina with no network call.
            if (lastLocation.distanceTo(location) < 10000) {
                mapProvider = inChina ? 2 : 1;
            } else {
                // Set before the lookup, so a second nearby call within 10 km returns the old
                // inChina value at once. It also means saveSettings stores the location that the
                // new answer belongs to.
                lastLocation = location;
                detectCountry(context);
            }
        } else {
            mapProvider = this.mapProvider;
        }
        return mapProvider;
    }

    public void loadSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The keys must match saveSettings. The defaults are automatic, not in China, and location
        // 0,0.
        mapProvider = prefs.getInt("mMapProvider", 0);
        inChina = prefs.getBoolean("mInChina", false);

        float latitude = prefs.getFloat("ltemp", 0);
        float longitude = prefs.getFloat("Ltemp", 0);

        lastLocation.setLatitude(latitude);
        lastLocation.setLongitude(longitude);
    }

    public void setMapProvider(Context context, int mapProvider) {
        // Saves only when the value changes, so picking the current choice again writes nothing.
        if (mapProvider != this.mapProvider) {
            this.mapProvider = mapProvider;
            saveSettings(context);
        }
    }

}
