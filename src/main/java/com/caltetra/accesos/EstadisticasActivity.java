package com.caltetra.accesos;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ListView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/** The configured event's figures: accreditations, entered and exited, counted by the database. */
public class EstadisticasActivity extends AppCompatActivity {
    ListView listView;
    ConnectionClass connectionClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estadisticas);
        listView = (ListView) findViewById(R.id.statsList);
        connectionClass = new ConnectionClass(this);
        new Contar().execute();
    }

    public class Contar extends AsyncTask<String, String, ArrayList<Stats>> {
        @Override
        protected ArrayList<Stats> doInBackground(String... params) {
            ArrayList<Stats> stats = new ArrayList<Stats>();
            try {
                Connection con = connectionClass.CONN();
                if (con == null) return stats;
                SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
                Integer evento = Integer.parseInt(settings.getString("config_id_evento", "102"));
                Integer subevento = Integer.parseInt(settings.getString("config_id_subevento", "0"));
                if (subevento > 0) evento = subevento;
                PreparedStatement stmt = con.prepareStatement("SELECT COUNT(*) AS acreditaciones,"
                        + " COUNT(I.Fecha_Proceso) AS ingresos, COUNT(I.Fecha_Caducidad) AS egresos"
                        + " FROM Cbtes_Items I, Productos P WHERE I.Id_Producto = P.Id_Producto"
                        + " AND P.Vendible = 1 AND P.Tipo <> 'L' AND P.Id_Evento = ?"
                        + " AND P.Id_Familia NOT IN (dbo.CF_xParam('Flias_Habitaciones'), dbo.CF_xParam('Flias_Mesas'))");
                stmt.setInt(1, evento);
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    stats.add(new Stats("Acreditaciones", rs.getString("acreditaciones"), ""));
                    stats.add(new Stats("Ingresos", rs.getString("ingresos"), ""));
                    stats.add(new Stats("Egresos", rs.getString("egresos"), ""));
                }
                con.close();
            } catch (Exception ex) {
                Log.d("controlG", "Estadisticas: " + ex);
            }
            return stats;
        }

        @Override
        protected void onPostExecute(ArrayList<Stats> stats) {
            listView.setAdapter(new StatsAdapter(EstadisticasActivity.this, 0, stats));
        }
    }
}
