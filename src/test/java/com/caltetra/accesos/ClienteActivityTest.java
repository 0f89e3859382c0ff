/*
 * Opens ClienteActivity with a client id, transaction id, item and names in the intent, then
 * checks what it loads and writes in the SQL Server database ConStandIns rebuilds for each test.
 * The tests cover loading, tag assignment, entry and exit dates, system printing, editing through
 * ClienteModificar, and photos. They act by clicking the screen's buttons or delivering tags and
 * camera results, then poll the screen or query the tables until the background work shows. Most
 * tests wait for a loaded-state signal, such as a button label, before acting, because the screen
 * fills from the database after setup returns.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The client screen's jobs on the SQL Server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClienteActivityTest extends ConStandIns {

    /**
     * Builds the intent the client screen reads, with item 1, first name X and document 1, and
     * runs it through create, start and resume; returning the controller lets callers deliver tags
     * or pause and resume later.
     */
    static ActivityController<ClienteActivity> open(int idcliente, int idtrans, String apellido) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ClienteActivity.class)
                .putExtra("idcliente", idcliente).putExtra("idtrans", idtrans).putExtra("item", 1)
                .putExtra("apellido", apellido).putExtra("nombre", "X").putExtra("documento", "1");
        return Robolectric.buildActivity(ClienteActivity.class, i).setup();
    }

    @Test
    public void loadShowsTagRoomTableExtraDataAndColour() {
        ClienteActivity a = open(10, 100, "PEREZ").get();
        // A non-empty extra-data field marks the load as shown before the other fields are read.
        StandIns.waitFor(() -> text(a, R.id.adicionalesTV).length() > 0);
        assertEquals("Habilitado", text(a, R.id.tagStatus));
        assertEquals("CANCELAR TAG", text(a, R.id.habilitarBtn));
        assertEquals("CONFIRMAR INGRESO", text(a, R.id.ingresoBtn));
        assertEquals("Hotel: Hotel Central", text(a, R.id.hotelTV));
        assertEquals("Habitacion: 101", text(a, R.id.habitacionTV));
        assertEquals("Ubicación: Mesa 7", text(a, R.id.ubicacionTV));
        // The extra-data entries are joined with a newline.
        assertEquals("Menú vegetariano\nTraslado: sí", text(a, R.id.adicionalesTV));
        // The colour is compared as an ARGB int with full alpha.
        assertEquals(0xFF1565C0, ((ColorDrawable) a.findViewById(R.id.colorCredencial).getBackground()).getColor());
    }

    @Test
    public void loadWithoutNfcOrExtraDataStillShowsTheColour() {
        // NFC is turned off in both places the platform reports it: the adapter shadow and the
        // package manager's feature list.
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, false);
        ActivityController<ClienteActivity> c = open(11, 101, "GOMEZ");
        ClienteActivity a = c.get();
        // The colour still arrives without NFC, and the final pause and resume must also run
        // without an adapter.
        StandIns.waitFor(() -> ((ColorDrawable) a.findViewById(R.id.colorCredencial).getBackground()).getColor() == 0xFFC62828);
        assertEquals("", text(a, R.id.adicionalesTV));
        c.pause().resume();
    }

    @Test
    public void tagHeldByAnotherClientIsRefusedAndAFreeOneAssigned() throws Exception {
        ActivityController<ClienteActivity> c = open(11, 101, "GOMEZ");
        ClienteActivity a = c.get();
        Button habilitar = a.findViewById(R.id.habilitarBtn);
        // Client 11 starts with the enable label; the tag is delivered after the click.
        StandIns.waitFor(() -> "HABILITAR TAG".equals(habilitar.getText().toString()));
        habilitar.performClick();
        // This tag already belongs to client 10, so it is refused and client 11's credential
        // column stays empty.
        c.newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        StandIns.waitFor(() -> "Error - Ya utilizado".equals(text(a, R.id.tagStatus)));
        assertEquals("", standIns.query("SELECT Credencial_Nro FROM Clientes WHERE Id_Cliente = 11"));

        habilitar.performClick();
        // A tag held by no client is accepted and stored as credential number 2571, and the button
        // switches back to the cancel label.
        c.newIntent(StandIns.tag((byte) 0x0A, (byte) 0x0B));
        StandIns.waitFor(() -> "Tag exitoso".equals(text(a, R.id.tagStatus)));
        assertEquals("2571", standIns.query("SELECT Credencial_Nro FROM Clientes WHERE Id_Cliente = 11"));
        StandIns.waitFor(() -> "CANCELAR TAG".equals(habilitar.getText().toString()));
    }

    @Test
    public void entryAndExitSetAndClearTheirDates() throws Exception {
        ClienteActivity a = open(11, 101, "GOMEZ").get();
        Button ingreso = a.findViewById(R.id.ingresoBtn), egreso = a.findViewById(R.id.egresoBtn);
        // The exit label marks the load as done before entry is clicked.
        StandIns.waitFor(() -> "CONFIRMAR EGRESO".equals(egreso.getText().toString()));
        ingreso.performClick();
        // Both the new label and an enabled button are awaited before the date is queried.
        StandIns.waitFor(() -> "CANCELAR INGRESO".equals(ingreso.getText().toString()) && ingreso.isEnabled());
        assertNotNull(standIns.query("SELECT Fecha_Proceso FROM Cbtes_Items WHERE Id_Trans = 101"));
        egreso.performClick();
        StandIns.waitFor(() -> "CANCELAR EGRESO".equals(egreso.getText().toString()) && egreso.isEnabled());
        assertNotNull(standIns.query("SELECT Fecha_Caducidad FROM Cbtes_Items WHERE Id_Trans = 101"));

        // Cancelling the entry asks first, then clears both dates.
        ingreso.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> "CONFIRMAR EGRESO".equals(egreso.getText().toString()) && egreso.isEnabled());
        assertNull(standIns.query("SELECT Fecha_Proceso FROM Cbtes_Items WHERE Id_Trans = 101"));
        assertNull(standIns.query("SELECT Fecha_Caducidad FROM Cbtes_Items WHERE Id_Trans = 101"));
        // Another client's row is untouched.
        assertNull(standIns.query("SELECT Fecha_Proceso FROM Cbtes_Items WHERE Id_Trans = 100 AND Item = 1"));
    }

    @Test
    public void systemPrintQueuesAProcessRow() throws Exception {
        // System printing settings, printer 2 and label VIP, are written before the screen opens.
        app.getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("impresion_sistema", true).putString("impresora_sistema", "2")
                .putString("etiqueta_sistema", "VIP").commit();
        ClienteActivity a = open(11, 101, "GOMEZ").get();
        a.findViewById(R.id.impresionBtn).performClick();
        // Any exception from query counts as not yet, so polling continues until the row exists.
        StandIns.waitFor(() -> {
            try {
                return standIns.query("SELECT Nota FROM Cbtes_Procesos WHERE Id_Trans = 101") != null;
            } catch (Exception e) {
                return false;
            }
        });
        // The note holds CRLF-ended name,value lines: printer 2 from the settings, the label VIP
        // in quotes, and item 1 from the intent.
        assertEquals("Id_Impresora,2\r\nId_Etiqueta,\"VIP\"\r\nitem,1\r\n",
                standIns.query("SELECT Nota FROM Cbtes_Procesos WHERE Id_Trans = 101"));
        assertEquals("E", standIns.query("SELECT Tipo FROM Cbtes_Procesos WHERE Id_Trans = 101"));
    }

    @Test
    public void editOfAClientFoundByTagKeepsWhatItDoesNotChange() throws Exception {
        // The home screen's tag lookup passes no sex or birth date.
        Robolectric.buildActivity(MainActivity.class).setup().newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        StandIns.waitFor(() -> standIns.sql.getSessions() == 0); // the lookup closed its connection
        // The client screen is built from the exact intent the home screen started.
        ActivityController<ClienteActivity> c =
                Robolectric.buildActivity(ClienteActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // The accreditation menu item starts ClienteModificar, whose intent is passed on
        // unchanged.
        c.get().onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_acreditacion));
        Intent edit = shadowOf(c.get()).getNextStartedActivity();
        ClienteModificar m = Robolectric.buildActivity(ClienteModificar.class, edit).setup().get();
        // An enabled save button marks the form as loaded; sex and birth date are then shown from
        // the database, although the intent carried neither.
        StandIns.waitFor(() -> m.findViewById(R.id.modGuardar).isEnabled());
        assertEquals("M", text(m, R.id.modSexo));
        assertEquals("1983-04-05", text(m, R.id.modFechaNac));
        EditText apellido = m.findViewById(R.id.modApellido);
        // With an empty surname, save shows only the required-fields toast and the editor stays
        // open.
        apellido.setText("");
        m.findViewById(R.id.modGuardar).performClick();
        assertEquals("Apellido y documento son obligatorios", ShadowToast.getTextOfLatestToast());

        apellido.setText("PEREZ");
        ((EditText) m.findViewById(R.id.modNombre)).setText("JUAN CARLOS");
        // A valid save finishes the editor; sex and birth date keep their stored values, and the
        // date reads back with its midnight time.
        m.findViewById(R.id.modGuardar).performClick();
        StandIns.waitFor(m::isFinishing);
        assertEquals("JUAN CARLOS", standIns.query("SELECT Nombre FROM Clientes WHERE Id_Cliente = 10"));
        assertEquals("M", standIns.query("SELECT Sexo FROM Clientes WHERE Id_Cliente = 10"));
        assertEquals("1983-04-05 00:00:00", standIns.query("SELECT Fecha_Nac FROM Clientes WHERE Id_Cliente = 10"));
        // Pausing and resuming the client screen must show the new full name, surname first.
        c.pause().resume();
        assertEquals("PEREZ JUAN CARLOS", text(c.get(), R.id.nombreTV));
    }

    @Test
    public void photoIsTakenCroppedStoredAndShownAgain() throws Exception {
        // File provider roots are reset, and the camera and storage permissions are granted,
        // before the photo button is clicked.
        StandIns.newFileProviderRoots();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone's storage: DCIM under the external storage root, as on a device.
        java.io.File dcim = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        // The external storage root is set to DCIM's parent so both storage lookups agree.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        ClienteActivity a = open(11, 101, "GOMEZ").get();
        StandIns.waitFor(() -> "CONFIRMAR EGRESO".equals(text(a, R.id.egresoBtn)));
        a.findViewById(R.id.fotoBtn).performClick();
        // A solid-colour 800 by 1000 picture is handed back as the camera result; the crop view
        // must appear, and saving returns to the form and stores a row in Clientes_Fotos.
        Bitmap picture = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 30, 30));
        QRActivityTest.camera(a, picture);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cropRL).getVisibility());
        a.findViewById(R.id.cropSave).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.formRL).getVisibility());
        StandIns.waitFor(() -> {
            try {
                return standIns.query("SELECT Nro FROM Clientes_Fotos WHERE Id_Cliente = 11") != null;
            } catch (Exception e) {
                return false;
            }
        });

        ClienteActivity again = open(11, 101, "GOMEZ").get();
        ImageView foto = again.findViewById(R.id.foto);
        // A fresh screen for the same client must load the stored photo, scaled to 600 pixels
        // wide.
        StandIns.waitFor(() -> ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == 600);
        // Masking with 0xF0F0F0 drops alpha and the low four bits of each channel, so small drift
        // passes: rgb(200,30,30) is 0xC81E1E and masks to 0xC01010, which accepts red from 192 to
        // 207 and green and blue from 16 to 31.
        assertEquals(Color.rgb(200, 30, 30) & 0xF0F0F0, ((BitmapDrawable) foto.getDrawable()).getBitmap().getPixel(300, 300) & 0xF0F0F0);
        // Clicking the photo opens the zoom view, and its close button returns to the form.
        foto.performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.zoomRL).getVisibility());
        again.findViewById(R.id.closeImage).performClick();
        assertEquals(View.VISIBLE, again.findViewById(R.id.formRL).getVisibility());
    }
}
