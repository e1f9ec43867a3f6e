/*
 * Drives the study screens of the signed-in app through a `Driver` and checks each result twice:
 * in the on-screen text and in the JSON workspace returned by `state()`. The tests cover the
 * syllabus, revision plans and their photo attachments, books, exams, calendar sessions and
 * practicals. The shared helpers build syllabus subtopics and revision plans by tapping the same
 * dialogs a user would. Other test classes reuse them. Dates are computed from `StudyData.today()`
 * rather than fixed, so every expectation moves with the current day.
 */
package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 10, 11, 12, 15, 16, 17 and 18: syllabus, revision and its files, books, exams, sessions, practicals. */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {
    /**
     * Base64 bytes, decoded with the default flags, that the photo upload test expects to be
     * accepted. The stored attachment size must equal this array's length.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==", 0);

    /**
     * Adds one syllabus subtopic through the add dialog. The caller must already be on the Study
     * screen, because the dialog is opened by tapping "+ Subtopic" there.
     */
    static void subtopic(Driver app, String name, String group) {
        app.tap("+ Subtopic");
        app.type("Subtopic name", name);
        app.type("Topic group", group);
        app.tap("Add");
    }

    /** A touch event with one pointer (ids 0, 1, …) for each x, y pair. */
    private static MotionEvent touch(long time, int action, float... xy) {
        // An odd number of coordinates drops the last value, because the pointer count is
        // `xy.length / 2`. For example, `touch(t, ACTION_DOWN, 100, 100, 300, 300)` gives two
        // pointers: id 0 at (100, 100) and id 1 at (300, 300).
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both `time`, and pointerCount is `pointers.length`. After
        // the coordinates the arguments are meta state 0, button state 0, x and y precision 1,
        // device id 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(time, time, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static JSONObject topic(Driver app, String name) throws Exception {
        // Returns the first topic whose name matches exactly, so a duplicate name yields the
        // earlier one. If none matches, it throws `AssertionError`, which fails the test with the
        // missing name.
        for (JSONObject topic : StudyData.items(app.state(), "topics")) if (topic.getString("name").equals(name)) return topic;
        throw new AssertionError("No topic " + name);
    }

    @Test public void theSyllabusPlannerAddsEditsCompletesAndReordersSubtopics() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Study");
        app.tap("+ Subtopic");
        app.tap("Add");
        // Adding with both fields empty is refused with this toast, and Cancel then closes the
        // dialog.
        assertEquals("Enter a name and topic group.", app.toast());
        app.tap("Cancel");
        subtopic(app, "Brachial plexus", "Upper limb");
        subtopic(app, "Axilla", "Upper limb");
        assertTrue(app.screen().contains("0 of 2 completed"));
        app.tap("Mark complete: Brachial plexus");
        assertTrue(app.screen().contains("1 of 2 completed"));
        assertEquals("Completed", topic(app, "Brachial plexus").getString("status"));
        // Completing a subtopic also schedules its first revision for the next day. With today
        // 2024-03-31, for example, `revisionDue` must be "2024-04-01".
        assertEquals(LocalDate.parse(StudyData.today()).plusDays(1).toString(), topic(app, "Brachial plexus").getString("revisionDue"));

        app.tap("Axilla. Double-tap to edit.");
        app.type("Estimated study minutes", "2");
        app.tap("Save");
        // 2 minutes is below the accepted 5 to 480 range, so nothing is saved until the valid
        // value 45 is typed into the same open dialog.
        assertEquals("Estimate 5 to 480 minutes.", app.toast());
        app.type("Estimated study minutes", "45");
        app.tap("Save");
        assertEquals(45, topic(app, "Axilla").getInt("minutes"));

        app.tap("Axilla. Double-tap to edit.");
        app.tap("More options · reorder");
        // Picks entry index 3 of the options list. The assertions show that this moves Axilla
        // ahead of Brachial plexus in the stored `topics` array.
        app.choose(3);
        JSONArray topics = app.state().getJSONArray("topics");
        assertEquals("Axilla", topics.getJSONObject(0).getString("name"));
        assertEquals("Brachial plexus", topics.getJSONObject(1).getString("name"));
    }

    /**
     * Creates a revision plan from the Review screen. Its next date is today, so the plan is due
     * at once, and it repeats every 3 days.
     */
    static void revision(Driver app, String name) {
        app.tap("Review");
        app.tap("+ Add revision");
        app.type("Topic or group", name);
        app.type("Subject · editable", "Physiology");
        app.type("Revise in / repeat every · days", "3");
        app.type("Next revision date", StudyData.today());
        app.tap("Save");
    }

    @Test public void aRevisionRevisedTodayMovesToItsNextDate() throws Exception {
        Driver app = Driver.signedIn();
        revision(app, "Cardiac cycle");
        assertTrue(app.screen().contains("1 due now"));
        app.tap("Revised today");
        JSONObject plan = RevisionPlans.items(app.state()).get(0);
        // Marking it revised moves the due date forward by the 3-day interval from today and
        // records today as `lastRevised`. That empties the due count.
        assertEquals(LocalDate.parse(StudyData.today()).plusDays(3).toString(), plan.getString("revisionDue"));
        assertEquals(StudyData.today(), plan.getString("lastRevised"));
        assertTrue(app.screen().contains("0 due now"));
    }

    @Test public void aRevisionPhotoUploadsOpensAndKeepsItsAnnotations() throws Exception {
        Driver app = Driver.signedIn();
        revision(app, "Cardiac cycle");
        app.tap("Photos & PDFs · 0");
        app.tap("+ Photo");
        ShadowActivity activity = shadowOf(app.activity);
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        // Request code 201 is the photo picker launched by "+ Photo". The same picker is launched
        // again below and answered with real image bytes.
        assertEquals(201, pick.requestCode);
        // `PickedFiles.add` supplies the content URI returned as the picker result. Plain text
        // bytes must be refused with the message awaited on the next line.
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.add("not-a-photo.png", "hello".getBytes())));
        // `waitFor` is used rather than an immediate check because the screen only shows the
        // message after the file has been processed.
        app.waitFor("Could not save file: This file is not a valid photo.");
        app.tap("+ Photo");
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.add("heart.png", PNG)));
        app.waitFor("heart.png");
        JSONObject attachment = RevisionPlans.items(app.state()).get(0).getJSONArray("attachments").getJSONObject(0);
        assertEquals(PNG.length, attachment.getInt("size"));

        app.tap("heart.png");
        ShadowActivity.IntentForResult open = null;
        // Polls up to 100 times, running 50 ms each time, for the viewer launch that follows the
        // tap. If nothing starts, `open` stays null and the next line fails with a
        // `NullPointerException`.
        for (int i = 0; i < 100 && open == null; i++) { app.run(50); open = activity.getNextStartedActivityForResult(); }
        assertEquals(204, open.requestCode);
        // Opens the viewer with the exact intent the main activity sent, so it loads the same
        // attachment. Its result is handed back by hand below.
        Driver screen = Driver.start(RevisionViewerActivity.class, open.intent);
        Activity viewer = screen.activity;
        screen.waitFor("Page 1 of 1");
        View page = screen.find("Attachment page. Pinch to zoom; drag to highlight or circle.");
        long now = SystemClock.uptimeMillis();
        // Pan: a pinch whose second finger lifts while the first drags on moves the page by that drag alone.
        page.dispatchTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 100, 100));
        // The pointer index is packed into the action: 1 << ACTION_POINTER_INDEX_SHIFT is 256, so
        // ACTION_POINTER_DOWN (5) becomes 261, telling the view that pointer 1 went down.
        page.dispatchTouchEvent(touch(now, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 300, 300));
        page.dispatchTouchEvent(touch(now, MotionEvent.ACTION_MOVE, 150, 150, 350, 350));
        page.dispatchTouchEvent(touch(now, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 150, 350, 350));
        // Only finger 0 remains and moves from 150 to 152. The earlier 50 px move of both fingers
        // must add nothing to `panX`, so the expected pan is 2 (within 0.5).
        page.dispatchTouchEvent(touch(now, MotionEvent.ACTION_MOVE, 152, 152));
        page.dispatchTouchEvent(touch(now, MotionEvent.ACTION_UP, 152, 152));
        RevisionViewerActivity.MarkupView markup = (RevisionViewerActivity.MarkupView) page;
        assertEquals(2, markup.panX, 0.5f);
        screen.tap("Highlight");
        // A stroke across the middle of the page at a quarter, a half and three quarters of its
        // width, drifting from 20 px above to 20 px below the centre line.
        int[] xs = {page.getWidth() / 4, page.getWidth() / 2, page.getWidth() * 3 / 4};
        int y = page.getHeight() / 2;
        // This `obtain` overload takes down time, event time, action, x, y and meta state, and
        // makes a single-pointer event. Event times step by 20 ms to form one drag.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xs[0], y - 20, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, xs[2], y + 20, 0));
        screen.tap("‹ Back");
        ShadowActivity viewerShadow = shadowOf(viewer);
        assertTrue(viewer.isFinishing());
        // The test delivers the finished viewer's result code and intent to the main activity as
        // the answer to request 204. Running 100 ms then lets the annotations be stored.
        activity.receiveResult(open.intent, viewerShadow.getResultCode(), viewerShadow.getResultIntent());
        app.run(100);
        JSONArray marks = RevisionPlans.items(app.state()).get(0).getJSONArray("attachments").getJSONObject(0).getJSONArray("annotations");
        // Exactly one mark: the earlier pan, made before "Highlight" was chosen, must not have
        // added an annotation.
        assertEquals(1, marks.length());
        assertEquals("highlight", marks.getJSONObject(0).getString("tool"));
    }

    @Test public void aBookKeepsItsChapterIndexAndReadingProgress() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Library");
        app.tap("Books");
        app.tap("+ Book");
        app.tap("Save book");
        assertEquals("Enter a book name.", app.toast());
        app.type("Book name", "Gray's Anatomy");
        // The index holds an empty line and a padded name. The "0 / 3" check below shows that the
        // empty line is not counted as a chapter.
        app.type("Chapter index · one chapter per line", "Upper limb\n\nLower limb\n  Thorax  ");
        app.tap("Save book");
        app.tap("Gray's Anatomy");
        assertTrue(app.screen().contains("0 / 3 chapters read"));
        app.tap("Mark complete: Lower limb");
        assertTrue(app.screen().contains("1 / 3 chapters read"));
        app.tap("Edit");
        // Re-entering the index drops "Upper limb", reorders, and adds "Abdomen". "Lower limb"
        // must keep its completed flag after moving to index 0, while the new chapter starts
        // incomplete.
        app.type("Chapter index · one chapter per line", "Lower limb\nThorax\nAbdomen");
        app.tap("Save book");
        JSONArray chapters = app.state().getJSONArray("books").getJSONObject(0).getJSONArray("chapters");
        assertEquals("Lower limb", chapters.getJSONObject(0).getString("name"));
        assertTrue(chapters.getJSONObject(0).getBoolean("completed"));
        assertFalse(chapters.getJSONObject(2).getBoolean("completed"));
    }

    @Test public void anExamCoversTheChosenSyllabusTopics() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Study");
        subtopic(app, "Brachial plexus", "Upper limb");
        subtopic(app, "Axilla", "Upper limb");
        app.tap("Library");
        app.tap("Exams");
        app.tap("+ Exam");
        app.tap("Save");
        assertEquals("Name your assessment.", app.toast());
        app.type("Assessment name", "Upper limb test");
        app.type("Date", LocalDate.parse(StudyData.today()).plusDays(10).toString());
        app.tap("Use selected syllabus topics");
        app.tap("Save");
        // Choosing to use syllabus topics while none are picked is refused, and the exam is not
        // saved.
        assertEquals("Choose at least one syllabus topic for this subject.", app.toast());
        app.tap("Choose topics from main syllabus");
        app.tap("Axilla");
        app.tap("Use selected topics");
        assertTrue(app.screen().contains("1 topic selected"));
        app.tap("Save");
        app.tap("Upper limb test");
        assertTrue(app.screen().contains("10 days to prepare"));
        // Only the picked topic, Axilla, counts toward the exam. Brachial plexus, from the same
        // group, must not appear.
        assertTrue(app.screen().contains("0 covered · 1 remaining"));
        assertFalse(app.screen().contains("Brachial plexus"));
        app.tap("Library");
        app.tap("Sessions");
        LocalDate day = LocalDate.parse(StudyData.today()).plusDays(10);
        // Ten days ahead can cross at most one month boundary, including December to January, so a
        // single "Next month" tap is enough to show the exam day.
        if (day.getMonthValue() != LocalDate.parse(StudyData.today()).getMonthValue()) app.tap("Next month");
        // `find` locates the calendar cell by its description, which marks the day as having
        // exams.
        app.find(day + ", exams");
    }

    @Test public void aSessionIsScheduledOnTheCalendar() throws Exception {
        Driver app = Driver.signedIn();
        app.tap("Library");
        app.tap("Sessions");
        String tomorrow = LocalDate.parse(StudyData.today()).plusDays(1).toString();
        // A date ending in "-01" means tomorrow starts the next month, which the calendar only
        // shows after paging forward.
        if (tomorrow.endsWith("-01")) app.tap("Next month");
        app.tap(tomorrow);
        app.tap("+ Session");
        app.tap("Save");
        assertEquals("Name your session.", app.toast());
        app.type("Session name", "Histology slides");
        app.type("Start time · IST", "11:00 PM");
        app.type("End time · IST", "12:30 AM");
        // The times cross midnight: 11:00 PM to 12:30 AM. The session is stored under the start
        // date as "23:00" with a duration of 90 minutes, and the end is shown as "(+1 day)".
        app.tap("Save");
        JSONObject session = app.state().getJSONArray("sessions").getJSONObject(0);
        assertEquals(tomorrow, session.getString("date"));
        assertEquals("23:00", session.getString("time"));
        assertEquals(90, session.getInt("duration"));
        assertTrue(app.screen().contains("12:30 AM (+1 day)"));
        app.find(tomorrow + ", sessions, selected");
    }

    @Test public void practicalsFromTheAccountAreTickedAsPrepared() throws Exception {
        Driver app = Driver.signedIn();
        // Gives the first sync time to create the account workspace, so the second device's GET
        // below returns a state and revision.
        app.run(1500);
        Api other = Driver.secondDevice();
        JSONObject remote = other.call("/api/workspace", "GET", null);
        JSONObject state = remote.getJSONObject("state").put("practicals", new JSONArray()
                .put(new JSONObject().put("id", "p1").put("name", "Bones of the hand").put("subject", "Anatomy").put("type", "Spotters"))
                .put(new JSONObject().put("id", "p2").put("name", "Blood groups").put("subject", "Physiology").put("type", "Experiments")));
        // The second device writes the whole state back with the revision it read. Only the
        // practicals list differs from the account copy.
        other.call("/api/workspace", "PUT", new JSONObject().put("state", state).put("revision", remote.get("revision")));
        app.tap("Open account and backups");
        // Tapping the connection status line here is followed by waiting for "Saved". The
        // practicals pulled from the account then appear in the library.
        app.tap("Saved. Your study space is connected");
        app.waitFor("\nSaved\n");
        app.tap("Library");
        app.tap("Practicals and viva");
        app.waitFor("Anatomy · Spotters");
        // Filtering by Physiology hides the Anatomy practical. Completing "Blood groups" sets
        // `completed` on the second stored item, index 1.
        app.tap("Physiology");
        assertFalse(app.screen().contains("Bones of the hand"));
        app.tap("Mark complete: Blood groups");
        assertTrue(app.state().getJSONArray("practicals").getJSONObject(1).getBoolean("completed"));
    }
}
