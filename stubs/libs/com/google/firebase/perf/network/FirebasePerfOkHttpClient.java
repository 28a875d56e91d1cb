// Stand-in for firebase-perf's FirebasePerfOkHttpClient (not served by any registry): no network
// tracing here, the OkHttp call is executed as is.
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}
