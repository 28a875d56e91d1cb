// Stand-in for firebase-perf's FirebasePerfUrlConnection (not served by any registry): no network
// tracing here, the calls go straight to the URL and its connection.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }
}
