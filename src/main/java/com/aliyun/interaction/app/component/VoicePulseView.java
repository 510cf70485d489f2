/*
 * Draws three expanding, fading rings that pulse while positive audio levels keep arriving.
 * setAudioLevel clamps the level to 0–100 and starts or stops a looping 900ms animator whose phase
 * drives onDraw. A positive level also schedules a silence task that drops the level to zero if no
 * new level comes within 850ms. release() cancels both the pending timeout and the animator.
 */
package com.aliyun.interaction.app.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class VoicePulseView extends View {

    private static final long SILENCE_TIMEOUT_MS = 850;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable silenceTask = new Runnable() {
        @Override
        public void run() {
            applyLevel(0);
        }
    };
    private ValueAnimator animator;
    private int level;
    private float phase;

    public VoicePulseView(Context context) {
        this(context, null);
    }

    public VoicePulseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoicePulseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.5f));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setAudioLevel(int audioLevel) {
        // Calls from other threads are posted to the main thread and rerun there; while detached
        // the view runs them once it is attached.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(new Runnable() {
                @Override
                public void run() {
                    setAudioLevel(audioLevel);
                }
            });
            return;
        }
        // While detached, the level is applied on the main thread and no silence timeout is
        // scheduled.
        if (!isAttachedToWindow()) {
            applyLevel(audioLevel);
            return;
        }
        // Each new level cancels the previous timeout, so the rings keep going as long as positive
        // levels arrive less than 850ms apart.
        removeCallbacks(silenceTask);
        applyLevel(audioLevel);
        if (audioLevel > 0) {
            postDelayed(silenceTask, SILENCE_TIMEOUT_MS);
        }
    }

    private void applyLevel(int audioLevel) {
        // Out-of-range values are clamped, so 130 becomes 100 and -5 becomes 0, which stops the
        // animation.
        level = Math.max(0, Math.min(100, audioLevel));
        if (level > 0) {
            startAnimator();
        } else {
            stopAnimator();
        }
        invalidate();
    }

    private void startAnimator() {
        // A running animator is kept, so frequent level updates do not restart the ring cycle.
        if (animator != null && animator.isRunning()) return;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(900);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                phase = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void stopAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Resetting phase makes the next start begin with the rings at their inner radius.
        phase = 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (level <= 0) return;
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Rings start at 34% of the view's smaller side and grow outward from there.
        float base = Math.min(getWidth(), getHeight()) * 0.34f;
        // Scales opacity from 0.28 at level 0 up to 1.0 at level 100; level 50 gives 0.64.
        float alphaBase = 0.28f + level / 100f * 0.72f;
        for (int index = 0; index < 3; index++) {
            // Each ring is offset by a third of a cycle, so the three are evenly spread through
            // the pulse.
            float localPhase = (phase + index / 3f) % 1f;
            // Growth reaches dp(8 + level * 0.035) at the end of a cycle, which is 11.5dp at level
            // 100.
            float radius = base + localPhase * dp(8f + level * 0.035f);
            // Level 50 at localPhase 0.5 gives round(150 * 0.64 * 0.5) = 48; because alphaBase is
            // at most 1, alpha never exceeds 150.
            int alpha = Math.round(150 * alphaBase * (1f - localPhase));
            int color = index == 1
                    ? Color.rgb(232, 62, 77)
                    : Color.rgb(140, 231, 255);
            paint.setColor(color);
            paint.setAlpha(Math.max(0, Math.min(180, alpha)));
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    public void release() {
        removeCallbacks(silenceTask);
        stopAnimator();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
