package com.caltetra.accesos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import standin.PrinterStandIn;

/** Puts the printer stand-in at the other end of every RFCOMM socket the app opens. */
@Implements(BluetoothDevice.class)
public class PrinterShadow extends ShadowBluetoothDevice {
    static PrinterStandIn printer;
    /** The last link opened. */
    static BluetoothSocket socket;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class); // a new link each time
        ShadowBluetoothSocket link = shadowOf(socket);
        printer.attach(link.getOutputStreamSink(), link.getInputStreamFeeder());
        return PrinterShadow.socket = socket;
    }
}
