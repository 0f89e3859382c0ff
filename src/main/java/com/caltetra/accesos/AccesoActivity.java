/*
 * Runs an access-control terminal screen that talks UDP with an access server. It binds a socket
 * on port 10801 at the device's WiFi address, and a background ServerThread loops on it, handling
 * SERVER, MENSAJ and ABRIRR lines and pushing the results to views through runOnUiThread. A
 * main-looper checker repeatedly sends an ACTIVO line to port 10800 of server_ip, and each tag
 * delivered as ACTION_TAG_DISCOVERED is sent there as a TARJET line. server_ip starts from the
 * preferences, with broadcast as the default, and is replaced by the address a SERVER line names,
 * which also sets ServerOk and so enables ABRIRR handling. Server_activo, cleared in onStop, ends
 * both the receive loop and the checker's reposting.
 */
package com.caltetra.accesos;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AccesoActivity extends AppCompatActivity {


    TextView infoip, msg, logTV, statusTV, nfcTV, txtMensaje, serverTV;
    TextView nfcTitleTV,ipTextViewTitle, macAddressTextViewTitle;

    Thread serverThread = null;

    /**
     * Listening socket bound in onCreate and shared with ServerThread, which reads from it and
     * closes it on exit, and with onStop, whose close unblocks a pending receive.
     */
    DatagramSocket socket = null;
    int port = 10801;
    /**
     * Receive buffer reused for every packet; datagrams longer than 1500 bytes are cut to that
     * size, and each packet's text is copied out of it right after receive.
     */
    byte[] message = new byte[1500];

    /**
     * Read by both the receive loop and the checker runnable; once onStop clears it, neither of
     * them resumes.
     */
    private boolean Server_activo = true;
    /** Set while AccesoActivityTcpQR's code reader is open: stopping for it keeps the listener. */
    boolean lectorAbierto = false;

    private String MacAddress = "";
    private String IPAddress = "";

    private NfcAdapter mNfcAdapter;

    /**
     * Passed to foreground dispatch in onResume as a single group of NFC technology class names.
     */
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(),
            NfcB.class.getName(),
            NfcF.class.getName(),
            NfcV.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName(),
            Ndef.class.getName()
    }};

    /**
     * Destination of ACTIVO and TARJET packets and the sender filter in ServerThread; it starts
     * from the preferences and is overwritten by the fifth field of a SERVER line.
     */
    public String server_ip;
    /**
     * Milliseconds before the checker posts itself again; it starts at 500, and each ServerChecker
     * sets it to 10000 while ServerOk is 0 and to 30000 after.
     */
    int chkServerDelay = 500;
    /**
     * Stays 0 until a SERVER line with five fields arrives, then becomes 1; ABRIRR lines are
     * ignored while it is 0.
     */
    public int ServerOk = 0;
    Handler chkHandler = null;
    Runnable chkRun = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_acceso);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        IPAddress = Util.wifiIpAddress(this);
        TextView t = (TextView) findViewById(R.id.ipTextView);
        t.setText(IPAddress);

        MacAddress = Util.getMacAddr(this);
        TextView macAddressTextView = (TextView) findViewById(R.id.macAddressTextView);
        macAddressTextView.setText(MacAddress);

        infoip = (TextView) findViewById(R.id.infoip);
        msg = (TextView) findViewById(R.id.msg);
        logTV = (TextView) findViewById(R.id.logTV);
        txtMensaje = (TextView) findViewById(R.id.textMensaje);
        statusTV = (TextView) findViewById(R.id.statusTextView);
        serverTV = (TextView) findViewById(R.id.serverTV);

        // Binding happens before the thread starts so ServerThread can receive at once; if binding
        // fails, socket stays null, the first receive throws, and the thread's catch-all and
        // finally end the activity.
        try {
            InetAddress serveraddr = InetAddress.getByName(IPAddress);

            socket = new DatagramSocket(port, serveraddr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SocketException e) {
            e.printStackTrace();
            Toast.makeText(this, "Puerto " + port + " en uso", Toast.LENGTH_LONG).show();
        }

        serverThread = new Thread(new ServerThread());
        serverThread.start();

        // Without a WiFi address no ACTIVO lines are sent, though the listener thread still runs.
        if (IPAddress != null && !IPAddress.isEmpty())
            startServerChecker();
        else
            msg.setText("No conectado a WiFI");

        nfcTV = (TextView) findViewById(R.id.nfcTV);

        try {
            // getDefaultAdapter returns null on devices without NFC; the resulting exception is
            // caught here, which also skips handleIntent.
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (!mNfcAdapter.isEnabled()) Toast.makeText(this, "NFC desactivado", Toast.LENGTH_LONG).show();
            //Siempre ejecutar en el onCreate
            handleIntent(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ipTextViewTitle = (TextView) findViewById(R.id.ipTextViewTitle);
        nfcTitleTV= (TextView) findViewById(R.id.nfcTitleTV);
        macAddressTextViewTitle = (TextView) findViewById(R.id.macAddressTextViewTitle);

        SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
        Boolean modo_debug = settings.getBoolean("modo_debug", false);
        // Read after the checker is scheduled; its first run is posted to the main looper, so it
        // can only run after onCreate returns and sees this value.
        server_ip = settings.getString("config_ip_accesos","255.255.255.255");

        // INVISIBLE keeps the debug views' layout space, so the screen's layout does not shift
        // between the two modes.
        if (modo_debug) {
            infoip.setVisibility(View.VISIBLE);
            msg.setVisibility(View.VISIBLE);
            logTV.setVisibility(View.VISIBLE);
            ipTextViewTitle.setVisibility(View.VISIBLE);
            t.setVisibility(View.VISIBLE);
            nfcTitleTV.setVisibility(View.VISIBLE);
            nfcTV.setVisibility(View.VISIBLE);
            macAddressTextViewTitle.setVisibility(View.VISIBLE);
            macAddressTextView.setVisibility(View.VISIBLE);
        } else {
            infoip.setVisibility(View.INVISIBLE);
            msg.setVisibility(View.INVISIBLE);
            logTV.setVisibility(View.INVISIBLE);
            ipTextViewTitle.setVisibility(View.INVISIBLE);
            t.setVisibility(View.INVISIBLE);
            nfcTitleTV.setVisibility(View.INVISIBLE);
            nfcTV.setVisibility(View.INVISIBLE);
            macAddressTextViewTitle.setVisibility(View.INVISIBLE);
            macAddressTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void handleIntent(Intent intent) {
    }

    /**
     * Expects whitespace-separated fields with the open time in seconds as the third; e.g. ABRIRR
     * 1 5 shows the success banner and resets it after 5 * 1000 = 5000 ms. The Handler is built on
     * the UI thread, so the reset runs there as well.
     */
    public void setAbrir(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTV.setBackgroundColor(Color.parseColor("#558B2F"));
                statusTV.setText("INGRESO EXITOSO");

                String[] data = text.split("\\s+");

                Handler h = new Handler();
                int delay= Integer.parseInt (data[2])*1000;
                h.postDelayed(new Runnable() {
                    public void run() {

                        statusTV.setBackgroundColor(Color.parseColor("#dd2c00"));
                        statusTV.setText("");


                    }
                }, delay );
            }
        });
    }

    /**
     * Prepends, so the newest packet text shows first; no separator is added between entries.
     */
    public void setUILog(String dataInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logTV.setText(dataInfo + logTV.getText());
            }
        });
    }

    /**
     * Only the exact text Servidor: conectado is shown in gray; every other status, including the
     * SERVER error, is red.
     */
    public void setUIServerStatus(String dataInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                msg.setText(dataInfo);
                serverTV.setText(dataInfo);
                if (dataInfo.equals("Servidor: conectado"))
                    serverTV.setTextColor(Color.parseColor("#666666"));
                else
                    serverTV.setTextColor(Color.parseColor("#FF0000"));

            }
        });
    }


    public void setUIStatus(String dataInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusTV.setText(dataInfo);
            }
        });
    }

    /**
     * Uses fixed positions: characters 7 and 8 hold the seconds, and text from index 10 is shown.
     * E.g. MENSAJ 05 Hola shows Hola for 5000 ms, then restores Esperando... and clears the status
     * banner. A line shorter than 10 characters or a non-numeric delay makes substring or parseInt
     * throw.
     */
    public void setUIMensaje(String dataInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtMensaje.setText(dataInfo.substring(10));

                Handler h = new Handler();
                int delay= Integer.parseInt (dataInfo.substring(7, 9))*1000;
                h.postDelayed(new Runnable() {
                    public void run() {

                        txtMensaje.setText("Esperando...");

                        statusTV.setBackgroundColor(Color.parseColor("#dd2c00"));
                        statusTV.setText("");


                    }
                }, delay );

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (lectorAbierto) return;
        // Clearing the flag stops the checker's reposting; closing the socket makes a blocked
        // receive throw, so ServerThread leaves its loop and finishes the activity.
        Server_activo = false;
        if (socket != null) socket.close();
        Log.d("controlG", "onStop()/Server_activo:" + Server_activo);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // SINGLE_TOP makes tags reach this running instance through onNewIntent instead of
        // starting a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter tech = new IntentFilter();
        tech.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        tech.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        tech.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            nfc.enableForegroundDispatch(this, pendingIntent, new IntentFilter[]{tech},
                    techList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
            // Foreground dispatch has to be disabled before the activity leaves the foreground;
            // this pairs with the enable in onResume.
            nfc.disableForegroundDispatch(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only ACTION_TAG_DISCOVERED is handled; other NFC actions reaching this method are
        // ignored.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            String TagNFC = Util.ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
            nfcTV.setText(TagNFC);

            enviarTarjeta(TagNFC);

            Log.d("controlG", "TagNFC: " + TagNFC);

        }
    }

    /** Sends the tag's TARJET line to the access server; AccesoActivityTcp sends it over TCP. */
    protected void enviarTarjeta(String TagNFC) {
        // Runs the send on a background thread, since Android refuses network calls on the main
        // thread.
        new sendTarjeta().execute(TagNFC);
    }

    /**
     * Each run starts one ServerChecker and, while Server_activo holds, reposts itself after
     * chkServerDelay. Because that task runs in the background, the delay read here is whatever
     * the latest ServerChecker has already set, starting from 500.
     */
    private void startServerChecker() {

        chkHandler = new Handler(Looper.getMainLooper());
        chkRun = new Runnable() {

            public void run() {

                Log.d("controlG", "startServerChecker");
                new ServerChecker().execute();

                if (Server_activo)
                    chkHandler.postDelayed(this, chkServerDelay);

            }

        };
        chkHandler.post(chkRun);
    }

    // Acceso
    private class sendTarjeta extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... strings) {

            int server_port = 10800;
            String messageStr = "TARJET " + MacAddress + ";1;" + Util.convertTag(strings[0]) + ";" + Util.changeIPNum(IPAddress);
            byte[] message = messageStr.getBytes();
            int msg_length = messageStr.length();
            DatagramSocket ss = null;

            // A fresh socket is opened for this one send and closed in finally, so nothing is held
            // between taps.
            try {
                ss = new DatagramSocket();
                DatagramPacket pp = new DatagramPacket(message, msg_length, InetAddress.getByName(server_ip), server_port);
                ss.send(pp);
                Log.d("controlG", "SEND: " + messageStr);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (ss != null) ss.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    private class ServerChecker extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            Log.d("controlG", "ServerChecker");

            // The status is reset to not connected before each ACTIVO; only a SERVER line received
            // afterwards sets it back to connected.
            setUIServerStatus("Servidor: no conectado");

            // The new delay takes effect on the checker's next repost, so checks run every 10 s
            // until a SERVER line is accepted and every 30 s after.
            if (ServerOk == 0) chkServerDelay = 10000;
            else chkServerDelay = 30000;

            int server_port = 10800;
            String messageStr = "ACTIVO " + MacAddress + " " + Util.changeIPNum(IPAddress) + " AND_2017.05.17";
            byte[] message = messageStr.getBytes();
            int msg_length = messageStr.length();
            DatagramSocket ss = null;

            try {
                ss = new DatagramSocket();
                DatagramPacket pp = new DatagramPacket(message, msg_length, InetAddress.getByName(server_ip), server_port);
                ss.send(pp);
                Log.d("controlG", "SEND: " + messageStr);
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (ss != null) ss.close();
            }

            return null;
        }
    }

    /**
     * Receive loop run on its own thread; each accepted packet is logged to the screen and then
     * matched by prefix, and since the three prefixes differ, a line matches at most one of them.
     */
    class ServerThread implements Runnable {

        String text = "";

        public void run() {
            TextView t = (TextView) findViewById(R.id.msg);
            DatagramPacket p = new DatagramPacket(message, message.length);

            try {

                // Checked only between packets; a receive blocked here is ended by onStop closing
                // the socket.
                while (Server_activo) {

                    socket.receive(p);
                    // Only the access server is heard: the configured address, or any while that is
                    // the broadcast one, until a SERVER line names the server.
                    if (!"255.255.255.255".equals(server_ip) && !p.getAddress().equals(InetAddress.getByName(server_ip)))
                        continue;
                    // Decoded with the platform default charset, which puts U+FFFD in place of
                    // bytes it cannot map; that is the character MENSAJ lines strip below.
                    text = new String(message, 0, p.getLength());
                    Log.d("controlGR", text);
                    setUILog(text);

                    if (text.startsWith("SERVER")) {
                        String[] data = text.split("\\s+");

                        if (data.length == 5) {
                            server_ip = data[4];
                            ServerOk = 1;
                            Log.d("controlG", "server_ip: " + server_ip);
                            setUIServerStatus("Servidor: conectado");
                        } else {
                            Log.d("controlG", "SERVER error - cantidad de variables");
                            setUIServerStatus("Servidor: error configuraci\u00f3n SERVER");
                        }
                    }

                    if (text.startsWith("MENSAJ")) {
                        // elimina los caracteres de reemplazo antes de mostrar el mensaje
                        text = text.replace("\uFFFD","");
                        setUIMensaje(text);
                    }

                    // ABRIRR: el tercer campo indica los segundos de apertura
                    if ((ServerOk == 1) && (text.startsWith("ABRIRR")) ) {

                        setAbrir(text);
                    }
                }

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit from the loop, normal or by exception: the socket is closed
                // and the activity finished, and since the thread is only started from onCreate,
                // listening resumes only with a new activity.
                if (socket != null) socket.close();
                Log.d("controlG", "ServerThread -> finally");
                finish();
            }
        }
    }
}
