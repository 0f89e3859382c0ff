/*
 * Serves as the home screen: buttons and a navigation drawer open the other screens, and while the
 * activity is in the foreground it captures NFC tags. On first launch it seeds default connection,
 * event and mode settings into shared preferences, and it rereads the mode keys on each resume so
 * changes made in settings apply on return. A scanned tag's ID is turned into hex and handed to
 * the searchSocio task. That task runs a stored procedure through ConnectionClass and either opens
 * ClienteActivity for the first matching row or shows a toast.
 */
package com.caltetra.accesos;

import android.app.PendingIntent;
import android.content.Context;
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
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class MainActivity extends AppCompatActivity
                          implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Shared by every click handler below, and each handler overwrites it before starting an
     * activity.
     */
    Intent intent;
    ConnectionClass connectionClass;
    Boolean modo_tcp;
    /**
     * Selects which access screen the access button and the drawer item open; refreshed in
     * onResume.
     */
    String conexion_modo;

    /**
     * Static, so it belongs to the class rather than one instance; onCreate and onResume overwrite
     * it from the modo_nfc_simula preference, so the initial true holds only until then.
     */
    public static Boolean modo_nfc_simula = true;

    private NfcAdapter mNfcAdapter;
    /**
     * Passed as the technology list to enableForegroundDispatch in onResume, next to the filter
     * for tag, NDEF and tech discovery.
     */
    private final String[][] techList = new String[][] {
            new String[] { NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(), Ndef.class.getName() } };

    /**
     * Read only in onCreate, so a change takes effect the next time the activity is created; when
     * false, dispatch is never enabled or disabled and the NFC indicator stays hidden.
     */
    Boolean modo_nfc;
    TextView nfcbTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        ImageButton ssbtn = (ImageButton)findViewById(R.id.ssbtn);
        ssbtn.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        intent = new Intent(getApplicationContext(),AcreditaActivity.class);
                        startActivity(intent);
                    }
                }
        );

        // The same preferences file is read again in onResume and in searchSocio, so all three see
        // the same settings.
        SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);

        // ini acts as a first-run flag: defaults are written only while it is 0, and it becomes 1
        // in the same commit, so later launches keep the user's changes.
        Integer ini = settings.getInt("ini",0);
        if (ini == 0){
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("modo_tcp",true);
            editor.putString("conexion_modo","1");
            editor.putBoolean("modo_debug",false);
            editor.putBoolean("modo_nfc",true);
            editor.putString("config_id_evento","0");
            editor.putString("config_id_subevento","0");
            editor.putString("config_ip_servidor","192.168.1.1");
            editor.putString("config_puerto_servidor","1433");
            editor.putString("config_db","Clever_Base");
            editor.putString("config_db_instancia","");
            editor.putString("config_db_usuario","sa");
            editor.putString("config_db_password","sa");
            editor.putBoolean("modo_nfc_simula",true);
            editor.putString("config_ip_accesos","192.168.1.1");
            editor.putString("config_api_url","");
            editor.putString("config_api_token","");

            editor.putString("config_mac", Util.getMacAddr(this));
            editor.putBoolean("flag_permite_paso", false);


            editor.putInt("ini",1);
            // commit writes synchronously, so the defaults are stored before the reads below.
            editor.commit();
        }

        modo_tcp = settings.getBoolean("modo_tcp",true);
        conexion_modo = settings.getString("conexion_modo","1");
        //Acceso según el modo de conexión configurado
        ImageButton ssbtn2 = (ImageButton)findViewById(R.id.ssbtn2);
        ssbtn2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Example: conexion_modo "2" opens AccesoActivityTcp. The mode is compared
                        // at click time, so a value refreshed in onResume is the one used.
                        if (conexion_modo.equals("1")) {
                            intent = new Intent(getApplicationContext(), AccesoActivityApi.class);
                        }
                        if (conexion_modo.equals("2")) {
                            intent = new Intent(getApplicationContext(), AccesoActivityTcp.class);
                        }
                        if (conexion_modo.equals("3")) {
                            intent = new Intent(getApplicationContext(), AccesoActivity.class);
                        }
                        startActivity(intent);
                    }
                }
        );

        ImageButton ssbtn3 = (ImageButton)findViewById(R.id.ssbtn3);
        ssbtn3.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        intent = new Intent(getApplicationContext(),UbicacionActivity.class);
                        startActivity(intent);
                    }
                }
        );

        ImageButton ssbtn4 = (ImageButton)findViewById(R.id.ssbtn4);
        ssbtn4.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        intent = new Intent(getApplicationContext(),Instantanea.class);
                        startActivity(intent);
                    }
                }
        );

        ImageButton ssbtn5 = (ImageButton)findViewById(R.id.ssbtn5);
        ssbtn5.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        intent = new Intent(getApplicationContext(),EstadisticasActivity.class);
                        startActivity(intent);
                    }
                }
        );

        ImageButton ssbtn12 = (ImageButton)findViewById(R.id.ssbtn12);
        ssbtn12.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        intent = new Intent(getApplicationContext(),AccesoActivityTcpQR.class);
                        startActivity(intent);
                    }
                }
        );


        // Created once and used by searchSocio for every lookup.
        connectionClass = new ConnectionClass(this);
        modo_nfc_simula = settings.getBoolean("modo_nfc_simula",true);
        Log.d("controlG","modo_nfc_simula: " + modo_nfc_simula.toString());

        modo_nfc = settings.getBoolean("modo_nfc",true);
        nfcbTV = (TextView)findViewById(R.id.nfcbTV);
        // With NFC mode off the indicator is hidden and the adapter is never fetched here.
        if(!modo_nfc){
            nfcbTV.setVisibility(View.INVISIBLE);
        }else{

            try {

                // getDefaultAdapter returns null on a device without NFC; the resulting exception
                // is caught below and only logged, so the screen still opens.
                mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
                if (!mNfcAdapter.isEnabled()) {
                    Toast.makeText(this, "NFC desactivado",
                            Toast.LENGTH_LONG).show();
                }

                // Only logs; tag handling happens in onNewIntent.
                handleIntent(getIntent());
            }
            catch (Exception ex)
            {
                Log.d("controlG","Exceptions: " + ex.toString());
            }

        }
    }

    private void handleIntent(Intent intent) {
        Log.d("controlG","handleIntent!");
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("controlG","onNewIntent");

        // The pending intent built in onResume uses FLAG_ACTIVITY_SINGLE_TOP, so dispatched tags
        // reach the running instance here. Only ACTION_TAG_DISCOVERED is processed, and NDEF or
        // tech discovery intents pass without a lookup.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            String TagNFC = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            Log.d("controlG","TagNFC: " + TagNFC);
            // A tag with an empty ID yields an empty string and skips the lookup.
            if (!TagNFC.isEmpty())
            {
                new searchSocio().execute(TagNFC);
            }
        }
    }

    /**
     * Builds two uppercase hex digits per byte, high nibble first. The 0xff mask stops negative
     * bytes from sign-extending: byte 0xA1 (-95) becomes 161, giving "A" then "1", so {0x04, 0xA1}
     * yields "04A1".
     */
    private String ByteArrayToHexString(byte[] inarray)
    {
        int i, j, in;
        String[] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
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
        // Foreground dispatch enabled in onResume has to be turned off before the activity leaves
        // the foreground; the same modo_nfc check keeps the two calls paired.
        if (modo_nfc) {
            try {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
                adapter.disableForegroundDispatch(this);
            } catch (Exception ex) {
                Log.d("controlG","Exceptions: " + ex.toString());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(modo_nfc) {

            nfcbTV.setVisibility(View.VISIBLE);
            // Targets this same activity with SINGLE_TOP, so a tag is delivered to the existing
            // instance through onNewIntent instead of starting a new one.
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(
                    this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter tech = new IntentFilter();
            tech.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            tech.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            tech.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

            try {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
                adapter.enableForegroundDispatch(this, pi,
                        new IntentFilter[] { tech }, techList);
            }
            catch (Exception ex)
            {
                Log.d("controlG","Exceptions: " + ex.toString());
            }

        } else {
            nfcbTV.setVisibility(View.INVISIBLE);
        }

        // Reread on every resume so returning from settings applies the new mode values; modo_nfc
        // is not among them.
        SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);
        modo_nfc_simula = settings.getBoolean("modo_nfc_simula", true);
        modo_tcp = settings.getBoolean("modo_tcp",true);
        conexion_modo = settings.getString("conexion_modo","1");

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();



        if (id == R.id.action_settings) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Drawer entries mirror the home buttons plus printing, settings and exit; the access
        // entry uses the same conexion_modo mapping as the second button.
        if (id == R.id.nav_acreditaciones) {
            intent = new Intent(this, AcreditaActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_acceso) {
            if (conexion_modo.equals("1")) {
                intent = new Intent(getApplicationContext(), AccesoActivityApi.class);
            }
            if (conexion_modo.equals("2")) {
                intent = new Intent(getApplicationContext(), AccesoActivityTcp.class);
            }
            if (conexion_modo.equals("3")) {
                intent = new Intent(getApplicationContext(), AccesoActivity.class);
            }
            startActivity(intent);
        } else if (id == R.id.nav_ubicacion) {
            intent = new Intent(this, UbicacionActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_acredins) {
            intent = new Intent(this, Instantanea.class);
            startActivity(intent);
        } else if (id == R.id.nav_impresion) {
            intent = new Intent(this, Blue.class);
            startActivity(intent);
        }else if (id == R.id.nav_estadisticas) {
            intent = new Intent(this, EstadisticasActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_configuracion) {
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
       } else if (id == R.id.nav_salir) {
            finish();
        }

        // Runs for every item, including exit, and returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Runs the tag lookup off the UI thread: z collects any error text and encontrado records
     * whether a row was found, and onPostExecute reads both once doInBackground finishes.
     */
    public class searchSocio extends AsyncTask<String,String,String> {
        String z = "";
        Boolean encontrado = false;
        @Override
        protected void onPreExecute(){ Log.d("controlG","onPreExecute"); }

        @Override
        protected void onPostExecute(String r) {

            Log.d("controlG","onPostExecute");
            // A failed connection or query shows its error instead of the not-found message.
            if(!encontrado){
                Toast.makeText(getApplicationContext(),z.isEmpty() ? "TAG NO ENCONTRADO" : z,Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {

            Log.d("controlG","doInBackground");
            Connection con = null;
            try{
                // A null connection sets z, and the toast then shows that text instead of the
                // not-found message.
                con = connectionClass.CONN();
                if(con == null){
                    z = "Error in connection with SQL server";
                    Log.d("controlG","Error in connection with SQL server");
                } else {

                    SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);

                    // A positive config_id_subevento replaces the event id. Example: evento "15"
                    // with subevento "3" sends 3, while subevento "0" keeps 15. A non-numeric
                    // value throws NumberFormatException, which ends in the catch with its text in
                    // z.
                    Integer evento = Integer.parseInt(settings.getString("config_id_evento", "102"));
                    Integer subevento = Integer.parseInt(settings.getString("config_id_subevento", "0"));
                    if (subevento > 0) {
                        evento = subevento;
                    }


                    // The tag passes through Util.convertTag and sits inside single quotes in the
                    // EXEC text, so the procedure receives the event number and the converted tag.
                    String query = "EXEC dbo.CP_AppEve_BusCred " +
                            evento + ", '" +
                            Util.convertTag(params[0]) + "'";

                    Log.d("controlG", query);

                    Statement stmt = con.createStatement();
                    ResultSet rs = stmt.executeQuery(query);

                    // Only the first row is read, and any further rows are ignored.
                    if(rs.next()){

                        encontrado = true;

                        final Integer idclienteData = rs.getInt("Id_Cliente");
                        final Integer idtransData = rs.getInt("Id_Trans");
                        final Integer itemData = rs.getInt("Item");
                        final String nombreData = rs.getString("nombre");
                        final String apellidoData = rs.getString("apellido");
                        final String documentoData = rs.getString("documento");
                        final String empresaData = rs.getString("empresa");
                        final String credencialData = rs.getString("Credencial_Nro");

                        // Started straight from the background thread, with each column of the row
                        // put in as an extra and the integer columns as Integer values.
                        Intent intent = new Intent(MainActivity.this, ClienteActivity.class);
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

                    Log.d("controlG","fin query");
                }
            }
            catch (Exception ex)
            {
                // Any failure in the query or the column reads lands here, and its text becomes
                // the toast shown by onPostExecute.
                z = "Exceptions: " + ex.toString();
                Log.d("controlG",z);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
            finally
            {
                // Closing the connection closes its statement and result set too.
                try {
                    if (con != null) con.close();
                } catch (Exception ex) {
                    Log.d("controlG", "close: " + ex.toString());
                }
            }
            Log.d("controlG",z);

            return z;
        }
    }

}
