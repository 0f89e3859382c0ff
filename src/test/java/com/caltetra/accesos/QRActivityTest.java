/*
 * Tests the DNI code reader by playing the camera: camera takes the pending ACTION_IMAGE_CAPTURE
 * request, writes a PNG to its EXTRA_OUTPUT URI and returns RESULT_OK, so QRActivity decodes
 * whatever picture was written. pdf417 draws a barcode with ZXing. The first test feeds the
 * decoded text back to AcreditaActivity, whose dialog fills fields and searches clients in the
 * database that StandIns sets up. setUp resets the FileProvider roots because each test runs with
 * a new application.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;

/** The DNI code reader, with the camera played by answering its capture intent with a picture. */
@RunWith(RobolectricTestRunner.class)
public class QRActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.newFileProviderRoots();
    }

    /** Takes the picture: writes it where the capture intent asks, and answers RESULT_OK. */
    static void camera(Activity a, Bitmap picture) throws Exception {
        // Must run after the activity has asked for a picture; reading the shadow consumes that
        // request.
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Closing the stream before receiveResult makes sure the whole file is written when the
        // activity reads it.
        try (OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    }

    private static Bitmap pdf417(String text) throws Exception {
        // The 600×200 symbol is drawn with a 20-pixel white border on every side, hence width and
        // height plus 40.
        BitMatrix m = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 600, 200);
        Bitmap b = Bitmap.createBitmap(m.getWidth() + 40, m.getHeight() + 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) b.setPixel(x + 20, y + 20, Color.BLACK);
        return b;
    }

    @Test
    public void dniCodeReturnsToAccreditationWhoseDialogSearches() throws Exception {
        StandIns standIns = new StandIns(app);
        // Fields are separated by '@'. The dialog shows the second field, PEREZ, as the surname
        // and the fifth, 30111222, as the number.
        String dni = "00412345678@PEREZ@JUAN@M@30111222@A@05/04/1983@10/10/2015";
        QRActivity qr = Robolectric.buildActivity(QRActivity.class).setup().get();
        camera(qr, pdf417(dni));
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        Intent result = shadowOf(qr).getResultIntent();
        assertEquals(dni, result.getStringExtra("qr"));

        AcreditaActivity a = Robolectric.buildActivity(AcreditaActivity.class).setup().get();
        a.findViewById(R.id.qr1Button).performClick();
        Intent toQr = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(QRActivity.class.getName(), toQr.getComponent().getClassName());
        // The same result intent is handed to AcreditaActivity as if QRActivity had returned it.
        shadowOf(a).receiveResult(toQr, Activity.RESULT_OK, result);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("PEREZ", ((TextView) dialog.findViewById(R.id.apellido)).getText().toString());
        assertEquals("30111222", ((TextView) dialog.findViewById(R.id.numero)).getText().toString());
        // Searching by number fills the list later, so the test waits for exactly one client, id
        // 10.
        dialog.findViewById(R.id.dialog_numero).performClick();
        ListView list = a.findViewById(R.id.simpleListView);
        StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(10, ((Clientes) list.getAdapter().getItem(0)).getIdcliente().intValue());

        // Delivering the result again opens a new dialog; its surname button copies PEREZ into
        // docNum and searches by surname.
        shadowOf(a).receiveResult(toQr, Activity.RESULT_OK, result);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_apellido).performClick();
        assertEquals("PEREZ", ((TextView) a.findViewById(R.id.docNum)).getText().toString());
        StandIns.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("PEREZ", ((Clientes) list.getAdapter().getItem(0)).getApellido());
        standIns.close();
    }

    @Test
    public void pictureWithoutCodeIsCancelled() throws Exception {
        QRActivity qr = Robolectric.buildActivity(QRActivity.class).setup().get();
        // A plain white picture holds no code, so the reader answers RESULT_CANCELED.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        camera(qr, blank);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qr).getResultCode());
    }
}
