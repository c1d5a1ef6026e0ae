package com.obrivia.feishuantirecall;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** The "标为已读" action icon: a ring with a check mark, 24dp square. */
final class ReadReceiptDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path check = new Path();
    private final int size;

    ReadReceiptDrawable(int color, float density) {
        size = Math.round(24 * density);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        float s = Math.min(b.width(), b.height());
        float cx = b.exactCenterX(), cy = b.exactCenterY(), r = s / 2f - paint.getStrokeWidth();
        canvas.drawCircle(cx, cy, r, paint);
        check.reset();
        check.moveTo(cx - r * 0.45f, cy);
        check.lineTo(cx - r * 0.1f, cy + r * 0.35f);
        check.lineTo(cx + r * 0.5f, cy - r * 0.3f);
        canvas.drawPath(check, paint);
    }

    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
