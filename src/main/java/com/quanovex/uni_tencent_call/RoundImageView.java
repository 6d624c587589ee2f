/*
 * Clips an image view's drawing to a rectangle with 12-pixel rounded corners. onLayout records the
 * size, and onDraw builds the clip path from that size before the image is drawn.
 */
package com.quanovex.uni_tencent_call;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundImageView extends AppCompatImageView {
    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Below API 18, canvas clipPath is not supported with hardware acceleration, so the view
        // falls back to a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Both are zero until the first layout, so a draw before that skips clipping.
     */
    float width, height;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    private final float padding_angle=12f;
    @Override
    protected void onDraw(Canvas canvas) {
        // A view 12 px or less in either dimension is drawn without clipping.
        if(width>padding_angle&&height>padding_angle){
            Path path = new Path();
            // Each side is a straight line, and each corner is a quadratic curve with the corner
            // point as control. With width 100, the top edge runs from 12 to 88, then curves to
            // (100,12).
            path.moveTo(padding_angle, 0);
            path.lineTo(width - padding_angle, 0);
            path.quadTo(width, 0, width, padding_angle);
            path.lineTo(width, height - padding_angle);
            path.quadTo(width, height, width - padding_angle, height);
            path.lineTo(padding_angle, height);
            path.quadTo(0, height, 0, height - padding_angle);
            path.lineTo(0, padding_angle);
            path.quadTo(0, 0, padding_angle, 0);
            canvas.clipPath(path);
        }

        super.onDraw(canvas);
    }
}
