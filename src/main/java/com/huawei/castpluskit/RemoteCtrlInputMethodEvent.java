/*
 * Carries one remote input-method event across an Android Parcel: an input type, the input content
 * bytes, a focus byte and two cursor points given as X/Y doubles. writeToParcel writes a leading
 * int 4 and then the fields in a fixed order. CREATOR reads and drops that leading int before the
 * private Parcel constructor reads the fields in the same order. createFromParcelBody starts
 * directly at the fields.
 */
package com.huawei.castpluskit;

import android.os.Parcel;
import android.os.Parcelable;

public class RemoteCtrlInputMethodEvent extends RemoteCtrlEvent implements Parcelable {
    public static final Creator<RemoteCtrlInputMethodEvent> CREATOR = new Creator<RemoteCtrlInputMethodEvent>() {

        @Override
        public RemoteCtrlInputMethodEvent createFromParcel(Parcel source) {
            // Drops the leading int that writeToParcel puts ahead of the fields, so the private
            // constructor starts reading at mInputType.
            source.readInt();
            return new RemoteCtrlInputMethodEvent(source);
        }

        @Override
        public RemoteCtrlInputMethodEvent[] newArray(int size) {
            return new RemoteCtrlInputMethodEvent[size];
        }

    };

    /**
     * Reads only the field body, so the caller must already have consumed the leading int; called
     * on a parcel still positioned at that int, every field would be read one slot off.
     */
    public static RemoteCtrlInputMethodEvent createFromParcelBody(Parcel source) {
        return new RemoteCtrlInputMethodEvent(source);
    }

    public static final int INPUT_TYPE_CONTENT = 0;

    public static final int INPUT_TYPE_FOCUS = 1;

    /**
     * Neither the constructor nor setInputType checks the value, so any int is stored, not only
     * INPUT_TYPE_CONTENT or INPUT_TYPE_FOCUS.
     */
    private int mInputType;

    private byte[] mInputContents;

    private byte mFocusStat;

    /**
     * Two cursor points. They stay 0.0 on an event built with the public constructor until their
     * setters are called.
     */
    private double mCursorX1;
    private double mCursorY1;
    private double mCursorX2;
    private double mCursorY2;

    public RemoteCtrlInputMethodEvent(int type) {
        this.mInputType = type;
    }

    @Override
    public long getEventTime() {
        // Reads the clock on every call instead of returning a stored time, so two calls on the
        // same event can give different values.
        return System.currentTimeMillis();
    }

    @Override
    public boolean isGenricInputEvent() {
        return false;
    }

    public int getInputType() {
        return mInputType;
    }

    public byte[] getInputContent() {
        return mInputContents;
    }

    public byte getFocusStat() {
        return mFocusStat;
    }

    public void setInputContent(byte[] content) {
        // Copies the array, so later changes to the caller's array do not reach the event; a null
        // argument throws NullPointerException at content.length.
        mInputContents = new byte[content.length];
        System.arraycopy(content, 0, mInputContents, 0, content.length);
    }

    public void setInputType(int currentType) {
        this.mInputType = currentType;
    }

    public void setFocusStat(byte stat) {
        this.mFocusStat = stat;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order below must match the private Parcel constructor exactly. Content that was
        // never set is written as a null array and comes back as null from createByteArray.
        dest.writeInt(4);
        dest.writeInt(mInputType);
        dest.writeByteArray(mInputContents);
        dest.writeByte(mFocusStat);
        dest.writeDouble(mCursorX1);
        dest.writeDouble(mCursorY1);
        dest.writeDouble(mCursorX2);
        dest.writeDouble(mCursorY2);
    }

    private RemoteCtrlInputMethodEvent(Parcel source) {
        this.mInputType = source.readInt();
        this.mInputContents = source.createByteArray();
        this.mFocusStat = source.readByte();

        this.mCursorX1 = source.readDouble();
        this.mCursorY1 = source.readDouble();
        this.mCursorX2 = source.readDouble();
        this.mCursorY2 = source.readDouble();
    }

    public double getCursorX1() {
        return mCursorX1;
    }

    public double getCursorY1() {
        return mCursorY1;
    }

    public double getCursorX2() {
        return mCursorX2;
    }

    public double getCursorY2() {
        return mCursorY2;
    }

    public void setCursorX1(double mCursorX1) {
        this.mCursorX1 = mCursorX1;
    }

    public void setCursorY1(double mCursorY1) {
        this.mCursorY1 = mCursorY1;
    }

    public void setCursorX2(double mCursorX2) {
        this.mCursorX2 = mCursorX2;
    }

    public void setCursorY2(double mCursorY2) {
        this.mCursorY2 = mCursorY2;
    }
}
