package app.zalnono.medstudy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.zalnono.medstudy.stubs.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

/** Test helper: does the host's part for MainActivity and a user's taps and typing. */
final class Driver {
    static final StandInServer SERVER = server();
    private static int accounts;
    final ActivityController<? extends android.app.Activity> controller;
    final android.app.Activity activity;

    private static StandInServer server() {
        try {
            StandInServer server = new StandInServer();
            System.setProperty("medstudy.base", server.base());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drives an activity that the host has started. */
    Driver(ActivityController<? extends android.app.Activity> controller) {
        this.controller = controller;
        activity = controller.get();
        run(200);
    }

    static Driver start(Class<? extends android.app.Activity> type, Intent intent) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        return new Driver(Robolectric.buildActivity(type, intent).setup());
    }

    static Driver launch() {
        return start(MainActivity.class, new Intent());
    }

    /** A new stand-in Google account signs in with "Continue with Google" and lands on Today. */
    static Driver signedIn() {
        System.setProperty("medstudy.google.email", "student" + (++accounts) + "@example.com");
        Driver app = launch();
        app.tap("Continue with Google");
        app.waitFor("Auto-plan");
        return app;
    }

    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        } while (System.currentTimeMillis() < end);
    }

    /** Lets millis of the main looper's time pass, then runs it (and the worker) a little. */
    void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run(300);
    }

    /** Chooses item index of the newest list dialog. */
    void choose(int index) {
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        run(50);
    }

    /** Runs the main looper until the screen or a message shows text. */
    void waitFor(String text) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; run(20))
            if (screen().contains(text) || String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text)) return;
        throw new AssertionError("Never showed \"" + text + "\"; the screen shows:\n" + screen() + "\nMessage: " + ShadowToast.getTextOfLatestToast());
    }

    /** Windows top first: showing dialogs, newest first, then the activity. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) windows.add(dialogs.get(i).getWindow().getDecorView());
        windows.add(activity.getWindow().getDecorView());
        return windows;
    }

    /** The views under root in drawing order; with visibleOnly, hidden views and their children are left out. */
    private static List<View> tree(View root, boolean visibleOnly) {
        List<View> views = new ArrayList<>();
        if (visibleOnly && root.getVisibility() != View.VISIBLE) return views;
        views.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(tree(((ViewGroup) root).getChildAt(i), visibleOnly));
        return views;
    }

    String screen() {
        StringBuilder text = new StringBuilder();
        for (View window : windows())
            for (View view : tree(window, true)) if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    /** The view showing label, or described by it, in the top window that has one. */
    View find(String label) {
        for (View window : windows()) {
            View found = find(window, label);
            if (found != null) return found;
        }
        throw new AssertionError("Nothing shows \"" + label + "\"; the screen shows:\n" + screen());
    }

    private static View find(View window, String label) {
        for (View view : tree(window, true)) {
            if (label.equals(String.valueOf(view.getContentDescription()))) return view;
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                for (View clickable = view; clickable != null; clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null)
                    if (clickable.isClickable()) return clickable;
                return view;
            }
        }
        return null;
    }

    /** Swipes the wheel whose description starts with prefix one value forward, as its accessibility action does. */
    void swipe(String prefix) {
        View wheel = tree(activity.getWindow().getDecorView(), false).stream()
                .filter(view -> String.valueOf(view.getContentDescription()).startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError("No wheel " + prefix));
        wheel.performAccessibilityAction(android.view.accessibility.AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        run(50);
    }

    /** Chooses value in the drop-down described by label. */
    void select(String label, String value) {
        android.widget.Spinner spinner = (android.widget.Spinner) find(label + ". Tap to choose");
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        run(50);
    }

    /** The first view of a type on the activity's screen. */
    <T extends View> T first(Class<T> type) {
        return tree(activity.getWindow().getDecorView(), false).stream().filter(type::isInstance).map(type::cast).findFirst()
                .orElseThrow(() -> new AssertionError("No " + type.getSimpleName() + " on screen"));
    }

    void tap(String label) {
        View view = find(label);
        assertTrue(label + " is enabled", view.isEnabled());
        view.performClick();
        run(50);
    }

    /** Types into the field described by label. */
    void type(String label, String value) {
        for (View window : windows())
            for (View view : tree(window, false))
                if (view instanceof EditText && (label.equals(String.valueOf(view.getContentDescription()))
                        || label.equals(String.valueOf(((EditText) view).getHint())))) {
                    ((EditText) view).setText(value);
                    run(20);
                    return;
                }
        throw new AssertionError("No field \"" + label + "\"; the screen shows:\n" + screen());
    }

    /** The workspace as this device keeps it. */
    org.json.JSONObject state() throws Exception {
        SecureStore store = new SecureStore(activity);
        String user = new org.json.JSONObject(store.get("user")).getString("id");
        return new org.json.JSONObject(store.get("workspace-" + user)).getJSONObject("state");
    }

    String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** The browser's part of a sign-in the app opened: requests that URL from the stand-in server and returns where it redirects. */
    static String browse(String opened) throws Exception {
        java.net.URI uri = new java.net.URI(opened);
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
                SERVER.base() + uri.getRawPath() + "?" + uri.getRawQuery()).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertTrue(connection.getResponseCode() == 302);
        return connection.getHeaderField("Location");
    }

    /** Another device of the signed-in account, with a session from the browser sign-in flow. */
    static Api secondDevice() throws Exception {
        String verifier = java.util.UUID.randomUUID() + "-" + java.util.UUID.randomUUID();
        String challenge = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(java.security.MessageDigest
                .getInstance("SHA-256").digest(verifier.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        browse("https://browser/api/google/start?mobile_challenge=" + challenge);
        Api device = new Api();
        device.session = device.call("/api/google/mobile/resume", "POST", new org.json.JSONObject().put("verifier", verifier)).getString("session");
        return device;
    }
}
