/*
 * Stand-in for the app's HTTP client as its code calls it (package a, v is the client), handing
 * every call on to okhttp3 3.14.9.
 */
package a;

import okhttp3.OkHttpClient;

public class v {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Gives a call for the request; e.a(f) sends it. */
    public e a(y request) {
        return new e(CLIENT.newCall(request.request));
    }
}
