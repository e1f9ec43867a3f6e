/*
 * Plays a short, quiet system beep for UI ticks, throttling calls and sharing one lazily created
 * ToneGenerator that is released after a pause.
 */
package app.zalnono.medstudy;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

final class StudySounds {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ToneGenerator tone;
    private static long lastTick;
    private static final Runnable release = () -> {
        if (tone != null) { tone.release(); tone = null; }
    };

    static void tick() {
        long now = SystemClock.uptimeMillis();
        // Calls within 55 ms of the last played tick are dropped; ticks at 0, 30 and 60 ms play
        // only at 0 and 60.
        if (now - lastTick < 55) return;
        lastTick = now;
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, 35);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 12);
            handler.removeCallbacks(release);
            // Every tick pushes the release back, so the generator lives until 1.5 s after the
            // last tick.
            handler.postDelayed(release, 1500);
        } catch (RuntimeException ignore) {
            release.run();
        }
    }
}
