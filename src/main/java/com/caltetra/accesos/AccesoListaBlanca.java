/*
 * Android screen that shows and refreshes a locally stored whitelist of access records. On
 * creation it reads the saved whitelist state and the server settings from shared preferences,
 * opens the DBAdapter and wires up a switch and a download button. The switch writes its checked
 * state straight back to preferences. The button asks CleverSCA for the list, and the callback
 * passes the raw response to db.importData. On success, the callback stores the new record count
 * and a local timestamp in both preferences and the labels. The database stays open from onCreate
 * until onDestroy, and the callback uses it in between.
 */
package com.caltetra.accesos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.caltetra.accesos.Api.AccesoCleverSCA;
import com.caltetra.accesos.Api.CleverSCA;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AccesoListaBlanca extends AppCompatActivity {

    ProgressBar progressBar3;
    TextView tvListaCantidad, tvListaFecha,tvStatus;
    SharedPreferences settings;
    Button btnDownload;
    Switch SW_Habilitado;
    DBAdapter db;

    Boolean lista_blanca_habilitado;
    Integer lista_blanca_cantidad;
    String  lista_blanca_fecha;
    Context context;

    // Datos Servidor
    private String config_db = "";
    public String config_api_url = "";
    private String config_api_token = "";
    Integer config_tiempo_mensaje = 2;
    public String server_ip;
    private String MacAddress = "";

    public AccesoCleverSCA ObjEntidadAccesoClever = new AccesoCleverSCA();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_blanca);

        context = this;
        // This file name is the package's default preferences file, so the values here are the
        // ones the settings screen writes.
        settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);

        // Read under the same key the switch listener writes, so the switch shows whatever state
        // was last toggled.
        lista_blanca_habilitado = settings.getBoolean("config_lista_blanca_habilitado", false);
        lista_blanca_cantidad = settings.getInt("lista_blanca_cantidad", 0);
        lista_blanca_fecha = settings.getString("lista_blanca_fecha", "");

        //Datos del Servidor
        config_api_token = settings.getString("config_api_token", "");
        config_db = settings.getString("config_db", "");
        config_api_url = settings.getString("config_api_url", "");
        // The fallback is used only when no server IP has been saved; the value is converted by
        // Util.changeIPNum before each request.
        server_ip = settings.getString("config_ip_accesos", "255.255.255.255");   // Ip de Server
        // The setting is stored as a string, so it is parsed here; a non-numeric stored value
        // makes parseInt throw while the screen is being created.
        config_tiempo_mensaje = Integer.parseInt(settings.getString("config_tiempo_mensaje", "2"));           // Tiempo Mensajes

        db = new DBAdapter(context);
        db.open();

        SW_Habilitado = (Switch)findViewById(R.id.switch1);

        // The switch is only set when the flag is true; otherwise it keeps its layout default. The
        // listener is attached afterwards, so this call does not trigger a preferences write.
        if (lista_blanca_habilitado){
            SW_Habilitado.setChecked(lista_blanca_habilitado);
        }

        tvListaCantidad = (TextView) findViewById(R.id.tvListaCantidad);
        tvListaCantidad.setText("Cantidad de registros: " + lista_blanca_cantidad);

        tvListaFecha = (TextView) findViewById(R.id.tvListaFecha);
        tvListaFecha.setText("Fecha: " + lista_blanca_fecha);

        progressBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        progressBar3.setVisibility(View.GONE);

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvStatus.setText("");


        SW_Habilitado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the flag is saved before the callback returns.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("config_lista_blanca_habilitado", isChecked);
                editor.commit();
            }
        });


        MacAddress = Util.getMacAddr(context);

        btnDownload = (Button)findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button keeps a second request from starting while one is pending;
                // both callback branches enable it again.
                btnDownload.setEnabled(false);
                progressBar3.setVisibility(View.VISIBLE);
                tvStatus.setText("Conectando...");
                ObtenerListaBlancaPOST();
            }

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter opened in onCreate.
        db.close();
    }

    private void ObtenerListaBlancaPOST() {

        Log.d("controlG", "ObtenerListaBlancaPOST..");

        CleverSCA objDatosCleverSCA = new CleverSCA();

        objDatosCleverSCA.setToken(config_api_token);

        // The request carries the device MAC, the converted server IP, the API URL and the
        // database name, and the token is set on the client first. The reply arrives as one string
        // for importData.
        objDatosCleverSCA.ObtenerListaBlancaPOST(this, MacAddress, Util.changeIPNum(server_ip), config_api_url, config_db,  new CleverSCA.CallbackRtaObtenerListaBlancaPOST(){
            @Override
            public void rtaObtenerListaBlancaPOST(String data) {

                //input        Datos a importar
                //output       [0] "1" - Ok
                //             [1] Descripcion Error
                String rta_funcion[] = db.importData(data);
                if ("1".equals(rta_funcion[0])) {

                    tvStatus.setText("Procesando...");

                    // The count is read back from the database rather than taken from the
                    // response. Element 0 holds it as a string, so "125" is shown as-is and stored
                    // as the int 125.
                    String cantidadRegistros[] = db.getTotalListaBlanca();

                    Date fecha_actual = Calendar.getInstance().getTime();
                    // Day/month/year with 24-hour time in the device locale; this same string goes
                    // to the label, preferences and the status line.
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                    String formattedDate = df.format(fecha_actual);

                    tvListaCantidad.setText("Cantidad de registros: " + cantidadRegistros[0]);
                    tvListaFecha.setText("Fecha: " + formattedDate);

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("lista_blanca_cantidad", Integer.parseInt(cantidadRegistros[0]));
                    editor.putString("lista_blanca_fecha", formattedDate);
                    editor.commit();

                    btnDownload.setEnabled(true);
                    progressBar3.setVisibility(View.GONE);
                    tvStatus.setText("Proceso Finalizado - " + formattedDate);

                } else {

                    // On failure the stored count and date are left untouched. The two line breaks
                    // put a blank line between the heading and the error text from importData.
                    btnDownload.setEnabled(true);
                    progressBar3.setVisibility(View.GONE);
                    tvStatus.setText("Se produjo un error:" + "\r\n" + "\r\n" + rta_funcion[1]);

                }

            }
        });
    }

}
