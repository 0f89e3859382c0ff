package com.caltetra.accesos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AccesoServicio extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
