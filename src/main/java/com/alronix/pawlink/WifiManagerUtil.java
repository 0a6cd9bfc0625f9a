/*
 * Wraps WifiManager to answer questions about the current Wi-Fi link from a cached WifiInfo. The
 * cache is read at construction and refreshed only by getConnectionInfo, so getWifiStatus, getSSID
 * and getCurrentEncryptString all describe that snapshot. The encryption lookup matches the link
 * against the latest scan results and reduces the matched network's capability string to a short
 * security label.
 */
package com.alronix.pawlink;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's current Wi-Fi connection, as read at construction or at the last
 * getConnectionInfo().
 */
public class WifiManagerUtil {
    private final WifiManager mWifiManager;
    private WifiInfo mWifiInfo = null;

    public WifiManagerUtil(Context context) {
        // The application context keeps the WifiManager from holding on to an activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        getConnectionInfo();
    }

    // reads the connection again
    public WifiInfo getConnectionInfo() {
        // A missing WifiManager leaves the cache null, which the other methods treat as no
        // connection.
        mWifiInfo = (mWifiManager != null) ? mWifiManager.getConnectionInfo() : null;
        return mWifiInfo;
    }

    /**
     * True when Wi-Fi is on and the phone has finished joining a network.
     */
    public boolean getWifiStatus() {
        return mWifiManager != null && mWifiManager.isWifiEnabled()
                && mWifiInfo != null && mWifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
    }

    /**
     * The SSID without the quotes WifiInfo puts around it; null when there is none or Android
     * hides it ("<unknown ssid>").
     */
    public String getSSID() {
        String ssid = (mWifiInfo != null) ? mWifiInfo.getSSID() : null;
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            return null;
        }
        // Only a fully quoted name is unquoted: "\"Home\"" becomes "Home", while a lone "\"" of
        // length 1 is kept as it is.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The current network's security in the form smart config takes, the same strings as
     * WLANInfo.GetEncryptStr: "WPA2/AES", "WPA2/TKIP", "WPA/AES", "WPA/TKIP", "WEP" or "None".
     * It comes from the scan result with the current BSSID, else the first one with the current
     * SSID; "None" when no scan result matches.
     */
    public String getCurrentEncryptString() {
        String ssid = getSSID();
        String bssid = (mWifiInfo != null) ? mWifiInfo.getBSSID() : null;
        List<ScanResult> results = (mWifiManager != null) ? mWifiManager.getScanResults() : null;
        ScanResult found = null;
        if (results != null) {
            for (ScanResult result : results) {
                // A BSSID match is exact and ends the search. An SSID match is only remembered,
                // and the first one is kept; a later BSSID match can still replace it.
                if (bssid != null && bssid.equalsIgnoreCase(result.BSSID)) {
                    found = result;
                    break;
                }
                if (found == null && ssid != null && ssid.equals(result.SSID)) {
                    found = result;
                }
            }
        }
        return (found != null) ? getEncryptString(found.capabilities) : "None";
    }

    /**
     * capabilities looks like "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]". WPA2 (RSN) wins over WPA, and
     * within it CCMP gives AES, TKIP alone gives TKIP.
     */
    private static String getEncryptString(String capabilities) {
        if (capabilities == null) {
            return "None";
        }
        String wpa2 = null;
        String wpa = null;
        boolean wep = false;
        // Example: "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" splits into WPA-PSK-TKIP, WPA2-PSK-CCMP
        // and ESS, giving "WPA2/AES".
        for (String item : capabilities.split("\\]")) {
            item = item.replace("[", "");
            // WPA2 is tested before WPA because it also starts with WPA; only the first item of
            // each kind is kept.
            if (item.startsWith("WPA2") || item.startsWith("RSN")) {
                if (wpa2 == null) wpa2 = item;
            } else if (item.startsWith("WPA")) {
                if (wpa == null) wpa = item;
            } else if (item.startsWith("WEP")) {
                wep = true;
            }
        }
        if (wpa2 != null) {
            return "WPA2/" + getCipher(wpa2);
        }
        if (wpa != null) {
            return "WPA/" + getCipher(wpa);
        }
        return wep ? "WEP" : "None";
    }

    private static String getCipher(String item) {
        // Example: WPA-PSK-TKIP gives TKIP, and WPA2-PSK-CCMP+TKIP gives AES; an item naming
        // neither cipher also gives AES.
        return (item.contains("TKIP") && !item.contains("CCMP")) ? "TKIP" : "AES";
    }
}
