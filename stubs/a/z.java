/*
 * Stand-in for the app's HTTP client: a request body, handing on to okhttp3 3.14.9.
 */
package a;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class z {
    final RequestBody body;

    private z(RequestBody body) {
        this.body = body;
    }

    /** A JSON body. */
    public static z a(String json) {
        return new z(RequestBody.create(MediaType.get("application/json; charset=utf-8"), json));
    }
}
