// Stand-in for com.google.android.gms.common.api.GoogleApiClient (Google Play services base): holds
// the context and the APIs it was built with; an API is usable from connect() until disconnect().
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    private final Context context;
    private final Set<Api> apis;
    private boolean connected;

    GoogleApiClient(Context context, Set<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    /**
     * Connects at once and calls back nothing, unlike the real client, which connects
     * asynchronously and reports through ConnectionCallbacks.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public Context getContext() {
        return context;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    public static final class Builder {
        private final Context context;
        private final Set<Api> apis = new HashSet<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new HashSet<>(apis));
        }
    }
}
