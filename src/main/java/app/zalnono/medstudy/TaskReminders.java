/*
 * Schedules and posts notifications for daily work and to-dos five minutes before they start. run
 * reads the signed-in user and their workspace from SecureStore and prunes a per-user map of
 * delivered reminder keys. It cancels stale notifications and posts due ones only when called
 * through deliver. It then arms one alarm for the earliest undelivered trigger. A missing user,
 * session or workspace cancels the alarm and this channel's notifications.
 */
package app.zalnono.medstudy;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class TaskReminders {
    static final String ACTION = "app.zalnono.medstudy.TASK_REMINDER", CHANNEL = "task-reminders";

    private static PendingIntent alarm(Context context) {
        // The fixed request code and action always name the same pending intent. Scheduling again
        // therefore replaces the earlier alarm and never adds a second one.
        return PendingIntent.getBroadcast(context, 731,
                new Intent(context, TaskReminderReceiver.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static boolean allowed(Context context) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
        // Allowed means the channel is absent or not switched off, the runtime notification
        // permission is granted on API 33 and later, and the app's notifications are enabled.
        return (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE) && (Build.VERSION.SDK_INT < 33
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static void clear(Context context) {
        context.getSystemService(AlarmManager.class).cancel(alarm(context));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications())
            if (CHANNEL.equals(notification.getNotification().getChannelId()))
                manager.cancel(notification.getTag(), notification.getId());
    }

    static void refresh(Context context) {
        run(context, false);
    }

    static void deliver(Context context) {
        run(context, true);
    }

    private static void run(Context context, boolean deliver) {
        try {
            SecureStore storage = new SecureStore(context);
            String user = storage.get("user");
            if (user.isEmpty() || storage.get("session").isEmpty()) {
                clear(context);
                return;
            }
            String id = new JSONObject(user).getString("id");
            String workspace = storage.get("workspace-" + id);
            if (workspace.isEmpty()) {
                clear(context);
                return;
            }
            JSONObject state = new JSONObject(workspace).getJSONObject("state");
            long now = System.currentTimeMillis();
            // Delivered reminders are kept per user as a JSON map from event key to that event's
            // start time in milliseconds.
            String key = "reminders-" + id;
            String encoded = storage.get(key);
            JSONObject delivered = encoded.isEmpty() ? new JSONObject() : new JSONObject(encoded);
            // Forget delivered reminders older than two days.
            List<String> expired = new ArrayList<>();
            Iterator<String> keys = delivered.keys();
            while (keys.hasNext()) {
                String item = keys.next();
                // Pruning goes by the stored start time, so a reminder for an event that started
                // 49 hours ago is forgotten.
                if (delivered.optLong(item) < now - 48L * 3_600_000L) expired.add(item);
            }
            for (String item : expired) delivered.remove(item);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Daily work and to-do notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
            AlarmManager alarms = context.getSystemService(AlarmManager.class);
            // Cancelling before planning means no alarm remains when nothing is left to schedule.
            alarms.cancel(alarm(context));
            List<TaskReminderPlan.Event> events = TaskReminderPlan.events(state, now);
            Set<String> pending = new HashSet<>();
            // Tags are user id plus event key. A posted notification whose event is no longer
            // planned, because it was completed, cancelled, retimed or already started, is
            // withdrawn.
            for (TaskReminderPlan.Event event : events) pending.add(id + ":" + event.key);
            for (StatusBarNotification notification : manager.getActiveNotifications())
                if (CHANNEL.equals(notification.getNotification().getChannelId()) && !pending.contains(notification.getTag()))
                    manager.cancel(notification.getTag(), notification.getId());
            long next = Long.MAX_VALUE;
            for (TaskReminderPlan.Event event : events) {
                // Skipping delivered keys keeps a reminder from being posted twice while its
                // record is retained.
                if (delivered.has(event.key)) continue;
                if (event.trigger > now) {
                    next = Math.min(next, event.trigger);
                    continue;
                }
                // A refresh never posts. A due event arms the alarm one second out, so posting
                // happens through the alarm broadcast.
                if (!deliver) {
                    next = Math.min(next, now + 1_000L);
                    continue;
                }
                // When notifications are blocked, the event is neither posted nor marked
                // delivered. A later delivery before its start can still post it.
                if (!allowed(context)) continue;
                String time = Instant.ofEpochMilli(event.start).atZone(TaskReminderPlan.ZONE)
                        .format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH));
                PendingIntent open = PendingIntent.getActivity(context, 0,
                        new Intent(context, MainActivity.class).putExtra("reminderOwner", id)
                                .putExtra("reminderSection", event.section)
                                .setData(Uri.parse("medstudy://reminder/" + Uri.encode(id + ":" + event.key)))
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String body = event.section + " · Starts at " + time + " IST";
                // The notification times out when the event starts, with at least one millisecond,
                // and its tap opens the reminder's section through a per-reminder data URI.
                Notification notification = new Notification.Builder(context, CHANNEL)
                        .setSmallIcon(R.drawable.ic_medstudy).setContentTitle(event.name).setContentText(body)
                        .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(open)
                        .setAutoCancel(true).setCategory(Notification.CATEGORY_EVENT)
                        .setVisibility(Notification.VISIBILITY_PRIVATE).setTimeoutAfter(Math.max(1, event.start - now)).build();
                manager.notify(id + ":" + event.key, 731, notification);
                // The start time stored here is what the two-day pruning above compares against.
                delivered.put(event.key, event.start);
            }
            storage.put(key, delivered.toString());
            // RTC_WAKEUP with allow-while-idle lets the alarm fire in idle mode, though the system
            // may delay it.
            if (next != Long.MAX_VALUE) alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm(context));
        } catch (Exception ignored) {
        }
    }
}
