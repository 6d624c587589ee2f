/*
 * Draws a ten-cell volume meter whose cells grow taller from left to right. setVol clamps the
 * level and asks for a redraw, and onDraw paints the first vol cells green and the rest light
 * grey. userId is only stored; the drawing never reads it.
 */
package com.quanovex.uni_tencent_call.style2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音量条：10 格，前 vol 格亮（绿色），其余灰色。
 */
public class SoundLevelView extends View {
    private static final int MAX = 10;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String userId;
    private int vol;

    public SoundLevelView(Context context) {
        this(context, null);
    }

    public SoundLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 音量等级 0-10，超出范围取边界值。
     */
    public void setVol(int vol) {
        // Clamping keeps the level in 0..10, so 12 becomes 10 and -3 becomes 0. invalidate then
        // schedules onDraw with the new level.
        this.vol = Math.max(0, Math.min(MAX, vol));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each cell gets a tenth of the width, and the left fifth of each cell is left empty as a
        // gap. For example, with width 200 and height 50, cell i=3 spans x 64..80 and y from 50 -
        // 50*4/10 = 30 down to 50.
        float w = getWidth() / (float) MAX;
        int h = getHeight();
        for (int i = 0; i < MAX; i++) {
            paint.setColor(i < vol ? 0xFF2BC17B : Color.LTGRAY);
            // 逐格升高
            canvas.drawRect(i * w + w / 5, h - h * (i + 1) / MAX, (i + 1) * w, h, paint);
        }
    }
}
