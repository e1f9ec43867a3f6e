/*
 * Wires one view so that a single tap selects and a double tap, F2 or a click-driven long click
 * edits. A GestureDetector reads touch, while the standard click, long-click and key listeners
 * serve keyboard and accessibility input.
 */
package app.zalnono.medstudy;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class StudyNameInteraction {
    /**
     * select may be null; then a click falls back to edit and a single tap does nothing. edit is
     * run without a null check.
     */
    static void bind(View view, Runnable select, Runnable edit) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(v -> {
            if (select != null) select.run();
            else edit.run();
        });
        view.setOnLongClickListener(v -> { edit.run(); return true; });
        GestureDetector detector = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override public boolean onDown(MotionEvent event) { return true; }
                    // This fires only after the double-tap window has passed, so the first tap of
                    // a double tap never also selects.
                    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                        if (select != null) select.run();
                        return true;
                    }
                    @Override public boolean onDoubleTap(MotionEvent event) {
                        edit.run();
                        return true;
                    }
                });
        detector.setIsLongpressEnabled(false);
        // Returning true for every touch keeps the view's built-in click handling away from touch,
        // so the click and long-click listeners respond only to keys or accessibility actions. The
        // view shows as pressed only on the down event.
        view.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            v.setPressed(event.getActionMasked() == MotionEvent.ACTION_DOWN);
            return true;
        });
        view.setOnKeyListener((v, key, event) -> {
            if (key == KeyEvent.KEYCODE_F2 && event.getAction() == KeyEvent.ACTION_UP) {
                edit.run();
                return true;
            }
            return false;
        });
    }
}
