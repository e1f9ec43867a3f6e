/*
 * Routes the reminder alarm broadcast to delivery and every other received broadcast to a plain
 * refresh.
 */
package app.zalnono.medstudy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TaskReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (TaskReminders.ACTION.equals(intent.getAction())) TaskReminders.deliver(context);
        else TaskReminders.refresh(context);
    }
}
