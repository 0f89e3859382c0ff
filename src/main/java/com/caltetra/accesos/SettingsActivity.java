/*
 * Sets up the settings screen on one named preferences file and gives each of the two DListPref
 * entries a loader, so the printer and label choices come from the Impresoras and Etiquetas
 * tables. load runs the query on a worker thread and waits for it. It then puts the descriptions
 * into the entries and the ids into the entry values, keeping each pair at the same index.
 */
package com.caltetra.accesos;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * The settings, kept in "com.caltetra.accesos_preferences". The system printer and label lists
 * are filled from the database each time their dialog opens.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is set before addPreferencesFromResource so the preferences from the XML read
        // and write this file; UbicacionActivity reads config_id_evento from the same name.
        getPreferenceManager().setSharedPreferencesName("com.caltetra.accesos_preferences");
        addPreferencesFromResource(R.xml.preferences);
        ((DListPref) findPreference("impresora_sistema")).setLoadingListener(new DListPref.LoadingListener() {
            @Override
            public void setData(ListPreference list) {
                // The first column becomes the stored value and the second the text shown, because
                // load reads columns 1 and 2 by position.
                load(list, "SELECT Id_Impresora, Descripcion FROM Impresoras ORDER BY Descripcion");
            }
        });
        ((DListPref) findPreference("etiqueta_sistema")).setLoadingListener(new DListPref.LoadingListener() {
            @Override
            public void setData(ListPreference list) {
                load(list, "SELECT Id_Etiqueta, Descripcion FROM Etiquetas ORDER BY Descripcion");
            }
        });
    }

    /** Fills the list with the rows' descriptions and ids; the query runs off the UI thread. */
    private void load(final ListPreference list, final String query) {
        // Both lists grow by one for each row, so index i of names labels index i of ids.
        final ArrayList<String> ids = new ArrayList<String>(), names = new ArrayList<String>();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Connection con = new ConnectionClass(SettingsActivity.this).CONN();
                    if (con == null) return;
                    PreparedStatement stmt = con.prepareStatement(query);
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        ids.add(rs.getString(1));
                        names.add(rs.getString(2));
                    }
                    con.close();
                } catch (Exception ex) {
                    Log.d("controlG", "Settings: " + ex);
                }
            }
        });
        t.start();
        try {
            // The calling thread waits at most 15 seconds for the query. With no connection, or a
            // failed query, both lists stay empty and the dialog offers no choices.
            t.join(15000);
        } catch (InterruptedException ignored) {
        }
        list.setEntries(names.toArray(new CharSequence[0]));
        list.setEntryValues(ids.toArray(new CharSequence[0]));
    }
}
