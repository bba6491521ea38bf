/*
 * Stand-in for the app's HTTP client: the headers of a response, handing on to okhttp3 3.14.9.
 */
package a;

import java.util.List;

import okhttp3.Headers;

public class s {
    private final Headers headers;

    s(Headers headers) {
        this.headers = headers;
    }

    /** Every value of the named header, none when it is missing. */
    public List<String> b(String name) {
        return headers.values(name);
    }
}
