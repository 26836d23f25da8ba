/*
 * Turns every broadcast it receives into one connected-or-not answer for the listener given at
 * construction. The intent's contents are ignored: the current active network is read instead, and
 * it counts as connected only when it exists and reports itself connected.
 */
package com.dradavex.lotterysambad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface NetworkChangeListener {
        void onNetworkChange(boolean isConnected);
    }

    private final NetworkChangeListener listener;

    public NetworkChangeReceiver(NetworkChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null here, which is passed on as offline rather than
        // dereferenced.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        listener.onNetworkChange(activeNetwork != null && activeNetwork.isConnected());
    }
}
