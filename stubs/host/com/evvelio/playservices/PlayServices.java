/*
 * Stand-in for Google Play services, the device's own service, which is not on this host. It answers
 * as a device with Play services would: the availability check succeeds, GoogleApiClient connects,
 * and the geofences that the app adds and removes are recorded here. The client libraries the app
 * calls stay the real ones; these Robolectric shadows (registered in robolectric.properties) take
 * the place of the service behind them, for the start and the tests only.
 */
package com.evvelio.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric shadows that make the host answer as a device with Play services does. Built clients
 * are ConnectedClient instances, and geofence add and remove calls edit the static geofences map
 * and geofencePendingIntent. Because these are static, they carry over from test to test unless a
 * test clears them.
 */
public final class PlayServices {

    /** The geofences registered with the service, by request id, with the intent they report to. */
    public static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    public static PendingIntent geofencePendingIntent;

    private PlayServices() {
    }

    @Implements(GooglePlayServicesUtil.class)
    public static class ShadowGooglePlayServicesUtil {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The builder hands out a client that connects as soon as the service is asked. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowGoogleApiClientBuilder {
        @RealObject
        GoogleApiClient.Builder realBuilder;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return realBuilder;
        }

        @Implementation
        protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
            // The failure listener is dropped, unlike the real builder, which registers it;
            // ConnectedClient never fails to connect.
            return realBuilder;
        }

        @Implementation
        protected GoogleApiClient build() {
            return new ConnectedClient(callbacks);
        }
    }

    /** GeofencingApi: records what is added and removed and answers with success. */
    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class ShadowGeofencingApi {
        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.getGeofences()) {
                geofences.put(geofence.getRequestId(), geofence);
            }
            geofencePendingIntent = intent;
            // Always succeeds at once, unlike Play services, which can answer with a geofence
            // error status.
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
            for (String id : requestIds) {
                geofences.remove(id);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    static final class ConnectedClient extends GoogleApiClient {
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        ConnectedClient(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                }
            });
        }

        @Override
        public ConnectionResult blockingConnect() {
            connected = true;
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, java.util.concurrent.TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public boolean hasConnectedApi(com.google.android.gms.common.api.Api<?> api) {
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(com.google.android.gms.common.api.Api<?> api) {
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) {
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Always false, even while the connect posted above is still queued; the real client
            // reports true in that window.
            return false;
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, java.io.FileDescriptor fd, java.io.PrintWriter writer, String[] args) {
        }
    }
}
