/*
 * Robolectric tests for wired projection over a USB cable. attach builds a fake phone with one
 * bulk IN and one bulk OUT endpoint and registers it with the shadow UsbManager, with or without
 * permission. FeedableUsbDeviceConnection, installed as the shadow for UsbDeviceConnection, plays
 * the phone: tests queue video and audio packets into it and read back the control transfers the
 * app sent. A fake video/avc decoder and an AudioTrack listener capture what PlayerActivity
 * produces. Because the player reads without this test's loops running the main looper, tests poll
 * against wall-clock deadlines. Permission and detach broadcasts drive the player's exit paths.
 */
package com.cyrivia.wiredprojection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.view.KeyEvent;
import android.view.TextureView;

import com.cyrivia.castplus.R;
import com.cyrivia.castplus.Utils;
import com.cyrivia.util.SharePreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedableUsbDeviceConnection.class)
public class WiredProjectionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** A phone in accessory mode (product 0x2D00) with a bulk IN and a bulk OUT endpoint. */
    private UsbDevice attach(String product, boolean permitted) {
        return attach(product, 0x2D00, permitted);
    }

    /**
     * Endpoint address 0x81 has the USB direction bit set, so it is IN, and 0x01 is OUT. Type 2 is
     * bulk, with 512-byte packets.
     */
    private UsbDevice attach(String product, int productId, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "accessory", 255, 255, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, productId, 0, 0, 0, "phone", product,
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // permitted decides whether the shadow reports permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Test
    public void attachingPhoneOpensPlayerButNotEthernetAdapter() {
        attach("Pixel", true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // The attach intent must resolve to UsbAttachActivity through the manifest.
        assertEquals(UsbAttachActivity.class.getName(),
                context.getPackageManager().resolveActivity(attached, 0).activityInfo.name);
        UsbAttachActivity activity = Robolectric.setupActivity(UsbAttachActivity.class);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A device under this other product name must start nothing, even with the phone still
        // attached.
        attach("AX88772B", true);
        assertNull(shadowOf(Robolectric.setupActivity(UsbAttachActivity.class)).getNextStartedActivity());
    }

    @Test
    public void playerDecodesVideoPlaysAudioAndTurnsPicture() throws Exception {
        List<byte[]> frames = new ArrayList<>();
        // Fake decoder: each input buffer is copied into frames, then passed to the output
        // unchanged, so frames holds exactly the buffers the player queued.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            synchronized (frames) {
                frames.add(new byte[in.remaining()]);
                in.duplicate().get(frames.get(frames.size() - 1));
            }
            out.put(in);
        }));
        List<Integer> pcm = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (pcm) {
                pcm.add(data.length);
            }
        });
        // Clears queued bytes and recorded controls left by an earlier test, since both are
        // static.
        FeedableUsbDeviceConnection.reset();
        attach("Pixel", true);
        // Read before the player starts, to check that it rises by exactly one.
        int wired = Utils.mWiredScreenNum;
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        TextureView view = controller.get().findViewById(R.id.surfaceView);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The listener is called by hand with a 1280x720 texture, giving the player its output
        // surface.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);

        // 32868 bytes: after its 4-byte header, send() splits this into chunks of 16384, 16384 and
        // 100, so the player must join three reads into one frame. The i % 251 pattern does not
        // line up with chunk edges (16384 = 65 × 251 + 69), so chunks joined out of order would
        // give different bytes.
        byte[] large = new byte[2 * 16384 + 100];
        for (int i = 0; i < large.length; i++) {
            large[i] = (byte) (i % 251);
        }
        // 1000 bytes, small enough to arrive in a single chunk.
        byte[] small = Arrays.copyOfRange(large, 5, 1005);
        FeedableUsbDeviceConnection.send(false, large);
        FeedableUsbDeviceConnection.send(false, small);
        // One audio packet, sent with the 8-byte header.
        FeedableUsbDeviceConnection.send(true, new byte[4096]);
        // Waits up to 20 s of wall-clock time; this loop never runs the main looper, so the player
        // must receive and decode on its own.
        long deadline = System.currentTimeMillis() + 20000;
        while ((frames.size() < 2 || pcm.isEmpty()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(2, frames.size());
        assertArrayEquals(large, frames.get(0));
        assertArrayEquals(small, frames.get(1));
        // The audio reaches the track as a single 4096-byte write.
        assertEquals(Arrays.asList(4096), pcm);
        // The exact control transfers the player sent to the phone, in order, as recorded by the
        // shadow.
        assertEquals(Arrays.asList("52 0 NEWLINK, Inc.", "52 1 NewLinkCast", "52 2 Android CableCast", "52 3 1.0",
                "52 4 http://203.0.113.10/file/update/app/CastApp.apk", "52 5 0123456789", "53 0 "),
                FeedableUsbDeviceConnection.controls);
        assertEquals(wired + 1, Utils.mWiredScreenNum);
        // The count is kept both in the static field and in preferences.
        assertEquals(wired + 1, SharePreferenceUtils.getInt(context, "wiredscreennum", 0));

        List<Float> turns = new ArrayList<>();
        // Each DPAD_CENTER turns the picture a further -90°: 270, 180, 90, then back to 0.
        for (int i = 0; i < 4; i++) {
            controller.get().onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            turns.add(view.getRotation());
        }
        assertEquals(Arrays.asList(270f, 180f, 90f, 0f), turns);
        controller.destroy();
    }

    @Test
    public void grantAfterPhoneTurnedAccessoryStartsReceptionAndGrantForGonePhoneEnds() throws Exception {
        List<Integer> pcm = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (pcm) {
                pcm.add(data.length);
            }
        });
        FeedableUsbDeviceConnection.reset();
        // Starts with the phone under another product id and without permission, so the player has
        // to wait for a grant.
        attach("Pixel", 0x4EE1, false);
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        // While the permission dialog is up, the phone comes back as an accessory (a new device).
        UsbDevice accessory = attach("Pixel", 0x2D00, true);
        // The grant names the new accessory device, and the player then reads that device's bytes.
        grant(accessory);
        FeedableUsbDeviceConnection.send(true, new byte[2048]);
        long deadline = System.currentTimeMillis() + 20000;
        while (pcm.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(2048), pcm);
        controller.destroy();

        // The grant below names a device that is no longer attached; the player must finish
        // instead of waiting.
        shadowOf(usbManager).removeUsbDevice(accessory);
        ActivityController<PlayerActivity> gone = Robolectric.buildActivity(PlayerActivity.class).setup();
        grant(accessory);
        deadline = System.currentTimeMillis() + 20000;
        while (!gone.get().isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(gone.get().isFinishing());
        gone.destroy();
    }

    private void grant(UsbDevice device) {
        // Sends the player's permission broadcast marked as granted, then idles the main looper so
        // the receiver runs before this returns.
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(context.getMainLooper()).idle();
    }

    @Test
    public void refusedPermissionOrDetachEndsPlayer() {
        UsbDevice device = attach("Pixel", false);
        ActivityController<PlayerActivity> refused = Robolectric.buildActivity(PlayerActivity.class).setup();
        // A refused grant finishes the player.
        context.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(context.getMainLooper()).idle();
        assertTrue(refused.get().isFinishing());
        refused.destroy();

        attach("Pixel", true);
        ActivityController<PlayerActivity> detached = Robolectric.buildActivity(PlayerActivity.class).setup();
        // The detach broadcast names the first device object; the player set up for the
        // re-attached phone must still finish.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(context.getMainLooper()).idle();
        assertTrue(detached.get().isFinishing());
        detached.destroy();
    }
}
