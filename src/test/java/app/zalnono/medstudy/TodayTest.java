/*
 * Tests the Today screen and its neighbours, all started from a signed-in `Driver`. These cover
 * auto-planning, timetable blocks made from a subtopic, the current-block banner, the focus timer
 * and its service, classes, daily work and to-dos, and work history. Robolectric does not run
 * started services by itself, so the timer tests build `FocusTimerService` from the captured
 * intent. They then feed it each later intent by hand, in order, with increasing start ids. Timer
 * status is read back through `FocusTimerState.load`.
 */
package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/** Jobs 7, 8, 9, 19 and 26: the Today plan and timetable, the current block, classes, daily work and to-dos, history, the focus timer. */
@RunWith(RobolectricTestRunner.class)
public class TodayTest {
    /**
     * Takes the first stored topic, which is the only one in the tests that use it.
     */
    private static JSONObject topic(Driver app) throws Exception {
        return app.state().getJSONArray("topics").getJSONObject(0);
    }

    /** A subtopic, and a timetable block for it made by swiping the Today block's topic wheel. */
    private static Driver planned() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Study");
        StudyTest.subtopic(app, "Brachial plexus", "Upper limb");
        app.tap("Today");
        app.swipe("Topic:");
        return app;
    }

    @Test public void autoPlanFillsTheTopicChecklist() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Study");
        StudyTest.subtopic(app, "Brachial plexus", "Upper limb");
        app.tap("Today");
        app.tap("Auto-plan");
        app.type("Available hours today", "x");
        app.tap("Preview plan");
        // "x" is not an accepted number of hours, so preview stays on the planning dialog. The "2
        // hours" choice is then used instead.
        assertTrue(app.screen().contains("Build today's plan"));
        app.tap("2 hours");
        app.tap("Preview plan");
        // With one subtopic, the preview holds one 30-minute task. Accepting it fills the
        // checklist, and completing the topic there also marks the plan entry done.
        app.waitFor("1 task · 30 min");
        app.tap("Use this plan");
        assertTrue(app.screen().contains("Anatomy · Study · 30 min"));
        app.tap("Mark complete: Brachial plexus");
        assertEquals("Completed", topic(app).getString("status"));
        assertTrue(app.state().getJSONObject("study").getJSONArray("plan").getJSONObject(0).getBoolean("done"));
    }

    @Test public void aTodayBlockIsSavedToTheTimetableAndEditedThere() throws Exception {
        Driver app = planned();
        JSONObject block = app.state().getJSONArray("sessions").getJSONObject(0);
        assertEquals("Brachial plexus", block.getString("name"));
        assertEquals("Anatomy", block.getString("subject"));
        // The block links back to its subtopic through the topic's id, stored as the first entry
        // of `topicIds`.
        assertEquals(topic(app).getString("id"), block.getJSONArray("topicIds").getString(0));
        app.tap("Library");
        app.tap("Sessions");
        app.tap("Details for Brachial plexus");
        app.waitFor("Build today's timetable");
        app.tap("60 min");
        app.tap("Save plan");
        assertEquals(60, app.state().getJSONArray("sessions").getJSONObject(0).getInt("duration"));
        // Changing the length to 60 minutes keeps the block's start time, which still appears in
        // the clock format used on screen.
        assertTrue(app.screen().contains(ClockFormat.display(block.getString("time"))));
    }

    @Test public void theCurrentBlockShowsAndHandsOnToTheFocusTimer() throws Exception {
        Driver app = planned();
        // Advancing 15 s lets the Today screen refresh and show the new block as the current one.
        app.after(15_000);
        assertTrue(app.screen().contains("CURRENT BLOCK\nBrachial plexus"));
        app.tap("Start focus timer");
        Intent focus = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(FocusTimerActivity.class.getName(), focus.getComponent().getClassName());
        // The focus timer receives the block as a JSON string extra, whose name must match.
        assertEquals("Brachial plexus", new JSONObject(focus.getStringExtra("block")).getString("name"));
    }

    @Test public void theFocusTimerRunsPausesAndEndsThroughItsService() throws Exception {
        Driver app = planned();
        app.tap("Start focus timer");
        Driver timer = Driver.start(FocusTimerActivity.class, shadowOf(app.activity).getNextStartedActivity());
        assertTrue(timer.screen().contains("Brachial plexus"));
        ShadowApplication host = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent run = host.getNextStartedService();
        assertEquals(FocusTimerService.RUN, run.getAction());
        // Builds the service from the intent the timer activity started and runs it with flags 0
        // and start id 1. The timer must then post a notification titled with the block and store
        // the "running" status.
        FocusTimerService service = Robolectric.buildService(FocusTimerService.class, run).create().startCommand(0, 1).get();
        Notification shown = shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Brachial plexus", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("running", FocusTimerState.load(app.activity).status);
        app.after(15_000);
        assertTrue(app.screen().contains("CURRENT FOCUS"));

        timer.tap("Pause");
        // Each timer button starts another service intent. Each one is passed to the same service
        // instance with the next start id: 2 for pause and 3 for end.
        service.onStartCommand(host.getNextStartedService(), 0, 2);
        assertEquals("paused", FocusTimerState.load(app.activity).status);
        timer.after(100);
        assertTrue(timer.screen().contains("Paused. Resume when you’re ready."));
        timer.tap("End");
        service.onStartCommand(host.getNextStartedService(), 0, 3);
        assertEquals("stopped", FocusTimerState.load(app.activity).status);
        assertTrue(timer.activity.isFinishing());
    }

    @Test public void aCompletedFocusSessionAlertsAndEntersHistory() throws Exception {
        Driver app = planned();
        app.tap("Start focus timer");
        Driver.start(FocusTimerActivity.class, shadowOf(app.activity).getNextStartedActivity());
        ShadowApplication host = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        FocusTimerService service = Robolectric.buildService(FocusTimerService.class, host.getNextStartedService()).create().startCommand(0, 1).get();
        // Moves the system clock 26 minutes ahead. The next RUN intent below must then find the
        // session finished, mark it completed and post the completion alert.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(26));
        service.onStartCommand(new Intent(app.activity, FocusTimerService.class).setAction(FocusTimerService.RUN), 0, 2);
        assertEquals("completed", FocusTimerState.load(app.activity).status);
        NotificationManager notifications = app.activity.getSystemService(NotificationManager.class);
        assertEquals("Focus session complete", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        app.tap("Open work history");
        assertTrue(app.screen().contains("Focus session"));
    }

    @Test public void classesDailyWorkAndToDosAreAddedCompletedAndSuggested() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Classes");
        app.tap("+ Online class");
        app.type("Class topic or title", "Cranial nerves");
        app.type("Duration in minutes", "0");
        app.tap("Save");
        // 0 minutes is outside 1 to 720. The class is saved once 45 is entered, and completing it
        // shows "Completed".
        assertEquals("Choose 1 to 720 minutes.", app.toast());
        app.type("Duration in minutes", "45");
        app.tap("Save");
        assertTrue(app.screen().contains("1 class · Marrow & other platforms"));
        app.tap("Mark complete: Cranial nerves");
        assertTrue(app.screen().contains("Completed"));

        app.tap("Daily work");
        app.tap("+ Running");
        app.tap("Save");
        // The preset is saved unchanged, so it appears with its default daily repeat.
        assertTrue(app.screen().contains("Running\n"));
        assertTrue(app.screen().contains("Repeats daily"));

        app.tap("To-do");
        app.tap("+ Add");
        app.type("Activity or task", "");
        app.tap("Save");
        // An empty name is refused with this toast, which states the 2000-character limit.
        assertEquals("Enter an activity name of up to 2000 characters.", app.toast());
        app.type("Activity or task", "Buy lab coat");
        app.tap("Save");
        app.tap("Mark complete: Buy lab coat");
        app.tap("+ Add");
        ListView recent = (ListView) app.find("Recent to-do suggestions, newest first");
        // Clicks the newest suggestion, the completed "Buy lab coat", which must add it again as a
        // new open to-do.
        recent.performItemClick(recent.getAdapter().getView(0, null, recent), 0, 0);
        app.run(50);
        int open = 0;
        for (JSONObject item : StudyData.items(app.state().getJSONObject("study"), "dailyActivities"))
            if (item.optString("name").equals("Buy lab coat") && !item.optBoolean("completed")) open++;
        assertEquals(1, open);
    }

    @Test public void historyShowsCompletedWorkByCategoryAndSearch() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("To-do");
        for (String name : new String[]{"Buy lab coat", "Return library book"}) {
            app.tap("+ Add");
            app.type("Activity or task", name);
            app.tap("Save");
            app.tap("Mark complete: " + name);
        }
        app.tap("Open work history");
        assertTrue(app.screen().contains("Buy lab coat"));
        // Both completed to-dos enter the history, which counts them as 2 entries.
        assertTrue(app.screen().contains("2 entries"));
        app.type("Search your history", "library");
        assertFalse(app.screen().contains("Buy lab coat"));
        assertTrue(app.screen().contains("Return library book"));
        // Search keeps only the matching entry. The "Academic" category then hides that to-do as
        // well.
        app.tap("Academic");
        assertFalse(app.screen().contains("Return library book"));
    }
}
