// STAND-IN host (not a test): starts the stand-in server and runs MainActivity in Robolectric.
package app.zalnono.medstudy.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.zalnono.medstudy.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: `mvn -q test -Dtest=StartApp` runs StandInServer on 127.0.0.1 and does
 * the host's part for MainActivity in Robolectric: points Api.BASE at the stand-in, leaves the
 * device without a framework credential service (so sign-in reaches StandInCredentialProvider),
 * keeps the main looper running, and prints the text the screen shows. -Dtap="A|B" taps the
 * views showing A, then B, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        StandInServer server = new StandInServer();
        System.setProperty("medstudy.base", server.base());
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            View screen = controller.get().getWindow().getDecorView();
            run(3000);
            for (String label : System.getProperty("tap", "").split("\\|")) {
                if (label.isEmpty()) continue;
                View view = find(screen, label);
                if (view == null) throw new AssertionError("Nothing on screen shows " + label);
                System.out.println("> tap " + label);
                view.performClick();
                run(3000);
            }
            StringBuilder text = new StringBuilder();
            print(screen, text);
            System.out.println(text + (ShadowToast.getTextOfLatestToast() == null ? "" : "Message: " + ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
    }

    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(25))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            for (View clickable = view; clickable != null; clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null)
                if (clickable.isClickable()) return clickable;
            return view;
        }
        if (label.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static void print(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), text);
    }
}
