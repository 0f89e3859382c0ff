package com.caltetra.accesos;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A test that runs the app on the SQL Server stand-in, with a new sample database each time. */
abstract class ConStandIns {
    protected StandIns standIns;
    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startStandIns() throws Exception {
        standIns = new StandIns(app);
    }

    @After
    public void stopStandIns() throws Exception {
        standIns.close();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
