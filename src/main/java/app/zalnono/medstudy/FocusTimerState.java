/*
 * Holds one focus countdown as mutable fields, with status moving among idle, running, paused,
 * completed and stopped. A running timer keeps two deadlines side by side: one on the
 * elapsed-realtime clock that callers pass as now, and one on the wall clock. load reads the JSON
 * snapshot from shared preferences and rebuilds the elapsed deadline from the wall deadline when
 * the boot count has changed, because elapsed realtime restarts after a reboot. Callers change
 * state with start, toggle, add, tick or stop and then call save, which commits the snapshot and
 * refreshes the widgets.
 */
package app.zalnono.medstudy;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Locale;

import org.json.JSONObject;

final class FocusTimerState {
    static final String PREFS = "medstudy-focus-timer";
    String ownerId = "";
    String status = "idle";
    String blockId = "";
    String title = "Focus session";
    String subject = "";
    String group = "";
    /**
     * Defaults to 25 minutes, 1,500,000 ms; paused starts equal to it, so an idle timer shows
     * 25:00.
     */
    long total = 25 * 60_000L;
    long paused = total;
    /**
     * Compared against the elapsed-realtime value passed as now; it is only meaningful while
     * running.
     */
    long deadline;
    long wallDeadline;
    long startedWall;
    int boot;
    boolean alarmDelivered;
    boolean acknowledged;

    boolean active() { return status.equals("running") || status.equals("paused"); }
    /**
     * A running timer returns deadline minus now, floored at 0: deadline 100,000 and now 40,000
     * gives 60,000. Paused and idle return the stored paused value, and completed or stopped
     * return 0.
     */
    long remaining(long now) { return status.equals("running") ? Math.max(0L, deadline - now) : (status.equals("paused") || status.equals("idle") ? paused : 0L); }

    void start(JSONObject block, int minutes, long walltime, long elapsed, int bootCount) {
        // Limits a session to 1 through 720 minutes (12 hours). A blank block name falls back to
        // "Focus session", and 30 minutes gives a total of 1,800,000 ms.
        if (minutes < 1 || minutes > 720) throw new IllegalArgumentException("Choose 1 to 720 minutes.");
        blockId = block.optString("id");
        title = block.optString("name").trim();
        if (title.isEmpty()) title = "Focus session";
        subject = block.optString("subject");
        group = block.optString("topicGroup");
        total = minutes * 60_000L;
        paused = total;
        startedWall = walltime;
        boot = bootCount;
        deadline = elapsed + total;
        wallDeadline = walltime + total;
        status = "running";
        alarmDelivered = false;
        acknowledged = false;
    }

    /**
     * Returns true only on the call that moves a running timer to completed; later calls see the
     * new status and return false.
     */
    boolean tick(long now) {
        if (status.equals("running") && remaining(now) == 0) {
            status = "completed";
            paused = 0;
            return true;
        }
        return false;
    }

    /**
     * Pausing stores the time left, and goes straight to completed if none is left. Resuming
     * re-bases both deadlines on the current clocks. Any other status is ignored.
     */
    void toggle(long wallNow, long elapsed) {
        if (status.equals("running")) {
            paused = remaining(elapsed);
            status = paused <= 0 ? "completed" : "paused";
        } else if (status.equals("paused")) {
            deadline = elapsed + paused;
            wallDeadline = wallNow + paused;
            status = "running";
        }
    }

    void add(int minutes, long wallNow, long elapsed) {
        // Idle and stopped timers are ignored silently; only running, paused or completed timers
        // can be extended.
        if (!active() && !status.equals("completed")) return;
        // Keeps total at or below 720 minutes. With total at 700 minutes the message reads "Add 1
        // to 20 minutes.", so asking for 30 throws.
        if (minutes < 1 || minutes > 720 || total + minutes * 60_000L > 720 * 60_000L) {
            long remaining = Math.max(0L, (720 * 60_000L - total) / 60_000L);
            throw new IllegalArgumentException("Add 1 to " + remaining + " minutes.");
        }
        // Runs tick first, so a timer whose deadline has already passed becomes completed and then
        // restarts with only the added minutes, instead of pushing back a deadline that is already
        // over.
        tick(elapsed);
        total += minutes * 60_000L;
        if (status.equals("completed")) {
            // A completed timer restarts with just the added time, and the alarm flags are cleared
            // so the new run can alarm again.
            paused = minutes * 60_000L;
            deadline = elapsed + paused;
            wallDeadline = wallNow + paused;
            status = "running";
            alarmDelivered = false;
            acknowledged = false;
        } else if (status.equals("running")) {
            deadline += minutes * 60_000L;
            wallDeadline += minutes * 60_000L;
        } else {
            paused += minutes * 60_000L;
        }
    }

    void stop() {
        // A completed timer keeps its status; any other timer becomes stopped. remaining then
        // returns 0 in both cases.
        acknowledged = true;
        if (!status.equals("completed")) status = "stopped";
        paused = 0;
    }

    JSONObject json() {
        try {
            return new JSONObject()
                    .put("ownerId", ownerId).put("status", status).put("blockId", blockId)
                    .put("title", title).put("subject", subject).put("group", group)
                    .put("total", total).put("paused", paused).put("deadline", deadline)
                    .put("wallDeadline", wallDeadline).put("startedWall", startedWall)
                    .put("boot", boot).put("alarmDelivered", alarmDelivered)
                    .put("acknowledged", acknowledged);
        } catch (Exception error) {
            // The checked JSON exception from put is rethrown unchecked.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Missing keys fall back to the field defaults, so "{}" gives a fresh idle 25-minute timer;
     * paused defaults to the total that was just read.
     */
    static FocusTimerState from(JSONObject json) {
        FocusTimerState state = new FocusTimerState();
        state.ownerId = json.optString("ownerId");
        state.status = json.optString("status", "idle");
        state.blockId = json.optString("blockId");
        state.title = json.optString("title", "Focus session");
        state.subject = json.optString("subject");
        state.group = json.optString("group");
        state.total = json.optLong("total", 25 * 60_000L);
        state.paused = json.optLong("paused", state.total);
        state.deadline = json.optLong("deadline");
        state.wallDeadline = json.optLong("wallDeadline");
        state.startedWall = json.optLong("startedWall");
        state.boot = json.optInt("boot");
        state.alarmDelivered = json.optBoolean("alarmDelivered");
        state.acknowledged = json.optBoolean("acknowledged");
        return state;
    }

    void restoreBoot(int bootCount, long wallNow, long elapsed) {
        if (boot == bootCount) return;
        // Only the elapsed deadline is rebuilt. If 10 minutes of wall time remain and elapsed is
        // 5,000, the deadline becomes 605,000. Paused timers rely on paused and need nothing here.
        if (status.equals("running")) deadline = elapsed + Math.max(0L, wallDeadline - wallNow);
        boot = bootCount;
    }

    static int boot(Context context) {
        // Reads 0 when the setting is absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    static FocusTimerState load(Context context) {
        try {
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("snapshot", "{}");
            FocusTimerState state = from(new JSONObject(raw));
            state.restoreBoot(boot(context), System.currentTimeMillis(), SystemClock.elapsedRealtime());
            return state;
        } catch (Exception ignored) {
            // Any failure to read or parse the snapshot yields a default idle timer.
            return new FocusTimerState();
        }
    }

    void save(Context context) {
        // commit writes synchronously, so the widget update that follows reads the new snapshot.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("snapshot", json().toString()).commit();
        StudyWidget.updateAll(context);
    }

    static String clock(long ms) {
        // Rounds up to whole seconds: 59,001 ms becomes 60 s and shows "01:00". Minutes are not
        // wrapped into hours, so 720 minutes shows "720:00".
        long total = (Math.max(0, ms) + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", total / 60, total % 60);
    }
}
