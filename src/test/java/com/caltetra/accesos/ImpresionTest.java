/*
 * Tests the Bluetooth printing path. Blue saves a bonded device's address to the default
 * preferences. Impresion, started from the client screen, writes the client's lines to a
 * PrinterStandIn through the socket PrinterShadow backs. The printer and the socket are static
 * fields of PrinterShadow that the tests read across activities, and the printer's offline state
 * decides whether printing succeeds or reports the printer's status. Robolectric gives each test a
 * fresh application, so settings written in one test do not reach the next.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.PrinterStandIn;

/** Choosing the Bluetooth printer, and printing a client's credential on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterShadow.class)
public class ImpresionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package-name preferences file, read by the screens as their default settings.
     */
    private final SharedPreferences settings =
            app.getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);

    @Test
    public void blueSavesTheChosenPrinter() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // One bonded device on an enabled adapter gives Blue's list exactly one row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(PrinterTest.device()));
        Blue blue = Robolectric.buildActivity(Blue.class).setup().get();
        ListView list = blue.findViewById(R.id.ListView01);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the row saves the device's address and finishes the chooser.
        list.performItemClick(null, 0, 0);
        assertEquals("00:11:22:33:44:55", settings.getString("impresora_direccion", ""));
        assertTrue(blue.isFinishing());
    }

    @Test
    public void imprimirPrintsTheClientLines() throws Exception {
        // This class does not extend ConStandIns, so the database is created here and closed at
        // the end of the test.
        StandIns standIns = new StandIns(app);
        PrinterShadow.printer = new PrinterStandIn(161);
        // A printer address is set and the name option turned off, with system printing left
        // unset, so the print button starts Impresion.
        settings.edit().putString("impresora_direccion", "00:11:22:33:44:55").putBoolean("impresion_nombre", false).commit();
        Intent i = new Intent(app, ClienteActivity.class).putExtra("idcliente", 10).putExtra("idtrans", 100)
                .putExtra("item", 1).putExtra("apellido", "PEREZ").putExtra("nombre", "JUAN")
                .putExtra("empresa", "ACME S.A.").putExtra("documento", "30111222");
        ClienteActivity cliente = Robolectric.buildActivity(ClienteActivity.class, i).setup().get();
        cliente.findViewById(R.id.impresionBtn).performClick();
        Intent print = shadowOf(cliente).getNextStartedActivity();
        assertEquals(Impresion.class.getName(), print.getComponent().getClassName());

        Impresion impresion = Robolectric.buildActivity(Impresion.class, print).setup().get();
        TextView status = impresion.findViewById(R.id.impresionStatus);
        StandIns.waitFor(() -> "Impresión enviada.".equals(status.getText().toString()));
        // The received bytes are decoded as UTF-8, and each field must appear as a whole line
        // ending in a newline.
        String printed = new String(PrinterShadow.printer.printed(), "UTF-8");
        assertTrue(printed.contains("PEREZ\n"));
        assertTrue(printed.contains("ACME S.A.\n"));
        assertTrue(printed.contains("30111222\n"));
        // The socket is closed once the print has been sent.
        assertFalse(PrinterShadow.socket.isConnected());

        // An offline printer refuses, says why, and the link is closed all the same.
        PrinterShadow.printer.setOffline(PrinterStandIn.PAPER_END);
        // A second Impresion built from the same intent meets the paper-end state, shows the
        // printer's reason, and still closes the socket.
        Impresion refused = Robolectric.buildActivity(Impresion.class, print).setup().get();
        StandIns.waitFor(() -> "Paper end".equals(ConStandIns.text(refused, R.id.impresionStatus)));
        StandIns.waitFor(() -> !PrinterShadow.socket.isConnected());
        standIns.close();
    }

    @Test
    public void noPrinterChosenPrintsNothing() {
        // With only a surname in the intent and no printer address in the settings, Impresion
        // reports that no printer has been chosen.
        Impresion impresion = Robolectric.buildActivity(Impresion.class,
                new Intent(app, Impresion.class).putExtra("apellido", "PEREZ")).setup().get();
        StandIns.waitFor(() -> "No hay impresora seleccionada".equals(
                ((TextView) impresion.findViewById(R.id.impresionStatus)).getText().toString()));
    }
}
