// Replacement for the Dropbox SDK's OkHttp3Requestor (Dropbox can't be reached here): just holds
// the OkHttp client; the local stand-in never sends requests with it.
package com.dropbox.core.http;

import okhttp3.OkHttpClient;

public class OkHttp3Requestor {
    private final OkHttpClient client;

    public OkHttp3Requestor(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpClient defaultOkHttpClient() {
        return new OkHttpClient();
    }
}
