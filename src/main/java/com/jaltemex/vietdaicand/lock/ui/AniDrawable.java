package com.jaltemex.vietdaicand.lock.ui;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

public class AniDrawable extends LayerDrawable implements Drawable.Callback {
    private static final int TRANSITION_STARTING = 0;
    private static final int TRANSITION_RUNNING = 1;
    private static final int TRANSITION_NONE = 2;

    private int mFrom;
    private int mTo;
    private int mTransitionState = TRANSITION_NONE;
    private int mDuration = 500;
    private int mWaitTime = 2000;
    private long mStartTimeMillis;
    private int mAlpha = 0;
    private int current = 0;
    private int next;
    private Drawable[] mLayers;

    public AniDrawable(Drawable[] layers) {
        super(layers);
        this.mLayers = layers;
        next = (current == layers.length - 1) ? 0 : current + 1;
    }

    public void startTransition(int duration, int wait) {
        mFrom = 0;
        mTo = 255;
        mAlpha = 0;
        mDuration = duration;
        mWaitTime = wait;

        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        boolean done = true;

        switch (mTransitionState) {
            case TRANSITION_STARTING:
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                long currentTimeMillis = SystemClock.uptimeMillis();
                done = false;
                if(currentTimeMillis - mStartTimeMillis >= mWaitTime) {
                    // Zero when the wait ends and one when the fade is complete
                    float normalized = (float) (currentTimeMillis - mStartTimeMillis - mWaitTime) / mDuration;
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    mAlpha = (int) (mFrom + (mTo - mFrom) * normalized);
                }
                break;
        }

        final int alpha = mAlpha;
        if (done) {
            if(alpha == 0) {
                mLayers[current].draw(canvas);
            }

            if(alpha == 255) {
                mLayers[next].draw(canvas);
            }

            current = next;
            next = (current == mLayers.length - 1) ? 0 : current + 1;
            startTransition(mDuration, mWaitTime);
            return;
        }

        final Drawable currentDrawable = mLayers[current];
        currentDrawable.draw(canvas);
        if (alpha > 0) {
            currentDrawable.setAlpha(255 - alpha);
            currentDrawable.draw(canvas);
            currentDrawable.setAlpha(255);

            Drawable nextDrawable = (current == mLayers.length - 1) ? mLayers[0] : mLayers[next];
            nextDrawable.setAlpha(alpha);
            nextDrawable.draw(canvas);
            nextDrawable.setAlpha(255);
        }

        if (!done) {
            invalidateSelf();
        }
    }
}
