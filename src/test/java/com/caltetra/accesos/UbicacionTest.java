/*
 * Covers screens that read NFC tags or the event database, plus the service test screen. Tags
 * arrive as intents through newIntent, results are awaited with StandIns.waitFor while background
 * work runs, and rows are checked with standIns.query. The standIns and app fields and the text
 * helper come from ConStandIns. The last test sends a UDP datagram to AccesoServicio's port and
 * waits for PruebaServicio to log the message it receives through EventBus, then checks that
 * stopping and destroying close the socket and unregister the screen.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

/** Location, instant accreditation, statistics and the service test screen. */
@RunWith(RobolectricTestRunner.class)
public class UbicacionTest extends ConStandIns {

    @Test
    public void locationShowsTheClientsTable() {
        ActivityController<UbicacionActivity> c = Robolectric.buildActivity(UbicacionActivity.class).setup();
        // Tag 04 A1 resolves to PEREZ JUAN at Mesa 7; an unknown tag such as 01 shows "TAG NO
        // ENCONTRADO".
        c.newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        StandIns.waitFor(() -> text(c.get(), R.id.tagNombre).equals("PEREZ JUAN"));
        assertEquals("Ubicación: Mesa 7", text(c.get(), R.id.tagResultado));
        c.newIntent(StandIns.tag((byte) 0x01));
        StandIns.waitFor(() -> text(c.get(), R.id.tagNombre).equals("TAG NO ENCONTRADO"));
    }

    @Test
    public void instantAccreditationRecordsTheEntry() throws Exception {
        ActivityController<Instantanea> c = Robolectric.buildActivity(Instantanea.class).setup();
        c.newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        // The entry stamps Fecha_Proceso on item 1 of transaction 100 only; item 3 stays null.
        StandIns.waitFor(() -> text(c.get(), R.id.tagResultado).equals("Ingreso exitoso"));
        assertEquals("PEREZ JUAN", text(c.get(), R.id.tagNombre));
        assertNotNull(standIns.query("SELECT Fecha_Proceso FROM Cbtes_Items WHERE Id_Trans = 100 AND Item = 1"));
        assertNull(standIns.query("SELECT Fecha_Proceso FROM Cbtes_Items WHERE Id_Trans = 100 AND Item = 3"));
    }

    @Test
    public void statisticsCountTheEventsRows() throws Exception {
        // Both updates run before the activity is built, so its first query sees them. With item 1
        // of transactions 100 and 101 processed and 101 expired, the three rows read 3, 2 and 1.
        standIns.db.execute("UPDATE Cbtes_Items SET Fecha_Proceso = NOW() WHERE Id_Trans IN (100, 101) AND Item = 1;"
                + "UPDATE Cbtes_Items SET Fecha_Caducidad = NOW() WHERE Id_Trans = 101");
        EstadisticasActivity a = Robolectric.buildActivity(EstadisticasActivity.class).setup().get();
        ListView list = a.findViewById(R.id.statsList);
        StandIns.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("3", ((Stats) list.getAdapter().getItem(0)).getValor());
        assertEquals("2", ((Stats) list.getAdapter().getItem(1)).getValor());
        assertEquals("1", ((Stats) list.getAdapter().getItem(2)).getValor());
    }

    @Test
    public void serviceBringsDoorMessagesToTheTestScreen() throws Exception {
        // Logs are captured so that getLogsForTag can read the screen's messages.
        ShadowLog.setupLogging();
        ActivityController<PruebaServicio> screen = Robolectric.buildActivity(PruebaServicio.class).setup();
        PruebaServicio p = screen.get();
        p.findViewById(R.id.button1).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccesoServicio.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the service is built from the recorded intent
        // and started by hand.
        ServiceController<AccesoServicio> service = Robolectric.buildService(AccesoServicio.class, started).create().startCommand(0, 1);
        try (DatagramSocket s = new DatagramSocket()) {
            // A door message in the form the service expects: a type, two two-digit numbers and a
            // text.
            byte[] m = "MENSAJ 00 05 Bienvenido".getBytes();
            s.send(new DatagramPacket(m, m.length, InetAddress.getLoopbackAddress(), AccesoServicio.PORT));
        }
        // The screen logs under tag controlG when the event reaches it, which shows the message
        // went from the socket through the bus.
        StandIns.waitFor(() -> ShadowLog.getLogsForTag("controlG").stream()
                .anyMatch(l -> l.msg.equals("PruebaServicio onEvent:MENSAJ 00 05 Bienvenido")));

        // The system now lists the service as running, so the stop button stops it.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AccesoServicio.class);
        // The stop button acts only on a running service, so the activity manager is made to list
        // one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        p.findViewById(R.id.button2).performClick();
        assertEquals(AccesoServicio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service must close its datagram socket.
        assertTrue(service.get().socket.isClosed());
        screen.pause().stop().destroy();
        // Destroying the screen unregisters it from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(p));
    }
}
