/*
 * Drives the home screen through one long test: building MainActivity writes the first-run
 * defaults to the default shared preferences, then each button, drawer item and the settings menu
 * entry is checked by the class name of the activity it starts. The opened helper takes the next
 * started intent from the activity's shadow, so every action is followed by exactly one check.
 * Later steps change conexion_modo and cycle the controller through pause and resume, because the
 * screen picks its access screen from that key when it resumes.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The home screen: first-run defaults, the six buttons, the drawer and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Consumes the next started intent and returns its short class name, such as
     * ".AcreditaActivity". If the click started nothing, the intent is null and getComponent
     * throws, which also fails the test.
     */
    private static String opened(MainActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void firstRunDefaultsButtonsDrawerAndMenuOpenTheirScreens() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);
        // These values come from the first-run setup, since nothing here writes them before setup;
        // ini 1 marks that setup as done.
        assertEquals(1, settings.getInt("ini", 0));
        assertEquals("1", settings.getString("conexion_modo", ""));
        assertEquals("Clever_Base", settings.getString("config_db", ""));

        // Parallel arrays: button i must open screens[i]. With the default conexion_modo "1",
        // ssbtn2 leads to AccesoActivityApi.
        int[] buttons = { R.id.ssbtn, R.id.ssbtn2, R.id.ssbtn3, R.id.ssbtn4, R.id.ssbtn5, R.id.ssbtn12 };
        String[] screens = { ".AcreditaActivity", ".AccesoActivityApi", ".UbicacionActivity", ".Instantanea",
                ".EstadisticasActivity", ".AccesoActivityTcpQR" };
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], opened(a));
        }

        int[] items = { R.id.nav_acreditaciones, R.id.nav_ubicacion, R.id.nav_acredins, R.id.nav_impresion,
                R.id.nav_estadisticas, R.id.nav_configuracion };
        String[] itemScreens = { ".AcreditaActivity", ".UbicacionActivity", ".Instantanea", ".Blue",
                ".EstadisticasActivity", ".SettingsActivity" };
        // Drawer items are taken from the NavigationView menu and handed straight to the selection
        // handler instead of being clicked.
        NavigationView nav = a.findViewById(R.id.nav_view);
        for (int i = 0; i < items.length; i++) {
            a.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            assertEquals(itemScreens[i], opened(a));
        }
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(".SettingsActivity", opened(a));

        // The access button and item follow conexion_modo, read again on resume.
        settings.edit().putString("conexion_modo", "2").commit();
        // Without the pause and resume the activity would keep the old mode. With "2", ssbtn2
        // opens AccesoActivityTcp; with "3", the nav_acceso item opens AccesoActivity.
        c.pause().resume();
        a.findViewById(R.id.ssbtn2).performClick();
        assertEquals(".AccesoActivityTcp", opened(a));
        settings.edit().putString("conexion_modo", "3").commit();
        c.pause().resume();
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_acceso));
        assertEquals(".AccesoActivity", opened(a));

        // So it is with NFC turned off.
        settings.edit().putBoolean("modo_nfc", false).commit();
        // A second activity is built with modo_nfc false. Its mode is changed only after setup, so
        // only the re-read on resume can pick AccesoActivityTcp.
        ActivityController<MainActivity> sinNfc = Robolectric.buildActivity(MainActivity.class).setup();
        settings.edit().putString("conexion_modo", "2").commit();
        sinNfc.pause().resume();
        sinNfc.get().findViewById(R.id.ssbtn2).performClick();
        assertEquals(".AccesoActivityTcp", opened(sinNfc.get()));

        // nav_salir finishes the activity instead of starting another.
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_salir));
        assertTrue(a.isFinishing());
    }
}
