/*
 * Stand-in for the app's HTTP client: a response, handing on to okhttp3 3.14.9.
 */
package a;

import okhttp3.Response;

public class aa {
    private final Response response;

    aa(Response response) {
        this.response = response;
    }

    /** True for a 2xx status. */
    public boolean d() {
        return response.isSuccessful();
    }

    /** The headers. */
    public s g() {
        return new s(response.headers());
    }

    /** The body. */
    public ab h() {
        return new ab(response.body());
    }
}
