// Replacement for the Dropbox SDK's DbxRequestConfig (Dropbox can't be reached here): only holds
// the client id and the HTTP requestor; the local stand-in makes no network requests.
package com.dropbox.core;

import com.dropbox.core.http.OkHttp3Requestor;

public class DbxRequestConfig {
    private final String clientIdentifier;
    private final OkHttp3Requestor httpRequestor;

    private DbxRequestConfig(String clientIdentifier, OkHttp3Requestor httpRequestor) {
        this.clientIdentifier = clientIdentifier;
        this.httpRequestor = httpRequestor;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static class Builder {
        private final String clientIdentifier;
        private OkHttp3Requestor httpRequestor;

        private Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        public Builder withHttpRequestor(OkHttp3Requestor httpRequestor) {
            this.httpRequestor = httpRequestor;
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientIdentifier, httpRequestor);
        }
    }
}
