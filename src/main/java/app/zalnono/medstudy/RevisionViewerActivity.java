/*
 * Shows one cached attachment, either a PDF page or a photo, and lets the user draw highlight
 * rectangles and circles on it that are stored per owner and item. onCreate rejects any path
 * outside the cache's revision-files folder, then keeps whichever annotation set is newer: the one
 * from the intent or the one in SecureStore. Pages are decoded on one worker thread and handed to
 * the UI thread, where busy gates navigation and closed stops a late bitmap from being shown after
 * destroy. The activity and its inner MarkupView share one JSONArray of marks stored as page
 * fractions, and each mark that is added or undone is written back at once.
 */
package app.zalnono.medstudy;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RevisionViewerActivity extends ComponentActivity {
    /**
     * A single thread serialises every PdfRenderer use: lazy opening, page rendering and the close
     * queued by onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private MarkupView canvas;
    private TextView status, pageLabel;
    private Button previous, next;
    private SecureStore store;
    private PdfRenderer pdf;
    private File file;
    private String owner, id, type;
    private JSONArray marks = new JSONArray();
    /**
     * page is zero-based, and count starts at 1 so the navigation bounds hold before the first
     * page has loaded.
     */
    private int page, count = 1;
    /**
     * Timestamp of the current marks, compared with the stored copy in onCreate and refreshed by
     * each save.
     */
    private long updated;
    /**
     * busy is true from loadPage until its result reaches the UI thread; closed is set first thing
     * in onDestroy.
     */
    private boolean busy, closed;

    @Override public void onCreate(Bundle saved) {
        UiAppearance.theme(this); super.onCreate(saved); UiAppearance.window(this); store = new SecureStore(this);
        try {
            owner = getIntent().getStringExtra("owner"); id = getIntent().getStringExtra("id"); type = getIntent().getStringExtra("type");
            file = new File(getIntent().getStringExtra("path")); File root = new File(getCacheDir(), "revision-files");
            // Canonical paths resolve ".." and links before the prefix test, and the appended
            // separator stops a sibling folder such as revision-files2 from passing.
            if (owner == null || id == null || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) throw new Exception("Invalid private file");
            marks = AnnotationData.clean(new JSONArray(getIntent().getStringExtra("annotations"))); updated = getIntent().getLongExtra("annotationsUpdated", 0);
            String stored = store.get(AnnotationData.key(owner, id));
            // The stored copy replaces the intent's marks only when strictly newer: intent 100 and
            // stored 150 picks the stored set, while equal stamps keep the intent's.
            if (!stored.isEmpty()) { JSONObject row = new JSONObject(stored); if (row.optLong("updated") > updated) { marks = AnnotationData.clean(row.optJSONArray("annotations")); updated = row.optLong("updated"); } }
            // A restored page may exceed the file's length; loadPage clamps it once the page count
            // is known.
            page = saved != null ? saved.getInt("page") : 0; build();
            // Back goes through done so the result always carries owner and id.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { public void handleOnBackPressed() { done(); } });
            loadPage();
        } catch (Exception missing) { new AlertDialog.Builder(this).setTitle("Could not open attachment").setMessage(missing.getMessage()).setPositiveButton("Back", (dialog, which) -> finish()).show(); }
    }
    /**
     * Converts dp to pixels, rounded: at density 2.5, 44 becomes 110.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(String label, Runnable action) { Button value = new Button(this); value.setText(label); value.setAllCaps(false); value.setTextSize(12); value.setMinHeight(dp(44)); value.setOnClickListener(view -> action.run()); return value; }
    private void build() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff7f8fd);
        // Pads the root by the system-bar insets so toolbar and navigation stay visible, and
        // returns the insets unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        setContentView(root); root.requestApplyInsets();
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(button("‹ Back", this::done));
        TextView title = new TextView(this); title.setText(getIntent().getStringExtra("name")); title.setTextSize(16); title.setTextColor(0xff29263d);
        title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END); top.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top);
        HorizontalScrollView scroller = new HorizontalScrollView(this); scroller.setHorizontalScrollBarEnabled(false); LinearLayout tools = new LinearLayout(this); scroller.addView(tools); canvas = new MarkupView();
        // The three mode buttons are added first, so they are children 0 to 2, which selectMode
        // relies on; the lowercased names "pan", "highlight" and "circle" are the values
        // MarkupView tests.
        String[] modes = {"Pan", "Highlight", "Circle"}; for (String mode : modes) { Button item = button(mode, () -> { canvas.tool = mode.toLowerCase(); for (int index = 0; index < tools.getChildCount(); index++) if (tools.getChildAt(index) instanceof Button) tools.getChildAt(index).setSelected(false); selectMode(tools, mode); status.setText(mode.equals("Pan") ? "Pinch to zoom · drag to move" : mode + " · drag over the page"); }); item.setContentDescription(mode + " tool"); tools.addView(item); }
        // Only later marks take the chosen hex string; drawMark parses each mark's own colour
        // again.
        String[] colors = {"#f2c94c", "#7950f5", "#e44872", "#0c917c"}; for (String color : colors) { Button item = button("●", () -> canvas.color = color); item.setTextColor(Color.parseColor(color)); item.setContentDescription("Annotation colour " + color); tools.addView(item); }
        // Scans from the end and removes only the newest mark on the current page, one per tap; if
        // that page has none, nothing is saved.
        tools.addView(button("Undo", () -> { for (int index = marks.length() - 1; index >= 0; index--) if (marks.optJSONObject(index).optInt("page") == page) { marks.remove(index); saveMarks(); canvas.invalidate(); return; } }));
        tools.addView(button("Reset zoom", () -> { canvas.zoom = 1f; canvas.panX = 0; canvas.panY = 0; canvas.invalidate(); }));
        root.addView(scroller); status = new TextView(this); status.setPadding(dp(16), dp(6), dp(16), dp(6)); status.setText("Pinch to zoom · choose Highlight or Circle to mark"); status.setTextColor(0xff71677f); status.setTextSize(12); root.addView(status);
        // Zero height with weight 1 gives the page view all height left after toolbar, status and
        // navigation.
        root.addView(canvas, new LinearLayout.LayoutParams(-1, 0, 1));
        // The busy check stops a second render from being queued while one is pending; count comes
        // from the last completed load.
        LinearLayout nav = new LinearLayout(this); nav.setGravity(Gravity.CENTER); previous = button("‹", () -> { if (!busy && page > 0) { page--; loadPage(); } }); next = button("›", () -> { if (!busy && page < count - 1) { page++; loadPage(); } });
        // A non-number, an out-of-range page or a pending render all fall to the toast: with 12
        // pages, entering 13 gives target 12 and is rejected.
        pageLabel = new TextView(this); pageLabel.setGravity(Gravity.CENTER); pageLabel.setTextSize(14); pageLabel.setOnClickListener(view -> { EditText choose = new EditText(this); choose.setInputType(InputType.TYPE_CLASS_NUMBER); choose.setText(String.valueOf(page + 1)); new AlertDialog.Builder(this).setTitle("Go to page").setView(choose).setNegativeButton("Cancel", null).setPositiveButton("Go", (dialog, which) -> { try { int target = Integer.parseInt(choose.getText().toString()) - 1; if (target < 0 || target >= count || busy) throw new Exception(); page = target; loadPage(); } catch (Exception ignored) { Toast.makeText(this, "Choose a page from 1 to " + count, Toast.LENGTH_SHORT).show(); } }).show(); });
        nav.addView(previous); nav.addView(pageLabel, new LinearLayout.LayoutParams(0, dp(48), 1)); nav.addView(next); root.addView(nav);
        UiAppearance.tree(root);
    }
    /**
     * Assumes the first three children are the mode buttons; the match is on button text, so
     * labels and mode names must agree.
     */
    private void selectMode(LinearLayout group, String selected) { for (int index = 0; index < 3; index++) { Button item = (Button) group.getChildAt(index); item.setTextColor(UiAppearance.foreground(this, item.getText().toString().equals(selected) ? 0xff7950f5 : 0xff71677f)); item.setSelected(item.getText().toString().equals(selected)); } }
    /**
     * wanted fixes the requested page at call time, so a later change to page cannot alter which
     * page this task renders.
     */
    private void loadPage() { busy = true; canvas.enabled = false; status.setText("Opening page…"); int wanted = page; worker.execute(() -> {
        Bitmap bitmap = null;
        // Any failure in either branch, including OutOfMemoryError, recycles a partly built bitmap
        // and clears busy with a message, leaving the previous page on screen.
        try {
        if (type.equals("application/pdf")) {
            // The renderer is opened once and reused for later pages; if its constructor throws,
            // the descriptor is closed here because nothing else holds it.
            if (pdf == null) { ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); try { pdf = new PdfRenderer(descriptor); } catch (Exception failure) { descriptor.close(); throw failure; } }
            // shown clamps the request to the last page: asking for index 7 of a 5-page PDF
            // renders index 4.
            count = pdf.getPageCount(); if (count < 1) throw new IOException("This PDF has no pages."); int shown = Math.min(wanted, count - 1);
            // Scales so the longer side is at most 2048 px and never more than 2×: a 612×792 page
            // gives min(2.59, 2) = 2, so 1224×1584. The white fill stands in for paper, since
            // render draws onto the bitmap's existing pixels.
            try (PdfRenderer.Page pdfPage = pdf.openPage(shown)) { float scale = Math.min(2048f / Math.max(pdfPage.getWidth(), pdfPage.getHeight()), 2f); bitmap = Bitmap.createBitmap(Math.max(1, Math.round(pdfPage.getWidth() * scale)), Math.max(1, Math.round(pdfPage.getHeight() * scale)), Bitmap.Config.ARGB_8888); bitmap.eraseColor(0xffffffff); pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); }
        } else {
            // Reads only the size first, then doubles the sample size until the longer side fits
            // 2048: a 6000 px photo tries 6000, 3000, 1500 and decodes at 1/4. Photos keep count
            // at 1.
            BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), bounds); BitmapFactory.Options load = new BitmapFactory.Options(); load.inSampleSize = 1; while (Math.max(bounds.outWidth, bounds.outHeight) / load.inSampleSize > 2048) load.inSampleSize *= 2; bitmap = BitmapFactory.decodeFile(file.getPath(), load); if (bitmap == null) throw new IOException("This photo could not be decoded."); }
            Bitmap ready = bitmap;
            // After destroy the bitmap is recycled instead of shown; otherwise page is clamped the
            // same way as the render and the label and arrows are updated.
            runOnUiThread(() -> { if (closed) { ready.recycle(); return; } canvas.image(ready); page = Math.min(wanted, count - 1); busy = false; canvas.enabled = true; pageLabel.setText("Page " + (page + 1) + " of " + count); previous.setEnabled(page > 0); next.setEnabled(page < count - 1); status.setText("Saved marks · pinch to zoom · " + canvas.tool); });
        } catch (Exception | OutOfMemoryError failure) { if (bitmap != null) bitmap.recycle(); runOnUiThread(() -> { if (!closed) { busy = false; status.setText("Could not read this file. Password-protected PDFs must be unlocked first."); } }); }
    }); }
    private void saveMarks() {
        // Stores the whole array with a fresh timestamp under the owner/item key, and sets
        // RESULT_OK so the caller learns of the change even if the activity is later closed
        // without done. On failure the marks stay in memory only.
        try { updated = System.currentTimeMillis(); store.put(AnnotationData.key(owner, id), new JSONObject().put("updated", updated).put("annotations", marks).toString()); setResult(RESULT_OK, new Intent().putExtra("owner", owner).putExtra("id", id)); status.setText("Saved · " + canvas.tool); }
        catch (Exception ignored) { status.setText("Could not save marks. Keep this page open and try again."); }
    }
    /**
     * RESULT_OK is sent even when nothing changed.
     */
    private void done() { setResult(RESULT_OK, new Intent().putExtra("owner", owner).putExtra("id", id)); finish(); }
    /**
     * Only the page index is kept; marks are reloaded from intent and store on recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putInt("page", page); }
    /**
     * closed is set before anything else so pending UI posts recycle their bitmaps; closing the
     * renderer is queued behind any in-flight render, and shutdown still runs queued tasks.
     */
    @Override protected void onDestroy() { closed = true; if (canvas != null && canvas.bitmap != null) canvas.bitmap.recycle(); worker.execute(() -> { if (pdf != null) pdf.close(); }); worker.shutdown(); super.onDestroy(); }

    /**
     * Draws the bitmap fitted and centred, scaled by zoom (1 to 5) and shifted by panX/panY, with
     * marks stored as 0–1 fractions of the page so they follow zoom and pan.
     */
    final class MarkupView extends View {
        /**
         * draft is the mark being dragged, not yet in marks; lastX/lastY hold the drag start for
         * marks and the previous point for panning.
         */
        Bitmap bitmap; JSONObject draft; String tool = "pan", color = "#f2c94c"; boolean enabled; float zoom = 1, panX, panY, lastX, lastY; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final android.view.ScaleGestureDetector scale;
        /**
         * Keeps the page point under the pinch focus still: with width 1000, panX 0 and focus x
         * 750, zoom 1→2 gives panX = 750 − 250·2 − 500 = −250, and that point stays at x 750.
         * ratio uses the clamped zoom, so pan is never over-scaled at the limits.
         */
        MarkupView() { super(RevisionViewerActivity.this); setContentDescription("Attachment page. Pinch to zoom; drag to highlight or circle."); scale = new android.view.ScaleGestureDetector(getContext(), new android.view.ScaleGestureDetector.SimpleOnScaleGestureListener() { public boolean onScale(android.view.ScaleGestureDetector detector) { float old = zoom; zoom = Math.max(1f, Math.min(5f, zoom * detector.getScaleFactor())); float ratio = zoom / old; panX = detector.getFocusX() - (detector.getFocusX() - panX - getWidth() / 2f) * ratio - getWidth() / 2f; panY = detector.getFocusY() - (detector.getFocusY() - panY - getHeight() / 2f) * ratio - getHeight() / 2f; draft = null; invalidate(); return true; } }); }
        /**
         * Each new page starts unzoomed and centred; the previous bitmap is recycled.
         */
        void image(Bitmap value) { if (bitmap != null) bitmap.recycle(); bitmap = value; zoom = 1; panX = 0; panY = 0; invalidate(); }
        /**
         * Fit uses the tighter axis: a 1224×1584 bitmap in a 1000×1600 view gives 0.817, so
         * 1000×1294 with 153 px above. With no bitmap the rectangle is empty.
         */
        RectF bounds() { if (bitmap == null) return new RectF(); float fit = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight()) * zoom; float width = bitmap.getWidth() * fit, height = bitmap.getHeight() * fit; return new RectF((getWidth() - width) / 2 + panX, (getHeight() - height) / 2 + panY, (getWidth() + width) / 2 + panX, (getHeight() + height) / 2 + panY); }
        /**
         * Clamped to 0–1, so dragging past the page edge pins the mark to that edge.
         */
        double normalizeX(float value) { RectF area = bounds(); return Math.max(0, Math.min(1, (value - area.left) / area.width())); }
        double normalizeY(float value) { RectF area = bounds(); return Math.max(0, Math.min(1, (value - area.top) / area.height())); }
        /**
         * Clipping to the page keeps marks off the margins when zoomed or panned; only marks for
         * the current page are drawn, with the draft last.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (bitmap == null) return; RectF area = bounds(); paint.setAlpha(255); paint.setStyle(Paint.Style.FILL); canvas.drawBitmap(bitmap, null, area, paint); canvas.save(); canvas.clipRect(area); for (int index = 0; index < marks.length(); index++) { JSONObject mark = marks.optJSONObject(index); if (mark.optInt("page") == page) drawMark(canvas, area, mark); } if (draft != null) drawMark(canvas, area, draft); canvas.restore(); }
        /**
         * Highlights are filled at alpha 85 of 255; circles are opaque 3 dp outlines. Alpha is
         * reset because the Paint is shared with the bitmap draw.
         */
        void drawMark(Canvas canvas, RectF area, JSONObject mark) { RectF shape = new RectF(area.left + (float) mark.optDouble("x1") * area.width(), area.top + (float) mark.optDouble("y1") * area.height(), area.left + (float) mark.optDouble("x2") * area.width(), area.top + (float) mark.optDouble("y2") * area.height()); paint.setColor(Color.parseColor(mark.optString("color"))); if (mark.optString("tool").equals("circle")) { paint.setAlpha(255); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(3)); canvas.drawOval(shape, paint); } else { paint.setAlpha(85); paint.setStyle(Paint.Style.FILL); canvas.drawRect(shape, paint); } paint.setAlpha(255); }
        /**
         * Called at the end of each drag so accessibility services see a click; the result is
         * always handled.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Events are always consumed. A second finger cancels the draft so a pinch never
            // leaves a mark, and the pan follows the finger that stays when another lifts.
            if (!enabled || bitmap == null) return true; scale.onTouchEvent(event); if (event.getPointerCount() > 1) { draft = null; int stays = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0; lastX = event.getX(stays); lastY = event.getY(stays); return true; }
            // Any exception while handling a single-finger event is dropped and the event is still
            // consumed.
            try {
            // In pan mode each MOVE shifts by the step since the last point; in mark modes the
            // draft runs from the fixed start to the finger. On UP a draft is kept only if it
            // moved over 3 px on both axes, and only while fewer than 500 marks exist.
            int action = event.getActionMasked();
            // A draft starts only when pressing inside the page, as a zero-size shape at the touch
            // point.
            if (action == MotionEvent.ACTION_DOWN) { lastX = event.getX(); lastY = event.getY(); if (!tool.equals("pan") && bounds().contains(lastX, lastY)) draft = AnnotationData.shape(page, tool, color, normalizeX(lastX), normalizeY(lastY), normalizeX(lastX), normalizeY(lastY)); }
            else if (action == MotionEvent.ACTION_MOVE) { if (tool.equals("pan")) { panX += event.getX() - lastX; panY += event.getY() - lastY; lastX = event.getX(); lastY = event.getY(); } else if (draft != null) draft = AnnotationData.shape(page, tool, color, normalizeX(lastX), normalizeY(lastY), normalizeX(event.getX()), normalizeY(event.getY())); invalidate(); }
            else if (action == MotionEvent.ACTION_CANCEL) { draft = null; invalidate(); }
            else if (action == MotionEvent.ACTION_UP) { if (draft != null && Math.abs(event.getX() - lastX) > 3 && Math.abs(event.getY() - lastY) > 3) { if (marks.length() < 500) { marks.put(draft); saveMarks(); } else status.setText("Up to 500 marks per file. Undo a mark to add another."); } draft = null; invalidate(); performClick(); }
            } catch (Exception failure) { }
            return true; }
    }
}
