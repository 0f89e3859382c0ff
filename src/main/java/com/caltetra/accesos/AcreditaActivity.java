/*
 * Runs a lookup screen for people registered to an event. A typed document number or surname, a
 * scanned QR code, or an NFC tag each lead to a stored-procedure query over JDBC, and a match
 * opens ClienteActivity. Typed and QR searches go through searchSocio, which fills clientesData
 * and the list; tapping a row copies that entry into userData and runs ValidaSocio, which either
 * opens the client screen directly or first shows the server's message. NFC tags are caught
 * through foreground dispatch, enabled in onResume and disabled in onPause, and are looked up by
 * searchSocioTag. The event id sent by the search queries comes from shared preferences, and a
 * positive sub-event id replaces it.
 */
package com.caltetra.accesos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AcreditaActivity extends AppCompatActivity {

    /**
     * Lets the inner listeners and tasks reach the activity as a Context without qualifying this.
     */
    Context context = this;
    /**
     * Created once in onCreate; each task asks it for a fresh Connection through CONN() and treats
     * a null result as a failed connection.
     */
    ConnectionClass connectionClass;
    TextView SqlTV, docNum, nfcbTV;
    ProgressBar pbar;
    ImageButton buscarBtn;
    ListView listView;
    /**
     * numeroDocumento is captured on the UI thread before searchSocio starts and is read by its
     * worker thread; qrNumero and qrApellido hold the last parsed QR values for the choice
     * dialog's buttons.
     */
    String numeroDocumento, qrNumero, qrApellido;
    Intent intent;
    /**
     * Shared by searchSocio, which refills it in the background, and the row-click listener, which
     * indexes it by list position; the adapter wraps this same list, so positions line up.
     */
    ArrayList<Clientes> clientesData = new ArrayList<Clientes>();
    /**
     * Null until the first row tap; each tap replaces it, and ValidaSocio.onPostExecute and
     * gotoCliente read it afterwards.
     */
    JSONObject userData;
    /**
     * Read once in onCreate and then checked by onPause and onResume, so it is always set before
     * either of them runs.
     */
    Boolean modo_nfc;

    /**
     * Sets up the views and listeners and reads the NFC preference. listView is assigned after the
     * search listener is installed, which works because that listener only runs on a later click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acredita);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Log.d("controlG", "onCreate");

        docNum = (EditText) findViewById(R.id.docNum);
        SqlTV = (TextView) findViewById(R.id.infoip);

        connectionClass = new ConnectionClass(AcreditaActivity.this);
        Log.d("controlG", "Fin");

        buscarBtn = (ImageButton) findViewById(R.id.buscarBtn);
        buscarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the old rows before the new search, so stale entries cannot be tapped
                // while clientesData is being rebuilt.
                listView.setAdapter(null);
                // Hides the soft keyboard so the results list is not covered.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The text is read here, on the UI thread, because the worker thread of
                // searchSocio must not touch the EditText.
                numeroDocumento = docNum.getText().toString();
                // The empty-string argument is ignored by doInBackground, which works from
                // numeroDocumento instead.
                new searchSocio().execute("");
            }
        });

        pbar = (ProgressBar)findViewById(R.id.progressBar2);
        // Hidden until a task's onPreExecute shows it.
        pbar.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.simpleListView);

        // Handles a row tap by turning the chosen Clientes entry into userData and validating its
        // transaction in the background.
        AdapterView.OnItemClickListener adapterViewListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The client currently selected
                Clientes cli = clientesData.get(position);
                // The transaction id goes to ValidaSocio and is also stored in userData, so
                // onPostExecute can check that the result still belongs to the current selection.
                Integer idtrans = cli.getIdtrans();
                // The keys written here are exactly the ones gotoCliente reads back; with
                // Android's JSONObject, putting a null value leaves the key absent, which
                // gotoCliente's has() checks then skip.
                userData = new JSONObject();
                try {
                    userData.put("idcliente", cli.getIdcliente());
                    userData.put("nombre", cli.getNombre());
                    userData.put("apellido", cli.getApellido());
                    userData.put("empresa", cli.getEmpresa());
                    userData.put("documento", cli.getDocumento());
                    userData.put("idtrans", cli.getIdtrans());
                    userData.put("item", cli.getItem());
                    userData.put("credencial", cli.getCredencial());
                    userData.put("id_producto", cli.getIdProducto());
                    userData.put("sexo", cli.getSexo());
                    userData.put("fecha_nac", cli.getFecha_nac());

                    // Inside the try, so the validation only starts when every put succeeded.
                    new ValidaSocio().execute(idtrans);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        listView.setOnItemClickListener(adapterViewListener);

        ImageButton QRBtn = (ImageButton) findViewById(R.id.qr1Button);
        QRBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(AcreditaActivity.this, QRActivity.class);
                // Request code 1; onActivityResult does not check the request code, only the
                // result code and the "qr" extra.
                startActivityForResult(intent, 1);
            }
        });

        // The same preferences file the three tasks read their event ids from.
        SharedPreferences prefs = this.getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);
        // Defaults to true, so NFC handling is on unless the setting was turned off.
        modo_nfc = prefs.getBoolean("modo_nfc", true);

        if(modo_nfc) {

            try {
                // Any exception in this block is printed and skipped, so the rest of the screen
                // still gets set up.
                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

                if (!mNfcAdapter.isEnabled())
                    Toast.makeText(this, "NFC desactivado", Toast.LENGTH_LONG).show();

                handleIntent(getIntent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With NFC mode off, the NFC hint label is hidden.
            nfcbTV = (TextView) findViewById(R.id.nfcbTV);
            nfcbTV.setVisibility(View.INVISIBLE);
        }
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the same QR scanner as the image button, with the same request code.
                intent = new Intent(AcreditaActivity.this, QRActivity.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Parses the scanned text into a surname and a number and lets the user pick which one to
     * search by.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled scans, or results without a "qr" extra, are ignored.
        if( resultCode == RESULT_OK && data.hasExtra("qr") ){
            try {
                String response = data.getExtras().getString("qr");
                Log.d("controlG", "QR: " + response);
                // The two positions swap with a leading '@'. For "a@b@c@d@e", separated[1] is "b"
                // (surname) and separated[4] is "e" (number). For "@n@c@d@s", separated[0] is
                // empty, so separated[1] is "n" (number) and separated[4] is "s" (surname).
                String[] separated = response.split("@");
                // Empty text throws in substring, and text with fewer than five fields throws on
                // the index; both are caught below and no dialog appears.
                if(response.substring(0, 1).equals("@")) {
                    qrApellido = separated[4].trim();
                    qrNumero = separated[1].trim();
                } else {
                    qrApellido = separated[1].trim();
                    qrNumero = separated[4].trim();
                }
                // Removes every 'F' and 'M' anywhere in the number, e.g. "M12345" becomes "12345".
                qrNumero = qrNumero.replace("F", "");
                qrNumero = qrNumero.replace("M", "");

                // The dialog offers searching by surname or by number, or cancelling.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.dniselect);

                TextView apellidoTV = (TextView) dialog.findViewById(R.id.apellido);
                TextView numeroTV = (TextView) dialog.findViewById(R.id.numero);

                Button cerrar = (Button) dialog.findViewById(R.id.dialog_cancelar);
                cerrar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                Button apellidoBtn = (Button) dialog.findViewById(R.id.dialog_apellido);
                apellidoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fills the search box and reuses the search button's handler, so a QR
                        // search goes through the same list clearing, keyboard hiding and
                        // searchSocio steps.
                        docNum.setText(qrApellido);
                        buscarBtn.performClick();
                        dialog.cancel();
                    }
                });

                Button numeroBtn = (Button) dialog.findViewById(R.id.dialog_numero);
                numeroBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        docNum.setText(qrNumero);
                        buscarBtn.performClick();
                        dialog.cancel();
                    }
                });

                apellidoTV.setText(qrApellido);
                numeroTV.setText(qrNumero);
                dialog.show();

            } catch (Exception e) {
                e.printStackTrace();
                Log.d("controlG", "Error 58389");
            }
        }
    }

    /**
     * Posts the update to the UI thread, so it can be called from any thread.
     */
    public void setSql(String dataInfo) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SqlTV.setText(dataInfo);
            }
        });
    }

    /**
     * Logs each entry, then shows the strings in a plain ArrayAdapter on the UI thread, replacing
     * whatever adapter the list had.
     */
    public void setLista(String[] dataRes) {
        for (int i = 0; i < dataRes.length; i++) {
            Log.d("controlG", dataRes[i]);
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks the list view up again before replacing its adapter.
                listView = (ListView) findViewById(R.id.simpleListView);

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        context,
                        R.layout.activity_listview,
                        R.id.list_nombre,
                        dataRes);

                listView.setAdapter(arrayAdapter);
            }
        });
    }

    /**
     * Builds the ClienteActivity intent from userData, copying only the keys that are present. A
     * value of the wrong type throws JSONException, which aborts before startActivity, so the
     * screen does not open.
     */
    public void gotoCliente(){
        try {
            Intent intent = new Intent(AcreditaActivity.this, ClienteActivity.class);
            if(userData.has("idcliente"))
                intent.putExtra("idcliente", userData.getInt("idcliente"));
            if(userData.has("nombre"))
                intent.putExtra("nombre", userData.getString("nombre"));
            if(userData.has("apellido"))
                intent.putExtra("apellido", userData.getString("apellido"));
            if(userData.has("empresa"))
                intent.putExtra("empresa", userData.getString("empresa"));
            if(userData.has("documento"))
                intent.putExtra("documento", userData.getString("documento"));
            if(userData.has("idtrans"))
                intent.putExtra("idtrans", userData.getInt("idtrans"));
            if(userData.has("item"))
                intent.putExtra("item", userData.getInt("item"));
            if(userData.has("credencial"))
                intent.putExtra("credencial", userData.getString("credencial"));
            if(userData.has("id_producto"))
                intent.putExtra("id_producto", userData.getString("id_producto"));
            if(userData.has("sexo")) {
                intent.putExtra("sexo", userData.getString("sexo"));
            }
            if(userData.has("fecha_nac"))
                intent.putExtra("fecha_nac", userData.getString("fecha_nac"));

            // Extras absent from userData are simply not in the intent.
            startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches by number and text with CP_AppEve_Busca and shows the matches. Its result string z
     * is empty on success and holds an error text otherwise; onPostExecute does not look at it.
     */
    public class searchSocio extends AsyncTask<String,String,String>
    {
        String z = "";
        @Override
        protected void onPreExecute() {
            Log.d("controlG", "onPreExecute");
            pbar.setVisibility(View.VISIBLE);
            // Blocks a second search while one runs, so two tasks cannot clear and refill
            // clientesData at the same time.
            buscarBtn.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String r)
        {
            Log.d("controlG", "onPostExecute");
            pbar.setVisibility(View.INVISIBLE);
            // onPostExecute runs after doInBackground returns, including after a caught exception,
            // so the button is always enabled again here.
            buscarBtn.setEnabled(true);
        }

        @Override
        protected String doInBackground(String... params)
        {
            Log.d("controlG", "doInBackground");
            try
            {
                Connection con = connectionClass.CONN();
                // With no connection nothing is queried, and the list stays empty from the click
                // handler.
                if (con == null)
                {
                    z = "Error in connection with SQL server";
                    Log.d("controlG", "Error in connection with SQL server");
                }
                else
                {

                    // If the text does not parse as an int (a surname, or digits beyond int
                    // range), numDoc keeps this value, while the raw text is still sent as the
                    // third argument. "ABC" sends 999999999 and "ABC"; "30111222" sends 30111222
                    // and "30111222".
                    Integer numDoc = 999999999;
                    String cliNom = numeroDocumento;
                    try {
                        numDoc = Integer.parseInt(numeroDocumento);
                    } catch(NumberFormatException e)
                    {
                        //it wasn't a number
                        System.out.println("not a number");
                    }

                    SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
                    // A non-numeric stored value throws NumberFormatException here, which the
                    // outer catch turns into z. With event "102" and sub-event "7" the query uses
                    // 7; with sub-event "0" it uses 102.
                    Integer evento = Integer.parseInt(settings.getString("config_id_evento", "102"));
                    Integer subevento = Integer.parseInt(settings.getString("config_id_subevento", "0"));

                    if(subevento>0)
                        evento = subevento;

                    // The parameters are bound rather than concatenated, so the user's text is
                    // passed as a value.
                    String query = "EXEC dbo.CP_AppEve_Busca ?, ?, ?";
                    Log.d("controlG", query);

                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.setInt(1, evento);
                    stmt.setInt(2, numDoc);
                    stmt.setString(3, cliNom);
                    ResultSet rs = stmt.executeQuery();
                    // Earlier results are dropped only after the query has run; a query that
                    // throws leaves the old entries in place.
                    clientesData.clear();

                    while(rs.next()){
                        Integer idclienteData = rs.getInt("Id_Cliente");
                        Integer idtransData = rs.getInt("Id_Trans");
                        Integer itemData = rs.getInt("Item");
                        String nombreData = rs.getString("nombre");
                        String apellidoData = rs.getString("apellido");
                        String documentoData = rs.getString("documento");
                        String empresaData = rs.getString("empresa");
                        String credencialData = rs.getString("Credencial_Nro");
                        String eventoData = rs.getString("Descripcion_Producto");
                        String Id_Producto = rs.getString("Id_Producto");
                        String sexo = rs.getString("Sexo");
                        String fecha_nac = rs.getString("Fecha_Nac");

                        // Each row becomes one Clientes, with the columns passed in constructor
                        // order.
                        clientesData.add(new Clientes(idclienteData, nombreData, apellidoData, documentoData, empresaData, idtransData, itemData, credencialData, eventoData, Id_Producto, sexo, fecha_nac));
                    }
                    // Wraps the same clientesData list, which is what lets a row's position index
                    // clientesData in the click listener.
                    final ArrayAdapter<Clientes> adapter = new ClientesAdapter(getApplicationContext(), 0, clientesData);
                    // Views are only touched on the UI thread; the "not found" label shows exactly
                    // when no rows came back.
                    AcreditaActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setAdapter(adapter);
                            TextView noencontrado = (TextView) findViewById(R.id.noencontrado);
                            if(clientesData.isEmpty())
                                noencontrado.setVisibility(View.VISIBLE);
                            else
                                noencontrado.setVisibility(View.INVISIBLE);
                        }
                    });

                    rs.close();
                    stmt.close();
                    Log.d("controlG", "fin query");
                }
            }
            catch (Exception ex)
            {
                // The progress bar is also hidden by onPostExecute; the message only goes to the
                // log and to the ignored return value.
                z = "Exceptions: "+ex.toString();
                Log.d("controlG", z);
                AcreditaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbar.setVisibility(View.INVISIBLE);
                    }
                });
            }
            Log.d("controlG", z);
            return z;
        }
    }

    /**
     * Checks one transaction with CP_AppEve_Acred_Validar and acts on the first result row. An
     * error shows a toast; Flag_Habilitado of 1 opens the client screen at once; any other value
     * shows the server's title and message, where CONTINUAR still opens the client and CANCELAR
     * only closes the dialog.
     */
    public class ValidaSocio extends AsyncTask<Integer,String,String>
    {
        String z = "";
        Boolean socioValido = false;
        /**
         * Keeps 0 when no row comes back, which leads to the alert path with the empty Titulo and
         * Mensaje below.
         */
        Integer Flag_Habilitado = 0;
        String Titulo = "";
        String Mensaje = "";
        /**
         * Copied from the task argument so onPostExecute can compare it with the current
         * selection.
         */
        Integer idtrans = 0;

        @Override
        protected void onPreExecute() {
            Log.d("controlG", "onPreExecute");
            pbar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(String r)
        {
            Log.d("controlG", "onPostExecute");
            pbar.setVisibility(View.INVISIBLE);
            // A validation that could not run opens nothing; its error is shown instead.
            if (!z.isEmpty()) {
                Toast.makeText(AcreditaActivity.this, z, Toast.LENGTH_LONG).show();
                return;
            }
            // The Integer is unboxed, so this compares values, not references.
            if (Flag_Habilitado == 1) {
                try {
                    // A later row tap may have replaced userData while this task ran; only a
                    // matching transaction opens, and a stale result does nothing.
                    if (idtrans == userData.getInt("idtrans"))
                        gotoCliente();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(AcreditaActivity.this);
                dlgAlert.setMessage(Mensaje);
                dlgAlert.setTitle(Titulo);
                dlgAlert.setPositiveButton("CONTINUAR",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                gotoCliente();
                            }
                        });
                // A null listener makes this button just dismiss the dialog.
                dlgAlert.setNegativeButton("CANCELAR",
                        null);
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            }
        }

        @Override
        protected String doInBackground(Integer... params)
        {
            Log.d("controlG", "doInBackground");
            // The transaction id passed by the row-click listener.
            idtrans = params[0];

            try
            {
                Connection con = connectionClass.CONN();
                if (con == null)
                {
                    z = "Error in connection with SQL server";
                    Log.d("controlG", "Error in connection with SQL server");
                }
                else
                {
                    SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
                    Integer evento = Integer.parseInt(settings.getString("config_id_evento", "102"));
                    Integer subevento = Integer.parseInt(settings.getString("config_id_subevento", "0"));

                    if(subevento>0)
                        evento = subevento;

                    String query = "EXEC dbo.CP_AppEve_Acred_Validar ?";
                    Log.d("controlG", query);

                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.setInt(1, idtrans);
                    ResultSet rs = stmt.executeQuery();

                    // Only the first row is read; any further rows are ignored.
                    if(rs.next()){
                        Flag_Habilitado = rs.getInt("Flag_Habilitado");
                        Titulo = rs.getString("Titulo");
                        Mensaje = rs.getString("Mensaje");
                        if (Flag_Habilitado == 1)
                            socioValido=true;
                    }
                    rs.close();
                    stmt.close();

                    Log.d("controlG", "fin query");
                }
            }
            catch (Exception ex)
            {
                z = "Exceptions: "+ex.toString();
                Log.d("controlG", z);
                AcreditaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            Log.d("controlG", z);
            return z;
        }
    }

    /**
     * Looks up an NFC tag with CP_AppEve_BusCred and opens ClienteActivity for the first match,
     * with no validation step. encontrado stays false after a failed connection or an exception as
     * well as after an empty result, so all three show the "TAG NO ENCONTRADO" toast.
     */
    public class searchSocioTag extends AsyncTask<String,String,String>
    {
        String z = "";
        Boolean encontrado = false;
        @Override
        protected void onPreExecute() {
            Log.d("controlG", "onPreExecute");
        }

        @Override
        protected void onPostExecute(String r)
        {
            Log.d("controlG", "onPostExecute");
            if (!encontrado)
            {
                Toast.makeText(getApplicationContext(), "TAG NO ENCONTRADO", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            Log.d("controlG", "doInBackground");
            try
            {
                Connection con = connectionClass.CONN();
                if (con == null)
                {
                    z = "Error in connection with SQL server";
                    Log.d("controlG", "Error in connection with SQL server");
                }
                else
                {

                    SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
                    Integer evento = Integer.parseInt(settings.getString("config_id_evento", "102"));
                    Integer subevento = Integer.parseInt(settings.getString("config_id_subevento", "0"));

                    if(subevento>0)
                        evento = subevento;

                    String query = "EXEC dbo.CP_AppEve_BusCred ?, ?";
                    Log.d("controlG", query);

                    PreparedStatement stmt = con.prepareStatement(query);
                    stmt.setInt(1, evento);
                    // params[0] is the hex tag id from onNewIntent; Util.convertTag rewrites it
                    // before it is bound.
                    stmt.setString(2, Util.convertTag(params[0]));
                    ResultSet rs = stmt.executeQuery();

                    // Only the first matching row is used. Unlike gotoCliente, the product id, sex
                    // and birth date extras are not passed.
                    if(rs.next()){
                        encontrado = true;
                        Integer idclienteData = rs.getInt("Id_Cliente");
                        Integer idtransData = rs.getInt("Id_Trans");
                        Integer itemData = rs.getInt("Item");
                        String nombreData = rs.getString("nombre");
                        String apellidoData = rs.getString("apellido");
                        String documentoData = rs.getString("documento");
                        String empresaData = rs.getString("empresa");
                        String credencialData = rs.getString("Credencial_Nro");

                        Intent intent = new Intent(AcreditaActivity.this, ClienteActivity.class);
                        intent.putExtra("idcliente", idclienteData);
                        intent.putExtra("nombre", nombreData);
                        intent.putExtra("apellido", apellidoData);
                        intent.putExtra("empresa", empresaData);
                        intent.putExtra("documento", documentoData);
                        intent.putExtra("idtrans", idtransData);
                        intent.putExtra("item", itemData);
                        intent.putExtra("credencial", credencialData);
                        startActivity(intent);
                    }
                    rs.close();
                    stmt.close();
                    Log.d("controlG", "fin query");
                }
            }
            catch (Exception ex)
            {
                z = "Exceptions: "+ex.toString();
                Log.d("controlG", z);
                AcreditaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            Log.d("controlG", z);
            return z;
        }
    }

    private NfcAdapter mNfcAdapter;
    /**
     * A single inner array of tag technology class names, passed to enableForegroundDispatch
     * together with the intent filter.
     */
    private final String[][] techList = new String[][] {
            new String[] {
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()} };

    private void handleIntent(Intent intent) { }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only ACTION_TAG_DISCOVERED intents are handled; intents with any other action are
        // ignored.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED) ) {
            // EXTRA_ID holds the tag's identifier bytes, turned into an uppercase hex string.
            String TagNFC = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            Log.d("controlG", "TagNFC: " + TagNFC);
            // An empty id gives an empty string, and no lookup is started.
            if(!TagNFC.isEmpty()) {
                new searchSocioTag().execute(TagNFC);
            }
        }
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. For the byte (byte)0xA1, the &
     * 0xff turns -95 into 161; 161 >> 4 is 10, giving "A", and 161 & 0x0f is 1, giving "1", so
     * {0x04, (byte)0xA1} becomes "04A1". An empty array gives "".
     */
    private String ByteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out= "";

        for(j = 0; j < inarray.length ; ++j)
        {
            in = inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so dispatch is turned off whenever the activity leaves the
        // foreground.
        if(modo_nfc) {

            try {
                NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // Foreground dispatch may only stay active while the activity is resumed, so it is
                // turned off here; failures, for example on a device with no adapter, are printed
                // and skipped.
                mNfcAdapter.disableForegroundDispatch(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(modo_nfc) {

            // Targets this same activity with SINGLE_TOP, so tag intents reach the running
            // instance through onNewIntent instead of starting a new copy.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            // One filter accepting the three NFC discovery actions, although onNewIntent only acts
            // on the tag action.
            IntentFilter filter = new IntentFilter();
            filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

            try {
                NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                // Enabled again on every resume, because onPause turns it off each time.
                mNfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] {filter}, this.techList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
