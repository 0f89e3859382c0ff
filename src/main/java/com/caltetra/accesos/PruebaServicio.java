/*
 * Test activity whose three buttons start AccesoServicio, stop it, and post an AccesoEvent on the
 * default EventBus, while onEvent logs every event received under the tag "controlG". Start and
 * stop first ask isMyServiceRunning, which scans the ActivityManager's running-service list by
 * class name. The activity registers with the bus in onCreate and unregisters in onDestroy, so
 * events reach onEvent only between those two calls.
 */
package com.caltetra.accesos;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PruebaServicio extends AppCompatActivity {
    TextView textview;
    /**
     * The explicit intent is built once in onCreate, and both the start and stop buttons use this
     * same instance.
     */
    Intent servicio;

    @Subscribe
    public void onEvent(AccesoEvent event) {
        String mess = event.getMensaje();
        Log.d("controlG", "PruebaServicio onEvent:" + mess);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prueba_servicio);
        final Button button1 = (Button)findViewById(R.id.button1);
        final Button button2 = (Button)findViewById(R.id.button2);
        final Button button3 = (Button)findViewById(R.id.button3);
        textview = (TextView) findViewById(R.id.textView11);
        // Registering here lets onEvent receive every AccesoEvent posted on the default bus,
        // including the one button3 posts, until onDestroy unregisters it.
        EventBus.getDefault().register(this);
        servicio = new Intent(getApplicationContext(), AccesoServicio.class);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Calling startService on a service that is already running would deliver another
               // start command to it, so the call is made only when the service is not listed.
               if(!isMyServiceRunning(AccesoServicio.class)) {
                   startService(servicio);
              }

            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isMyServiceRunning(AccesoServicio.class)) {
                    stopService(servicio);
                }
            }
        });
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccesoEvent ae= new AccesoEvent();
                ae.setMensaje("lala");
                // With the default posting thread mode, onEvent runs on this click thread and has
                // logged "lala" before post returns.
                EventBus.getDefault().post(ae);

            }
        });
    }
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list. A match needs the fully qualified class name
        // to be equal, so a subclass or a renamed service is not found.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("controlG", "isMyServiceRunning? TRUE");
                return true;
            }
        }
        Log.d("controlG", "isMyServiceRunning? FALSE");
        return false;
    }

	
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate. Leaving it out would keep the destroyed
        // activity referenced by the bus and still receiving events.
        EventBus.getDefault().unregister(this);
    }

}
