/*
 * Runs the focus timer as a foreground service that holds the countdown while the screen is off
 * and plays the completion alarm. Each command from send reloads FocusTimerState, applies the
 * action, saves, and then ends the service, shows completion, or keeps a 500 ms tick loop going.
 * The loop uses elapsed-realtime clocks and holds a timed partial wake lock while running. The
 * alarm plays at most once per session and stops itself 10 seconds later.
 */
package app.zalnono.medstudy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

public final class FocusTimerService extends Service {
  private static final int NOTIFICATION = 2501;
  static final String RUN = "run", TOGGLE = "toggle", STOP = "stop", SILENCE = "silence";
  static final String ADD5 = "add5", ADD10 = "add10", CUSTOM = "custom";
  private FocusTimerState timer; private Ringtone alarm; private ToneGenerator fallback;
  private PowerManager.WakeLock wake;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * After the alarm window, this keeps the completion notification visible (detached) but stops
   * the service.
   */
  private final Runnable finishAlarm = () -> { silence(); stopForeground(STOP_FOREGROUND_DETACH); stopSelf(); };
  private final Runnable tick = new Runnable() { public void run() {
    if (timer == null) return;
    // When tick reports completion, the state is saved before the alarm starts. Otherwise the loop
    // is posted again only while the timer is active.
    if (timer.tick(SystemClock.elapsedRealtime())) { timer.save(FocusTimerService.this); releaseWake(); completed(); }
    else if (timer.active()) handler.postDelayed(this, 500);
  }};

  static void send(Context c, String action) { send(c, action, 0); }
  static void send(Context c, String action, int extraMinutes) {
    Intent i = new Intent(c, FocusTimerService.class).setAction(action).putExtra("minutes", extraMinutes);
    // STOP and SILENCE use a plain startService. All other actions use startForegroundService,
    // which requires the startForeground call that onCreate makes.
    if (action.equals(STOP) || action.equals(SILENCE)) c.startService(i); else c.startForegroundService(i);
  }

  @Override public void onCreate() {
    super.onCreate(); timer = FocusTimerState.load(this);
    // Both channels are silent; the completion sound comes from completed() playing the alarm
    // itself.
    NotificationChannel running = new NotificationChannel("focus-running", "Focus timer", NotificationManager.IMPORTANCE_LOW); running.setSound(null, null);
    NotificationChannel done = new NotificationChannel("focus-complete", "Focus timer complete", NotificationManager.IMPORTANCE_HIGH); done.setSound(null, null);
    NotificationManager nm = getSystemService(NotificationManager.class); nm.createNotificationChannel(running); nm.createNotificationChannel(done);
    if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION, notification(false), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(NOTIFICATION, notification(false));
  }

  @Override public int onStartCommand(Intent intent, int flags, int id) {
    // A null intent, as after a sticky restart, is treated as RUN. The state is reloaded because
    // the activity also writes it. Removing any pending tick keeps a single loop.
    String action = intent == null ? RUN : intent.getAction(); timer = FocusTimerState.load(this); handler.removeCallbacks(tick);
    if (STOP.equals(action)) {
      timer.stop(); timer.save(this); silence(); releaseWake(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY;
    }
    // SILENCE stops sound and removes the notification without changing the saved timer state.
    if (SILENCE.equals(action)) { silence(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; }
    // Elapsed time is applied first, so toggling or adding time works on the current remaining
    // time.
    timer.tick(SystemClock.elapsedRealtime());
    if (TOGGLE.equals(action)) timer.toggle(System.currentTimeMillis(), SystemClock.elapsedRealtime());
    if (ADD5.equals(action) || ADD10.equals(action) || CUSTOM.equals(action)) {
      try {
        int extra = ADD5.equals(action) ? 5 : ADD10.equals(action) ? 10 : (intent == null ? 0 : intent.getIntExtra("minutes", 0));
        // Adding time also silences a ringing alarm. If add rejects the amount, its message is
        // shown as a toast and the state is saved unchanged.
        timer.add(extra, System.currentTimeMillis(), SystemClock.elapsedRealtime()); silence();
      } catch (IllegalArgumentException e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
    }
    timer.save(this);
    if (timer.status.equals("completed")) { completed(); return START_NOT_STICKY; }
    if (!timer.active()) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY; }
    updateWake();
    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(false));
    // START_STICKY asks the system to restart the service while a session is active; the restart
    // arrives with a null intent.
    handler.post(tick); return START_STICKY;
  }

  private Notification notification(boolean complete) {
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, FocusTimerActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The action button always sends STOP, so "Dismiss" on a completed session also stops the
    // timer.
    PendingIntent stop = PendingIntent.getService(this, 1, new Intent(this, FocusTimerService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification.Builder b = new Notification.Builder(this, complete ? "focus-complete" : "focus-running")
      .setSmallIcon(R.drawable.ic_medstudy)
      .setContentTitle(complete ? "Focus session complete" : timer.title)
      .setContentText(complete ? "Add more time or take a short break." : timer.status.equals("paused") ? "Paused · " + FocusTimerState.clock(timer.remaining(SystemClock.elapsedRealtime())) : "Focus timer running · Tap to open")
      .setContentIntent(open).setOngoing(!complete).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_ALARM)
      .addAction(new Notification.Action.Builder(null, complete ? "Dismiss" : "End timer", stop).build());
    // Only a running timer gets a live chronometer counting down to now + remaining. A paused
    // timer shows its fixed remaining time in the text instead.
    if (!complete && timer.status.equals("running")) b.setWhen(System.currentTimeMillis() + timer.remaining(SystemClock.elapsedRealtime())).setUsesChronometer(true).setChronometerCountDown(true);
    return b.build();
  }

  private void updateWake() {
    releaseWake();
    if (timer.status.equals("running")) {
      wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MedStudy:FocusCountdown"); wake.setReferenceCounted(false);
      // The timeout of remaining time plus one minute lets the lock lapse on its own if completion
      // is never handled. Because it is not reference-counted, one release frees it.
      wake.acquire(timer.remaining(SystemClock.elapsedRealtime()) + 60_000);
    }
  }
  private void releaseWake() { if (wake != null && wake.isHeld()) wake.release(); wake = null; }

  private void completed() {
    releaseWake(); getSystemService(NotificationManager.class).notify(NOTIFICATION, notification(true));
    if (!timer.alarmDelivered) {
      // alarmDelivered is saved before playing, so a later command or restart does not sound the
      // alarm again.
      timer.alarmDelivered = true; timer.save(this);
      try {
        alarm = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // Looping is set only on API 28+. If no default alarm ringtone exists, a 4-second tone on
        // the alarm stream at volume 85 is used instead.
        if (alarm != null) { alarm.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); if (Build.VERSION.SDK_INT >= 28) alarm.setLooping(true); alarm.play(); }
        else { fallback = new ToneGenerator(AudioManager.STREAM_ALARM, 85); fallback.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 4000); }
      } catch (RuntimeException ignored) {}
    }
    // Rescheduling cancels any earlier stop, so the 10-second window always counts from the latest
    // completion.
    handler.removeCallbacks(finishAlarm); handler.postDelayed(finishAlarm, 10_000);
  }

  private void silence() {
    // Cancelling finishAlarm here means adding time after completion keeps the service alive
    // instead of stopping it.
    handler.removeCallbacks(finishAlarm);
    if (alarm != null) { alarm.stop(); alarm = null; }
    if (fallback != null) { fallback.release(); fallback = null; }
  }
  @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); silence(); releaseWake(); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
