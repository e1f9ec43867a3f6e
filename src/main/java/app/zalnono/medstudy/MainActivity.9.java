package app.zalnono.medstudy;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    static final int PURPLE = Color.rgb(121, 80, 245), INK = Color.rgb(41, 38, 61), MUTED = Color.rgb(111, 103, 130), TEAL = Color.rgb(12, 145, 124);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SecureStore store;
    private JSONObject state, user, inlineNoteDraft;
    private String page = "Today", subject = "Anatomy", practicalSubject = "All subjects", selectedExam = "", calendarDay = StudyData.today(), inlineNoteKey = "", inlineNoteOwner = "";
    private boolean navigationMotion;
    private YearMonth calendarMonth = YearMonth.from(LocalDate.parse(StudyData.today()));
    private LinearLayout body;
    private final List<Dialog> editSheets = new ArrayList<>();
    private int scrollPosition = 0;

    private void examScreen() throws Exception {
        JSONObject exam = find("exams", selectedExam);
        if (exam == null) { empty(body, "Assessment unavailable", "Return to Exams and choose another assessment.", "calendar"); return; }
        heading(exam.optString("name"), displayDate(exam.optString("date")) + " · " + exam.optString("type", "Written"), "Edit", () -> examDialog(exam));
        List<JSONObject> topics = StudyData.items(state, "topics"); topics.removeIf(topic -> !StudyData.belongs(topic, exam));
        int completed = 0; for (JSONObject topic : topics) if (topic.optString("status").equals("Completed")) completed++;
        LinearLayout card = card(""); long days = ChronoUnit.DAYS.between(LocalDate.parse(StudyData.today()), LocalDate.parse(exam.optString("date")));
        // A negative day count means the date has passed, and zero means today.
        title(card, days < 0 ? "Past assessment" : days == 0 ? "Your assessment is today" : quantity(days, "day") + " to prepare");
        note(card, completed + " covered · " + (topics.size() - completed) + " remaining");
        // Integer percentage, e.g. 7 of 9 topics gives 77. An empty list shows 0 rather than
        // dividing by zero.
        progress(card, topics.isEmpty() ? 0 : completed * 100 / topics.size(), PURPLE);
        String unit = "";
        for (JSONObject topic : topics) {
            String group = topic.optString("subject") + " · " + topic.optString("unit");
            // A header is written whenever subject and unit differ from the previous topic. It
            // relies on the list order, so a group that appears in two separate runs gets two
            // headers.
            if (!group.equals(unit)) section(body, unit = group, null, null);
            checkRow(body, topic.optString("name"), topic.optString("status"), topic.optString("status").equals("Completed"), done -> { StudyData.status(topic, done ? "Completed" : "Not started"); changed(); }, () -> topicDialog(topic), false);
        }
        if (topics.isEmpty()) empty(body, "Choose your syllabus", "Edit this exam and select the topics it covers.", "study");
    }

    private void moveCalendarMonth(int delta) {
        calendarMonth = calendarMonth.plusMonths(delta);
        // Keep the same day of the month, clamped to the new month's length. Moving from 31
        // January to February gives 28 February, or 29 in a leap year.
        calendarDay = calendarMonth.atDay(Math.min(LocalDate.parse(calendarDay).getDayOfMonth(), calendarMonth.lengthOfMonth())).toString();
        scrollPosition = 0; render();
    }

    private void sessions() throws Exception {
        heading("Study sessions", "Calendar and daily agenda · IST", "+ Session", () -> sessionDialog(null));
        LinearLayout card = card(""), heading = row();
        heading.addView(iconButton("back", "Previous month", () -> moveCalendarMonth(-1)));
        TextView month = text(calendarMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH)), 18, INK, true);
        month.setGravity(Gravity.CENTER); heading.addView(month, new LinearLayout.LayoutParams(0, -2, 1));
        heading.addView(iconButton("arrow", "Next month", () -> moveCalendarMonth(1)));
        card.addView(heading);
        LinearLayout weekdays = row(); for (String day : new String[]{"M", "T", "W", "T", "F", "S", "S"}) { TextView header = text(day, 12, MUTED, true); header.setGravity(Gravity.CENTER); weekdays.addView(header, new LinearLayout.LayoutParams(0, dp(30), 1)); }
        card.addView(weekdays);
        // Weeks start on Monday; pad the grid to whole weeks.
        int first = calendarMonth.atDay(1).getDayOfWeek().getValue() - 1, cells = ((calendarMonth.lengthOfMonth() + first + 6) / 7) * 7;
        // Worked example: a 31-day month starting on a Sunday gives first = 6 and cells = ((31 + 6
        // + 6) / 7) * 7 = 42, which is six rows.
        for (int start = 0; start < cells; start += 7) {
            LinearLayout week = row();
            for (int i = 0; i < 7; i++) {
                // Cells before day 1 and after the last day stay blank but are still added, so the
                // weekday columns stay aligned.
                int number = start + i - first + 1; LinearLayout cell = column(); cell.setGravity(Gravity.CENTER);
                if (number > 0 && number <= calendarMonth.lengthOfMonth()) {
                    String day = calendarMonth.atDay(number).toString();
                    boolean selected = day.equals(calendarDay); TextView number_text = text(String.valueOf(number), 15, selected ? Color.WHITE : day.equals(StudyData.today()) ? PURPLE : INK, true); number_text.setGravity(Gravity.CENTER); cell.addView(number_text);
                    boolean hasSession = false, hasExam = false; for (JSONObject session : StudyData.items(state, "sessions")) if (session.optString("date").equals(day)) hasSession = true; for (JSONObject exam : StudyData.items(state, "exams")) if (exam.optString("date").equals(day)) hasExam = true;
                    LinearLayout indicators = row(); indicators.setGravity(Gravity.CENTER); if (hasSession) indicators.addView(text("•", 13, selected ? Color.WHITE : TEAL, true)); if (hasExam) indicators.addView(text("•", 13, selected ? Color.WHITE : PURPLE, true));
                    cell.addView(indicators, new LinearLayout.LayoutParams(-1, dp(17)));
                    cell.setBackground(touch(selected ? surface(PURPLE, 12) : day.equals(StudyData.today()) ? outlined(Color.WHITE, 12) : surface(Color.TRANSPARENT, 12)));
                    cell.setContentDescription(day + (hasSession ? ", sessions" : "") + (hasExam ? ", exams" : "") + (selected ? ", selected" : ""));
                    cell.setFocusable(true); cell.setOnClickListener(view -> { calendarDay = day; scrollPosition = 0; render(); });
                }
                week.addView(cell, new LinearLayout.LayoutParams(0, dp(48), 1));
            }
            card.addView(week);
        }
        LinearLayout legend = row(); legend.addView(text("• Sessions / classes", 11, TEAL, true), new LinearLayout.LayoutParams(0, -2, 1)); legend.addView(text("• Exams / viva", 11, PURPLE, true), new LinearLayout.LayoutParams(0, -2, 1)); card.addView(legend);
        // Both the day and the month are reset, so the grid shows the month containing today.
        card.addView(button("Jump to today", false, () -> { calendarDay = StudyData.today(); calendarMonth = YearMonth.from(LocalDate.parse(calendarDay)); scrollPosition = 0; render(); }));

        // ISO dates sort as text in date order, so this string comparison is a date comparison.
        // Past days get no "+ Session" action.
        boolean editableDay = calendarDay.compareTo(StudyData.today()) >= 0;
        section(body, displayDate(calendarDay), editableDay ? "+ Session" : null, editableDay ? () -> sessionDialog(null) : null);
        List<JSONObject> agenda = new ArrayList<>();
        for (JSONObject session : StudyData.items(state, "sessions")) if (session.optString("date").equals(calendarDay)) agenda.add(session);
        for (JSONObject exam : StudyData.items(state, "exams")) if (exam.optString("date").equals(calendarDay)) agenda.add(exam);
        // Items are ordered by comparing their time strings as text. An item with no time sorts as
        // "00:00", so it lands at the top of the day.
        agenda.sort(Comparator.comparing(item -> item.optString("time", "00:00")));
        // Only entries with a "duration" key count as sessions; exams lack it. The same test picks
        // the row style below, so the total covers session minutes only.
        int minutes = 0; for (JSONObject item : agenda) if (item.has("duration")) minutes += item.optInt("duration");
        note(body, quantity(agenda.size(), "event") + " · " + minutes + " min of sessions");
        for (JSONObject item : agenda) if (item.has("duration")) sessionRow(body, item); else entry(body, "calendar", PURPLE, item.optString("name"), ClockFormat.display(item.optString("time", "Time not set")) + " · " + item.optString("type", "Exam") + " · " + item.optString("subject"), () -> examDetail(item));
        if (agenda.isEmpty()) empty(body, "Your day is open", "Select a date above, then add a study block, class or practical. Exams appear here too.", "calendar");
    }

    private void sessionRow(LinearLayout parent, JSONObject session) {
        String end = StudyData.end(session.optString("time"), session.optInt("duration", 60));
        // 1440 is the number of minutes in a day. A session at 23:00 (1380) lasting 90 minutes
        // reaches 1470, so its end time is marked "(+1 day)". The 60-minute default must match the
        // one used for the end time and the subtitle.
        String endsNextDay = StudyData.minutes(session.optString("time")) + session.optInt("duration", 60) >= 1440 ? " (+1 day)" : "";
        LinearLayout row = row(); LinearLayout times = column(); times.setPadding(0, 0, dp(12), 0);
        times.addView(text(ClockFormat.display(session.optString("time")), 15, PURPLE, true)); times.addView(text(ClockFormat.display(end) + endsNextDay, 11, MUTED, false));
        row.addView(times, new LinearLayout.LayoutParams(dp(96), -2));
        // Planner blocks open the day planner, and all other sessions open the session editor.
        LinearLayout details = column(); checkRow(details, session.optString("name"), session.optString("subject", "") + (session.optString("subject").isEmpty() ? "" : " · ") + session.optString("type", "Study") + " · " + session.optInt("duration", 60) + " min", session.optBoolean("completed"), done -> { session.put("completed", done); changed(); }, () -> { if (session.optBoolean("plannerBlock")) planDay(session); else sessionDialog(session); }, false);
        row.addView(details, new LinearLayout.LayoutParams(0, -2, 1)); parent.addView(row);
    }

    private void practicals() throws Exception {
        heading("Practicals and viva", "Slides, spotters and clinical confidence", null, null);
        chips(body, allSubjects(), practicalSubject, value -> { practicalSubject = value; scrollPosition = 0; render(); });
        LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject practical : StudyData.items(state, "practicals")) {
            if (!practicalSubject.equals("All subjects") && !practical.optString("subject").equals(practicalSubject)) continue;
            // LinkedHashMap keeps groups in the order they first appear in the data.
            groups.computeIfAbsent(practical.optString("subject") + " · " + practical.optString("type"), ignored -> new ArrayList<>()).add(practical);
        }
        if (groups.isEmpty()) empty(body, "Your practical checklist", "Your account's practical preparation will appear here.", "lab");
        for (Map.Entry<String, List<JSONObject>> group : groups.entrySet()) { section(body, group.getKey(), null, null); for (JSONObject practical : group.getValue()) checkRow(body, practical.optString("name"), practical.optBoolean("completed") ? "Prepared" : "To prepare", practical.optBoolean("completed"), done -> { practical.put("completed", done); changed(); }, null, false); }
    }

    private void more() {
        heading("Your study space", "Everything else, within easy reach", null, null);
        LinearLayout records = card(""); entry(records, "note", TEAL, "Diary", "Your everyday thoughts in a spiral notebook", () -> go("Diary")); divider(records); entry(records, "lab", TEAL, "Skeleton atlas", "3D bones, landmarks and Indian female pronunciation", () -> startActivity(new Intent(this, SkeletonAtlasActivity.class))); divider(records); entry(records, "book", PURPLE, "Books", "Chapter indexes and reading progress", () -> go("Books")); divider(records); entry(records, "calendar", TEAL, "Exams", "Written papers, practicals and viva", () -> go("Exams"));
        section(body, "Plan and prepare", null, null); LinearLayout planning = card(""); entry(planning, "review", TEAL, "History", "Study, classes, to-dos and daily activities by date", () -> go("History")); divider(planning); entry(planning, "clock", PURPLE, "Sessions", "Your study blocks and class schedule", () -> go("Sessions")); divider(planning); entry(planning, "lab", TEAL, "Practicals and viva", "Prepare slides, experiments and spotters", () -> go("Practicals"));
        divider(planning); entry(planning, "lab", Color.rgb(220, 133, 46), "3D reference lab", "Explore anatomy on the website", () -> openBrowser("https://planner.example/#lab"));
        section(body, "Your account", null, null); LinearLayout account = card(""); entry(account, "person", PURPLE, "Account and backups", "Student profile, sync and recovery", () -> go("Account")); divider(account); entry(account, "arrow", PURPLE, "Update app", "Download the latest Android version", () -> openBrowser("https://planner.example/downloads/study-android.apk"));
    }
    private void newBook() throws Exception { bookEditor(null); }

    private void bookEditor(JSONObject book) throws Exception {
        LinearLayout form = column(); EditText name = field(form, "Book name", book == null ? "" : book.optString("name"));
        Spinner subjectChoice = select(form, "Subject", StudyData.SUBJECTS, book == null ? subject : book.optString("subject")); EditText edition = field(form, "Edition · optional", book == null ? "" : book.optString("edition"));
        // Chapters are joined one per line to match how the index field is read back on save.
        StringBuilder chapters = new StringBuilder(); if (book != null) for (JSONObject chapter : StudyData.items(book, "chapters")) { if (chapters.length() > 0) chapters.append('\n'); chapters.append(chapter.optString("name")); }
        EditText index = field(form, "Chapter index · one chapter per line", chapters.toString()); index.setSingleLine(false); index.setMinLines(6); index.setGravity(Gravity.TOP);
        if (book != null) note(form, "Keep chapter names the same to retain their completion marks. New chapters start unread.");
        // A blank name is rejected before anything changes. A new book gets a fresh id and is
        // appended to the books array. An edited book is updated in place. The old chapter array
        // is passed in so matching names can keep their marks, as the form note says.
        dialog(book == null ? "Add a book" : "Edit book and chapters", form, "Save book", () -> { if (name.getText().toString().trim().isEmpty()) throw new Exception("Enter a book name."); JSONArray chapterItems = StudyData.chapterIndex(book == null ? null : book.optJSONArray("chapters"), index.getText().toString()); JSONObject item = book == null ? new JSONObject().put("id", UUID.randomUUID().toString()).put("url", "") : book; item.put("name", name.getText().toString().trim()).put("subject", selected(subjectChoice)).put("edition", edition.getText().toString().trim()).put("chapters", chapterItems).put("indexType", "Custom chapter index"); if (book == null) StudyData.array(state, "books").put(item); changed(); });
    }

    private String noteDraftStorageKey() {
        // Drafts are scoped per account and per note key, so one user never picks up another's
        // draft.
        return "note-draft-" + inlineNoteOwner + "-" + inlineNoteKey;
    }

    private void noteDialog(JSONObject note, JSONObject topic) throws Exception {
        // The loop runs over a copy, so dismissing a sheet can change editSheets without breaking
        // the iteration.
        for (Dialog dialog : new ArrayList<>(editSheets)) dialog.dismiss();
        // Move a diary draft saved under the generic new-note key to its own key.
        clearInlineNoteEditor(); inlineNoteOwner = user.optString("id"); String previous = "note-draft-" + inlineNoteOwner + "-new"; String pendingNew = store.get(previous); if (!pendingNew.isEmpty() && new JSONObject(pendingNew).optString("kind").equals("diary")) { String target = "note-draft-" + inlineNoteOwner + "-new-diary"; if (store.get(target).isEmpty()) store.put(target, pendingNew); store.remove(previous); }
        // A new note uses "new-diary" on the Diary page and "new" elsewhere. An existing note uses
        // its id, so each note has its own draft slot.
        inlineNoteKey = note == null ? page.equals("Diary") ? "new-diary" : "new" : note.optString("id"); String stored = store.get(noteDraftStorageKey());
        // A stored draft, when present, takes precedence over the note's saved fields.
        inlineNoteDraft = stored.isEmpty() ? note == null ? new JSONObject().put("name", "").put("content", "").put("contentHtml", "").put("subject", topic == null ? subject : topic.optString("subject")) : StudyData.copy(note) : new JSONObject(stored);
        // Only new notes get a kind here. An existing note or a restored draft keeps the kind it
        // already has.
        if (note == null) inlineNoteDraft.put("kind", page.equals("Diary") ? "diary" : "academic");
        if (topic != null) inlineNoteDraft.put("topicId", topic.optString("id"));
        // Removing pending callbacks first leaves at most one draft save queued, due two seconds
        // from now. The transition animation runs only when the page actually changes.
        String targetPage = inlineNoteDraft.optString("kind", "academic").equals("diary") ? "Diary" : "Notes"; navigationMotion = !page.equals(targetPage); page = targetPage; scrollPosition = 0; render(); handler.removeCallbacks(noteDraftSaver); handler.postDelayed(noteDraftSaver, 2000);
    }

}
