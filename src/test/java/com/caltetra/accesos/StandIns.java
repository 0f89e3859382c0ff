package com.caltetra.accesos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import android.support.v4.content.FileProvider;

import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.Database;
import standin.SqlServerStandIn;

/** The stand-ins on loopback, with the sample event, and the settings that point the app at them. */
class StandIns {
    private static final AtomicInteger count = new AtomicInteger();
    final Database db;
    final SqlServerStandIn sql;

    StandIns(Context context) throws Exception {
        // The app runs on an NFC phone.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // On Wi-Fi, whose address is the loopback one, where the stand-ins are.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        db = new Database("test" + count.incrementAndGet()).sample();
        sql = new SqlServerStandIn(db, 0).start();
        context.getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE).edit()
                .putInt("ini", 1)
                .putString("config_ip_servidor", "127.0.0.1")
                .putString("config_puerto_servidor", String.valueOf(sql.getPort()))
                .putString("config_db", "Clever_Base")
                .putString("config_db_instancia", "")
                .putString("config_db_usuario", "sa")
                .putString("config_db_password", "sa")
                .putString("config_id_evento", "102")
                .putString("config_id_subevento", "0")
                .putString("config_ip_accesos", "127.0.0.1")
                .commit();
    }

    void close() throws Exception {
        sql.close();
    }

    /** The first column of the first row, or null. */
    String query(String sql) throws Exception {
        try (Connection c = db.connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** FileProvider keeps the roots of the first app it saw; each test has a new app with new folders. */
    static void newFileProviderRoots() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /** An NFC tag read, as the foreground dispatch delivers it. */
    static Intent tag(byte... id) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** Runs the main looper until the condition holds, while the app's background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("condition not met in time");
    }
}
