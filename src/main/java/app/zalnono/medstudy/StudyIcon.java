/*
 * Draws small line icons on a Canvas, one shape per kind string, in the foreground color that
 * UiAppearance picks for the given theme. Each shape is written in a 24-by-24 unit grid. onDraw
 * centers the largest square that fits in the view and scales the grid to it, so the same
 * coordinates serve any view size. The view is purely visual: it is hidden from accessibility and
 * handles no input of its own.
 */
package app.zalnono.medstudy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class StudyIcon extends View {
    private final String kind;
    /**
     * Anti-aliased stroke paint shared by every shape; all of its settings are fixed once in the
     * constructor.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    StudyIcon(Context context, String kind, int theme) {
        super(context);
        this.kind = kind;
        paint.setColor(UiAppearance.foreground(context, theme));
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, because the canvas scale applied in onDraw also scales
        // strokes: at a scale of 1.333, 1.8 units draws about 2.4 pixels wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Kept out of accessibility so screen readers skip the glyph.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving here lets restore at the end undo the translate and scale below, so they do not
        // carry over into later drawing on the same canvas.
        canvas.save();
        // The smaller side sets the square and the leftover on the longer side is split evenly.
        // For a 48x32 view, size is 32, the offset is (8, 0) and the scale is 32/24 = 1.333.
        float size = Math.min(getWidth(), getHeight());
        canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
        float scale = size / 24f;
        canvas.scale(scale, scale);
        switch (kind) {
            case "back" -> { line(canvas, 15, 5, 8, 12); line(canvas, 8, 12, 15, 19); }
            case "chevron-down" -> { line(canvas, 7, 10, 12, 15); line(canvas, 12, 15, 17, 10); }
            case "search" -> { canvas.drawCircle(10, 10, 6, paint); line(canvas, 15, 15, 21, 21); }
            // Three dots at y = 5, 12 and 19, each a circle of radius 1.
            case "dots" -> { for (int y = 5; y <= 19; y += 7) canvas.drawCircle(12, y, 1f, paint); }
            case "close" -> { line(canvas, 6, 6, 18, 18); line(canvas, 18, 6, 6, 18); }
            case "plus" -> { line(canvas, 12, 4, 12, 20); line(canvas, 4, 12, 20, 12); }
            case "check" -> { line(canvas, 5, 12, 10, 17); line(canvas, 10, 17, 20, 6); }
            // Angles run clockwise because y grows downward, so the arc runs from 35 to 330
            // degrees and leaves a 65-degree gap on the right side. The two short lines meet at
            // (3, 10), and the last two lines are the hands.
            case "review" -> { canvas.drawArc(3, 3, 21, 21, 35, 295, false, paint); line(canvas, 3, 4, 3, 10); line(canvas, 3, 10, 9, 10); line(canvas, 12, 7, 12, 12); line(canvas, 12, 12, 16, 14); }
            case "home" -> {
                Path path = new Path();
                path.moveTo(3,10); path.lineTo(12,3); path.lineTo(21,10);
                // moveTo starts a second outline, so no stroke joins the walls to the roof.
                path.moveTo(5,9); path.lineTo(5,21); path.lineTo(10,21); path.lineTo(10,14); path.lineTo(14,14); path.lineTo(14,21); path.lineTo(19,21); path.lineTo(19,9);
                canvas.drawPath(path, paint);
            }
            case "calendar" -> { canvas.drawRoundRect(3,5,21,21,3,3,paint); line(canvas,3,10,21,10); line(canvas,8,2,8,7); line(canvas,16,2,16,7); line(canvas,7,14,9,14); line(canvas,15,14,17,14); line(canvas,7,18,9,18); }
            case "book", "study" -> {
                Path path = new Path();
                // Two mirrored pages meet at x = 12, and the final lineTo in the next line draws
                // the spine between them.
                path.moveTo(12,6); path.cubicTo(8,3,5,3,2,4); path.lineTo(2,20); path.cubicTo(5,19,8,19,12,22);
                path.cubicTo(16,19,19,19,22,20); path.lineTo(22,4); path.cubicTo(19,3,16,3,12,6); path.lineTo(12,22);
                canvas.drawPath(path, paint);
            }
            case "cloud" -> {
                Path path = new Path();
                // A cloud outline, followed by a downward arrow whose tip sits at (12, 22).
                path.moveTo(7,18); path.cubicTo(0,18,1,9,7,10); path.cubicTo(7,1,19,3,19,10); path.cubicTo(26,11,23,18,18,18);
                canvas.drawPath(path, paint); line(canvas,12,12,12,22); line(canvas,9,19,12,22); line(canvas,12,22,15,19);
            }
            case "edit" -> { line(canvas,5,16,16,5); line(canvas,16,5,20,9); line(canvas,20,9,9,20); line(canvas,9,20,4,21); line(canvas,4,21,5,16); }
            case "note" -> { canvas.drawRoundRect(5,2,19,22,2,2,paint); line(canvas,9,7,15,7); line(canvas,9,11,15,11); line(canvas,9,15,13,15); }
            case "bell" -> {
                Path path = new Path();
                path.moveTo(5,17); path.lineTo(7,14); path.lineTo(7,9); path.cubicTo(7,2,17,2,17,9);
                // close() joins the body back to its start. The arc over the oval spanning x 10 to
                // 14 and y 17 to 22, from 0 to 180 degrees, is that oval's lower half, drawn under
                // the body.
                path.lineTo(17,14); path.lineTo(19,17); path.close(); canvas.drawPath(path, paint); canvas.drawArc(10,17,14,22,0,180,false,paint);
            }
            case "lab" -> {
                line(canvas,9,2,15,2); line(canvas,10,2,10,9); line(canvas,14,2,14,9);
                Path path = new Path(); path.moveTo(10,9); path.lineTo(4,19); path.quadTo(3,22,6,22); path.lineTo(18,22); path.quadTo(21,22,20,19); path.lineTo(14,9);
                canvas.drawPath(path, paint); line(canvas,7,16,17,16);
            }
            case "clock" -> { canvas.drawCircle(12,12,9,paint); line(canvas,12,6,12,12); line(canvas,12,12,16,14); }
            case "expand" -> { line(canvas,4,9,4,4); line(canvas,4,4,9,4); line(canvas,15,4,20,4); line(canvas,20,4,20,9); line(canvas,20,15,20,20); line(canvas,20,20,15,20); line(canvas,9,20,4,20); line(canvas,4,20,4,15); }
            case "library" -> { canvas.drawRoundRect(3,3,10,10,2,2,paint); canvas.drawRoundRect(14,3,21,10,2,2,paint); canvas.drawRoundRect(3,14,10,21,2,2,paint); canvas.drawRoundRect(14,14,21,21,2,2,paint); }
            case "arrow" -> { line(canvas,9,5,16,12); line(canvas,16,12,9,19); }
            // The head is a circle; the shoulders are the upper half of an oval that reaches y =
            // 28, so only the part from y = 12 to 20 is drawn.
            case "person" -> { canvas.drawCircle(12,7,4,paint); canvas.drawArc(4,12,20,28,180,180,false,paint); }
            // Any kind not listed falls back to a circle with a short bar and a dot, so an unknown
            // name still draws something.
            default -> { canvas.drawCircle(12,12,9,paint); line(canvas,12,7,12,13); canvas.drawCircle(12,17,.6f,paint); }
        }
        canvas.restore();
    }
}
