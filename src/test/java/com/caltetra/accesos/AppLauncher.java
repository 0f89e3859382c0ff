/*
 * Starts the database, the web API object and the door server on loopback, points the API URL
 * setting at the API, and pairs a Bluetooth printer whose socket PrinterShadow backs. It then
 * opens MainActivity, prints every visible non-empty text and saves a 1080 by 1920 screenshot.
 * Next it opens the navigation drawer, prints the menu titles and saves a second screenshot. The
 * door server, API and database are closed at the end in reverse order of creation.
 */
package com.caltetra.accesos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import standin.ApiStandIn;
import standin.DoorServerStandIn;
import standin.PrinterStandIn;

/**
 * The start: the stand-ins on loopback and a paired Bluetooth printer, the settings pointed at
 * them, MainActivity under Robolectric. It prints what the home screen shows and writes
 * target/home.png and target/home-drawer.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterShadow.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        StandIns standIns = new StandIns(RuntimeEnvironment.getApplication());
        ApiStandIn api = new ApiStandIn(standIns.db, 0);
        DoorServerStandIn door = new DoorServerStandIn(standIns.db);
        // The package-name preferences file is the one default shared preferences use, and mode 0
        // is MODE_PRIVATE; commit writes synchronously, so the URL is in place before the activity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.caltetra.accesos_preferences", 0).edit()
                .putString("config_api_url", api.getUrl()).commit();
        System.out.println("SQL Server stand-in on 127.0.0.1:" + standIns.sql.getPort());
        System.out.println("web API stand-in at " + api.getUrl());
        System.out.println("door-access stand-in on 127.0.0.1:" + DoorServerStandIn.PORT);
        // Bluetooth on, with one paired printer: the printer stand-in behind its socket.
        PrinterShadow.printer = new PrinterStandIn(161);
        BluetoothDevice printer = PrinterTest.device();
        shadowOf(printer).setName("Impresora CUSTOM");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on and reports this device as its only bonded device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        System.out.println("printer stand-in paired as " + printer.getName() + " " + printer.getAddress());
        // visible() attaches the window so the decor view can be measured and drawn; idle then
        // runs the tasks posted to the main looper before anything is read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        print(root);
        shoot(root, "target/home.png");
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is fully open once the looper
        // idles.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        NavigationView nav = a.findViewById(R.id.nav_view);
        for (int i = 0; i < nav.getMenu().size(); i++) System.out.println("menu: " + nav.getMenu().getItem(i).getTitle());
        shoot(root, "target/home-drawer.png");
        door.close();
        api.close();
        standIns.close();
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE cuts off its whole subtree, and
     * text views with empty text print nothing.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Measures and lays out the root at exactly 1080 by 1920 pixels, draws it into a bitmap of
     * that size and writes it as a PNG, a lossless format that ignores the quality value; the path
     * is relative to the working directory, and the file stream throws if the target directory is
     * missing.
     */
    private static void shoot(View root, String path) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);
    }
}
