/*
 * Runs the API-based access screens under Robolectric against the ApiStandIn built on the test
 * database. The tests check screen text, colours and the rows written back. setUp points the
 * preferences at the API's URL, and tearDown closes it. Each test builds its activities itself and
 * uses StandIns.waitFor for work that ends on other threads. The tests cover a tag read, a
 * document search, the white-list download with its offline use, and an unreachable API.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import standin.ApiStandIn;

/** Access through the web API stand-in, the client search and the white list. */
@RunWith(RobolectricTestRunner.class)
public class AccesoApiTest extends ConStandIns {
    private ApiStandIn api;

    @Before
    public void setUp() throws Exception {
        // The API works on the same database the assertions query, so what it writes can be read
        // back with standIns.query.
        api = new ApiStandIn(standIns.db, 0);
        // commit stores the URL and token before any activity built in the test reads them.
        settings().edit().putString("config_api_url", api.getUrl()).putString("config_api_token", "t").commit();
    }

    @After
    public void tearDown() throws Exception {
        api.close();
    }

    private android.content.SharedPreferences settings() {
        return app.getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);
    }

    private static int colour(Activity a) {
        // Reads the status view's background as a ColorDrawable. The tests compare it with the
        // granted colour, 0xFF558B2F, and the refusal colour, 0xFFDD2C00.
        return ((ColorDrawable) a.findViewById(R.id.statusTextView).getBackground()).getColor();
    }

    @Test
    public void knownTagPassesWithNameDataAndPhotoUnknownIsRefused() throws Exception {
        // A 20 by 20 bitmap compressed to JPEG gives client 10 a photo, so a granted read has an
        // image to show.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpg);
        try (java.sql.Connection c = standIns.db.connect();
             java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO Clientes_Fotos VALUES (10, 1, ?)")) {
            ps.setBytes(1, jpg.toByteArray());
            ps.executeUpdate();
        }
        ActivityController<AccesoActivityApi> c = Robolectric.buildActivity(AccesoActivityApi.class).setup();
        AccesoActivityApi a = c.get();
        // The tag is sent only after the screen shows controller 7, the same Id_Controlador that
        // the access row is checked against below.
        StandIns.waitFor(() -> text(a, R.id.serverTV).equals("Controlador: 7"));
        // The bytes 0x04 0xA1 give the credential number 1185, the Credencial_Nro queried below.
        c.newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        // Status, photo, extras and name arrive separately, so the wait covers all of them before
        // the assertions.
        StandIns.waitFor(() -> text(a, R.id.statusTextView).equals("Acceso permitido") && a.fotoIV.getDrawable() != null
                && text(a, R.id.adicionalesTV).length() > 0 && text(a, R.id.nombreTV).length() > 0);
        assertEquals(0xFF558B2F, colour(a));
        assertEquals("PEREZ JUAN", text(a, R.id.nombreTV));
        assertEquals("Menú vegetariano\nTraslado: sí", text(a, R.id.adicionalesTV));
        assertEquals("1", standIns.query("SELECT Flag_Habilitado FROM CD_Accesos WHERE Credencial_Nro = '1185' AND Id_Controlador = 7"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // Tiempo_Mensaje is 4
        // Once the message time has passed, the status text is cleared.
        assertEquals("", text(a, R.id.statusTextView));

        // The single byte 0x01 gives credential 1, which the API has no record of.
        c.newIntent(StandIns.tag((byte) 0x01));
        StandIns.waitFor(() -> text(a, R.id.statusTextView).equals("Credencial no registrada"));
        assertEquals(0xFFDD2C00, colour(a));
        // Every request went through one queue, with its four network threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count() <= 4);
    }

    @Test
    public void documentPickedInTheSearchIsRegistered() throws Exception {
        AccesoActivityApi a = Robolectric.buildActivity(AccesoActivityApi.class).setup().get();
        a.findViewById(R.id.buscarBtn).performClick();
        Intent toBuscar = shadowOf(a).getNextStartedActivityForResult().intent;
        BuscarActivity buscar = Robolectric.buildActivity(BuscarActivity.class, toBuscar).setup().get();
        ((EditText) buscar.findViewById(R.id.docNum)).setText("gom");
        buscar.findViewById(R.id.buscarBtn).performClick();
        ListView list = buscar.findViewById(R.id.simpleListView);
        // The search for "gom" has to return exactly one row before the first item is clicked.
        StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // Picking an item finishes the search and returns the document in the "documento" extra.
        assertTrue(buscar.isFinishing());
        Intent picked = shadowOf(buscar).getResultIntent();
        assertEquals("28999888", picked.getStringExtra("documento"));

        // The picked result is handed to the access screen as an OK result; the screen should
        // register document 28999888 and grant access to GOMEZ ANA.
        shadowOf(a).receiveResult(toBuscar, Activity.RESULT_OK, picked);
        StandIns.waitFor(() -> text(a, R.id.statusTextView).equals("Acceso permitido") && text(a, R.id.nombreTV).equals("GOMEZ ANA"));
        assertNotNull(standIns.query("SELECT Id FROM CD_Accesos WHERE Doc_Nro = '28999888' AND Id_Cliente = 11"));
    }

    @Test
    public void whiteListDownloadsAndThenPassesWithoutTheApi() throws Exception {
        AccesoActivityApi acceso = Robolectric.buildActivity(AccesoActivityApi.class).setup().get();
        acceso.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_lista_blanca));
        Intent toLista = shadowOf(acceso).getNextStartedActivity();
        AccesoListaBlanca lista = Robolectric.buildActivity(AccesoListaBlanca.class, toLista).setup().get();
        lista.findViewById(R.id.btnDownload).performClick();
        // The download has finished when the status starts with "Proceso Finalizado"; the list
        // then shows one record and a date.
        StandIns.waitFor(() -> text(lista, R.id.tvStatus).startsWith("Proceso Finalizado"));
        assertEquals("Cantidad de registros: 1", text(lista, R.id.tvListaCantidad));
        assertTrue(text(lista, R.id.tvListaFecha).matches("Fecha: \\d\\d/\\d\\d/\\d{4} .*"));
        // The switch sets config_lista_blanca_habilitado, which the access screen built below
        // reads.
        lista.findViewById(R.id.switch1).performClick();
        assertTrue(settings().getBoolean("config_lista_blanca_habilitado", false));

        api.close(); // the API is gone: a listed tag still passes
        AccesoActivityApi a = Robolectric.buildActivity(AccesoActivityApi.class).setup().get();
        // The assertions follow onNewIntent with no wait, so the white-list answer is expected to
        // be shown within that call, with "Bienvenido" and the granted colour.
        a.onNewIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        assertEquals("Bienvenido", text(a, R.id.statusTextView));
        assertEquals("PEREZ JUAN", text(a, R.id.nombreTV));
        assertEquals(0xFF558B2F, colour(a));
    }

    @Test
    public void unreachableApiShowsTheErrorOnTheWhiteListAndRefusesAccess() {
        // Closing the API first makes both the download and the access call fail.
        api.close();
        AccesoListaBlanca lista = Robolectric.buildActivity(AccesoListaBlanca.class).setup().get();
        lista.findViewById(R.id.btnDownload).performClick();
        StandIns.waitFor(() -> text(lista, R.id.tvStatus).startsWith("Se produjo un error:"));
        // After the error, the download button is enabled again so it can be retried.
        assertTrue(lista.findViewById(R.id.btnDownload).isEnabled());

        AccesoActivityApi a = Robolectric.buildActivity(AccesoActivityApi.class).setup().get();
        a.onNewIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        // This test never turns the white list on, so the tag read ends in "SIN CONEXION" with the
        // refusal colour.
        StandIns.waitFor(() -> text(a, R.id.statusTextView).equals("SIN CONEXION"));
        assertEquals(0xFFDD2C00, colour(a));
    }
}
