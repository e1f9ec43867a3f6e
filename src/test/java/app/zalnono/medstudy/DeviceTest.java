package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 23, 24, 25, 27, 28 and 30: appearance, app updates, task reminders, the widget, the skeleton atlas, back navigation. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static Application application() { return RuntimeEnvironment.getApplication(); }

    @Test public void appearanceSettingsApplyAppWideAndSurviveRecreation() {
        Driver app = Driver.signedIn();
        app.tap("Open account and backups");
        app.tap("Appearance and reading");
        app.tap("Larger");
        assertEquals(18, UiAppearance.font(app.activity));
        app.tap("Dark");
        app.run(100);
        assertEquals("Dark", UiAppearance.prefs(application()).getString("mode", ""));
        assertTrue(UiAppearance.dark(application()));
        app.controller.recreate();
        Driver again = new Driver(app.controller);
        assertTrue(again.screen().contains("Text size · 18"));
        TextView sample = (TextView) again.activity.getWindow().getDecorView().findViewWithTag("appearance-sample");
        assertEquals(UiAppearance.paperColor(application()), ((android.graphics.drawable.ColorDrawable) sample.getBackground()).getColor());
    }

    @Test public void aNewerReleaseIsOfferedAndAlertedOnce() throws Exception {
        try {
            Driver.SERVER.release(2, "1.1.0");
            Driver app = Driver.signedIn();
            app.tap("Open account and backups");
            app.tap("Update notifications");
            assertEquals(203, shadowOf(app.activity).getLastRequestedPermission().requestCode);
            shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            app.activity.onRequestPermissionsResult(203, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
            app.waitFor("Update to 1.1.0?");
            NotificationManager notifications = application().getSystemService(NotificationManager.class);
            for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) app.run(50);
            Notification alert = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("MedStudy 1.1.0 is available", alert.extras.getString(Notification.EXTRA_TITLE));
            app.tap("Download");
            Intent download = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Driver.SERVER.base().replace("http:", "https:") + "/downloads/medstudy-android-1.1.0.apk", download.getDataString());
            app.controller.pause().resume();
            app.run(500);
            assertFalse(app.screen().contains("Update to 1.1.0?"));
        } finally {
            Driver.SERVER.release(1, "1.0.0");
        }
    }

    @Test public void aTaskReminderIsScheduledDeliveredAndOpensItsSection() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Daily work");
        app.tap("+ Running");
        java.time.LocalDateTime start = java.time.LocalDateTime.now(ZoneId.of("Asia/Kolkata")).plusMinutes(3).withSecond(0).withNano(0);
        app.type("Date", start.toLocalDate().toString());
        app.type("Start time · IST", ClockFormat.display(start.toLocalTime().toString()));
        app.tap("Save");
        app.tap("Open account and backups");
        app.tap("Daily work and to-do notifications");
        assertEquals(203, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.activity.onRequestPermissionsResult(203, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(TaskReminders.allowed(app.activity));
        AlarmManager alarms = application().getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        new TaskReminderReceiver().onReceive(application(), new Intent(TaskReminders.ACTION));
        Notification reminder = shadowOf(application().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Running", reminder.extras.getString(Notification.EXTRA_TITLE));
        app.controller.newIntent(shadowOf(reminder.contentIntent).getSavedIntent());
        app.run(50);
        assertTrue(app.screen().contains("+ Running"));
        assertFalse(app.screen().contains("Account and sync"));
    }

    @Test public void theWidgetShowsTheWorkspaceRefreshesAndOpensItsSection() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(application()));
        int id = widgets.createWidget(StudyWidget.class, R.layout.study_widget);
        new StudyWidget().onReceive(application(), new Intent(StudyWidget.REFRESH));
        assertEquals("Sign in to MedStudy", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_current)).getText().toString());
        Driver app = Driver.signedIn();
        app.tap("To-do");
        app.tap("+ Add");
        app.type("Activity or task", "Buy lab coat");
        app.tap("Save");
        new StudyWidget().onReceive(application(), new Intent(StudyWidget.REFRESH));
        View widget = widgets.getViewFor(id);
        assertEquals("1 pending to-do", ((TextView) widget.findViewById(R.id.widget_todos)).getText().toString());
        assertEquals("• Buy lab coat", ((TextView) widget.findViewById(R.id.widget_todo_detail)).getText().toString());
        widget.findViewById(R.id.widget_todo_area).performClick();
        Intent open = shadowOf(application()).getNextStartedActivity();
        app.tap("Open account and backups");
        app.controller.newIntent(open);
        app.run(50);
        assertTrue(app.screen().contains("Mark complete: Buy lab coat") || app.find("Mark complete: Buy lab coat") != null);
        assertFalse(app.screen().contains("Account and sync"));
        app.tap("Open account and backups");
        app.tap("Home-screen widget");
        assertEquals("Long-press your home screen → Widgets → MedStudy", app.toast());
    }

    @Test public void theSkeletonAtlasOpensFromTheLibraryAndBackLeavesIt() {
        Driver app = Driver.signedIn();
        app.tap("Library");
        app.tap("Skeleton atlas");
        Driver atlas = Driver.start(SkeletonAtlasActivity.class, shadowOf(app.activity).getNextStartedActivity());
        android.webkit.WebView page = atlas.first(android.webkit.WebView.class);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("https://atlas.example/skeleton-atlas.html", shadow.getLastLoadedUrl());
        assertTrue(atlas.screen().contains("Opening the 3D atlas…"));
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertFalse(atlas.screen().contains("Opening the 3D atlas…"));
        ((androidx.activity.ComponentActivity) atlas.activity).getOnBackPressedDispatcher().onBackPressed();
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(atlas.activity.isFinishing());
    }

    @Test public void backReturnsThroughVisitedPagesThenLeavesTheApp() {
        Driver app = Driver.signedIn();
        app.tap("Library");
        app.tap("Books");
        app.tap("Open account and backups");
        app.tap("Go back");
        assertTrue(app.screen().contains("My books"));
        ((androidx.activity.ComponentActivity) app.activity).getOnBackPressedDispatcher().onBackPressed();
        app.run(50);
        assertTrue(app.screen().contains("Everything else, within easy reach"));
        ((androidx.activity.ComponentActivity) app.activity).getOnBackPressedDispatcher().onBackPressed();
        app.run(50);
        assertTrue(app.screen().contains("Today's plan"));
        ((androidx.activity.ComponentActivity) app.activity).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(app.activity.isTaskRoot() && !app.activity.isFinishing());
    }
}
