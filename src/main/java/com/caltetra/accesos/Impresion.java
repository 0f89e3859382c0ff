package com.caltetra.accesos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.custom.printer.api.android.CustomAndroidAPI;
import it.custom.printer.api.android.CustomException;
import it.custom.printer.api.android.ICustomPrinter;
import it.custom.printer.api.android.PrinterFont;

/**
 * Prints the client's credential on the Bluetooth printer chosen in Blue (impresora_direccion):
 * surname and name, company and document, as the impresion_* settings allow.
 */
public class Impresion extends AppCompatActivity {
    TextView statusTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impresion);
        statusTV = (TextView) findViewById(R.id.impresionStatus);

        Intent intent = getIntent();
        SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
        String apellido = intent.getStringExtra("apellido");
        String nombre = intent.getStringExtra("nombre");
        String nombreCompleto = "";
        if (settings.getBoolean("impresion_apellido", true) && apellido != null) nombreCompleto = apellido;
        if (settings.getBoolean("impresion_nombre", true) && nombre != null)
            nombreCompleto = (nombreCompleto + " " + nombre).trim();
        final String linea1 = nombreCompleto;
        final String empresa = settings.getBoolean("impresion_empresa", true) ? intent.getStringExtra("empresa") : null;
        final String documento = intent.getStringExtra("documento");
        ((TextView) findViewById(R.id.impresionNombre)).setText(linea1);

        final String direccion = settings.getString("impresora_direccion", "");
        if (direccion.isEmpty() || BluetoothAdapter.getDefaultAdapter() == null) {
            setStatus("No hay impresora seleccionada");
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                ICustomPrinter printer = null;
                try {
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(direccion);
                    printer = new CustomAndroidAPI().getPrinterDriver(device);
                    printer.connectPrinter();
                    PrinterFont grande = new PrinterFont();
                    grande.setCharHeight(2);
                    grande.setCharWidth(2);
                    PrinterFont normal = new PrinterFont();
                    if (!linea1.isEmpty()) printer.printText(linea1, grande);
                    if (empresa != null && !empresa.isEmpty()) printer.printText(empresa, normal);
                    if (documento != null) printer.printText(documento, normal);
                    printer.close();
                    setStatus("Impresión enviada.");
                } catch (CustomException ex) {
                    Log.d("controlG", "Impresion: " + ex.getMessage());
                    setStatus(ex.getMessage());
                    try {
                        if (printer != null) printer.close();
                    } catch (CustomException closed) {
                        // the link was already down
                    }
                }
            }
        }).start();
    }

    private void setStatus(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.impresionProgress).setVisibility(View.INVISIBLE);
                statusTV.setText(text);
            }
        });
    }
}
