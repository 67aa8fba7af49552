/*
 * Stand-in for com.github.lzyzsd:circleprogress, which no registry reached here serves.
 * Only what BTClient calls: a view that fills a circle from the bottom as its progress grows
 * and writes the percentage in the middle.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        RectF circle = new RectF(0, 0, size, size);
        paint.setColor(Color.rgb(72, 72, 72));
        canvas.drawOval(circle, paint);
        // the filled part is the chord whose height is progress / max of the diameter
        float angle = (float) Math.toDegrees(Math.acos(1 - 2f * progress / max));
        paint.setColor(Color.rgb(34, 139, 69));
        canvas.drawArc(circle, 90 - angle, 2 * angle, false, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 4);
        canvas.drawText(progress + "%", size / 2, (size + paint.getTextSize() * 0.7f) / 2, paint);
    }
}
