/*
 * Reports whether the currently active network is Wi-Fi, Ethernet, or either one, asking
 * ConnectivityManager afresh on every call.
 */
package ua.com.gallatec.broadlinkclient.service;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkStateChecker {
    private final ConnectivityManager connectivityManager;

    public NetworkStateChecker(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    public final boolean isWifiConnected() {
        boolean connected = false;
        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        // With no active network, for example when offline, the answer is false.
        if (activeNetwork != null) {
            int type = activeNetwork.getType();
            if (ConnectivityManager.TYPE_WIFI == type) {
                connected = true;
            }
        }

        return connected;
    }

    public final boolean isEthernetConnected() {
        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && ConnectivityManager.TYPE_ETHERNET == activeNetwork.getType();
    }

    public final boolean isWifiOrEthernetConnected() {
        // Each side queries the active network separately, with Wi-Fi checked first, so the state
        // can change between the two checks.
        return this.isWifiConnected() || this.isEthernetConnected();
    }
}
