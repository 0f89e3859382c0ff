package com.caltetra.accesos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.util.Log;

import java.math.BigInteger;

/**
 * Helpers shared by the screens: the device's Wi-Fi MAC and IPv4 address, the fixed-width form of
 * an address that the access server expects, and the NFC tag conversions.
 */
public class Util {

    /** The Wi-Fi MAC address, "aa:bb:cc:dd:ee:ff", or "" when there is no Wi-Fi. */
    public static String getMacAddr(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception ex) {
            Log.d("controlG", "getMacAddr: " + ex);
            return "";
        }
    }

    /** The Wi-Fi IPv4 address as "a.b.c.d", or null when not connected. */
    public static String wifiIpAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            int ip = info.getIpAddress();
            if (ip == 0) return null;
            // WifiInfo keeps the address with its first byte lowest.
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
        } catch (Exception ex) {
            Log.d("controlG", "wifiIpAddress: " + ex);
            return null;
        }
    }

    /** "192.168.1.5" gives "192.168.001.005"; anything that is not four parts comes back as it is. */
    public static String changeIPNum(String ip) {
        if (ip == null) return "";
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) return ip;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) out.append('.');
            out.append(String.format("%03d", Integer.parseInt(parts[i])));
        }
        return out.toString();
    }

    /** The tag's hex UID read as one unsigned decimal number: "04A1" gives "1185". */
    public static String convertTag(String tagHex) {
        if (tagHex == null || tagHex.isEmpty()) return "";
        return new BigInteger(tagHex, 16).toString();
    }

    /** Two uppercase hex digits per byte: {0x04, 0xA1} gives "04A1". */
    public static String ByteArrayToHexString(byte[] inarray) {
        StringBuilder out = new StringBuilder();
        for (byte b : inarray) {
            out.append(String.format("%02X", b & 0xff));
        }
        return out.toString();
    }

    /** Turns the foreground dispatch of NFC tag reads to the activity on or off, where there is NFC. */
    public static void nfcForeground(Activity activity, boolean on) {
        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
            if (!on) {
                nfc.disableForegroundDispatch(activity);
                return;
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                    new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfc.enableForegroundDispatch(activity, pendingIntent,
                    new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) }, null);
        } catch (Exception e) {
            Log.d("controlG", "NFC: " + e);
        }
    }
}
