/*
 * Checks the preference screen: each key in KEYS must be found, a change made through a
 * ListPreference lands in the default shared preferences and is picked up by MainActivity on
 * resume, and two DListPref lists are filled from the database. The home activity is built before
 * the settings screen so that resuming it shows the changed mode.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The settings screen: every key, a change that the screens read, the database's lists. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every key here must exist on the screen; the key is the assertion message, so a missing
     * preference is reported by name.
     */
    private static final String[] KEYS = { "conexion_modo", "config_ip_servidor", "config_puerto_servidor", "config_db",
            "config_db_instancia", "config_db_usuario", "config_db_password", "config_id_evento", "config_id_subevento",
            "config_ip_accesos", "config_api_url", "config_api_token", "config_tiempo_mensaje", "config_rotacion_camara",
            "flag_permite_paso", "config_lista_blanca_habilitado", "modo_nfc", "modo_nfc_simula", "modo_debug", "modo_tcp",
            "impresion_sistema", "impresion_apellido", "impresion_nombre", "impresion_empresa", "impresora_sistema",
            "etiqueta_sistema" };

    @Test
    public void everyKeyIsListedAndAChangeIsReadByTheHomeScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : KEYS) assertNotNull(key, s.findPreference(key));
        // The default server address shown by the screen.
        assertEquals("192.168.1.1", ((EditTextPreference) s.findPreference("config_ip_servidor")).getText());
        ((ListPreference) s.findPreference("conexion_modo")).setValue("3");
        assertEquals("3", app.getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE)
                .getString("conexion_modo", ""));
        // After the resume, mode "3" makes ssbtn2 open AccesoActivity.
        controller.pause().resume();
        ((ImageButton) home.findViewById(R.id.ssbtn2)).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AccesoActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void printerAndLabelListsComeFromTheDatabase() throws Exception {
        StandIns standIns = new StandIns(app);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DListPref impresora = (DListPref) s.findPreference("impresora_sistema");
        // showDialog is protected, so it is called by reflection with a null Bundle; the lists are
        // checked only after it runs.
        ReflectionHelpers.callInstanceMethod(impresora, "showDialog", ClassParameter.from(Bundle.class, null));
        // Printer names and their ids as values, followed by the label codes used as values.
        assertArrayEquals(new CharSequence[] { "Recepción", "Salón" }, impresora.getEntries());
        assertArrayEquals(new CharSequence[] { "1", "2" }, impresora.getEntryValues());
        DListPref etiqueta = (DListPref) s.findPreference("etiqueta_sistema");
        ReflectionHelpers.callInstanceMethod(etiqueta, "showDialog", ClassParameter.from(Bundle.class, null));
        assertArrayEquals(new CharSequence[] { "CRED", "VIP" }, etiqueta.getEntryValues());
        standIns.close();
    }
}
