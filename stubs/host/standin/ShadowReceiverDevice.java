// Stand-in glue: a Robolectric shadow of BluetoothDevice that gives every RFCOMM connection a
// socket of its own and attaches it to the receiver stand-in paired under that address.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowReceiverDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        XGPSReceiver receiver = XGPSReceiver.at(device.getAddress());
        if (receiver == null || !receiver.isOn()) {
            // Robolectric's socket throws the connect exception only once it is closed
            shadow.setConnectException(new IOException("no answer from " + device.getAddress()));
            socket.close();
        } else {
            receiver.open(shadow.getInputStreamFeeder(), shadow.getOutputStreamSink());
        }
        return socket;
    }
}
