/*
 * Renders a cast session on a TextureView by passing its surface and size to the PlayerClient
 * singleton. When the player reports remote-control support, touch and key events are forwarded to
 * it. A debug flag is read once from a system property through reflection.
 */
package com.cyrivia.castplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.huawei.castpluskit.PlayerClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "HiSightSurfaceView";
    private boolean mIsSupportRemoteCtrl;

    /**
     * Read once when the class loads; false when the property is unset or cannot be read.
     */
    private static final boolean IS_DEBUG_HISIGH_PERFORMANCE = getBoolean("debug.hisight.performance",
            false);

    /**
     * Caches the reflected SystemProperties.getBoolean so the lookup happens only on the first
     * call.
     */
    private static Method sMethod = null;

    /**
     * Only the constructor taking attributes registers this view as its own
     * SurfaceTextureListener; this one does not.
     */
    public NLTextureView(Context context) {
        super(context);
    }

    public NLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * Calls SystemProperties.getBoolean through reflection and returns def when any of the caught
     * errors occurs.
     */
    @SuppressLint("PrivateApi")
    public static boolean getBoolean(String name, boolean def) {
        try {
            if (sMethod == null) {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                sMethod = clazz.getMethod("getBoolean", String.class, boolean.class);
            }
            return (boolean) sMethod.invoke(null, name, def);
        } catch (IllegalArgumentException iae) {
            Log.e(TAG, "ERROR : getProperty IllegalArgumentException : " + iae.toString());
        } catch (InvocationTargetException ite) {
            Log.e(TAG, "ERROR : getProperty InvocationTargetException : " + ite.toString());
        } catch (ClassNotFoundException cnfe) {
            Log.e(TAG, "ERROR : getProperty ClassNotFoundException : " + cnfe.toString());
        } catch (NoSuchMethodException nsme) {
            Log.e(TAG, "ERROR : getProperty NoSuchMethodException : " + nsme.toString());
        } catch (IllegalAccessException iace) {
            Log.e(TAG, "ERROR : getProperty IllegalAccessException : " + iace.toString());
        } catch (SecurityException se) {
            Log.e(TAG, "ERROR : getProperty SecurityException : " + se.toString());
        } catch (ExceptionInInitializerError eiie) {
            Log.e(TAG, "ERROR : getProperty ExceptionInInitializerError : " + eiie.toString());
        }
        return def;
    }

    /**
     * Making the view focusable lets key events reach onKeyDown and onKeyUp; the remote-control
     * flag is read here, so until the surface is ready input is not forwarded.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        mIsSupportRemoteCtrl = PlayerClient.getInstance().getIsSupportRemoteCtrl();
        PlayerClient.getInstance().setSurface(new Surface(surface));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Passes the new width and height to the player, with 0 for the last two arguments; a
        // refusal is only logged.
        boolean setSurfaceSize = PlayerClient.getInstance().setSinkPlayerParameters(width, height,
                0, 0);
        if (!setSurfaceSize) {
            Log.e(TAG, "set surface size failed");
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false leaves releasing the SurfaceTexture to the caller instead of
        // TextureView.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (IS_DEBUG_HISIGH_PERFORMANCE) {
        }

        // Unhandled when remote control is off, so the touch passes to other views.
        if (!mIsSupportRemoteCtrl) {
            return false;
        }
        // Forwards a copy without historical samples instead of the framework's own event object.
        MotionEvent newEvent = MotionEvent.obtainNoHistory(event);
        PlayerClient.getInstance().sendMotionEvent(newEvent);
        return true;

    }

    /**
     * Forwards both key up and key down to the player; handleKeyFramework then marks only Back as
     * handled, so other keys still reach the activity.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (IS_DEBUG_HISIGH_PERFORMANCE) {
        }

        if (!mIsSupportRemoteCtrl) {
            return false;
        }
        PlayerClient.getInstance().sendKeyEvent(event);
        return handleKeyFramework(keyCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (IS_DEBUG_HISIGH_PERFORMANCE) {
        }

        if (!mIsSupportRemoteCtrl) {
            return false;
        }
        PlayerClient.getInstance().sendKeyEvent(event);
        return handleKeyFramework(keyCode);
    }

    /**
     * True only for Back, which keeps Back from reaching the activity while remote control is on.
     */
    private boolean handleKeyFramework(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
