package dev.quadavik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * A wavy progress line. Below 0 the wave scrolls as an indeterminate indicator; from 0 to 1 the
 * wave fills that share of the width over a faded straight track.
 */
final class SquigglyProgress extends View {
    private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float progress = -1f;

    SquigglyProgress(Context context, int colour) {
        super(context);
        float width = ToolUi.dp(context, 4);
        wave.setColor(colour); wave.setStyle(Paint.Style.STROKE);
        wave.setStrokeWidth(width); wave.setStrokeCap(Paint.Cap.ROUND);
        track.set(wave); track.setAlpha(0x40);
    }

    void progress(float value) {
        progress = value < 0 ? -1f : Math.min(1f, value);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = wave.getStrokeWidth(), width = getWidth() - 2 * pad, middle = getHeight() / 2f;
        float amplitude = getHeight() / 5f, length = ToolUi.dp(getContext(), 24);
        boolean indeterminate = progress < 0;
        float end = pad + (indeterminate ? width : width * progress);
        if (!indeterminate) canvas.drawLine(end, middle, pad + width, middle, track);
        // The phase moves the wave along the line once per 1.2 seconds while indeterminate.
        float phase = indeterminate ? (System.currentTimeMillis() % 1200) / 1200f : 0;
        path.rewind();
        for (float x = pad; x <= end; x += 2) {
            float y = middle + amplitude * (float) Math.sin(2 * Math.PI * ((x - pad) / length - phase));
            if (x == pad) path.moveTo(x, y); else path.lineTo(x, y);
        }
        canvas.drawPath(path, wave);
        if (indeterminate && getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
