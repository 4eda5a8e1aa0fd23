/*
 * Reports whether Wi-Fi is switched on, looking the service up through the application context and
 * treating a missing WifiManager as off.
 */
package com.taltero.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;

class WifiHelper {

    static boolean isEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

}
