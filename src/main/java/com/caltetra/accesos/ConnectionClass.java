package com.caltetra.accesos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens a jTDS connection to the SQL Server named in the settings (config_ip_servidor,
 * config_puerto_servidor, config_db, config_db_instancia, config_db_usuario, config_db_password).
 */
public class ConnectionClass {
    private final Context context;

    public ConnectionClass(Context context) {
        this.context = context;
    }

    /** A new connection, or null after logging why none could be opened. */
    public Connection CONN() {
        SharedPreferences settings = context.getSharedPreferences("com.caltetra.accesos_preferences", Context.MODE_PRIVATE);
        String ip = settings.getString("config_ip_servidor", "");
        String puerto = settings.getString("config_puerto_servidor", "1433");
        String db = settings.getString("config_db", "");
        String instancia = settings.getString("config_db_instancia", "");
        String url = "jdbc:jtds:sqlserver://" + ip + ":" + puerto + "/" + db;
        if (!instancia.isEmpty()) url += ";instance=" + instancia;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            DriverManager.setLoginTimeout(10);
            return DriverManager.getConnection(url,
                    settings.getString("config_db_usuario", ""), settings.getString("config_db_password", ""));
        } catch (Exception ex) {
            Log.e("controlG", "CONN " + url + ": " + ex);
            return null;
        }
    }
}
