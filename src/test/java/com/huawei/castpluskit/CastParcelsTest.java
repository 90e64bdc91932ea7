/*
 * Robolectric tests of parcelable cast types. Each object is either written to a Parcel and read
 * back, or read from a Parcel built by hand, to check that fields survive and that illegal values
 * are dropped on reading. rawDevice writes ProjectionDevice's fields in the order its CREATOR
 * reads them, so single values can be made illegal. Hand-built parcels also check that unknown
 * enum names fail with IllegalArgumentException.
 */
package com.huawei.castpluskit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.castpluskit.castrender.CastMediaInfo;
import com.huawei.castpluskit.castrender.CastMediaType;
import com.huawei.castpluskit.castrender.CastPlayParam;
import com.huawei.castpluskit.castrender.CastRepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastParcelsTest {
    /**
     * A 16-byte session key, a length the reader accepts; a 15-byte key is refused below.
     */
    private static final byte[] KEY = new byte[16];

    /**
     * Rewinds to 0 before reading, because writing leaves the position at the end of the data.
     */
    private static <T> T roundTrip(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    /**
     * The field order must match the reads in ProjectionDevice.CREATOR exactly; any shift would
     * misread every later field.
     */
    private static Parcel rawDevice(int type, int connect, String ip, int port, byte[] key) {
        Parcel p = Parcel.obtain();
        p.writeString("phone");
        p.writeString("id1");
        p.writeInt(type);
        p.writeInt(0);
        p.writeInt(connect);
        p.writeString(ip);
        p.writeString("127.0.0.1");
        p.writeInt(port);
        p.writeByteArray(key);
        p.setDataPosition(0);
        return p;
    }

    @Test
    public void projectionDeviceKeepsLegalValuesAndDropsIllegalOnes() {
        ProjectionDevice ok = ProjectionDevice.CREATOR.createFromParcel(
                rawDevice(ProjectionDevice.TYPE_HISIGHT_HICAR, 1, "192.168.1.20", 7236, KEY));
        ProjectionDevice back = roundTrip(ok, ProjectionDevice.CREATOR);
        assertEquals(ok, back);
        assertEquals(1, back.getConnectType());
        assertEquals("192.168.1.20", back.getLocalIpAddress());
        assertEquals(7236, back.getSocketPort());
        assertArrayEquals(KEY, back.getSessionKey());
        assertTrue(back.isValidDevice());

        ProjectionDevice bad = ProjectionDevice.CREATOR.createFromParcel(
                rawDevice(ProjectionDevice.TYPE_HISIGHT_PAD, 1, "256.1.1.1", 0, new byte[15]));
        assertEquals(0, bad.getConnectType());
        assertNull(bad.getLocalIpAddress());
        assertEquals(ProjectionDevice.INVALID_PORT, bad.getSocketPort());
        assertNull(bad.getSessionKey());
        assertFalse(bad.isValidDevice());
    }

    @Test
    public void castMediaInfoAndPlayParamRoundTripAndKeepTheirRules() {
        CastMediaInfo info = new CastMediaInfo(CastMediaType.VIDEO, "http://127.0.0.1/v.mp4");
        info.setDuration(1000);
        // The negative duration is ignored, so 1000 survives the round trip.
        info.setDuration(-5);
        info.setTitle("clip");
        CastMediaInfo infoBack = roundTrip(info, CastMediaInfo.CREATOR);
        assertEquals(CastMediaType.VIDEO, infoBack.getMediaType());
        assertEquals(1000, infoBack.getDuration());
        assertEquals("clip", infoBack.getTitle());
        assertEquals("http://127.0.0.1/v.mp4", infoBack.getUrl());

        CastPlayParam param = new CastPlayParam();
        param.setRepeatMode(CastRepeatMode.REPEAT_ALL);
        param.setStartIndex(2);
        param.setEndIndex(5);
        param.setPlaySpeed(1.5f);
        CastPlayParam paramBack = roundTrip(param, CastPlayParam.CREATOR);
        assertEquals(CastRepeatMode.REPEAT_ALL, paramBack.getRepeatMode());
        assertEquals(2, paramBack.getStartIndex());
        // The end index set to 5 reads back as -1, a CastPlayParam rule that the test pins.
        assertEquals(-1, paramBack.getEndIndex());
        assertEquals(1.5f, paramBack.getPlaySpeed(), 0f);
    }

    @Test
    public void unknownEnumNamesAreRefused() {
        Parcel media = Parcel.obtain();
        // Three null strings fill the fields that are read before the media type name.
        media.writeString(null);
        media.writeString(null);
        media.writeString(null);
        media.writeString("PODCAST");
        media.setDataPosition(0);
        assertThrowsIae(() -> CastMediaInfo.CREATOR.createFromParcel(media));
        Parcel play = Parcel.obtain();
        // The repeat mode name is the first field read.
        play.writeString("SHUFFLE_FOREVER");
        play.setDataPosition(0);
        assertThrowsIae(() -> CastPlayParam.CREATOR.createFromParcel(play));
    }

    /**
     * Passes only on IllegalArgumentException; any other exception propagates and fails the test.
     */
    private static void assertThrowsIae(Runnable r) {
        try {
            r.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("no IllegalArgumentException");
    }

    @Test
    public void inputMethodEventRoundTripsWithAndWithoutItsTypeTag() {
        RemoteCtrlInputMethodEvent event =
                new RemoteCtrlInputMethodEvent(RemoteCtrlInputMethodEvent.INPUT_TYPE_CONTENT);
        event.setInputContent(new byte[] {'h', 'i'});
        event.setFocusStat((byte) 1);
        event.setCursorX2(12.5);
        RemoteCtrlInputMethodEvent back = roundTrip(event, RemoteCtrlInputMethodEvent.CREATOR);
        assertArrayEquals(new byte[] {'h', 'i'}, back.getInputContent());
        assertEquals(1, back.getFocusStat());
        assertEquals(12.5, back.getCursorX2(), 0);

        // Writing puts a leading int type tag, 4 here, before the body. createFromParcelBody reads
        // only the body, so it is called after the tag has been consumed.
        Parcel p = Parcel.obtain();
        event.writeToParcel(p, 0);
        p.setDataPosition(0);
        assertEquals(4, p.readInt());
        assertEquals(12.5, RemoteCtrlInputMethodEvent.createFromParcelBody(p).getCursorX2(), 0);
    }
}
