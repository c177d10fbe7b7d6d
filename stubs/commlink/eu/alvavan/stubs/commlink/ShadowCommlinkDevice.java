package eu.alvavan.stubs.commlink;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import eu.alvavan.common.android.io.bluetooth.CommlinkService;

/**
 * STAND-IN wiring, not part of the app: pairs a {@link CommlinkStandIn} under Robolectric, for the
 * tests and the start command. Register this shadow (@Config(shadows = ShadowCommlinkDevice.class))
 * and call {@link #pair} before a Commlink screen opens: the stand-in becomes the one bonded
 * Bluetooth device, and the insecure RFCOMM socket that BluetoothConnection opens to it (a method
 * Robolectric does not shadow) is a fresh ShadowBluetoothSocket whose two streams the stand-in
 * serves. Robolectric starts no service on bindService by itself, so pair also creates
 * CommlinkService and hands its binder to the clients that bind it.
 */
@Implements(BluetoothDevice.class)
public class ShadowCommlinkDevice extends ShadowBluetoothDevice {

    private static CommlinkStandIn standIn;

    /**
     * @param name the Bluetooth name, matched against the link pattern (e.g. "CL1234567")
     * @return the service the app binds
     */
    public static CommlinkService pair(Application app, CommlinkStandIn commlink, String address, String name) {
        standIn = commlink;
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        adapter.setBondedDevices(new HashSet<>(Collections.singleton(device)));

        CommlinkService service = Robolectric.setupService(CommlinkService.class);
        ShadowApplication shadowApp = Shadow.extract(app);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, CommlinkService.class),
                service.onBind(new Intent(app, CommlinkService.class)));
        return service;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        standIn.serve(shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
        return socket;
    }
}
