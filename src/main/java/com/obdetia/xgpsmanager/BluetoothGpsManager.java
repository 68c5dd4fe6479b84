package com.obdetia.xgpsmanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.obdetia.xgpsmanager.data.LogData;
import com.obdetia.xgpsmanager.utils.DLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Holds the RFCOMM link to one receiver: connects on a thread of its own, feeds what it reads to
 * XGPSParser and sends commands in the wire format that XGPSParser describes.
 */
public class BluetoothGpsManager {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final long ACK_TIMEOUT_MS = 3000;

    private final Service service;
    private final String address;
    private final int maxRetries;
    private final XGPSListener listener;

    private int retries = 0;
    private volatile boolean enabled = false;
    private volatile boolean running = false;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;
    private Thread readThread;

    private final Object ackLock = new Object();
    private int awaitedAck = -1;
    private boolean ackReceived = false;

    private NtripClient ntripClient;

    public BluetoothGpsManager(Service service, String address, int maxRetries, XGPSListener listener) {
        this.service = service;
        this.address = address;
        this.maxRetries = maxRetries;
        this.listener = listener;
        XGPSParser.getInstance().attach(this, listener);
    }

    /**
     * Connects to the device of this address unless already enabled; a failed or lost link ends
     * in connected(false, ...). After maxRetries failures in a row it gives up.
     */
    public synchronized void enable() {
        if (enabled) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || retries > maxRetries) return;
        enabled = true;
        device = adapter.getRemoteDevice(address);
        readThread = new Thread(this::readLink, "XGPS link");
        readThread.start();
    }

    public void disable() {
        enabled = false;
        stopNtrip();
        closeSocket();
        Thread thread = readThread;
        if (thread != null) thread.interrupt();
    }

    private void readLink() {
        BluetoothSocket s = null;
        try {
            listener.connecting(device);
            s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            s.connect();
            synchronized (this) {
                socket = s;
                out = s.getOutputStream();
                running = true;
                retries = 0;
            }
            listener.connected(true, 0);
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (enabled && (n = in.read(buffer)) > 0) {
                XGPSParser.getInstance().parse(buffer, n);
            }
        } catch (IOException | SecurityException e) {
            DLog.e("link to " + address + " ended: " + e.getMessage());
        }
        synchronized (this) {
            if (s != null && socket == null) socket = s;
            if (!running) retries++;
        }
        closeSocket();
        synchronized (this) {
            running = false;
            enabled = false;
        }
        listener.connected(false, 0);
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                DLog.e("close: " + e.getMessage());
            }
        }
        socket = null;
        out = null;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public BluetoothDevice getCurrentDevice() {
        return device;
    }

    /** Sends raw bytes to the receiver; false without a link. */
    public synchronized boolean writeBufferToDevice(byte[] buffer, int length) {
        if (out == null) return false;
        try {
            out.write(buffer, 0, length);
            out.flush();
            return true;
        } catch (IOException e) {
            DLog.e("write: " + e.getMessage());
            return false;
        }
    }

    public boolean sendCommandToDevice(int command, byte[] payload, int length) {
        String body = "XGPS,CMD," + command + "," + (payload == null ? "" : XGPSParser.toHex(payload, length));
        byte[] frame = XGPSParser.sentence(body).getBytes(StandardCharsets.US_ASCII);
        return writeBufferToDevice(frame, frame.length);
    }

    /**
     * With waitForAck, waits up to three seconds for the receiver to acknowledge this command and
     * returns whether it did.
     */
    public boolean sendCommandToDevice(int command, byte[] payload, int length, boolean waitForAck) {
        if (!waitForAck) return sendCommandToDevice(command, payload, length);
        synchronized (ackLock) {
            awaitedAck = command;
            ackReceived = false;
            if (!sendCommandToDevice(command, payload, length)) return false;
            long end = System.currentTimeMillis() + ACK_TIMEOUT_MS;
            try {
                for (long left = ACK_TIMEOUT_MS; !ackReceived && left > 0; left = end - System.currentTimeMillis()) {
                    ackLock.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            awaitedAck = -1;
            return ackReceived;
        }
    }

    void onAcknowledge(int command) {
        synchronized (ackLock) {
            if (command == awaitedAck) {
                ackReceived = true;
                ackLock.notifyAll();
            }
        }
    }

    /** Tells the parser that the records that follow belong to this log. */
    public void setLogData(LogData logData) {
        XGPSParser.getInstance().startLogRead();
    }

    /**
     * Starts passing corrections from the NTRIP caster kept in the settings to the receiver. An
     * empty mount point picks the one nearest to the current fix.
     */
    public synchronized void startNtrip(String mountPoint) {
        stopNtrip();
        ntripClient = new NtripClient(service, this, listener);
        ntripClient.start(mountPoint);
    }

    public synchronized void stopNtrip() {
        if (ntripClient != null) {
            ntripClient.stop();
            ntripClient = null;
        }
    }
}
