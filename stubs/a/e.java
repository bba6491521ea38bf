/*
 * Stand-in for the app's HTTP client: a call, handing on to okhttp3 3.14.9. The callback runs on
 * the client's own thread, and the response is closed once it returns.
 */
package a;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e {
    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /** Sends the request; the answer or the failure goes to the callback. */
    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException exception) {
                callback.a(e.this, exception);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    callback.a(e.this, new aa(response));
                } finally {
                    response.close();
                }
            }
        });
    }
}
