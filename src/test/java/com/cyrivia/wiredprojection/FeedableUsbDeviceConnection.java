package com.cyrivia.wiredprojection;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stands for the phone on the cable: Robolectric's ShadowUsbDeviceConnection treats every bulk
 * endpoint as OUT; here IN endpoints return the queued bytes (one chunk per call, -1 like a timeout
 * when empty) and control transfers are recorded as "request index text". Call reset() first.
 */
@Implements(UsbDeviceConnection.class)
public class FeedableUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private static final Deque<byte[]> incoming = new ArrayDeque<>();
    static final List<String> controls = new ArrayList<>();

    /** Queues one video (4-byte header) or audio (8-byte header) packet as PlayerActivity reads it. */
    static synchronized void send(boolean audio, byte[] data) {
        incoming.add(Arrays.copyOf(java.nio.ByteBuffer.allocate(4).putInt(data.length).array(), audio ? 8 : 4));
        for (int i = 0; i < data.length; i += 16384) {
            incoming.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + 16384)));
        }
    }

    @Resetter
    public static synchronized void reset() {
        incoming.clear();
        controls.clear();
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (FeedableUsbDeviceConnection.class) {
            controls.add(request + " " + index + " " + new String(buffer, 0, length));
        }
        return length;
    }

    /** The app never claims the interface, so there is nothing to release. */
    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return false;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            synchronized (FeedableUsbDeviceConnection.class) {
                byte[] next = incoming.poll();
                if (next == null) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ignored) {
                    }
                    return -1;
                }
                int n = Math.min(length, next.length);
                System.arraycopy(next, 0, buffer, offset, n);
                if (n < next.length) incoming.addFirst(Arrays.copyOfRange(next, n, next.length));
                return n;
            }
        }
        return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
