/*
 * Stand-in for the app's HTTP client: a request (y) and its builder (y.a_2), handing on to
 * okhttp3 3.14.9.
 */
package a;

import okhttp3.Request;

public class y {
    final Request request;

    y(Request request) {
        this.request = request;
    }

    public static class a_2 {
        private final Request.Builder builder = new Request.Builder();

        /** The address. */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** Sets a header. */
        public a_2 b(String name, String value) {
            builder.header(name, value);
            return this;
        }

        /** The method and its body, for requests that send one. */
        public a_2 a(String method, z body) {
            builder.method(method, body.body);
            return this;
        }

        /** Builds the request. */
        public y a() {
            return new y(builder.build());
        }
    }
}
