package app.zalnono.medstudy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** CheckBox button: an outlined box when unchecked, a filled purple box with a tick when checked. */
final class StudyCheckDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean checked;
    private int alpha = 255;

    StudyCheckDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override public boolean isStateful() { return true; }

    @Override protected boolean onStateChange(int[] state) {
        boolean now = false;
        for (int value : state) if (value == android.R.attr.state_checked) now = true;
        if (now == checked) return false;
        checked = now;
        invalidateSelf();
        return true;
    }

    @Override public void draw(Canvas canvas) {
        RectF box = new RectF(getBounds());
        float inset = 3 * density;
        box.inset(inset, inset);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(checked ? MainActivity.PURPLE : MainActivity.MUTED);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(box, 5 * density, 5 * density, paint);
        if (!checked) return;
        Path tick = new Path();
        tick.moveTo(box.left + box.width() * .22f, box.top + box.height() * .52f);
        tick.lineTo(box.left + box.width() * .42f, box.top + box.height() * .72f);
        tick.lineTo(box.left + box.width() * .78f, box.top + box.height() * .30f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * density);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(alpha);
        canvas.drawPath(tick, paint);
    }

    @Override public int getIntrinsicWidth() { return Math.round(24 * density); }

    @Override public int getIntrinsicHeight() { return Math.round(24 * density); }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
