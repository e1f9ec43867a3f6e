package app.zalnono.medstudy;

import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    static final int PURPLE = Color.rgb(121, 80, 245);
    static final int INK = Color.rgb(41, 38, 61);
    static final int MUTED = Color.rgb(111, 103, 130);
    static final int TEAL = Color.rgb(12, 145, 124);
    /**
     * Open edit sheets, kept so removing a revision schedule can dismiss them all at once.
     */
    private final List<Dialog> editSheets = new ArrayList<>();
    private LinearLayout body;
    private JSONObject user;
    private JSONObject state;
    private String page = "Today";
    /**
     * Reset to 0 whenever a filter changes, so the new list opens at the top.
     */
    private int scrollPosition = 0;
    private String bookSubject = "All subjects";
    private String noteSubject = "All subjects";
    private String noteQuery = "";
    private String reviewSubject = "All subjects";
    private String reviewFilter = "Due";
    private String examFilter = "Upcoming";
    private String selectedBook = "";
    private String selectedExam = "";
    /**
     * The user id the inline draft was started under; the draft is reused only for that same user.
     */
    private String inlineNoteOwner = "";
    private JSONObject inlineNoteDraft;

    /**
     * Edits one syllabus subtopic. Linked notes are those whose topicId equals this topic's id.
     */
    private void topicDialog(JSONObject topic) throws Exception {
        LinearLayout form = column();
        note(form, topic.optString("subject") + " · " + topic.optString("unit"));
        EditText name = field(form, "Subtopic name", topic.optString("name"));
        Spinner status = select(form, "Study status", new String[] {"Not started", "In progress", "Completed"}, topic.optString("status"));
        Spinner confidence = select(form, "Confidence", new String[] {"Unrated", "Weak", "Average", "Strong"}, topic.optString("confidence", "Unrated"));
        Spinner priority = select(form, "Priority", new String[] {"Normal", "High"}, topic.optString("priority", "Normal"));
        EditText due = field(form, "Study deadline · YYYY-MM-DD · optional", topic.optString("due"));
        EditText minutes = field(form, "Estimated study minutes", String.valueOf(topic.optInt("minutes", 30)));
        minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
        note(form, "Linked notes");
        for (JSONObject linkedNote : StudyData.items(state, "notes")) {
            if (linkedNote.optString("topicId").equals(topic.optString("id"))) {
                form.addView(button(linkedNote.optString("name"), false, () -> noteDialog(linkedNote, topic)));
            }
        }
        form.addView(button("+ Note for this topic", false, () -> noteDialog(null, topic)));
        form.addView(button("More options · reorder", false, () -> topicMenu(topic)));
        dialog(topic.optString("name"), form, "Save", () -> {
            // Both inputs are checked before anything is written: a malformed date makes
            // LocalDate.parse throw and a blank or non-numeric estimate makes parseInt throw, so a
            // rejected save leaves the topic untouched.
            String deadline = due.getText().toString().trim();
            // An empty deadline is allowed and stored as "", clearing any earlier one.
            if (!deadline.isEmpty()) {
                LocalDate.parse(deadline);
            }
            int estimate = Integer.parseInt(minutes.getText().toString());
            if (estimate < 5 || estimate > 480) {
                throw new Exception("Estimate 5 to 480 minutes.");
            }
            Syllabus.renameTopic(state, topic, name.getText().toString());
            StudyData.status(topic, selected(status));
            topic.put("confidence", selected(confidence));
            topic.put("priority", selected(priority));
            topic.put("due", deadline);
            topic.put("minutes", estimate);
            changed();
        });
    }

    /**
     * Builds the revision screen from completed topics plus manual plans, then filters by due
     * state and subject.
     */
    private void revisions() throws Exception {
        List<JSONObject> completed = new ArrayList<>();
        for (JSONObject topic : StudyData.items(state, "topics")) {
            if (topic.optString("status").equals("Completed")) {
                completed.add(topic);
            }
        }
        // One list mixes completed syllabus topics with manual plans; the manualRevision flag
        // below tells them apart.
        completed.addAll(RevisionPlans.items(state));
        // Counted over every scheduled entry before the subject and filter chips apply, so the
        // hero totals ignore the current selection.
        int due = 0;
        for (JSONObject topic : completed) {
            if (RevisionPlans.due(topic, StudyData.today())) {
                due++;
            }
        }
        TextView eyebrow = text("KEEP KNOWLEDGE FRESH", 9, PURPLE, true);
        eyebrow.setLetterSpacing(0.12f);
        body.addView(eyebrow);
        heading("Revision", "", null, null);

        LinearLayout hero = card("");
        hero.setBackground(studySurface(Color.WHITE, Color.rgb(234, 247, 244), Color.rgb(214, 233, 229), 22));
        hero.addView(text("YOUR REVIEW RHYTHM", 9, TEAL, true));
        hero.addView(text(due > 0 ? quantity(due, "topic") + " ready to revisit" : "A little revision, lasting recall", 18, INK, true));
        note(hero, "Build confidence, one review at a time.");
        gap(hero);
        divider(hero);
        note(hero, due + " due now · " + completed.size() + " scheduled");
        Button add = button("+ Add revision", false, () -> revisionDialog(null, true));
        add.setBackground(touch(studySurface(Color.WHITE, Color.rgb(241, 235, 255), Color.rgb(221, 213, 246), 15)));
        body.addView(add, new LinearLayout.LayoutParams(-1, dp(46)));

        gap(body);
        dailyChips(new String[] {"Due", "Next 7 days", "All"}, reviewFilter, value -> {
            reviewFilter = value;
            scrollPosition = 0;
            render();
        });
        chips(body, allSubjects(), reviewSubject, value -> {
            reviewSubject = value;
            scrollPosition = 0;
            render();
        });

        // Missing revisionDue sorts last, because "9999" is greater than any YYYY-MM-DD string. An
        // entry holding an empty revisionDue gets "" instead and sorts first.
        completed.sort(Comparator.comparing(value -> value.optString("revisionDue", "9999")));
        int visible = 0;
        for (JSONObject topic : completed) {
            if (!reviewSubject.equals("All subjects") && !topic.optString("subject").equals(reviewSubject)) {
                continue;
            }
            String revisionDue = topic.optString("revisionDue");
            boolean dueToday = RevisionPlans.due(topic, StudyData.today());
            if (reviewFilter.equals("Due") && !dueToday) {
                continue;
            }
            // Dates are ISO strings, so string comparison is chronological. The cutoff is today
            // plus 7 days, inclusive. Anything already due always passes, and entries with no
            // revisionDue are shown only when due.
            if (reviewFilter.equals("Next 7 days") && !dueToday && (revisionDue.isEmpty() || revisionDue.compareTo(LocalDate.parse(StudyData.today()).plusDays(7).toString()) > 0)) {
                continue;
            }
            visible++;
            boolean manual = topic.optBoolean("manualRevision");
            LinearLayout wrap = column();
            wrap.setPadding(dp(16), dp(14), dp(16), dp(14));
            wrap.setBackground(studySurface(Color.WHITE, dueToday ? Color.rgb(255, 244, 230) : Color.rgb(237, 248, 245), dueToday ? Color.rgb(240, 225, 204) : Color.rgb(217, 234, 228), 20));

            LinearLayout content = column();
            content.addView(text(topic.optString("name"), 16, INK, true));
            note(content, topic.optString("subject"));
            note(content, RevisionPlans.lastLabel(topic, StudyData.today()));
            note(content, RevisionPlans.nextLabel(topic, StudyData.today()) + (revisionDue.isEmpty() ? "" : " · " + displayDate(revisionDue)));
            content.addView(badge(topic.has("revisionIntervalDays") ? "Every " + quantity(topic.optInt("revisionIntervalDays"), "day") : quantity(topic.optInt("revisionCount"), "review"), MUTED));
            content.setOnClickListener(ignored -> action(() -> revisionDialog(topic, manual)));
            content.setContentDescription("Edit revision schedule for " + topic.optString("name"));
            content.setFocusable(true);
            wrap.addView(content, new LinearLayout.LayoutParams(-1, -2));
            gap(wrap);
            wrap.addView(button("Photos & PDFs · " + StudyData.items(topic, "attachments").size(), false, () -> revisionAttachments(topic)));
            gap(wrap);
            Button revised = button("Revised today", true, () -> {
                // Manual plans are advanced by RevisionPlans alone. Syllabus topics are reviewed
                // on the topic itself and then logged.
                if (manual) {
                    RevisionPlans.review(state, topic, StudyData.today());
                } else {
                    StudyData.review(topic);
                    RevisionPlans.log(state, topic, StudyData.today());
                }
                changed();
            });
            revised.setBackground(touch(studySurface(Color.rgb(121, 84, 238), Color.rgb(150, 120, 245), Color.rgb(132, 95, 237), 13)));
            wrap.addView(revised, new LinearLayout.LayoutParams(-1, dp(46)));

            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-1, -2);
            placement.setMargins(0, dp(6), 0, dp(8));
            body.addView(wrap, placement);
        }
        if (visible == 0) {
            empty(body, "You're up to date", "Add a revision topic or change the filter to see your schedules.", "review");
        }
    }

    /**
     * A null entry creates a new schedule. manual decides whether name and subject are editable
     * and whether removal is offered.
     */
    private void revisionDialog(JSONObject entry, boolean manual) throws Exception {
        LinearLayout form = column();
        EditText name = field(form, "Topic or group", entry == null ? "" : entry.optString("name"));
        EditText subject = field(form, "Subject · editable", entry == null ? "Anatomy" : entry.optString("subject"));
        // For entries that are not manual, name and subject are shown read-only but still passed
        // to save.
        if (!manual) {
            name.setEnabled(false);
            subject.setEnabled(false);
        }
        EditText interval = field(form, "Revise in / repeat every · days", String.valueOf(entry == null ? 7 : entry.optInt("revisionIntervalDays", 7)));
        interval.setInputType(InputType.TYPE_CLASS_NUMBER);
        String previous = entry == null ? "" : entry.optString("lastRevised");
        // An existing lastRevised preselects "Choose a date" showing that date. "Days ago" is
        // never preselected, so its box starts hidden.
        Spinner revised = select(form, "Last revised", new String[] {"Not recorded", "Choose a date", "Days ago"}, previous.isEmpty() ? "Not recorded" : "Choose a date");
        LinearLayout dateBox = column();
        LinearLayout agoBox = column();
        EditText lastDate = dateField(dateBox, "Last revised date", previous.isEmpty() ? StudyData.today() : previous, false);
        EditText lastAgo = field(agoBox, "How many days ago?", "");
        lastAgo.setInputType(InputType.TYPE_CLASS_NUMBER);
        form.addView(dateBox);
        form.addView(agoBox);
        revised.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                dateBox.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                agoBox.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Initial visibility is set to match the preselected option rather than waiting for the
        // listener.
        dateBox.setVisibility(previous.isEmpty() ? View.GONE : View.VISIBLE);
        agoBox.setVisibility(View.GONE);
        // New entries, or ones without a next date, default to today plus 7 days, matching the
        // default interval.
        EditText nextDate = dateField(form, "Next revision date", entry == null || entry.optString("revisionDue").isEmpty() ? LocalDate.parse(StudyData.today()).plusDays(7).toString() : entry.optString("revisionDue"), false);
        interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int days = Integer.parseInt(s.toString());
                    // Only intervals of 1 to 365 move the next date, and any valid edit overwrites
                    // a date the user typed there. Out-of-range values leave the date as it was
                    // but are still passed to save.
                    if (days >= 1 && days <= 365) {
                        nextDate.setText(LocalDate.parse(StudyData.today()).plusDays(days).toString());
                    }
                } catch (Exception ignored) {
                    // Allow the user to erase digits without snapping the date field.
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        note(form, "Set your next date independently. Revised today records today's revision and schedules the next date using your interval.");
        if (entry != null) {
            // Attachments need a saved entry to hang on, so new entries get a hint instead.
            form.addView(button("Photos & PDFs · " + StudyData.items(entry, "attachments").size(), false, () -> revisionAttachments(entry)));
        } else {
            note(form, "Save this revision first, then attach photos or PDFs.");
        }
        if (entry != null && manual) {
            form.addView(button("Remove revision schedule", false, () -> {
                RevisionPlans.remove(state, entry);
                // Iterates over a copy so that dismissing a sheet cannot disturb the loop even if
                // editSheets is changed during dismissal.
                for (Dialog sheet : new ArrayList<>(editSheets)) sheet.dismiss();
                changed();
            }));
        }
        sheet(entry == null ? "Add revision" : "Edit revision", form, "Save", () -> {
            String lastRevised;
            if (selected(revised).equals("Choose a date")) {
                lastRevised = lastDate.getText().toString();
            } else if (selected(revised).equals("Days ago")) {
                // A blank count is rejected here; otherwise the days-ago text is turned into a
                // date relative to today.
                if (lastAgo.getText().toString().trim().isEmpty()) {
                    throw new Exception("Enter how many days ago you revised.");
                }
                lastRevised = RevisionPlans.lastDate("", lastAgo.getText().toString(), StudyData.today());
            } else {
                lastRevised = "";
            }
            // parseInt throws on a blank interval, aborting the save before state changes.
            RevisionPlans.save(state, entry, manual, name.getText().toString(), subject.getText().toString(),
                    Integer.parseInt(interval.getText().toString()),
                    lastRevised, nextDate.getText().toString(), StudyData.today());
            // Filters are reset so the entry just saved is visible whatever its date or subject.
            reviewFilter = "All";
            reviewSubject = "All subjects";
            changed();
        });
    }

    private void books() throws Exception {
        heading("My books", "Your chapter-by-chapter reading progress", "+ Book",
                this::newBook);
        chips(body, allSubjects(), bookSubject, value -> {
            bookSubject = value;
            scrollPosition = 0;
            render();
        });
        int visible = 0;
        for (JSONObject entry : StudyData.items(state, "books")) {
            if (!bookSubject.equals("All subjects") && !entry.optString("subject").equals(bookSubject)) continue;
            visible++;
            List<JSONObject> chapters = StudyData.items(entry, "chapters");
            int read = 0;
            for (JSONObject chapter : chapters) {
                if (chapter.optBoolean("completed")) read++;
            }
            LinearLayout row = card("");
            // The row is replaced by the container entry returns, and the progress bar is added to
            // that container.
            row = entry(row, "book", subjectColor(entry.optString("subject")),
                    entry.optString("name"),
                    entry.optString("subject") + " · " + read + " of " + chapters.size() + " chapters",
                    () -> bookDetail(entry));
            // Integer percentage, truncated: 2 of 3 chapters gives 66. A book with no chapters
            // shows 0 instead of dividing by zero.
            progress(row, chapters.isEmpty() ? 0 : (read * 100 / chapters.size()),
                    subjectColor(entry.optString("subject")));
        }
        if (visible == 0) {
            empty(body, "Start your bookshelf", "Add a book and paste its chapter index.", "book");
        }
    }

    /**
     * Linear scan returning the first item whose id matches, or null when none does.
     */
    private JSONObject find(String key, String id) {
        for (JSONObject item : StudyData.items(state, key)) {
            if (item.optString("id").equals(id)) return item;
        }
        return null;
    }

    private void bookDetail(JSONObject book) {
        selectedBook = book.optString("id");
        go("BookDetail");
    }

    private void bookScreen() throws Exception {
        // selectedBook may name a book that no longer exists, in which case a placeholder is shown
        // instead.
        JSONObject current = find("books", selectedBook);
        if (current == null) {
            empty(body, "Book unavailable", "Return to your bookshelf and choose another book.", "book");
            return;
        }
        heading(current.optString("name"), current.optString("subject") + " · " + current.optString("edition", "Chapter index"),
                "Edit", () -> bookEditor(current));
        List<JSONObject> chapters = StudyData.items(current, "chapters");
        int read = 0;
        for (JSONObject chapter : chapters) {
            if (chapter.optBoolean("completed")) read++;
        }
        LinearLayout summary = card("");
        title(summary, read + " / " + chapters.size() + " chapters read");
        progress(summary, chapters.isEmpty() ? 0 : (read * 100 / chapters.size()),
                subjectColor(current.optString("subject")));
        note(summary, "Tick a chapter as you finish reading it.");
        if (!current.optString("url").isEmpty()) {
            summary.addView(button("Open book resource", false,
                    () -> openBrowser(current.optString("url"))));
        }
        if (chapters.isEmpty()) {
            empty(body, "Add your chapter index", "Create a book with its chapters to track your reading.", "book");
        }
        int number = 0;
        for (JSONObject chapter : chapters) {
            number++;
            // Numbers are 1-based and zero-padded to two digits: 1 becomes "01", 100 stays "100".
            // Locale.US keeps the digits ASCII.
            checkRow(body, chapter.optString("name"), "Chapter " + String.format(Locale.US, "%02d", number),
                    chapter.optBoolean("completed"), checked -> {
                        chapter.put("completed", checked);
                        changed();
                    }, null, false);
        }
    }

    private void notes() throws Exception {
        // Resumes the inline editor only when the draft belongs to the signed-in user and its kind
        // matches the page: the `==` compares "draft is a diary" with "page is Diary", so a diary
        // draft reopens only on Diary and an academic draft only on Notes.
        if (inlineNoteDraft != null && user != null && inlineNoteOwner.equals(user.optString("id"))
                && inlineNoteDraft.optString("kind", "academic").equals("diary")
                == page.equals("Diary")) {
            inlineNotePage();
            return;
        }
        // Any draft that fails that check is dropped here, so switching user or page discards it
        // rather than showing it in the wrong place.
        if (inlineNoteDraft != null) {
            clearInlineNoteEditor();
            inlineNoteDraft = null;
        }
        boolean diaryPage = page.equals("Diary");
        heading(diaryPage ? "Diary" : "Notes", diaryPage ? "Your day, on paper" : "",
                diaryPage ? "+ Entry" : "+ New note",
                () -> noteDialog(null, null));
        if (!diaryPage) chips(body, allSubjects(), noteSubject, value -> {
            noteSubject = value;
            scrollPosition = 0;
            render();
        });
        LinearLayout list = column();
        // Typing rebuilds only the list beneath the search box, so the box itself is not recreated
        // on each keystroke.
        search(body, diaryPage ? "Search diary entries" : "Search your notes", noteQuery, value -> {
            noteQuery = value;
            list.removeAllViews();
            notesList(list);
        });
        gap(body);
        body.addView(list);
        notesList(list);
    }

    private void notesList(LinearLayout list) {
        // Sorts a copy so the stored notes keep their order.
        List<JSONObject> items = new ArrayList<>(StudyData.items(state, "notes"));
        // Newest first by comparing the updated strings in descending order; notes without updated
        // sort last.
        items.sort((first, second) -> second.optString("updated").compareTo(first.optString("updated")));
        int visible = 0;
        for (JSONObject item : items) {
            boolean diary = item.optString("kind", "academic").equals("diary");
            if (diary != page.equals("Diary")) continue;
            if (!diary && !noteSubject.equals("All subjects") && !item.optString("subject").equals(noteSubject)) continue;
            String content = item.optString("content");
            String title = item.optString("name");
            // Case-insensitive match using Locale.ROOT, so case folding does not vary with the
            // device language.
            String haystack = (title + " " + content).toLowerCase(Locale.ROOT);
            if (!noteQuery.isEmpty() && !haystack.contains(noteQuery.toLowerCase(Locale.ROOT))) continue;
            visible++;
            LinearLayout area = column();
            area.setPadding(dp(17), dp(14), dp(17), dp(14));
            // Colours alternate by visible position rather than list index, so filtering does not
            // break the stripes.
            area.setBackground(touch(studySurface(Color.WHITE, visible % 2 == 0 ? Color.rgb(237, 248, 245) : Color.rgb(245, 240, 252),
                    visible % 2 == 0 ? Color.rgb(220, 235, 230) : Color.rgb(228, 222, 241), 19)));
            area.addView(badge(diary ? "Daily diary · " + displayDate(item.optString("diaryDate", StudyData.today()))
                    : "Academic · " + item.optString("subject", "Anatomy"),
                    diary ? TEAL : subjectColor(item.optString("subject"))));
            gap(area);
            area.addView(text(title, 17, INK, true));
            TextView preview = text(content.replace('\n', ' '), 13, MUTED, false);
            preview.setMaxLines(3);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            area.addView(preview);
            gap(area);
            LinearLayout actions = row();
            actions.addView(button("Read", false, () -> readNote(item)), new LinearLayout.LayoutParams(0, dp(44), 1));
            actions.addView(button("Open edit", false, () -> noteDialog(item, StudyData.topic(state, item.optString("topicId")))), new LinearLayout.LayoutParams(0, dp(44), 1));
            area.addView(actions);
            area.setContentDescription("Open note: " + title);
            area.setFocusable(true);
            area.setOnClickListener(ignored -> action(() -> noteDialog(item, StudyData.topic(state, item.optString("topicId")))));
            LinearLayout.LayoutParams placement = new LinearLayout.LayoutParams(-1, -2);
            placement.setMargins(0, dp(5), 0, dp(8));
            list.addView(area, placement);
        }
        if (visible == 0) {
            empty(list, noteQuery.isEmpty() ? "Space for your best notes" : "No matching notes",
                    noteQuery.isEmpty() ? "Add a note here, or link one from a study topic." : "Try a different subject or search.", "note");
        }
    }

    private void exams() throws Exception {
        heading("Exams and assessments", "Know your dates. Know your syllabus.", "+ Exam",
                () -> examDialog(null));
        chips(body, new String[] {"Upcoming", "Past", "All"}, examFilter, value -> {
            examFilter = value;
            scrollPosition = 0;
            render();
        });
        List<JSONObject> exams = StudyData.items(state, "exams");
        exams.sort(Comparator.comparing(value -> value.optString("date")));
        int visible = 0;
        for (JSONObject exam : exams) {
            // An exam dated today counts as upcoming. A missing date is "" and is treated as past,
            // and the sort above places it first.
            boolean past = exam.optString("date").compareTo(StudyData.today()) < 0;
            if ((examFilter.equals("Upcoming") && past) || (examFilter.equals("Past") && !past)) {
                continue;
            }
            visible++;
            examEntry(card(""), exam);
        }
        if (visible == 0) {
            empty(body, "No assessments here",
                    examFilter.equals("Upcoming") ? "Add a written paper, practical or viva to plan ahead." : "Try a different filter to see your assessments.", "calendar");
        }
    }

    private void examEntry(LinearLayout parent, JSONObject exam) {
        int completed = 0;
        int total = 0;
        for (JSONObject topic : StudyData.items(state, "topics")) {
            if (StudyData.belongs(topic, exam)) {
                total++;
                if (topic.optString("status").equals("Completed")) completed++;
            }
        }
        LinearLayout row = entry(parent, "calendar", PURPLE, exam.optString("name"),
                displayDate(exam.optString("date")) + " · " + exam.optString("type", "Written"),
                () -> examDetail(exam));
        row.addView(text(exam.optString("subject") + " · " + completed + " / " + total + " topics",
                12, MUTED, false));
        // Same truncated percentage as books. No linked topics gives 0.
        progress(row, total == 0 ? 0 : (completed * 100 / total), PURPLE);
    }

    private void examDetail(JSONObject exam) {
        selectedExam = exam.optString("id");
        go("ExamDetail");
    }

}
