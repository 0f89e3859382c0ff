/*
 * Lets the user pick one of the paired Bluetooth devices, saves its name and address to the app's
 * shared preferences, then closes. onCreate takes the default adapter and builds the list at once
 * when Bluetooth is on; when it is off, it asks the system to enable it. The floating button
 * rebuilds the list on demand. initMainScreen fills the printers array in the same order as the
 * visible rows, so a row position indexes the device directly, and the click handler relies on
 * that match.
 */
package com.caltetra.accesos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;

public class Blue extends AppCompatActivity {
    /**
     * Bonded devices in list order; rebuilt on each initMainScreen call, so row n always maps to
     * printers[n].
     */
    private BluetoothDevice[] printers;
    /**
     * The device last clicked; it is only used to write its details to preferences before
     * finishing.
     */
    private BluetoothDevice printer;
    private BluetoothAdapter btAdapter;

    /**
     * Request code sent with the enable-Bluetooth intent so its result can be told apart from
     * other activity results.
     */
    public static final int REQ_ACT_ENABLE_BT = 0;
    public static final int REQ_TEXT_SET = 1;
    public static final int REQ_IMG_SET = 2;
    public static final int OPTION_MENU_CONN = 0,
            OPTION_MENU_PRN_TEXT = 3,
            OPTION_MENU_PRN_IMG = 4,
            OPTION_MENU_TEXT_SET = 5,
            OPTION_MENU_IMG_SET = 6,
            OPTION_MENU_EXIT = 7;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Rebuilds the device list and picks up devices paired since the last build; with
                // no adapter the call fails inside the try block and only logs an error.
                initMainScreen();

            }
        });
        // getDefaultAdapter returns null on hardware without Bluetooth, so the enabled check and
        // the list build sit behind this test.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            if (btAdapter.isEnabled()){
                // Initialize controls
                initMainScreen();
            }else{
                Intent btEnableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(btEnableIntent, REQ_ACT_ENABLE_BT);
            }
        }
        else {
            Log.i("CUSTOM","Bluetooth Not Supported");
        }


    }

    private void initMainScreen()
    {
        Log.i("CUSTOM","initMainScreen started");
        Log.d("controlG", "initMainScreen");

        // i is the next free slot in printers; selectedPB stays -1 unless a bonded address matches
        // the saved one.
        int i           = 0,
                selectedPB  = -1;

        try{
            // Define objects
            ListView lvPairedBts = (ListView)findViewById(R.id.ListView01);

            SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
            // The address saved by an earlier pick, used to pre-check its row.
            String impresora_direccion = settings.getString("impresora_direccion", "");
            Log.d("controlG", impresora_direccion );


            // Get paired devices
            ArrayList<String> btDevicesStr  = new ArrayList<String>();
            // Size and iterator come from the bonded set, giving the array one slot per device.
            int pairedBts                   = btAdapter.getBondedDevices().size();
            Iterator<BluetoothDevice> it    = btAdapter.getBondedDevices().iterator();
            printers                        = new BluetoothDevice[pairedBts];

            // Fill the list
            while (it.hasNext()) {
                printers[i] = it.next();
                String pName    = printers[i].getName();
                String pAddr    = printers[i].getAddress();
                btDevicesStr.add(pName + "\n" + pAddr);

                // Marca como activo
                if (pAddr.equals(impresora_direccion)) selectedPB=i;

                // Increment counter
                i++;
            }

            // This row has no matching entry in printers, which stays at length zero.
            if(pairedBts == 0) btDevicesStr.add("No hay dispositivos");

            // Fill the paired devices list view
            ArrayAdapter<String> strAdp = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_list_item_single_choice, btDevicesStr);
            lvPairedBts.setItemsCanFocus(false);
            lvPairedBts.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lvPairedBts.setAdapter(strAdp);
            if (selectedPB>-1) {
                // Only marks the row; no click event fires, so nothing is saved and the screen
                // stays open until the user taps.
                lvPairedBts.setItemChecked(selectedPB, true);
                Log.d("controlG", "setSelection! " + selectedPB);
            }


            lvPairedBts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The "no devices" placeholder row has no device behind it
                    if (position >= printers.length) return;

                    // Get bluetooth device
                    printer = printers[position];

                    SharedPreferences settings = getSharedPreferences("com.caltetra.accesos_preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("impresora_nombre", printer.getName());
                    editor.putString("impresora_direccion", printer.getAddress());
                    // commit writes synchronously, so the values are stored before finish closes
                    // the screen.
                    editor.commit();

                    Log.d("controlG", "Printer Address: " + printer.getAddress());

                    finish();

                }
            });

        }
        catch(Exception e)
        {
            // Any failure while building the list is only logged, and the list keeps whatever it
            // showed before.
            Log.e("Printer", "Error: " + e.getMessage());
        }
    }


}
