package com.caltetra.accesos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Until it is stopped, receives the door server's UDP messages on port 10801, as AccesoActivity's
 * ServerThread does, and posts each one as an AccesoEvent on the default EventBus.
 */
public class AccesoServicio extends Service {
    static final int PORT = 10801;
    DatagramSocket socket;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (socket == null) {
            try {
                socket = new DatagramSocket(PORT, InetAddress.getByName(Util.wifiIpAddress(this)));
            } catch (Exception e) {
                Log.d("controlG", "AccesoServicio: " + e);
                return START_NOT_STICKY;
            }
            new Thread(new Runnable() {
                public void run() {
                    byte[] message = new byte[1500];
                    DatagramPacket p = new DatagramPacket(message, message.length);
                    try {
                        while (true) {
                            socket.receive(p);
                            AccesoEvent event = new AccesoEvent();
                            event.setMensaje(new String(message, 0, p.getLength()));
                            EventBus.getDefault().post(event);
                        }
                    } catch (Exception e) {
                        Log.d("controlG", "AccesoServicio ended: " + e);
                    }
                }
            }).start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socket != null) socket.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
