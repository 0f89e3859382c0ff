package com.caltetra.accesos;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The access screen with the TARJET line sent over TCP to config_ip_accesos port 10800; each line
 * the server answers is shown as AccesoActivity shows the UDP ones.
 */
public class AccesoActivityTcp extends AccesoActivity {

    @Override
    protected void enviarTarjeta(String TagNFC) {
        enviar(Util.convertTag(TagNFC));
    }

    /** Sends a credential (a converted tag, or a code read) and shows the answer. */
    protected void enviar(String credencial) {
        new SendTcp().execute(credencial);
    }

    private class SendTcp extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            String ip = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE).getString("config_ip_accesos", "255.255.255.255");
            String messageStr = "TARJET " + Util.getMacAddr(AccesoActivityTcp.this) + ";1;" + strings[0] + ";"
                    + Util.changeIPNum(Util.wifiIpAddress(AccesoActivityTcp.this));
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(ip, 10800), 5000);
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                out.write((messageStr + "\n").getBytes());
                out.flush();
                Log.d("controlG", "SEND TCP: " + messageStr);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    setUILog(line);
                    if (line.startsWith("MENSAJ")) setUIMensaje(line);
                    if (line.startsWith("ABRIRR")) setAbrir(line);
                }
            } catch (Exception e) {
                Log.d("controlG", "SendTcp: " + e);
                setUIStatus("Sin conexión");
            }
            return null;
        }
    }
}
