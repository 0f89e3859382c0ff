/*
 * Runs the door-access screens against a DoorServerStandIn that shares the database ConStandIns
 * builds for each test. AccesoActivity is tested over UDP, and AccesoActivityTcp and
 * AccesoActivityTcpQR over TCP. Each test builds its own activity controller and keeps it in the
 * shared field, so tearDown can take the screen down before the door server closes. The shared
 * knownThenUnknownTag check feeds tags through newIntent and waits on the screen texts. The UDP
 * tests also read the activity's log view and count the process's open socket descriptors.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import standin.DoorServerStandIn;

/** Door access over UDP and TCP, against the door-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccesoPuertaTest extends ConStandIns {
    private DoorServerStandIn door;
    /**
     * Declared with a wildcard so it can hold controllers of AccesoActivity or its TCP subclasses;
     * every test must assign it, since tearDown dereferences it.
     */
    private ActivityController<? extends AccesoActivity> controller;

    @Before
    public void setUp() throws Exception {
        // JUnit runs the superclass's @Before first, so standIns.db already holds the sample data
        // this server reads.
        door = new DoorServerStandIn(standIns.db);
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes through pause, stop and destroy before the door server is closed.
        controller.pause().stop().destroy();
        door.close();
    }

    /** A known tag opens the door; after the message time an unknown one is only refused. */
    private void knownThenUnknownTag() {
        // Tags reach the running activity as new intents; the known tag must set both the welcome
        // text and the success status before the clock is moved on.
        AccesoActivity a = controller.get();
        controller.newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        StandIns.waitFor(() -> text(a, R.id.textMensaje).equals("Bienvenido PEREZ JUAN")
                && text(a, R.id.statusTextView).equals("INGRESO EXITOSO"));
        // Advancing the main looper's clock by six seconds lets the delayed reset run, after which
        // the message shows the idle text again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Esperando...", text(a, R.id.textMensaje));
        // The unknown tag changes only the message; the status line must be empty rather than keep
        // the earlier success text.
        controller.newIntent(StandIns.tag((byte) 0x01));
        StandIns.waitFor(() -> text(a, R.id.textMensaje).equals("Credencial desconocida"));
        assertEquals("", text(a, R.id.statusTextView));
    }

    @Test
    public void udpHeartbeatThenTags() {
        // setup() runs create, start and resume, and tags are sent only after the server line
        // reads connected.
        controller = Robolectric.buildActivity(AccesoActivity.class).setup();
        StandIns.waitFor(() -> text(controller.get(), R.id.serverTV).equals("Servidor: conectado"));
        knownThenUnknownTag();
    }

    /**
     * Counts this process's open sockets by listing /proc/self/fd and keeping links whose target
     * starts with socket:, so it needs that Linux directory; a descriptor that closes between
     * listing and reading throws and is counted as not a socket.
     */
    private static long sockets() throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return fds.filter(f -> {
                try {
                    return java.nio.file.Files.readSymbolicLink(f).toString().startsWith("socket:");
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Sends the text as one datagram to loopback port 10801, encoded with the platform default
     * charset.
     */
    private static void send(DatagramSocket from, String line) throws Exception {
        byte[] m = line.getBytes();
        from.send(new DatagramPacket(m, m.length, InetAddress.getLoopbackAddress(), 10801));
    }

    /** Heartbeats leave no socket open; another server's announcement and a short line change nothing. */
    @Test
    public void udpKeepsItsServerAndClosesItsSockets() throws Exception {
        controller = Robolectric.buildActivity(AccesoActivity.class).setup();
        AccesoActivity a = controller.get();
        StandIns.waitFor(() -> text(a, R.id.serverTV).equals("Servidor: conectado"));
        long before = sockets();
        for (int i = 0; i < 5; i++) {
            // Counts SERVER entries by splitting: a log holding SERVER twice splits into three
            // pieces, and the limit of -1 keeps a trailing empty piece, so a log ending in SERVER
            // still counts it.
            int answers = text(a, R.id.logTV).split("SERVER", -1).length;
            // Thirty seconds of main-looper time lets the next heartbeat go out; the wait then
            // needs more SERVER entries in the log than before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            StandIns.waitFor(() -> text(a, R.id.logTV).split("SERVER", -1).length > answers);
        }
        // Five rounds may leave at most one more socket than before them; one socket left open per
        // heartbeat would add five.
        assertTrue(sockets() <= before + 1);

        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
             DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            send(other, "SERVER 02:00:00:00:00:00 127.0.0.1 OTRO 127.0.0.2");
            send(server, "OK");
        }
        // The log opening with the last line sent shows the short line was received; afterwards
        // tags must behave as before and the server thread must still be alive.
        StandIns.waitFor(() -> text(a, R.id.logTV).startsWith("OK"));
        knownThenUnknownTag();
        assertTrue(a.serverThread.isAlive());
    }

    @Test
    public void tcpTags() {
        // Unlike the UDP tests, this test does not wait for a connected server line before sending
        // tags.
        controller = Robolectric.buildActivity(AccesoActivityTcp.class).setup();
        knownThenUnknownTag();
    }

    @Test
    public void tcpQrCode() {
        ActivityController<AccesoActivityTcpQR> c = Robolectric.buildActivity(AccesoActivityTcpQR.class).setup();
        controller = c;
        // The QR menu item must start QRActivity for a result; the started intent is kept so it
        // can be passed back to receiveResult.
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_qr));
        Intent toQr = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(QRActivity.class.getName(), toQr.getComponent().getClassName());
        // The reader covers the screen, which stops, then comes back with the code.
        c.pause().stop().restart();
        // The result is delivered before resume, matching Android's order of onActivityResult
        // before onResume; the qr extra is the document number of client 10, so it must produce
        // the same welcome as the known tag.
        shadowOf(c.get()).receiveResult(toQr, Activity.RESULT_OK, new Intent().putExtra("qr", "30111222"));
        c.resume();
        StandIns.waitFor(() -> text(c.get(), R.id.textMensaje).equals("Bienvenido PEREZ JUAN")
                && text(c.get(), R.id.statusTextView).equals("INGRESO EXITOSO"));
        // After the round trip the screen is still open and its server thread is still running.
        assertFalse(c.get().isFinishing());
        assertTrue(c.get().serverThread.isAlive());
    }
}
