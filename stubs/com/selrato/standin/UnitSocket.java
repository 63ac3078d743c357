/*
 * Stand-in wiring: a Robolectric shadow of BluetoothSocket that puts the stand-in Unit paired
 * under the socket's device address at the far end of the app's socket. Plain byte buffers,
 * not pipes, so that the app may read from any thread.
 */
package com.selrato.standin;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BluetoothSocket.class)
public class UnitSocket {
    @RealObject
    BluetoothSocket socket;

    Unit unit;
    volatile boolean open;
    final ToApp in = new ToApp();
    final OutputStream out = new OutputStream() {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();

        @Override
        public void write(int b) throws IOException {
            if (!open) {
                throw new IOException("socket closed");
            }
            line.write(b);
            byte[] l = line.toByteArray();
            if (l.length >= 2 && l[l.length - 2] == '\r' && l[l.length - 1] == '\n') {
                line.reset();
                // Unlike a real socket, which sends its bytes over the radio, each line ending in
                // CR LF goes to the unit inside this write call, and the unit's whole reply is
                // queued for reading.
                in.add(unit.answer(new String(l, 0, l.length - 2, StandardCharsets.UTF_8)));
            }
        }
    };

    @Implementation
    protected void connect() throws IOException {
        // No radio link is made here; the unit that Pairing registered under the device address is
        // looked up instead.
        unit = Pairing.unitAt(socket.getRemoteDevice().getAddress());
        if (unit == null) {
            throw new IOException("no unit at " + socket.getRemoteDevice().getAddress());
        }
        unit.connected();
        open = true;
        in.add("GM ready\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected boolean isConnected() {
        return open;
    }

    @Implementation
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    protected void close() {
        open = false;
        in.add(new byte[0]);
    }

    /** The unit's replies, waiting to be read; read blocks until there are some, or the close. */
    class ToApp extends InputStream {
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        int pos;

        synchronized void add(byte[] b) {
            pending.write(b, 0, b.length);
            notifyAll();
        }

        @Override
        public synchronized int available() {
            return pending.size() - pos;
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            while (available() == 0) {
                if (!open) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            int n = Math.min(len, available());
            System.arraycopy(pending.toByteArray(), pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
