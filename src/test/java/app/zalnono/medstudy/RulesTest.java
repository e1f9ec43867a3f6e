/*
 * Calls the study, daily-work, timetable, revision, reminder, annotation, update, API and syllabus
 * helpers directly on JSON workspaces built in the test, without any screen. workspace and topic
 * build the smallest state the helpers accept. fails checks that work throws with an exact
 * message, so each message string is part of what is tested. Every date is derived from TODAY, so
 * the expected values move with the day the tests run. The API cases talk to the server
 * Driver.SERVER names, and use Driver.secondDevice for a signed-in client.
 */
package app.zalnono.medstudy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final String TODAY = StudyData.today();
    /**
     * Expected dates are computed from DAY with plusDays and minusDays rather than written out.
     */
    private static final LocalDate DAY = LocalDate.parse(TODAY);
    /** Api.BASE points at the stand-in server before Api is first used. */
    private static final String SERVER = Driver.SERVER.base();

    /**
     * Holds the four arrays that validate requires; leaving out exams is rejected in
     * workspacesChaptersAndOverlapsAreChecked.
     */
    private static JSONObject workspace() throws Exception {
        return new JSONObject().put("topics", new JSONArray()).put("books", new JSONArray())
                .put("notes", new JSONArray()).put("exams", new JSONArray());
    }

    /**
     * Each topic is named "Topic " plus its id, with unit "Unit" and 30 minutes. The rename test
     * relies on the names "Topic a" and "Topic b" and on the shared unit "Unit".
     */
    private static JSONObject topic(JSONObject state, String id, String subject, String status) throws Exception {
        JSONObject topic = new JSONObject().put("id", id).put("name", "Topic " + id).put("unit", "Unit").put("subject", subject)
                .put("status", status).put("minutes", 30);
        state.getJSONArray("topics").put(topic);
        return topic;
    }

    /**
     * When work does not throw, fail raises an AssertionError, which is an Error rather than an
     * Exception, so the catch below does not swallow it and the test fails. Any Exception that is
     * thrown must carry exactly the expected message.
     */
    private static void fails(String message, ThrowingRunnable work) {
        try {
            work.run();
            fail("Expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Lets the lambdas passed to fails throw checked exceptions such as JSONException.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void thePlanPutsDueRevisionFirstAndFitsTheTime() throws Exception {
        JSONObject state = workspace();
        topic(state, "new", "Anatomy", "Not started");
        JSONObject revised = topic(state, "due", "Physiology", "Completed").put("needsRevision", true);
        topic(state, "done", "Anatomy", "Completed").put("revisionDue", DAY.plusDays(5).toString());
        // 0.75 daily hours is 45 minutes. The plan gets two entries, and the flagged Physiology
        // revision comes first as a Revision entry of 15 minutes.
        StudyData.buildPlan(state, 0.75);
        JSONArray plan = state.getJSONObject("study").getJSONArray("plan");
        assertEquals(2, plan.length());
        assertEquals("due", plan.getJSONObject(0).getString("topicId"));
        assertEquals("Revision", plan.getJSONObject(0).getString("kind"));
        assertEquals(15, plan.getJSONObject(0).getInt("minutes"));
        // 0.4 is below the 0.5-hour floor, so the plan is refused.
        fails("Choose 0.5 to 16 daily hours.", () -> StudyData.buildPlan(state, 0.4));
        // With three hours but only Anatomy in the Balanced mode, the plan holds a single entry.
        StudyData.buildPlan(state, 3, "Anatomy", "Balanced");
        assertEquals(1, state.getJSONObject("study").getJSONArray("plan").length());
        // A review with no interval set moves revisionDue to today plus 3 days; with
        // revisionIntervalDays 10 it moves to today plus 10.
        StudyData.review(revised);
        assertEquals(DAY.plusDays(3).toString(), revised.getString("revisionDue"));
        StudyData.review(revised.put("revisionIntervalDays", 10));
        assertEquals(DAY.plusDays(10).toString(), revised.getString("revisionDue"));
    }

    @Test public void workspacesChaptersAndOverlapsAreChecked() throws Exception {
        // The error names the missing key, here exams.
        fails("Invalid workspace: exams", () -> StudyData.validate(new JSONObject().put("topics", new JSONArray())
                .put("books", new JSONArray()).put("notes", new JSONArray())));
        // Four MiB of filler plus the surrounding JSON exceeds the limit.
        JSONObject big = workspace().put("filler", "x".repeat(4 * 1024 * 1024));
        fails("Workspace exceeds the 4 MB account limit.", () -> StudyData.validate(big));
        // Chapters come from the text's lines, and the repeated name One gives a third entry
        // rather than being merged.
        JSONArray chapters = StudyData.chapterIndex(null, "One\nTwo\nOne");
        chapters.getJSONObject(2).put("completed", true);
        // Re-indexing "One\n\nOne" drops the blank line and leaves two chapters. The second One
        // inherits the id and completed flag of the old third entry, while the first One stays not
        // completed, so repeated names are matched by their order of appearance.
        JSONArray again = StudyData.chapterIndex(chapters, "One\n\nOne");
        assertFalse(again.getJSONObject(0).getBoolean("completed"));
        assertTrue(again.getJSONObject(1).getBoolean("completed"));
        assertEquals(chapters.getJSONObject(2).getString("id"), again.getJSONObject(1).getString("id"));
        // The session runs from 23:30 for 60 minutes, so it ends at 00:30 the next day.
        JSONArray sessions = new JSONArray().put(new JSONObject().put("id", "a").put("date", TODAY).put("time", "23:30").put("duration", 60));
        assertTrue(StudyData.overlap(sessions, DAY.plusDays(1).toString(), "00:15", 30, ""));
        // A block starting exactly at 00:30 does not overlap, so the end time is exclusive.
        assertFalse(StudyData.overlap(sessions, DAY.plusDays(1).toString(), "00:30", 30, ""));
        // The last argument leaves out the session with that id, so a block being edited is not
        // compared with itself.
        assertFalse(StudyData.overlap(sessions, TODAY, "23:30", 30, "a"));
    }

    @Test public void dailyWorkCarriesToDosAndSchedulesRepeatingClasses() throws Exception {
        JSONObject state = workspace();
        // The name is trimmed before saving.
        JSONObject todo = DailyWork.save(state, new JSONObject().put("kind", "To-do").put("name", " Buy coat ").put("date", TODAY)
                .put("duration", 15), false, TODAY);
        assertEquals("Buy coat", todo.getString("name"));
        String tomorrow = DAY.plusDays(1).toString();
        // A to-do left unfinished is carried over to the next day.
        assertEquals(1, DailyWork.today(state, tomorrow, "To-do").size());
        DailyWork.complete(todo, true, tomorrow);
        // Completed on the next day, it is still listed that day but gone the day after, and
        // history records the completion date.
        assertEquals(1, DailyWork.today(state, tomorrow, "To-do").size());
        assertEquals(0, DailyWork.today(state, DAY.plusDays(2).toString(), "To-do").size());
        assertEquals(tomorrow, DailyWork.history(state).get(0).getString("date"));
        fails("Choose today or a future date.", () -> DailyWork.save(state, new JSONObject().put("kind", "To-do").put("name", "Late")
                .put("date", DAY.minusDays(1).toString()).put("duration", 15), false, TODAY));
        // Weekdays run from 1 (Monday) to 7 (Sunday), so 8 is refused.
        fails("Select valid days from Monday to Sunday.", () -> DailyWork.save(state, new JSONObject().put("kind", "Online class")
                .put("name", "Anatomy").put("date", TODAY).put("time", "09:00").put("duration", 60).put("weekdays", new JSONArray().put(8)), true, TODAY));

        // ISO weekday number of the day after tomorrow, so a class on that weekday cannot fall on
        // today or tomorrow.
        int weekday = DAY.plusDays(2).getDayOfWeek().getValue();
        JSONObject lesson = DailyWork.save(state, new JSONObject().put("kind", "Online class").put("name", "Anatomy").put("date", TODAY)
                .put("time", "09:00").put("duration", 60).put("weekdays", new JSONArray().put(weekday).put(weekday)), true, TODAY);
        // A repeating class starting today is moved to the first matching weekday, two days ahead.
        assertEquals(DAY.plusDays(2).toString(), lesson.getString("date"));
        // The weekday listed twice yields a single class day.
        assertEquals(1, DailyWork.classDays(state, lesson).length());
        // DAY+9 is exactly one week after the first class, so the first call adds that day and
        // returns true and the repeat returns false. DAY+10 falls on another weekday and returns
        // false.
        assertTrue(DailyWork.ensureDay(state, DAY.plusDays(9).toString()));
        assertFalse(DailyWork.ensureDay(state, DAY.plusDays(9).toString()));
        assertFalse(DailyWork.ensureDay(state, DAY.plusDays(10).toString()));
        DailyWork.cancel(state, lesson);
        // After cancel the class no longer counts as repeating.
        assertFalse(DailyWork.repeats(state, lesson));
    }

    @Test public void theCurrentBlockIsTheLatestRunningOne() throws Exception {
        // Long runs 09:00 to 11:00, Short 09:30 to 10:00, and Done 09:45 to 10:15 but is
        // completed.
        JSONObject state = workspace().put("sessions", new JSONArray()
                .put(new JSONObject().put("id", "a").put("name", "Long").put("date", TODAY).put("time", "09:00").put("duration", 120))
                .put(new JSONObject().put("id", "b").put("name", "Short").put("date", TODAY).put("time", "09:30").put("duration", 30))
                .put(new JSONObject().put("id", "c").put("name", "Done").put("date", TODAY).put("time", "09:45").put("duration", 30).put("completed", true)));
        // At 09:50 Long and Short are both running and the completed block is skipped, so Short,
        // the later start, wins. At 10:00 Short has ended, so Long is current, and at 11:00
        // nothing is running.
        assertEquals("Short", DailyWork.current(state, LocalDateTime.parse(TODAY + "T09:50")).getString("name"));
        assertEquals("Long", DailyWork.current(state, LocalDateTime.parse(TODAY + "T10:00")).getString("name"));
        assertNull(DailyWork.current(state, LocalDateTime.parse(TODAY + "T11:00")));
        JSONObject next = Timetable.nextBlock(state, new ArrayList<>(), LocalDateTime.parse(TODAY + "T08:00"));
        // The next block starts at 11:00, when Long, the last session to end, finishes.
        assertEquals("11:00", next.getString("time"));
        List<JSONObject> drafts = new ArrayList<>();
        // A draft running from 23:30 for an hour ends after midnight, so the next block moves to
        // the following day and takes the draft's subject, Physiology.
        drafts.add(new JSONObject().put("id", "d").put("date", TODAY).put("time", "23:30").put("duration", 60).put("subject", "Physiology"));
        JSONObject after = Timetable.nextBlock(state, drafts, LocalDateTime.parse(TODAY + "T08:00"));
        assertEquals(DAY.plusDays(1).toString(), after.getString("date"));
        assertEquals("Physiology", after.getString("subject"));
    }

    @Test public void timetableBlocksAreValidatedBeforeTheyAreSaved() throws Exception {
        JSONObject state = workspace().put("sessions", new JSONArray()
                .put(new JSONObject().put("id", "a").put("name", "Saved").put("subject", "Anatomy").put("date", TODAY).put("time", "09:00").put("duration", 60)));
        topic(state, "t", "Anatomy", "Not started");
        JSONObject block = new JSONObject().put("id", "b").put("name", "Block").put("subject", "Anatomy").put("date", TODAY)
                .put("time", "09:30").put("duration", 60).put("topicIds", new JSONArray().put("t"));
        // The block runs 09:30 to 10:30 over the saved 09:00 to 10:00 one. Instead of throwing,
        // saveInline returns the message and keeps the block in study.inlineDrafts.
        assertEquals("Draft · “Block” overlaps another block. Adjust its start or end time.", Timetable.saveInline(state, block));
        assertEquals(1, state.getJSONObject("study").getJSONArray("inlineDrafts").length());
        // Moved to 10:00, the block starts at the saved one's end. It is saved, removed from the
        // drafts, and sessions grows to two.
        assertEquals("Saved", Timetable.saveInline(state, block.put("time", "10:00")));
        assertEquals(0, state.getJSONObject("study").getJSONArray("inlineDrafts").length());
        assertEquals(2, state.getJSONArray("sessions").length());
        // Topic t belongs to Anatomy, so a copy switched to Physiology is refused.
        fails("Choose a topic from this block's subject again.", () -> Timetable.merge(state, List.of(new JSONObject(block.toString())
                .put("id", "c").put("subject", "Physiology").put("time", "12:00")), TODAY));
        fails("Study blocks cannot be saved for a past date.", () -> Timetable.merge(state, List.of(new JSONObject(block.toString())
                .put("id", "c").put("date", DAY.minusDays(1).toString())), TODAY));
        // The same block twice in one merge is refused because the ids repeat.
        fails("Each block needs its own ID.", () -> Timetable.merge(state, List.of(block, block), TODAY));
    }

    @Test public void revisionPlansValidateDatesAndAdvanceByTheirInterval() throws Exception {
        JSONObject state = workspace();
        // With no date, "3" days ago gives today minus 3.
        assertEquals(DAY.minusDays(3).toString(), RevisionPlans.lastDate("", "3", TODAY));
        fails("Enter a whole number of days ago.", () -> RevisionPlans.lastDate("", "three", TODAY));
        fails("Last revised must be today or an earlier date.", () -> RevisionPlans.lastDate(DAY.plusDays(1).toString(), "", TODAY));
        // In this call the last revised date is today and the next revision is yesterday, so the
        // order is refused.
        fails("Next revision must be on or after the last revised date.", () -> RevisionPlans.save(state, null, true, "Cycle", "Physiology", 3,
                TODAY, DAY.minusDays(1).toString(), TODAY));
        fails("Choose a revision interval of 1 to 365 days.", () -> RevisionPlans.save(state, null, true, "Cycle", "Physiology", 0,
                "", TODAY, TODAY));
        // With a 4-day interval, last revised two days ago and the next revision today, the plan
        // starts with one revision counted and is due today.
        JSONObject plan = RevisionPlans.save(state, null, true, "Cycle", "Physiology", 4, DAY.minusDays(2).toString(), TODAY, TODAY);
        assertEquals(1, plan.getInt("revisionCount"));
        assertTrue(RevisionPlans.due(plan, TODAY));
        assertEquals("Due today", RevisionPlans.nextLabel(plan, TODAY));
        // The review moves the due date to today plus 4 and adds a second revisionHistory entry
        // after the one added when the plan was saved.
        RevisionPlans.review(state, plan, TODAY);
        assertEquals(DAY.plusDays(4).toString(), plan.getString("revisionDue"));
        assertEquals("Revise in 4 days", RevisionPlans.nextLabel(plan, TODAY));
        assertEquals(2, state.getJSONObject("study").getJSONArray("revisionHistory").length());
        RevisionPlans.remove(state, plan);
        assertTrue(RevisionPlans.items(state).isEmpty());
    }

    @Test public void remindersFireFiveMinutesBeforeUnfinishedDailyWork() throws Exception {
        JSONObject state = workspace();
        String tomorrow = DAY.plusDays(1).toString();
        DailyWork.save(state, new JSONObject().put("kind", "Daily activity").put("name", "Run").put("date", TODAY).put("time", "07:00")
                .put("duration", 30), true, TODAY);
        DailyWork.save(state, new JSONObject().put("kind", "Online class").put("name", "Class").put("date", tomorrow).put("time", "08:00")
                .put("duration", 30), false, TODAY);
        JSONObject done = DailyWork.save(state, new JSONObject().put("kind", "To-do").put("name", "Done").put("date", tomorrow)
                .put("time", "09:00").put("duration", 30), false, TODAY);
        DailyWork.complete(done, true, TODAY);
        // now is 07:00 today in TaskReminderPlan.ZONE, the same zone used for the expected
        // trigger.
        long now = LocalDateTime.parse(TODAY + "T07:00").atZone(TaskReminderPlan.ZONE).toInstant().toEpochMilli();
        List<TaskReminderPlan.Event> events = TaskReminderPlan.events(state, now);
        assertEquals(7, events.size());
        TaskReminderPlan.Event first = events.get(0);
        assertEquals("Run", first.name);
        assertEquals("Daily work", first.section);
        // Today's 06:55 reminder for Run has already passed at 07:00, so the first event is
        // tomorrow's Run at 06:55, five minutes before its start.
        assertEquals(LocalDateTime.parse(tomorrow + "T06:55").atZone(TaskReminderPlan.ZONE).toInstant().toEpochMilli(), first.trigger);
    }

    @Test public void annotationsAreKeptOnThePageAndPerAccount() throws Exception {
        // Coordinates are reordered so that x1 is the smaller x (.2) and y2 the larger y (.9).
        JSONObject mark = AnnotationData.shape(0, "circle", "#7950f5", .8, .9, .2, .1);
        assertEquals(.2, mark.getDouble("x1"), 0);
        assertEquals(.9, mark.getDouble("y2"), 0);
        // Each copy changes one field: x2 1.5, tool pen, color red. clean drops all three and
        // keeps only the original.
        JSONArray raw = new JSONArray().put(mark).put(new JSONObject(mark.toString()).put("x2", 1.5))
                .put(new JSONObject(mark.toString()).put("tool", "pen")).put(new JSONObject(mark.toString()).put("color", "red"));
        assertEquals(1, AnnotationData.clean(raw).length());
        // The key is "annotation-" followed by 64 hex digits, and it differs between two accounts
        // for the same file.
        assertTrue(AnnotationData.key("a@example.com", "file").matches("annotation-[0-9a-f]{64}"));
        assertFalse(AnnotationData.key("a@example.com", "file").equals(AnnotationData.key("b@example.com", "file")));
    }

    @Test public void updateInfoAcceptsOnlyThisServersVersionedDownload() throws Exception {
        String base = Api.BASE.replace("http:", "https:");
        JSONObject release = new JSONObject().put("versionCode", 3).put("versionName", "2.4.1")
                .put("apkUrl", base + "/downloads/medstudy-android-2.4.1.apk");
        AppUpdateInfo info = new AppUpdateInfo(release);
        // newerThan compares versionCode, so 3 is newer than 2 but not newer than 3.
        assertTrue(info.newerThan(2));
        assertFalse(info.newerThan(3));
        // Each URL breaks one rule: plain http, another host, a file version that does not match
        // versionName, or an added query string. All are refused with the same message.
        for (String url : new String[]{base.replace("https:", "http:") + "/downloads/medstudy-android-2.4.1.apk",
                "https://elsewhere.example/downloads/medstudy-android-2.4.1.apk", base + "/downloads/medstudy-android-2.4.0.apk",
                base + "/downloads/medstudy-android-2.4.1.apk?x=1"}) {
            try {
                new AppUpdateInfo(new JSONObject(release.toString()).put("apkUrl", url));
                fail(url);
            } catch (IllegalArgumentException expected) {
                assertEquals("Invalid app update metadata", expected.getMessage());
            }
        }
        // A two-part versionName is refused as well.
        fails("Invalid app update metadata", () -> new AppUpdateInfo(new JSONObject(release.toString()).put("versionName", "2.4")));
    }

    @Test public void apiCallsStayOnTheServerAndReportItsErrors() throws Exception {
        Api api = new Api();
        // A full URL to another host is refused before any request is made.
        fails("Invalid API path", () -> api.call("https://elsewhere.example/api/me", "GET", null));
        // An id containing ../ is refused as a file path.
        fails("Invalid file path", () -> api.download(new JSONObject().put("id", "../secret").put("type", "image/png"), File.createTempFile("target", ".png")));
        try {
            // A new Api carries no session, so the server answers 401 and the Failure carries the
            // message "Sign in again.".
            api.call("/api/me", "GET", null);
            fail("No session");
        } catch (Api.Failure expected) {
            assertEquals(401, expected.status);
            assertEquals("Sign in again.", expected.getMessage());
        }
        Api device = Driver.secondDevice();
        JSONObject remote = device.call("/api/workspace", "GET", null);
        // The PUT quotes the revision just read, and the five MiB of filler is accepted by the
        // server; the GET that follows fails only because the client refuses a response that
        // large.
        device.call("/api/workspace", "PUT", new JSONObject().put("state", workspace().put("filler", "x".repeat(5 * 1024 * 1024)))
                .put("revision", remote.get("revision")));
        fails("Response is too large", () -> device.call("/api/workspace", "GET", null));
        File fake = File.createTempFile("fake", ".pdf");
        Files.write(fake.toPath(), "not a pdf".getBytes());
        // The .pdf name and type are not enough: content that is not a PDF is refused.
        fails("This file is not a valid PDF.", () -> device.upload(fake, "fake.pdf", "application/pdf"));
        fails("Only PNG, JPEG and WebP photos or PDFs can be added.", () -> device.upload(fake, "fake.gif", "image/gif"));
        File big = File.createTempFile("big", ".png");
        // One byte over five MiB is refused for a photo.
        Files.write(big.toPath(), new byte[5 * 1024 * 1024 + 1]);
        fails("Photos can be up to 5 MB.", () -> device.upload(big, "big.png", "image/png"));
    }

    @Test public void syllabusRenamesRefuseDuplicatesAndFollowPendingBlocks() throws Exception {
        JSONObject state = workspace();
        JSONObject first = topic(state, "a", "Anatomy", "Not started");
        topic(state, "b", "Anatomy", "Not started");
        state.put("sessions", new JSONArray().put(new JSONObject().put("id", "s").put("name", "Topic a").put("subject", "Anatomy")
                .put("topicGroup", "Unit").put("date", TODAY).put("topicIds", new JSONArray().put("a"))));
        // " topic B " clashes with "Topic b", so the duplicate check trims the name and ignores
        // case.
        fails("This subtopic name already exists.", () -> Syllabus.renameTopic(state, first, " topic B "));
        fails("Enter a name of up to 160 characters.", () -> Syllabus.renameTopic(state, first, "   "));
        // Renaming the topic also renames the pending session that lists it in topicIds.
        Syllabus.renameTopic(state, first, "Scapula");
        assertEquals("Scapula", state.getJSONArray("sessions").getJSONObject(0).getString("name"));
        // renameGroup returns the new name and updates the unit of topics in that subject and
        // group, as well as the topicGroup of sessions.
        assertEquals("Upper limb", Syllabus.renameGroup(state, "Anatomy", "Unit", "Upper limb"));
        assertEquals("Upper limb", state.getJSONArray("topics").getJSONObject(1).getString("unit"));
        assertEquals("Upper limb", state.getJSONArray("sessions").getJSONObject(0).getString("topicGroup"));
    }
}
