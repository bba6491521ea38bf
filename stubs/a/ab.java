/*
 * Stand-in for the app's HTTP client: the body of a response, handing on to okhttp3 3.14.9. It can
 * be read once.
 */
package a;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ab {
    private final ResponseBody body;

    ab(ResponseBody body) {
        this.body = body;
    }

    /** The bytes as they came, still compressed if the service compressed them. */
    public byte[] d() throws IOException {
        return body.bytes();
    }

    /** The text. */
    public String e() throws IOException {
        return body.string();
    }
}
