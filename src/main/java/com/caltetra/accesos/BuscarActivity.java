/*
 * Searches customers by document number through a remote API and returns the chosen customer's
 * document to the calling activity. The search button clears the list, hides the keyboard, copies
 * the typed text into numeroDocumento and starts a searchSocio task. The task's background step
 * passes that text to CleverSCA, together with the API URL, database name and token that onCreate
 * read from shared preferences. The response callback rebuilds clientesData and, on the UI thread,
 * binds it with ClientesAdapterSCA and toggles the not-found label. Tapping a row reads the same
 * clientesData by position, puts that customer's document in the result intent and finishes.
 */
package com.caltetra.accesos;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltetra.accesos.Api.CleverSCA;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarActivity extends AppCompatActivity {
    /**
     * Kept so code inside the background task can pass the activity as a Context to the API call.
     */
    Context context = this;

    ListView listView;
    /**
     * Shared by the API callback, which refills it, the adapter that displays it and the row
     * listener, which indexes it by position; all three must see the same list in the same order.
     */
    ArrayList<Clientes> clientesData = new ArrayList<Clientes>();
    Intent intent;
    ImageButton buscarBtn;
    TextView SqlTV;
    TextView docNum;
    ConnectionClass connectionClass;
    String numeroDocumento;
    /**
     * Filled with the chosen customer's fields on each row tap; only the document number leaves
     * the screen, through the result intent.
     */
    JSONObject userData;
    ProgressBar pbar;

    public String server_ip;
    private String api_token = "";
    private String MacAddress = "";
    private String fecha = "";
    private String config_db  = "";
    public String config_api_url = "";
    private String config_api_token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Log.d("controlG", "onCreate");

        docNum = (EditText) findViewById(R.id.docNum);
        SqlTV =  (TextView) findViewById(R.id.infoip);
        connectionClass = new ConnectionClass(this);

        Log.d("controlG", "Fin");


        buscarBtn = (ImageButton) findViewById(R.id.buscarBtn);
        buscarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Removing the adapter empties the list right away, so old results do not show while a
            // new search runs.
            listView.setAdapter(null);
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Read on the UI thread before the task starts; the background step only reads
                // this field.
                numeroDocumento = docNum.getText().toString();
                new searchSocio().execute("");

            }
        });

        pbar = (ProgressBar) findViewById(R.id.progressBar2);
        pbar.setVisibility(View.INVISIBLE);

        listView = (ListView) findViewById(R.id.simpleListView);

        AdapterView.OnItemClickListener adapterViewListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches an index in clientesData because ClientesAdapterSCA was
                // built over this same list.
                Clientes cli = clientesData.get(position);
                userData = new JSONObject();
                try {
                    userData.put("idcliente", cli.getIdcliente());
                    userData.put("nombre", cli.getNombre());
                    userData.put("apellido", cli.getApellido());
                    userData.put("documento", cli.getDocumento());
                    userData.put("fecha_nac", cli.getFecha_nac());


                    Intent data = new Intent();
                    // Only the document number is returned; the caller receives it together with
                    // RESULT_OK.
                    data.putExtra("documento", cli.getDocumento());

                    setResult(RESULT_OK, data);
                    //This finish() method finishes the current activity and passes the currently set result to the previous screen.
                    finish();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        listView.setOnItemClickListener(adapterViewListener);

        SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);

        Boolean modo_debug = settings.getBoolean("modo_debug", false);
        // Preferences are read once here, so changes made elsewhere take effect only when this
        // screen is created again.
        server_ip   = settings.getString("config_ip_accesos", "255.255.255.255");
        config_db   = settings.getString("config_db", "");
        config_api_url = settings.getString("config_api_url", "");
        config_api_token = settings.getString("config_api_token", "");

    }

    private void handleIntent(Intent intent) {
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    /**
     * Builds an uppercase hex string with two characters per byte; masking with 0xff turns a
     * negative byte such as -1 into 255, giving "FF", and {0x0F, (byte)0xA0} gives "0FA0". An
     * empty array gives "".
     */
    private String ByteArrayToHexString(byte[] inarray)
    {
        int i, j, in;
        String[] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F" };
        String out= "";

        for(j = 0 ; j < inarray.length ; ++j)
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
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs one search: before the background step, the progress bar shows and the button is
     * disabled, and onPostExecute restores both. The returned string z stays empty unless an
     * exception was caught, in which case it holds the exception text.
     */
    public class searchSocio extends AsyncTask<String,String,String>
    {
        String z = "";
        @Override
        protected void onPreExecute() {
            Log.d("controlG", "onPreExecute");
                pbar.setVisibility(View.VISIBLE);
                buscarBtn.setEnabled(false);
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("controlG", "onPostExecute");
                pbar.setVisibility(View.INVISIBLE);
                buscarBtn.setEnabled(true);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d("controlG", "doInBackground");

            try {
                // trim drops spaces typed around the number before the length check and the
                // request.
                String pRazon_Social = numeroDocumento.trim();

                // A search needs at least three characters after trimming; for "12" no request is
                // sent, the list stays empty and the not-found label is left as it was.
                if ( pRazon_Social.length() > 2 ) {
                    CleverSCA objDatosCleverSCA = new CleverSCA();
                    objDatosCleverSCA.setToken(config_api_token);
                    objDatosCleverSCA.ObtenerDocClientePOST( context, pRazon_Social, config_api_url, config_db, new CleverSCA.CallbackRtaObtenerDocClientePOST() {
                        @Override
                        public void rtaObtenerDocClientePOST(JSONArray pListado) {
                            // Clearing first keeps each response from adding to the rows of the
                            // previous one.
                            clientesData.clear();
                            // A date such as "1990-05-17 00:00:00" in the input pattern is shown
                            // as "17/05/1990".
                            SimpleDateFormat output  = new SimpleDateFormat("dd/MM/yyyy");
                            SimpleDateFormat input = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
                            // Recorre el listado de documentos del cliente
                            JSONObject  rs;
                            for (int i = 0; i < pListado.length(); i++) {
                                try {
                                    rs = pListado.getJSONObject(i);
                                    Integer idclienteData = rs.getInt("Codigo");
                                    // The API result carries no transaction, item, company,
                                    // credential, event or product, so these get neutral values;
                                    // the empty company and product strings also keep the trim
                                    // calls in the Clientes constructor from failing on null.
                                    Integer idtransData = 0;
                                    Integer itemData = 0;
                                    String nombreData = rs.getString("Nombre");
                                    String apellidoData = rs.getString("Apellido");
                                    String documentoData = rs.getString("Doc_Nro");
                                    String empresaData = "";
                                    String credencialData = "";
                                    String eventoData = "";
                                    String Id_Producto = "";
                                    String sexo = rs.getString("Sexo");
                                    String fecha_nac = rs.getString("Fecha_Nac");

                                    try {
                                        // If parsing fails, the original text is kept unchanged.
                                        Date newDate = input.parse(fecha_nac);
                                        fecha_nac = output.format(newDate);
                                    } catch ( ParseException exec) {}

                                    // Agrega el cliente
                                    clientesData.add(new Clientes(idclienteData, nombreData, apellidoData, documentoData, empresaData, idtransData, itemData, credencialData, eventoData, Id_Producto, sexo, fecha_nac));
                                } catch (JSONException e) {
                                    // A record missing a required key is skipped, and the loop
                                    // goes on with the next one.
                                    e.printStackTrace();
                                }
                            }

                            Context context = getApplicationContext();
                            // The resource value 0 only reaches ArrayAdapter; getView inflates its
                            // own layout for every row.
                            ArrayAdapter<Clientes> adapter = new ClientesAdapterSCA(context, 0 , clientesData);

                            // Views may only be touched from the UI thread, so the binding and the
                            // not-found label are posted there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    listView.setAdapter(adapter);
                                    TextView noencontrado = (TextView) findViewById(R.id.noencontrado);
                                    // The label shows when no record could be read, including when
                                    // every record failed to parse.
                                    if (clientesData.isEmpty()) {
                                        noencontrado.setVisibility(View.VISIBLE);
                                    } else {
                                        noencontrado.setVisibility(View.INVISIBLE);
                                    }

                                }
                            });
                        }
                    });
                }

            }
            catch (Exception ex)
            {   Log.d("controlG", z = "Exceptions: " + ex.toString() );
                // Hides the progress bar on failure; onPostExecute re-enables the button.
                runOnUiThread(new Runnable() {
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
}
