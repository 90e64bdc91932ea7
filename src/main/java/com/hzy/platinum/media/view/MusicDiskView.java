/*
 * Draws a record-like disk sized to the view's shorter side and turns the whole view through its
 * rotation property. startRotate creates one looping, linear ten-second turn on its first call and
 * resumes it on later calls. pauseRotate holds the current angle, and detaching from the window
 * cancels the animator.
 */
package com.hzy.platinum.media.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A record disk that turns while the music plays.
 */
public class MusicDiskView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ObjectAnimator mAnimator;

    public MusicDiskView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRotate() {
        // The animator is created once. Later calls resume from the paused angle instead of
        // restarting at 0.
        if (mAnimator == null) {
            mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
            mAnimator.setDuration(10000);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.start();
        } else {
            mAnimator.resume();
        }
    }

    public void pauseRotate() {
        if (mAnimator != null) {
            mAnimator.pause();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mAnimator != null) {
            // An infinite animator left running would keep driving a detached view.
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the smaller half-dimension: a 200x100 view gives centre (100, 50) and r
        // = 50.
        float r = Math.min(cx, cy);
        mPaint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(Color.DKGRAY);
        // Grooves start at 0.9r and step inward by 0.1r while above 0.45r: with r = 100, that
        // gives radii 90, 80, 70, 60 and 50.
        for (float groove = r * 0.9f; groove > r * 0.45f; groove -= r * 0.1f) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(cx, cy, groove, mPaint);
        }
        // The style goes back to FILL because the groove loop left the paint in STROKE.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
        canvas.drawCircle(cx, cy, r * 0.35f, mPaint);
        // The label's mark shows the turning.
        mPaint.setColor(Color.WHITE);
        // The dot sits 0.22r above the centre, so the rotation shows.
        canvas.drawCircle(cx, cy - r * 0.22f, r * 0.06f, mPaint);
        mPaint.setColor(Color.BLACK);
        // A small black spindle hole at the centre.
        canvas.drawCircle(cx, cy, r * 0.05f, mPaint);
    }
}
