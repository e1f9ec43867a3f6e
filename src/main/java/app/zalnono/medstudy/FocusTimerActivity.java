/*
 * Runs the on-screen focus countdown for one study block and sends every timer change to
 * FocusTimerService rather than changing the timer here. Both classes share state only through
 * FocusTimerState, which is saved and reloaded. The screen therefore rereads it on each redraw:
 * every 200 ms while resumed, and 75 ms after each command. launch decides whether a new session
 * starts: it attaches the block only when no session should be resumed. onCreate then starts and
 * saves the session before asking the service to run it.
 */
package app.zalnono.medstudy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

public final class FocusTimerActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private FocusTimerState timer;
  private Dial dial; private TextView status, details;
  private Button pause, stop, add5, add10, custom;
  private final Runnable refresh = new Runnable() { public void run() { update(); handler.postDelayed(this, 200); } };

  /**
   * Reopens the existing session without a block extra when a timer is active, or when a completed
   * session for this same block is still unacknowledged. Opening a different block while one is
   * active shows a toast and still opens the current timer. Only otherwise does the block JSON go
   * in the intent, which onCreate uses to start a new session.
   */
  static void launch(Context c, JSONObject block) {
    Intent i = new Intent(c, FocusTimerActivity.class);
    FocusTimerState s = FocusTimerState.load(c);
    if (s.active() || (s.status.equals("completed") && !s.acknowledged && s.blockId.equals(block.optString("id")))) {
      if (!s.blockId.equals(block.optString("id"))) Toast.makeText(c, "Opening your current focus timer", Toast.LENGTH_SHORT).show();
    } else i.putExtra("block", block.toString());
    c.startActivity(i);
  }

  @Override public void onCreate(Bundle state) {
    UiAppearance.theme(this); super.onCreate(state);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
      WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setStatusBarColor(Color.rgb(23,20,46));
    getWindow().setNavigationBarColor(Color.rgb(23,20,46));
    timer = FocusTimerState.load(this);
    // The state == null check keeps a recreated activity, for example after rotation, from
    // restarting a session that is already saved.
    if (getIntent().hasExtra("block") && !timer.active() && state == null) {
      try {
        JSONObject b = new JSONObject(getIntent().getStringExtra("block"));
        // The session gets 25 minutes when the block has no focusMinutes. Wall-clock time,
        // elapsed-since-boot time and the boot marker are all passed to start.
        timer.start(b, b.optInt("focusMinutes", 25), System.currentTimeMillis(),
          SystemClock.elapsedRealtime(), FocusTimerState.boot(this));
        // Any failure reading the stored user leaves ownerId as it was, so a missing or malformed
        // login never blocks the timer from starting.
        try { String raw = new SecureStore(this).get("user"); timer.ownerId = raw.isEmpty() ? "" : new JSONObject(raw).optString("id"); } catch (Exception ignored) {}
        // The state must be saved before RUN is sent, because the service reloads it from storage
        // on every command.
        timer.save(this); FocusTimerService.send(this, FocusTimerService.RUN);
      } catch (Exception e) { Toast.makeText(this, "Could not start timer: " + e.getMessage(), Toast.LENGTH_LONG).show(); finish(); return; }
    } else if (timer.active()) FocusTimerService.send(this, FocusTimerService.RUN);

    // A result of 0 means granted. Without this permission on API 33+, the countdown and
    // completion notifications would not be shown.
    if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0)
      requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 25);

    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(20), dp(24), dp(20)); root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{Color.rgb(23,20,46),Color.rgb(47,33,85),Color.rgb(18,59,69)}));
    setContentView(root);

    TextView close = label("‹ Back to planner", 14, Color.rgb(194,182,236)); close.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); close.setMinHeight(dp(48));
    close.setOnClickListener(v -> finish()); root.addView(close, new LinearLayout.LayoutParams(-1, dp(48)));
    TextView title = label(timer.title, 23, Color.WHITE); title.setTypeface(null, Typeface.BOLD); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); root.addView(title, new LinearLayout.LayoutParams(-1, -2));
    root.addView(label(timer.subject + (timer.group.isEmpty() ? "" : " · " + timer.group), 13, Color.rgb(194,182,236)));

    // A height of 0 with weight 1 makes the dial take all vertical space the text rows and button
    // rows leave over.
    dial = new Dial(); root.addView(dial, new LinearLayout.LayoutParams(-1, 0, 1));
    status = label("Stay with one topic", 15, Color.rgb(172,237,224)); root.addView(status);
    details = label("", 12, Color.rgb(194,182,236)); details.setPadding(0, dp(8), 0, dp(20)); root.addView(details);

    LinearLayout quick = new LinearLayout(this);
    add5 = button("+5 min", false, () -> command(FocusTimerService.ADD5)); add10 = button("+10 min", false, () -> command(FocusTimerService.ADD10));
    custom = button("Custom", false, this::customTime);
    quick.addView(add5, weight()); quick.addView(add10, weight()); quick.addView(custom, weight());
    root.addView(quick, new LinearLayout.LayoutParams(-1, dp(56)));
    LinearLayout actions = new LinearLayout(this);
    pause = button("Pause", true, () -> command(FocusTimerService.TOGGLE)); stop = button("End", false, () -> { FocusTimerService.send(this, FocusTimerService.STOP); finish(); });
    actions.addView(pause, weight()); actions.addView(stop, weight());
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, dp(56)); ap.topMargin=dp(12); root.addView(actions, ap);
    update();
  }

  private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
  private TextView label(String s, int sp, int color) { TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); t.setGravity(Gravity.CENTER); return t; }
  private LinearLayout.LayoutParams weight() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1); p.setMargins(dp(4),0,dp(4),0); return p; }
  private Button button(String text, boolean primary, Runnable action) {
    Button b = new Button(this); b.setText(text); b.setTextSize(14); b.setAllCaps(false); b.setTextColor(Color.WHITE);
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, primary ? new int[]{0xFF946BFF,0xFF7950F5} : new int[]{0xFF453663,0xFF2C314E});
    g.setCornerRadius(dp(18)); g.setStroke(dp(1), 0xFF706385); b.setBackground(g); b.setOnClickListener(v -> action.run()); return b;
  }
  /**
   * Rereads the state 75 ms after sending, so the result appears without waiting for the next 200
   * ms poll.
   */
  private void command(String action) { FocusTimerService.send(this, action); handler.postDelayed(this::update, 75); }
  private void customTime() {
    // Reloads the state so the allowed range in the prompt reflects the latest total. For example,
    // a 25-minute session gives (43,200,000 − 1,500,000) / 60,000 = 695 minutes.
    timer = FocusTimerState.load(this); EditText input = new EditText(this); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_NUMBER);
    input.setHint("Extra minutes"); input.setContentDescription("Custom extra minutes"); input.setPadding(dp(20), dp(12), dp(20), dp(12));
    AlertDialog d = new AlertDialog.Builder(this).setTitle("Add time").setMessage("How many extra minutes? (1–" + Math.max(0, (43_200_000L - timer.total) / 60_000) + ")")
      .setView(input).setNegativeButton("Cancel", null).setPositiveButton("Add", null).create();
    d.setOnShowListener(x -> {
      // The Add listener is replaced after the dialog shows, so invalid input keeps the dialog
      // open instead of dismissing it automatically.
      d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        try { int minutes = Integer.parseInt(input.getText().toString().trim()); FocusTimerState s = FocusTimerState.load(this);
          // The input must be between 1 and 720 minutes and must keep the total within the 12-hour
          // cap. Non-numeric text fails parseInt with NumberFormatException, which is an
          // IllegalArgumentException, so it reaches the same error message.
          if (minutes < 1 || minutes > 720 || s.total + minutes * 60_000L > 43_200_000L) throw new IllegalArgumentException();
          FocusTimerService.send(this, FocusTimerService.CUSTOM, minutes); handler.postDelayed(this::update, 75); d.dismiss();
        } catch (IllegalArgumentException e) { input.setError("Enter a valid number of extra minutes."); }
      });
      input.requestFocus(); if (d.getWindow() != null) d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    });
    d.show();
  }

  private void update() {
    // Skips the work when the views were never built, as when onCreate returns early after a
    // failed start.
    if (dial == null) return;
    timer = FocusTimerState.load(this); long left = timer.remaining(SystemClock.elapsedRealtime());
    dial.left = left; dial.total = timer.total; dial.invalidate();
    boolean running = timer.active();
    status.setText(timer.status.equals("completed") ? "Session complete. Add time or take a break." : timer.status.equals("paused") ? "Paused. Resume when you’re ready." : timer.status.equals("stopped") ? "Session ended" : "Stay with one topic");
    // The start time is always shown in the Asia/Kolkata zone as a 12-hour clock, whatever the
    // device zone. If startedWall is 0, the label becomes "Started  · ".
    String started = timer.startedWall == 0 ? "" : Instant.ofEpochMilli(timer.startedWall).atZone(ZoneId.of("Asia/Kolkata")).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
    details.setText("Started " + started + " · " + (timer.total / 60_000) + " min total");
    // Pause/Resume appears only while the timer is active. The extend buttons stay visible after
    // completion, so a finished session can be extended.
    pause.setText(timer.status.equals("paused") ? "Resume" : "Pause"); pause.setVisibility(running ? View.VISIBLE : View.GONE);
    stop.setText(running ? "End" : "Done"); boolean extendable = running || timer.status.equals("completed");
    add5.setVisibility(extendable ? View.VISIBLE : View.GONE); add10.setVisibility(extendable ? View.VISIBLE : View.GONE); custom.setVisibility(extendable ? View.VISIBLE : View.GONE);
    // Minutes still available before the 12-hour session cap
    long remaining = (43_200_000L - timer.total) / 60_000; add5.setEnabled(remaining >= 5); add10.setEnabled(remaining >= 10); custom.setEnabled(remaining >= 1);
  }
  /**
   * Polling runs only between onResume and onPause. onDestroy also drops any pending 75 ms
   * refreshes posted by command or customTime.
   */
  @Override protected void onResume() { super.onResume(); handler.post(refresh); }
  @Override protected void onPause() { handler.removeCallbacks(refresh); super.onPause(); }
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }

  /**
   * Draws a ring whose arc shrinks with the time left, with the clock text centred inside the
   * ring.
   */
  private final class Dial extends View {
    long left = 25 * 60_000L, total = left; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    Dial() { super(FocusTimerActivity.this); setContentDescription("Focus countdown"); }
    @Override protected void onDraw(Canvas c) {
      // The radius leaves 22 dp for the stroke and is never below 50 dp, even in a very short
      // layout.
      super.onDraw(c); float cx = getWidth()/2f, cy = getHeight()/2f, r = Math.max(dp(50), Math.min(getWidth(), getHeight())/2f - dp(22));
      p.setStyle(Paint.Style.FILL); p.setShader(new RadialGradient(cx - r*.3f, cy - r*.4f, r*1.6f, new int[]{0xFF3D315F,0xFF1A1938}, null, Shader.TileMode.CLAMP)); c.drawCircle(cx, cy, r, p); p.setShader(null);
      p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(9)); p.setColor(0xFF4B3D68); c.drawCircle(cx, cy, r, p);
      p.setStrokeCap(Paint.Cap.ROUND); p.setShader(new SweepGradient(cx, cy, new int[]{0xFFAC91FF,0xFF78E5D0,0xFFAC91FF}, null));
      // The sweep is left/total clamped to [0,1], and Math.max(1, total) avoids dividing by zero.
      // For example, 10 of 25 minutes gives 0.4 × 360 = 144°, drawn clockwise from the top (−90°).
      c.drawArc(cx-r, cy-r, cx+r, cy+r, -90, 360f * Math.max(0f, Math.min(1f, (float)left / Math.max(1, total))), false, p); p.setShader(null);
      p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      // Subtracting half of (ascent + descent) centres the digits vertically on cy, not on the
      // baseline.
      p.setTextSize(Math.min(dp(58), r * .47f)); p.setColor(Color.WHITE); c.drawText(FocusTimerState.clock(left), cx, cy - (p.ascent()+p.descent())/2f, p);
      p.setTextSize(dp(11)); p.setColor(Color.rgb(194,182,236)); c.drawText("FOCUS TIME", cx, cy - dp(51), p); c.drawText(left == 0 ? "WELL DONE" : "ONE TOPIC AT A TIME", cx, cy + dp(54), p);
    }
  }
}
