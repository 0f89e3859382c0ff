/*
 * Looks up the holder of an NFC tag and shows where they sit. While the screen is resumed,
 * foreground dispatch delivers tag intents here, and each one starts BuscarTag. BuscarTag reads
 * the event id from the preferences, calls CP_AppEve_BusCred with the tag's number and, on a
 * match, asks onCliente for the text of the second line. onPostExecute then writes the name and
 * that text to the two TextViews.
 */
package com.caltetra.accesos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Location: a tag read finds the client among the event's accreditations (CP_AppEve_BusCred) and
 * shows the name and the client's table.
 */
public class UbicacionActivity extends AppCompatActivity {
    TextView nombreTV, resultadoTV;
    ConnectionClass connectionClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ubicacion);
        nombreTV = (TextView) findViewById(R.id.tagNombre);
        resultadoTV = (TextView) findViewById(R.id.tagResultado);
        connectionClass = new ConnectionClass(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch is turned on here and off in onPause, so tags are routed to this screen only
        // while it is in front.
        Util.nfcForeground(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.nfcForeground(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            // The UID bytes become hex here, and in doInBackground a decimal number: the single
            // byte 0x01 gives "01", then "1".
            new BuscarTag().execute(Util.ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)));
        }
    }

    /** What this screen does with the client found: shows the table. Returns the text to show. */
    protected String onCliente(Connection con, ResultSet cliente) throws Exception {
        // Only the first matching row is used. ISNULL turns a missing Calle into "", so such an
        // item shows "Ubicación: " with nothing after it. Id_Trans and Id_Cliente are read from
        // the procedure's current row, so the caller must already have moved cliente onto a row.
        PreparedStatement stmt = con.prepareStatement("SELECT ISNULL(I.Calle, '') Mesa FROM Cbtes_Items I, Productos P"
                + " WHERE P.Id_Producto = I.Id_Producto AND I.Id_Trans = ? AND I.Id_Cliente = ?"
                + " AND (P.Id_Producto IN ('ACOMP') OR P.Id_Familia IN (dbo.CF_xParam('Flias_Mesas')))");
        stmt.setInt(1, cliente.getInt("Id_Trans"));
        stmt.setInt(2, cliente.getInt("Id_Cliente"));
        ResultSet rs = stmt.executeQuery();
        return rs.next() ? "Ubicación: " + rs.getString("Mesa") : "Sin ubicación";
    }

    /** Finds the tag's client for the configured event, as MainActivity does. */
    public class BuscarTag extends AsyncTask<String, String, String[]> {
        @Override
        protected String[] doInBackground(String... params) {
            try {
                Connection con = connectionClass.CONN();
                // Every path returns two strings, the name line first, so onPostExecute can index
                // both.
                if (con == null) return new String[] { "Error in connection with SQL server", "" };
                SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
                // A non-numeric setting throws here, which ends in the catch and shows "Error:
                // ..." on the name line.
                Integer evento = Integer.parseInt(settings.getString("config_id_evento", "102"));
                Integer subevento = Integer.parseInt(settings.getString("config_id_subevento", "0"));
                // A subevent above 0 replaces the event: with config_id_subevento "5", the
                // procedure gets 5 instead of the event id.
                if (subevento > 0) evento = subevento;
                PreparedStatement stmt = con.prepareStatement("EXEC dbo.CP_AppEve_BusCred ?, ?");
                stmt.setInt(1, evento);
                stmt.setString(2, Util.convertTag(params[0]));
                ResultSet rs = stmt.executeQuery();
                // onCliente runs while rs is still on the found row and before con is closed,
                // because it needs both.
                String[] r = rs.next()
                        ? new String[] { rs.getString("apellido") + " " + rs.getString("nombre"), onCliente(con, rs) }
                        : new String[] { "TAG NO ENCONTRADO", "" };
                con.close();
                return r;
            } catch (Exception ex) {
                Log.d("controlG", "BuscarTag: " + ex);
                return new String[] { "Error: " + ex.getMessage(), "" };
            }
        }

        @Override
        protected void onPostExecute(String[] r) {
            nombreTV.setText(r[0]);
            resultadoTV.setText(r[1]);
        }
    }
}
