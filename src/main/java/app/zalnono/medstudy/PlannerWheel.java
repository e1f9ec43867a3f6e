/*
 * Shows one value from a list as a scrolling wheel: vertical drags shift a pixel offset and step
 * the selection by one row per view height, and releasing a real drag commits the choice and
 * animates the leftover offset back to zero. Holding opens a dialog with a search field and a
 * single-choice list that puts recent values first, and a pick there also commits. When the label
 * contains "time" and there are exactly 1440 values, the index is drawn as hours and minutes, and
 * the touched half of the view decides whether a drag moves by 60 or by 1. D-pad keys and
 * accessibility scroll actions step by one through the same commit path, and a double-tap runs the
 * centre action through performClick.
 */
package app.zalnono.medstudy;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** A phone-style vertical wheel with press-and-hold full option browsing. */
final class PlannerWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    /**
     * Receives the selected index after each commit; choices() stores it but does not call it.
     */
    private IntConsumer listener;
    /**
     * Run by performClick; when null, double-taps are ignored and the description leaves out the
     * edit hint.
     */
    private Runnable centerAction;
    private List<String> values = new ArrayList<>();
    private List<String> recentValues = new ArrayList<>();
    private String label;
    private int accent;
    private int selected = 0;
    /**
     * offset is the pixel shift of the drawn rows from the centre, where a positive value draws
     * them lower; downY is where the touch started and lastY is the previous move position.
     */
    private float offset, lastY, downY;
    /**
     * All three are per-gesture flags read on ACTION_UP: moved is set once the finger travels more
     * than 4dp from downY, and doubleTapped or held stop the release from committing.
     */
    private boolean moved, doubleTapped, held;
    /**
     * timeStep is how many indices one row of drag moves (60 for the hour column, otherwise 1);
     * initial is the selection at touch-down, restored when the gesture is cancelled.
     */
    private int timeStep = 1, initial = 0;
    /**
     * The running settle animation, cancelled before any new touch, list change or detach so its
     * updates cannot overwrite offset afterwards.
     */
    private ValueAnimator settling;

    PlannerWheel(Context context, String label, int accent) {
        super(context);
        this.label = label;
        this.accent = accent;
        setFocusable(true);
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture, which
            // it needs to recognise long presses and double taps.
            public boolean onDown(MotionEvent event) { return true; }
            // Marks the gesture as held so the release will not commit, and clears the drag
            // offset; performLongClick reaches the long-click listener set below, which opens the
            // searchable list.
            @Override public void onLongPress(MotionEvent e) {
                held = true;
                offset = 0;
                invalidate();
                performLongClick();
            }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // A double tap is ignored when there is no centre action or when the second tap's
                // y lies outside the view, and returning false leaves it unhandled.
                if (centerAction == null || event.getY() < 0 || event.getY() > getHeight()) return false;
                doubleTapped = true;
                performClick();
                return true;
            }
        });
        setOnLongClickListener(view -> {
            showChoices();
            return true;
        });
    }

    void setRecentValues(List<String> value) { recentValues = new ArrayList<>(value); }

    /**
     * Time mode needs both conditions; each index then stands for one minute of the day, so index
     * = hour * 60 + minute, e.g. 605 is 10:05.
     */
    private boolean time() { return label.contains("time") && values.size() == 1440; }

    void setCenterAction(Runnable action) {
        centerAction = action;
        describe();
    }

    void choices(List<String> options, int selection, IntConsumer change) {
        if (settling != null) settling.cancel();
        values = new ArrayList<>(options);
        // Clamps the selection into the list, e.g. 9 with five options becomes 4; with an empty
        // list size - 1 is -1 and the outer max yields 0.
        selected = Math.max(0, Math.min(selection, options.size() - 1));
        listener = change;
        offset = 0;
        describe();
        invalidate();
    }

    int selection() { return selected; }
    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    /**
     * One row's spacing equals the view height, at least 1 px, so the stepping loops in
     * onTouchEvent always reduce the offset and terminate on a zero-height view.
     */
    private float step() { return Math.max(1, getHeight()); }
    /**
     * floorMod keeps the result in [0, size) even for negative input, e.g. -1 with five values
     * gives 4; values must be non-empty, which every caller checks first.
     */
    private int wrap(int v) { return Math.floorMod(v, values.size()); }

    private void describe() {
        setContentDescription(label + ": " + (values.isEmpty() ? "" : values.get(selected))
                + ". Swipe up or down to change. Hold for a searchable list."
                + (centerAction != null ? " Double-tap the selected value to edit." : ""));
    }

    /**
     * The offset is saved because the listener may call choices(), which zeroes it; restoring it
     * lets settle() animate from where the drag actually stopped.
     */
    private void commit() {
        float remaining = offset;
        describe();
        if (listener != null) listener.accept(selected);
        offset = remaining;
        settle();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    }

    private void settle() {
        if (settling != null) settling.cancel();
        // Offsets under 0.1 px, or animators disabled in system settings, snap straight to zero
        // rather than animating.
        if (Math.abs(offset) < .1f || !ValueAnimator.areAnimatorsEnabled()) {
            offset = 0;
            invalidate();
            return;
        }
        settling = ValueAnimator.ofFloat(offset, 0);
        settling.setDuration(180);
        settling.setInterpolator(new DecelerateInterpolator());
        settling.addUpdateListener(value -> { offset = (float) value.getAnimatedValue(); invalidate(); });
        settling.start();
    }
    /**
     * Used for keys and accessibility actions; with fewer than two values there is nothing to move
     * to, and time mode is forced to one-minute steps.
     */
    private void change(int direction) {
        if (values.size() < 2) return;
        if (time()) timeStep = 1;
        selected = wrap(selected + direction);
        // Starting a full row away makes the new value slide in: with direction +1 and a 100 px
        // view, offset becomes +100, drawing the new value one row below centre before it settles
        // up.
        offset = direction > 0 ? step() : -step();
        StudySounds.tick();
        commit();
    }

    @Override protected void onDetachedFromWindow() {
        if (settling != null) settling.cancel();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        // Fills with a vertical gradient from the app background to a faint (alpha 20) tint of the
        // accent, then outlines the same rounded rectangle in a stronger (alpha 55) accent.
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                new int[] { UiAppearance.background(getContext(), Color.WHITE),
                        Color.argb(20, Color.red(accent), Color.green(accent), Color.blue(accent)) },
                null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(1, 1, getWidth() - 1, getHeight() - 1, dp(12), dp(12), paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(Color.argb(55, Color.red(accent), Color.green(accent), Color.blue(accent)));
        canvas.drawRoundRect(1, 1, getWidth() - 1, getHeight() - 1, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.FILL);
        // The "Focus duration" wheel draws its text in the accent colour and, at the later size
        // choice, larger than other wheels.
        paint.setColor(UiAppearance.foreground(getContext(), label.equals("Focus duration") ? accent : Color.rgb(41, 38, 61)));
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        int save = canvas.save();
        // Clipping keeps rows that are sliding in or out from being drawn over the border.
        canvas.clipRect(0, 1, getWidth(), getHeight() - 1);
        if (time()) {
            for (int column = 0; column < 2; column++) {
                boolean active = column == 0 ? timeStep == 60 : timeStep == 1;
                paint.setTextSize(dp(16));
                for (int row = -1; row <= 1; row++) {
                    // Each column always draws its centre row; only the column being dragged draws
                    // neighbours, and only while the offset is non-zero, and only that column
                    // moves with the offset.
                    if (row != 0 && (!active || Math.abs(offset) < .1f)) continue;
                    float centre = getHeight() / 2f + row * step() + (active ? offset : 0)
                            - (paint.ascent() + paint.descent()) / 2f;
                    // Index 605 shows "10" at 24% width and "05" at 76%; neighbours wrap
                    // independently, so the hour after 23 is drawn as 00 and the minute after 59
                    // as 00.
                    int value = column == 0 ? selected / 60 : selected % 60;
                    int display = column == 0
                            ? Math.floorMod(value + row, 24)
                            : Math.floorMod(value + row, 60);
                    canvas.drawText(String.format(Locale.US, "%02d", display),
                            getWidth() * (column == 0 ? .24f : .76f), centre, paint);
                }
            }
            paint.setColor(accent);
            paint.setTextSize(dp(14));
            canvas.drawText(":", getWidth() / 2f, getHeight() / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
            canvas.restoreToCount(save);
            return;
        }
        paint.setTextSize(dp(label.equals("Focus duration") ? 17 : 12));
        for (int row = -1; row <= 1; row++) {
            // Neighbours above and below are drawn only while the wheel is moving and when there
            // is more than one value.
            if (row != 0 && (values.size() == 1 || Math.abs(offset) < .1f)) continue;
            drawLabel(canvas, values.get(wrap(selected + row)),
                    getHeight() / 2f + row * step() + offset,
                    getWidth() - dp(6));
        }
        canvas.restoreToCount(save);
    }

    /**
     * Wraps the value into at most three centred lines, breaking at the last space that fits and
     * ending the third line with an ellipsis when text remains.
     */
    private void drawLabel(Canvas canvas, String value, float centre, float width) {
        List<String> lines = new ArrayList<>();
        String remaining = value;
        while (!remaining.isEmpty() && lines.size() < 3) {
            int characters = paint.breakText(remaining, true, width, null);
            // Stops when not even one character fits the width, which would otherwise loop forever
            // on the same text.
            if (characters < 1) break;
            if (characters < remaining.length()) {
                // A break that falls mid-word moves back to the last space at or before it; a
                // space at index 0 is not used, so such text is cut at the width instead.
                int space = remaining.lastIndexOf(' ', characters);
                if (space > 0) characters = space;
            }
            String line = remaining.substring(0, characters).trim();
            remaining = remaining.substring(characters).trim();
            if (lines.size() == 2 && !remaining.isEmpty()) {
                // Drops characters until the line plus the ellipsis fits the width, keeping at
                // least one character.
                while (line.length() > 1 && paint.measureText(line + "…") > width)
                    line = line.substring(0, line.length() - 1);
                line += "…";
            }
            lines.add(line);
        }
        float spacing = paint.getTextSize() * 1.08f;
        // Centres the block of lines on centre: with three lines at 12 px text the spacing is
        // 12.96 px, so the first baseline starts 12.96 px above the centre.
        float y = centre - (lines.size() - 1) * spacing / 2f - (paint.ascent() + paint.descent()) / 2f;
        for (String line : lines) {
            canvas.drawText(line, getWidth() / 2f, y, paint);
            y += spacing;
        }
    }

    private void showChoices() {
        if (values.isEmpty()) return;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) dp(16);
        content.setPadding(pad, 0, pad, 0);
        EditText search = new EditText(getContext());
        search.setSingleLine(true);
        search.setHint("Search " + label.toLowerCase(Locale.ROOT));
        search.setContentDescription("Search " + label);
        content.addView(search);
        ListView list = new ListView(getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) Math.min(dp(360), getResources().getDisplayMetrics().heightPixels * .5f)));
        // Maps each list position to its index in values; it is rebuilt on every filter, so click
        // handling must go through it.
        List<Integer> visible = new ArrayList<>();
        // Orders recent values that exist in the list first, in recentValues order and without
        // repeats, then all other indices in list order, and keeps those whose text contains the
        // term ignoring case. With values [A, B, C, D] and recent [C, X, A], the order is C, A, B,
        // D and X is skipped.
        Consumer<String> fill = term -> {
            visible.clear();
            List<String> shown = new ArrayList<>();
            List<Integer> order = new ArrayList<>();
            for (String value : recentValues) {
                int index = values.indexOf(value);
                if (index >= 0 && !order.contains(index)) order.add(index);
            }
            for (int index = 0; index < values.size(); index++)
                if (!order.contains(index)) order.add(index);
            for (int index : order) {
                if (values.get(index).toLowerCase(Locale.ROOT)
                        .contains(term.toLowerCase(Locale.ROOT))) {
                    visible.add(index);
                    shown.add(values.get(index));
                }
            }
            list.setAdapter(new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_list_item_single_choice, shown) {
                // Rows may wrap to four lines and are at least 48dp tall so long values stay
                // readable.
                @Override public View getView(int row, View old, ViewGroup parent) {
                    TextView view = (TextView) super.getView(row, old, parent);
                    view.setSingleLine(false);
                    view.setMaxLines(4);
                    view.setEllipsize(TextUtils.TruncateAt.END);
                    view.setMinHeight((int) dp(48));
                    view.setPadding((int) dp(12), (int) dp(10), (int) dp(12), (int) dp(10));
                    return view;
                }
            });
            int chosen = visible.indexOf(selected);
            if (chosen >= 0) {
                list.setItemChecked(chosen, true);
                // The current value is checked; the list scrolls to it only when there are no
                // recent values, otherwise it stays at the top where the recent ones are.
                list.setSelection(recentValues.isEmpty() ? chosen : 0);
            }
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) { fill.accept(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(label)
                .setView(content)
                .setNegativeButton("Close", null)
                .create();
        // Maps the tapped position back through visible to the value index and commits it, which
        // notifies the listener.
        list.setOnItemClickListener((parent, view, position, id) -> {
            selected = visible.get(position);
            dialog.dismiss();
            commit();
        });
        fill.accept("");
        // Focusing the container rather than the search field, together with the hidden soft-input
        // mode set on show, keeps the keyboard closed until the user taps the search box.
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        dialog.setOnShowListener(x -> {
            if (dialog.getWindow() != null)
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        });
        dialog.show();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (values.isEmpty())
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The flags are reset before the detector sees the event because a double tap is
            // reported on its second touch-down, and the flag it sets must survive to the matching
            // release.
            doubleTapped = false;
            held = false;
        }
        gestures.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (settling != null) settling.cancel();
                offset = 0;
                downY = lastY = event.getY();
                moved = false;
                // In time mode a touch on the left half drives the hour column (60 minutes per
                // row), the right half the minutes.
                timeStep = time() && event.getX() < getWidth() / 2f ? 60 : 1;
                initial = selected;
                // Asks the parent, such as a scrolling container, not to take over the gesture
                // while the wheel is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float delta = event.getY() - lastY;
                lastY = event.getY();
                if (Math.abs(event.getY() - downY) > dp(4)) moved = true;
                offset += delta;
                // Each half row of drag moves one step: dragging down shows the previous value,
                // e.g. with a 100 px view an offset of 130 moves back one step and leaves 30.
                while (offset > step() / 2f) {
                    selected = wrap(selected - timeStep);
                    offset -= step();
                    StudySounds.tick();
                }
                while (offset < -step() / 2f) {
                    selected = wrap(selected + timeStep);
                    offset += step();
                    StudySounds.tick();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // A release after a double tap, a long press or a movement of 4dp or less only
                // clears the offset and does not notify the listener.
                if (doubleTapped || held || !moved) {
                    offset = 0;
                    invalidate();
                    return true;
                }
                commit();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag restores the selection from touch-down, except after a long
                // press.
                if (!held) selected = initial;
                offset = 0;
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return true;
        }
    }

    /**
     * Also reached from a double tap; returns true whether or not a centre action is set.
     */
    @Override public boolean performClick() {
        super.performClick();
        if (centerAction != null)
            centerAction.run();
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Up moves to the previous value and down to the next, matching the drag direction.
            change(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Reported as a number picker so accessibility services offer scroll forward and backward,
        // handled below as next and previous value.
        info.setClassName("android.widget.NumberPicker");
        info.setScrollable(true);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            change(action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD ? 1 : -1);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
