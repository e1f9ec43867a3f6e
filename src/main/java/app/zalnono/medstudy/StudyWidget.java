/*
 * Keeps a home-screen widget showing the current study block, the next class and today's to-dos.
 * views builds one RemoteViews: it reads the signed-in user and that user's workspace from
 * SecureStore, turns the workspace into text through StudyWidgetModel, and lets an active focus
 * timer override the current line. Any failure along the way leads to sign-in prompts instead.
 * Updates, option changes, the refresh button and boot, clock, time-zone or app-replacement
 * broadcasts all rebuild every placed widget with the same views.
 */
package app.zalnono.medstudy;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.time.LocalDateTime;

import org.json.JSONObject;

/** Home-screen widget showing the current study block, next class and pending to-dos. */
public final class StudyWidget extends AppWidgetProvider {
    /**
     * Custom broadcast action sent by the refresh button's pending intent and matched in
     * onReceive.
     */
    static final String REFRESH = "app.zalnono.medstudy.WIDGET_REFRESH";

    /**
     * Every id gets the same content, since views does not depend on the widget id.
     */
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, views(context));
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                                    int id, Bundle options) {
        manager.updateAppWidget(id, views(context));
    }

    @Override public void onReceive(Context context, Intent intent) {
        // super runs first so the standard widget broadcasts still reach onUpdate and the other
        // callbacks.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (REFRESH.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) updateAll(context);
    }

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, StudyWidget.class));
        // Skipped when no widget is placed; otherwise one call updates all ids at once.
        if (ids.length > 0) manager.updateAppWidget(ids, views(context));
    }

    static RemoteViews views(Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.study_widget);
        boolean dark = UiAppearance.dark(context);
        view.setInt(R.id.widget_root, "setBackgroundResource",
                dark ? R.drawable.widget_dark : R.drawable.widget_light);
        // Primary and secondary text colors follow the same dark check as the background.
        int primary = dark ? 0xFFF0EAFF : 0xFF29263D;
        int secondary = dark ? 0xFFB9AFCB : 0xFF71677F;
        for (int id : new int[]{R.id.widget_brand, R.id.widget_current, R.id.widget_class, R.id.widget_todos})
            view.setTextColor(id, primary);
        for (int id : new int[]{R.id.widget_current_detail, R.id.widget_class_detail, R.id.widget_todo_detail}) {
            view.setTextColor(id, secondary);
        }
        // owner stays empty unless a signed-in user is found, and it is passed to every open
        // intent below.
        String owner = "";
        StudyWidgetModel model;
        try {
            SecureStore store = new SecureStore(context);
            String user = store.get("user");
            // The bare Exception sends control to the fallback branch, as does a missing
            // workspace, malformed JSON or a failure while building the model.
            if (user.isEmpty() || store.get("session").isEmpty()) throw new Exception();
            owner = new JSONObject(user).getString("id");
            // Each user has a separate workspace key; a user id of "u1" reads "workspace-u1".
            String workspace = store.get("workspace-" + owner);
            if (workspace.isEmpty()) throw new Exception();
            model = StudyWidgetModel.from(new JSONObject(workspace).getJSONObject("state"),
                    LocalDateTime.now(TaskReminderPlan.ZONE));
            FocusTimerState focus = FocusTimerState.load(context);
            // The focus timer replaces the current line only when it belongs to the same user and
            // is active. A paused timer reads "Focus paused"; a running one shows its subject.
            if (focus.ownerId.equals(owner) && focus.active()) {
                model.current = focus.title;
                model.currentDetail = focus.status.equals("paused") ? "Focus paused"
                        : "Focus running · " + focus.subject;
            }
        } catch (Exception error) {
            model = new StudyWidgetModel();
            model.current = "Sign in to MedStudy";
            model.currentDetail = "Tap to connect your study space";
            model.nextClass = "Your next class";
            model.classDetail = "Shown after you sign in";
            model.todos = "Your to-do list";
            model.todoDetail = "Saved securely in your account";
            // owner is cleared here because it may already be set when a later step fails, such as
            // a missing workspace.
            owner = "";
        }
        view.setTextViewText(R.id.widget_current, model.current);
        view.setTextViewText(R.id.widget_current_detail, model.currentDetail);
        view.setTextViewText(R.id.widget_class, model.nextClass);
        view.setTextViewText(R.id.widget_class_detail, model.classDetail);
        view.setTextViewText(R.id.widget_todos, model.todos);
        view.setTextViewText(R.id.widget_todo_detail, model.todoDetail);

        for (int id : new int[]{R.id.widget_brand, R.id.widget_current_area,
                R.id.widget_class_area, R.id.widget_todo_area}) {
            // The brand and current-block areas both open "Plan".
            String section = id == R.id.widget_class_area ? "Classes"
                    : id == R.id.widget_todo_area ? "To-do" : "Plan";
            // Each area uses its view id as the request code and its section as the data URI.
            // CLEAR_TOP with SINGLE_TOP sends the intent to an existing MainActivity instance
            // instead of stacking a new one.
            Intent open = new Intent(context, MainActivity.class)
                    .putExtra("widgetOwner", owner).putExtra("widgetSection", section)
                    .setData(Uri.parse("medstudy://widget/" + section))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
            // rebuild after sign-in or sign-out carries the new owner.
            view.setOnClickPendingIntent(id, PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // An explicit broadcast to this provider, which onReceive handles through the REFRESH
        // action.
        Intent refresh = new Intent(context, StudyWidget.class).setAction(REFRESH);
        view.setOnClickPendingIntent(R.id.widget_refresh,
                PendingIntent.getBroadcast(context, 732, refresh,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return view;
    }

    /**
     * Asks the launcher to pin the widget where that is supported; otherwise a toast explains how
     * to add it by hand.
     */
    static void pin(Activity activity) {
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        if (manager.isRequestPinAppWidgetSupported()) {
            manager.requestPinAppWidget(new ComponentName(activity, StudyWidget.class), null, null);
        } else {
            Toast.makeText(activity, "Long-press your home screen → Widgets → MedStudy",
                    Toast.LENGTH_LONG).show();
        }
    }
}
