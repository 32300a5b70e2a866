/*
 * Reports whether the device is offline through the system ConnectivityManager: when there is no
 * active network, or it is not connected, isOffline returns true.
 */
package network

import android.content.Context
import android.net.ConnectivityManager

class NetworkMonitor(context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    fun isOffline() = connectivity.activeNetworkInfo?.isConnected != true
}
