// Stand-in for Google Play services' GoogleApiClient (a sign-in service). A client managed by an
// activity (enableAutoManage) is connected as soon as it is built, as Play services does when the
// activity starts; connect() connects the others and tells their ConnectionCallbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient {
    private final Set<Api<?>> apis;
    private final ConnectionCallbacks callbacks;
    private boolean connected;

    private GoogleApiClient(Builder b) {
        apis = b.apis;
        callbacks = b.callbacks;
        // A client built with enableAutoManage counts as connected at once, and its
        // ConnectionCallbacks are never told, unlike Play services, which connects when the
        // activity starts and then calls onConnected.
        connected = b.autoManage;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public void connect() {
        connected = true;
        // onConnected runs at once, inside connect(); the real client returns first and connects
        // in the background.
        if (callbacks != null) callbacks.onConnected(null);
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasConnectedApi(Api<?> api) {
        return connected && apis.contains(api);
    }

    public static final class Builder {
        private final Set<Api<?>> apis = new HashSet<>();
        private ConnectionCallbacks callbacks;
        private boolean autoManage;

        public Builder(Context context) {
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // This replaces any callbacks added before; the real builder keeps every one.
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
