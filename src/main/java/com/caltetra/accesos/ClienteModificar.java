package com.caltetra.accesos;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Edits the client's surname, name, document, sex and birth date in Clientes. The saved values go
 * into ClienteActivity's static fields, which that screen shows on return.
 */
public class ClienteModificar extends AppCompatActivity {
    EditText apellidoET, nombreET, documentoET, sexoET, fechaNacET;
    Button guardarBtn;
    ProgressBar pbar;
    Integer idcliente;
    ConnectionClass connectionClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cliente_modificar);
        connectionClass = new ConnectionClass(this);
        Intent intent = getIntent();
        idcliente = intent.getIntExtra("idcliente", 0);
        apellidoET = (EditText) findViewById(R.id.modApellido);
        nombreET = (EditText) findViewById(R.id.modNombre);
        documentoET = (EditText) findViewById(R.id.modDocumento);
        sexoET = (EditText) findViewById(R.id.modSexo);
        fechaNacET = (EditText) findViewById(R.id.modFechaNac);
        pbar = (ProgressBar) findViewById(R.id.modProgress);
        apellidoET.setText(intent.getStringExtra("apellido"));
        nombreET.setText(intent.getStringExtra("nombre"));
        documentoET.setText(intent.getStringExtra("documento"));
        sexoET.setText(intent.getStringExtra("sexo"));
        mostrarFecha(intent.getStringExtra("fecha_nac"));

        guardarBtn = (Button) findViewById(R.id.modGuardar);
        guardarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apellidoET.getText().toString().trim().isEmpty() || documentoET.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ClienteModificar.this, "Apellido y documento son obligatorios", Toast.LENGTH_LONG).show();
                    return;
                }
                new Guardar().execute(apellidoET.getText().toString().trim(), nombreET.getText().toString().trim(),
                        documentoET.getText().toString().trim(), sexoET.getText().toString().trim(),
                        fechaNacET.getText().toString().trim());
            }
        });
        // A client reached by tag comes without them: they are read from Clientes.
        if (intent.getStringExtra("sexo") == null || intent.getStringExtra("fecha_nac") == null) new Cargar().execute();
    }

    /** Shown as "yyyy-MM-dd", the date part of what the database gives. */
    private void mostrarFecha(String fecha) {
        fechaNacET.setText(fecha != null && fecha.length() >= 10 ? fecha.substring(0, 10) : "");
    }

    /** Reads the stored sex and birth date into the form; saving waits until they are there. */
    public class Cargar extends AsyncTask<Void, Void, String> {
        String sexo, fecha;

        @Override
        protected void onPreExecute() {
            guardarBtn.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                Connection con = connectionClass.CONN();
                if (con == null) return "Error in connection with SQL server";
                PreparedStatement stmt = con.prepareStatement("SELECT Sexo, Fecha_Nac FROM Clientes WHERE Id_Cliente = ?");
                stmt.setInt(1, idcliente);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    sexo = rs.getString(1);
                    fecha = rs.getString(2);
                }
                con.close();
                return "";
            } catch (Exception ex) {
                Log.d("controlG", "ClienteModificar: " + ex);
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            if (!error.isEmpty()) {
                Toast.makeText(ClienteModificar.this, error, Toast.LENGTH_LONG).show();
                return;
            }
            sexoET.setText(sexo);
            mostrarFecha(fecha);
            guardarBtn.setEnabled(true);
        }
    }

    public class Guardar extends AsyncTask<String, String, String> {
        String[] valores;

        @Override
        protected void onPreExecute() {
            pbar.setVisibility(View.VISIBLE);
            guardarBtn.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            valores = params;
            try {
                Connection con = connectionClass.CONN();
                if (con == null) return "Error in connection with SQL server";
                PreparedStatement stmt = con.prepareStatement("UPDATE Clientes SET Apellido = ?, Nombre = ?, Doc_Nro = ?,"
                        + " Sexo = ?, Fecha_Nac = ? WHERE Id_Cliente = ?");
                for (int i = 0; i < 4; i++) stmt.setString(i + 1, params[i]);
                stmt.setString(5, params[4].isEmpty() ? null : params[4]);
                stmt.setInt(6, idcliente);
                stmt.executeUpdate();
                stmt.close();
                con.close();
                return "";
            } catch (Exception ex) {
                Log.d("controlG", "ClienteModificar: " + ex);
                return ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String error) {
            pbar.setVisibility(View.INVISIBLE);
            guardarBtn.setEnabled(true);
            if (!error.isEmpty()) {
                Toast.makeText(ClienteModificar.this, error, Toast.LENGTH_LONG).show();
                return;
            }
            ClienteActivity.apellido = valores[0];
            ClienteActivity.nombre = valores[1];
            ClienteActivity.documento = valores[2];
            ClienteActivity.sexo = valores[3];
            ClienteActivity.fecha_nac = valores[4];
            finish();
        }
    }
}
