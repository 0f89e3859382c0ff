/*
 * Drives MainActivity and AcreditaActivity against the SQL Server database that ConStandIns
 * rebuilds for each test. Tags are delivered as new intents, and searches go through the document
 * field and the search button. Each check then waits for a started activity, a toast, a dialog or
 * a filled list, and reads the client and transaction ids from the started intent's extras.
 */
package com.caltetra.accesos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The accreditation jobs on the SQL Server stand-in: NFC lookups, search and validation. */
@RunWith(RobolectricTestRunner.class)
public class AcreditacionTest extends ConStandIns {

    @Test
    public void homeTagOpensItsClientOrSaysNotFound() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        // peekNextStartedActivity leaves the intent queued, so the wait does not consume what the
        // next line reads.
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent cliente = shadowOf(app).getNextStartedActivity();
        assertEquals(ClienteActivity.class.getName(), cliente.getComponent().getClassName());
        assertEquals(10, cliente.getIntExtra("idcliente", 0));
        assertEquals("PEREZ", cliente.getStringExtra("apellido"));
        assertEquals("ACME S.A.", cliente.getStringExtra("empresa"));

        // The intent above has already been taken, so a null next start means the unknown tag
        // opened nothing and only the toast appeared.
        c.newIntent(StandIns.tag((byte) 0x7F));
        StandIns.waitFor(() -> "TAG NO ENCONTRADO".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Fills the document field and clicks search, then waits until the list has an adapter and the
     * search button is enabled before returning the list.
     */
    private ListView search(AcreditaActivity a, String text) {
        ((EditText) a.findViewById(R.id.docNum)).setText(text);
        ((ImageButton) a.findViewById(R.id.buscarBtn)).performClick();
        ListView list = a.findViewById(R.id.simpleListView);
        StandIns.waitFor(() -> list.getAdapter() != null && a.findViewById(R.id.buscarBtn).isEnabled());
        return list;
    }

    @Test
    public void searchByNumberAndByNameThenValidate() {
        AcreditaActivity a = Robolectric.buildActivity(AcreditaActivity.class).setup().get();
        ListView list = search(a, "30111222");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("PEREZ", ((Clientes) list.getAdapter().getItem(0)).getApellido());

        // A partial lowercase name matches two clients, whose order in the list the assertions
        // below rely on.
        list = search(a, "pere");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("PEREYRA", ((Clientes) list.getAdapter().getItem(0)).getApellido());

        // PEREZ's voucher is valid: straight to the client screen.
        list.performItemClick(null, 1, 1);
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(100, shadowOf(app).getNextStartedActivity().getIntExtra("idtrans", 0));

        // PEREYRA's voucher is voided: the warning dialog, whose CONTINUAR still opens the client.
        list.performItemClick(null, 0, 0);
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(102, shadowOf(app).getNextStartedActivity().getIntExtra("idtrans", 0));

        // A name with no match leaves an empty adapter and shows the not-found view.
        list = search(a, "nadie");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.noencontrado).getVisibility());
    }

    @Test
    public void accreditationTagOpensItsClient() {
        ActivityController<AcreditaActivity> c = Robolectric.buildActivity(AcreditaActivity.class).setup();
        // The accreditation screen resolves the same tag as the home screen to client 10.
        c.newIntent(StandIns.tag((byte) 0x04, (byte) 0xA1));
        StandIns.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(10, shadowOf(app).getNextStartedActivity().getIntExtra("idcliente", 0));
    }
}
