/*
 * Stand-in for the app's HTTP client: the callback of a call (okhttp3's Callback).
 */
package a;

import java.io.IOException;

public interface f {
    /** The service answered. */
    void a(e call, aa response);

    /** The request failed before an answer came. */
    void a(e call, IOException exception);
}
