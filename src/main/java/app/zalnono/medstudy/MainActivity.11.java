package app.zalnono.medstudy;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    static final int PURPLE = Color.rgb(121, 80, 245), INK = Color.rgb(41, 38, 61), MUTED = Color.rgb(111, 103, 130), TEAL = Color.rgb(12, 145, 124);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Api api = new Api();
    private SecureStore store;
    private JSONObject user, state, inlineNoteDraft;
    private String page = "Today", syncText = "Connecting…", todaySection = "Plan", calendarDay = StudyData.today();
    private boolean dirty, syncing, conflict, ready;
    private int scrollPosition;
    private AppUpdates updates;
    private LinearLayout body;
    private TextView statusLabel;

    /**
     * Callbacks may throw, so a failed reply can be reported the same way as other failures.
     */
    interface Reply { void done(JSONObject response) throws Exception; }

    private void sessionDialog(JSONObject session) throws Exception {
        String date;
        // A calendar day chosen on the Sessions page is used only if it is today or later. Past
        // days fall back to today.
        if (page.equals("Sessions") && calendarDay.compareTo(StudyData.today()) >= 0) {
            date = calendarDay;
        } else {
            date = StudyData.today();
        }
        String start;
        // Today starts from the current time, and later days start at 09:00.
        if (date.equals(StudyData.today())) {
            start = StudyData.nowTime();
        } else {
            start = "09:00";
        }
        int defaultDuration = 60;
        if (session == null) {
            // A new session starts after the last session that ends later on that day.
            LocalDateTime latestEnd = null;
            for (JSONObject other : StudyData.items(state, "sessions")) {
                if (other.optString("date").equals(date)) {
                    LocalDateTime end = LocalDateTime.parse(other.optString("date") + "T"
                            + other.optString("time")).plusMinutes(other.optInt("duration", 60));
                    // Only a strictly later end replaces the current latest, so ties keep the
                    // first one found. Sessions on other dates are never considered, even if they
                    // run past midnight into this one.
                    if (latestEnd != null && !end.isAfter(latestEnd)) {
                        continue;
                    }
                    latestEnd = end;
                }
            }
            LocalDateTime proposed = LocalDateTime.parse(date + "T" + start);
            if (latestEnd != null && latestEnd.isAfter(proposed)) {
                // The latest end can pass midnight, so the date moves as well. A 23:30 session of
                // 60 minutes ends at 00:30, and the new session is proposed for 00:30 on the
                // following day.
                date = latestEnd.toLocalDate().toString();
                start = latestEnd.toLocalTime().toString();
            }
        } else {
            // Editing keeps the stored date and time, so the suggested slot above is used only for
            // new sessions.
            date = session.optString("date");
            start = session.optString("time");
        }
        LinearLayout layout = column();
        EditText nameField = field(layout, "Session name", session == null ? "" : session.optString("name"));
        EditText dateInput = dateField(layout, "Date", date, true);
        EditText startInput = timeField(layout, "Start time \u00b7 IST", start);
        EditText endInput = timeField(layout, "End time \u00b7 IST",
                StudyData.end(start, session != null ? session.optInt("duration", 60) : defaultDuration));
        Spinner typeSpinner = select(layout, "Type",
                new String[]{"Study", "Revision", "Practical", "Viva", "Written", "Class", "Break", "Other"},
                session != null ? session.optString("type", "Study") : "Study");
        note(layout,
                "A new session defaults to one hour. An earlier end time means the next day; maximum duration is 12 hours.");
        dialog(session == null ? "New session" : "Edit session", layout, "Save", () -> {
            String name = nameField.getText().toString().trim();
            String day = dateInput.getText().toString();
            String startTime = ClockFormat.canonical(startInput.getText().toString());
            String endTime = ClockFormat.canonical(endInput.getText().toString());
            if (name.isEmpty()) {
                throw new Exception("Name your session.");
            }
            // Dates are compared as strings, so this relies on the yyyy-MM-dd form sorting in
            // calendar order.
            if (day.compareTo(StudyData.today()) < 0) {
                throw new Exception("Sessions cannot be scheduled for a past date.");
            }
            // Both times are turned into minutes of the day. Start 23:00 and end 01:00 give 60 -
            // 1380 = -1320, and adding 1440 makes it 120 minutes.
            int duration = StudyData.minutes(endTime) - StudyData.minutes(startTime);
            // An end time before the start time runs into the next day.
            if (duration <= 0) {
                duration += 1440;
            }
            // Allowed durations run from 5 to 720 minutes.
            if (duration < 5 || duration > 720) {
                throw new Exception("Choose a duration from 5 minutes to 12 hours.");
            }
            JSONArray sessions = StudyData.array(state, "sessions");
            // When editing, the session's own id is excluded so it cannot overlap itself. A new
            // session passes an empty id.
            if (StudyData.overlap(sessions, day, startTime, duration, session == null ? "" : session.optString("id"))) {
                throw new Exception("This overlaps another session. Choose another time.");
            }
            JSONObject target;
            if (session == null) {
                target = new JSONObject().put("id", UUID.randomUUID().toString()).put("completed", false)
                        .put("topicIds", new JSONArray());
            } else {
                // An edit changes the stored object in place, which is why only new sessions are
                // appended below.
                target = session;
            }
            // An existing subject is kept. Only a session without one gets "All subjects".
            if (!target.has("subject")) {
                target.put("subject", "All subjects");
            }
            target.put("name", name).put("date", day).put("time", startTime).put("duration", duration).put("type", selected(typeSpinner));
            if (session == null) {
                sessions.put(target);
            }
            RecentEntries.remember(state, target);
            changed();
        });
    }

    private void setup() throws Exception {
        LinearLayout layout = column();
        EditText nameField = field(layout, "Your name", profile("name", user.optString("name", "Student")));
        EditText collegeField = field(layout, "College", profile("college", ""));
        EditText syllabusField = field(layout, "Syllabus or university", profile("syllabus", ""));
        EditText hoursField = field(layout, "Daily study hours",
                String.valueOf(StudyData.object(state, "study").optDouble("dailyHours", 3.0)));
        hoursField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        dialog("Set up your study space", layout, "Save and plan", () -> {
            String name = nameField.getText().toString().trim();
            String college = collegeField.getText().toString().trim();
            String syllabus = syllabusField.getText().toString().trim();
            // Each field must be non-empty after trimming. The name is limited to 100 characters,
            // and the college and syllabus to 200.
            if (name.isEmpty() || college.isEmpty() || syllabus.isEmpty() || name.length() > 100 || college.length() > 200
                    || syllabus.length() > 200) {
                throw new Exception("Enter your name, college and syllabus (up to 200 characters).");
            }
            // A blank or non-numeric entry throws here, before any profile field is written.
            double hours = Double.parseDouble(hoursField.getText().toString());
            if (hours < 0.5 || hours > 16.0) {
                throw new Exception("Choose 0.5 to 16 study hours.");
            }
            StudyData.object(state, "profile").put("name", name).put("college", college).put("syllabus", syllabus)
                    .put("setupComplete", true);
            // The plan is built from the validated hours after the profile has been marked as set
            // up.
            StudyData.buildPlan(state, hours);
            changed();
        });
    }

    private void network(String path, String method, JSONObject body, Reply callback) {
        // There is one worker thread, so requests run one at a time in the order they were
        // submitted.
        worker.execute(() -> {
            try {
                JSONObject response = api.call(path, method, body);
                // The reply is handled on the UI thread, since callbacks change state and views.
                runOnUiThread(() -> action(() -> callback.done(response)));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    // An expired session sends the user back to sign in.
                    if (e instanceof Api.Failure && ((Api.Failure) e).status == 401) {
                        api.session = "";
                        store.remove("session");
                        ready = false;
                        render();
                    }
                    message(e.getMessage());
                });
            }
        });
    }

    private void chooseSyllabus(Spinner subjectSpinner, Set<String> selectedIds, CheckBox syllabusBox, TextView countLabel) {
        List<JSONObject> topics = StudyData.items(state, "topics");
        String subject = selected(subjectSpinner);
        // "All subjects" keeps every topic. Any other choice keeps only topics of that subject.
        topics.removeIf(topic -> !subject.equals("All subjects")
                && !topic.optString("subject").equals(subject));
        Set<String> topicIds = new HashSet<>();
        // Insertion order keeps "All topic groups" first and the groups in topic order, without
        // duplicates.
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        groups.add("All topic groups");
        for (JSONObject topic : topics) {
            topicIds.add(topic.optString("id"));
            groups.add(topic.optString("subject") + " \u00b7 " + topic.optString("unit"));
        }
        // The dialog works on a copy limited to this subject's topics. Closing without "Use
        // selected topics" leaves the caller's set untouched.
        Set<String> chosen = new HashSet<>(selectedIds);
        chosen.retainAll(topicIds);
        Dialog dialog = new Dialog(this);
        trackSheet(dialog);
        LinearLayout layout = column();
        layout.setPadding(dp(20.0F), dp(12.0F), dp(20.0F), dp(16.0F));
        layout.setBackground(surface(-1, 24));
        LinearLayout header = row();
        header.addView(text("Choose syllabus", 22, INK, true), new LinearLayout.LayoutParams(0, -2, 1.0F));
        header.addView(iconButton("close", "Close syllabus selection", dialog::dismiss));
        layout.addView(header);
        TextView selectedLabel = text(quantity(chosen.size(), "topic") + " selected", 13, PURPLE, true);
        layout.addView(selectedLabel);
        Spinner groupSpinner = select(layout, "", groups.toArray(new String[0]), "All topic groups");
        // The query is held in an array so the lambdas can change it.
        String[] query = {""};
        LinearLayout list = column();
        // A one-element array lets the search callback call a runnable that is assigned later. It
        // stays null until the list builder is set, hence the null check.
        Runnable[] update = {null};
        search(layout, "Find a topic", "", value -> {
            query[0] = value;
            Runnable runnable = update[0];
            if (runnable != null) {
                runnable.run();
            }
        });
        LinearLayout actions = row();
        TextView selectShown = text("Select shown", 13, PURPLE, true);
        TextView clearShown = text("Clear shown", 13, MUTED, true);
        TextView[] actionViews = {selectShown, clearShown};
        for (int index = 0; index < 2; index++) {
            TextView actionView = actionViews[index];
            actionView.setMinHeight(dp(48.0F));
            actionView.setGravity(Gravity.CENTER);
            actions.addView(actionView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        layout.addView(actions);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(list);
        layout.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1.0F));
        // Topics in the chosen group that match the search text.
        Predicate<JSONObject> shown = topic -> (selected(groupSpinner).equals("All topic groups")
                || selected(groupSpinner).equals(topic.optString("subject") + " \u00b7 " + topic.optString("unit")))
                && (query[0].isEmpty() || (topic.optString("name") + " " + topic.optString("unit"))
                .toLowerCase(Locale.ROOT).contains(query[0].toLowerCase(Locale.ROOT)));
        update[0] = () -> {
            list.removeAllViews();
            // A group heading is added only when the group differs from the previous shown topic.
            // A group whose topics are not next to each other gets its heading again.
            String lastGroup = "";
            int count = 0;
            for (JSONObject topic : topics) {
                if (!shown.test(topic)) {
                    continue;
                }
                count++;
                String group = topic.optString("subject") + " \u00b7 " + topic.optString("unit");
                if (!group.equals(lastGroup)) {
                    list.addView(text(group, 12, MUTED, true));
                    lastGroup = group;
                }
                CheckBox check = new CheckBox(this);
                check.setText(topic.optString("name"));
                check.setTextColor(INK);
                check.setTextSize(14.0F);
                check.setMinHeight(dp(48.0F));
                check.setButtonTintList(ColorStateList.valueOf(PURPLE));
                // The checked state is set before the listener is attached, so filling the list
                // does not change the selection.
                check.setChecked(chosen.contains(topic.optString("id")));
                list.addView(check);
                check.setOnCheckedChangeListener((button, checked) -> {
                    String id = topic.optString("id");
                    if (checked) {
                        chosen.add(id);
                    } else {
                        chosen.remove(id);
                    }
                    selectedLabel.setText(quantity(chosen.size(), "topic") + " selected");
                });
            }
            if (count == 0) {
                empty(list, "No matching topics", "Try another group or search.", "search");
            }
            selectedLabel.setText(quantity(chosen.size(), "topic") + " selected");
        };
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                update[0].run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Only topics passing the current group and search filter are added, and hidden selections
        // stay as they are.
        selectShown.setOnClickListener(v -> {
            for (JSONObject topic : topics) {
                if (shown.test(topic)) {
                    chosen.add(topic.optString("id"));
                }
            }
            update[0].run();
        });
        clearShown.setOnClickListener(v -> {
            for (JSONObject topic : topics) {
                if (shown.test(topic)) {
                    chosen.remove(topic.optString("id"));
                }
            }
            update[0].run();
        });
        divider(layout);
        layout.addView(button("Use selected topics", true, () -> {
            // The caller's set is replaced, not merged, so topics chosen earlier under another
            // subject are dropped on confirm.
            selectedIds.clear();
            selectedIds.addAll(chosen);
            syllabusBox.setChecked(true);
            countLabel.setText(quantity(selectedIds.size(), "topic") + " selected");
            dialog.dismiss();
        }));
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // The width is the screen width capped at 600 dp, and the height is 92% of the screen
        // height.
        if (window != null) {
            window.setLayout(Math.min(getResources().getDisplayMetrics().widthPixels, dp(600.0F)),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.92));
        }
        // The first fill, which shows the initial selection count and list.
        update[0].run();
    }

    private boolean openWidget(Intent intent) {
        String section = intent.getStringExtra("widgetSection");
        if (section != null) {
            // A local copy of the signed-in user is checked against the widget owner. Without a
            // user, the widget does nothing.
            JSONObject user = this.user;
            // Only open the section when the widget belongs to the signed-in user.
            if (user != null && user.optString("id").equals(intent.getStringExtra("widgetOwner"))
                    && Arrays.asList(new String[]{"Plan", "Classes", "To-do"}).contains(section)) {
                // The extra is removed so the same intent is not handled again.
                intent.removeExtra("widgetSection");
                // An open inline note draft is captured before switching sections, and the editor
                // is cleared only after that.
                if (inlineNoteDraft != null) {
                    captureInlineNoteDraft(() -> {
                        clearInlineNoteEditor();
                        inlineNoteDraft = null;
                        this.todaySection = section;
                        go("Today");
                    });
                } else {
                    todaySection = section;
                    go("Today");
                }
                return true;
            }
        }
        return false;
    }

    private void appearance() {
        heading("Appearance", "Make your study space comfortable", null, null);
        body.addView(AppearanceControls.create(this, true, () -> {
            // Widgets are refreshed before the activity is recreated, so they show the new
            // appearance too.
            StudyWidget.updateAll(this);
            recreate();
        }));
        note(body, "Reading settings apply to Notes and Diary reading on this device.");
        body.addView(button("Add home-screen widget", false, () -> StudyWidget.pin(this)));
    }

    private void account() throws Exception {
        heading("Account and sync", "Your profile, progress and peace of mind", null, null);
        LinearLayout profileCard = card("");
        entry(profileCard, "person", PURPLE, profile("name", this.user.optString("name", "Student")),
                profile("college", "Add your college"), this::setup);
        JSONObject user = this.user;
        note(profileCard, user.optString("login", user.optString("email", "")));
        divider(profileCard);
        entry(profileCard, "cloud", TEAL, syncText,
                dirty ? "Your latest edits are saved on this device" : "Your study space is connected",
                () -> sync(true));
        LinearLayout updateCard = card("");
        entry(updateCard, "arrow", PURPLE, "Update app",
                "Installed: " + AppUpdates.installedVersion(this) + " \u00b7 Download the latest Android version",
                () -> openBrowser("https://study-hub.example/downloads/app-android.apk"));
        if (conflict) {
            LinearLayout conflictCard = card("Choose your latest progress");
            note(conflictCard, "Another device has made changes. A recovery copy is kept before you choose.");
            conflictCard.addView(button("Use account version", true, () -> resolveConflict(true)));
            conflictCard.addView(button("Keep this device's version", false, () -> resolveConflict(false)));
        }
        section(body, "Backups", null, null);
        LinearLayout backupCard = card("");
        entry(backupCard, "cloud", PURPLE, "Back up account now", "Automatic account backups also run nightly",
                () -> backup(false));
        divider(backupCard);
        entry(backupCard, "cloud", TEAL, "Back up to Google Drive", "Save a copy in your connected Drive",
                () -> backup(true));
        divider(backupCard);
        entry(backupCard, "plus", PURPLE, "Connect Google Drive", "Grant optional backup permission", this::beginAuth);
        divider(backupCard);
        entry(backupCard, "review", PURPLE, "Restore account backup", "Preview a backup before restoring", this::chooseBackup);
        section(body, "Keep a copy", null, null);
        LinearLayout copyCard = card("");
        entry(copyCard, "note", PURPLE, "Export JSON backup", "Save a study-data file on your phone",
                () -> exportFile(false));
        divider(copyCard);
        entry(copyCard, "note", TEAL, "Import JSON backup", "Review a saved file before restoring", () -> {
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.setType("application/json");
            intent.addCategory("android.intent.category.OPENABLE");
            startActivityForResult(intent, 102);
        });
        // The recovery copy export is offered only when a recovery copy is stored for this user.
        if (!store.get("recovery-" + this.user.optString("id")).isEmpty()) {
            divider(copyCard);
            entry(copyCard, "review", PURPLE, "Export previous workspace", "Download your recovery copy",
                    () -> exportFile(true));
        }
        entry(updateCard, "bell", TEAL, "Update notifications",
                updates.notificationsAllowed() ? "Enabled \u00b7 Alerts for new app versions"
                : "Enable alerts for new app versions", updates::enableNotifications);
        entry(updateCard, "bell", TEAL, "Daily work and to-do notifications",
                TaskReminders.allowed(this) ? "About 5 minutes before \u00b7 Enabled" : "Enable app notifications",
                this::enableTaskReminders);
        section(body, "Personalise", null, null);
        LinearLayout personaliseCard = card("");
        entry(personaliseCard, "note", PURPLE, "Appearance and reading", "Dark mode, text size, spacing and page colour",
                () -> go("Appearance"));
        divider(personaliseCard);
        entry(personaliseCard, "home", TEAL, "Home-screen widget", "Current block, next class and to-dos",
                () -> StudyWidget.pin(this));
        section(body, "Help and information", null, null);
        LinearLayout helpCard = card("");
        entry(helpCard, "note", PURPLE, "How the notes editor works", "Formatting, highlighting, reading and diary notes",
                () -> go("EditorGuide"));
        divider(helpCard);
        entry(helpCard, "person", PURPLE, "Student setup", "Name, college, syllabus and daily goal", this::setup);
        divider(helpCard);
        entry(helpCard, "note", MUTED, "Privacy policy", "How your data is stored and used",
                () -> openBrowser("https://study-hub.example/privacy"));
        divider(helpCard);
        entry(helpCard, "note", MUTED, "Terms of Service", "Using MedStudy",
                () -> openBrowser("https://study-hub.example/terms"));
        divider(helpCard);
        entry(helpCard, "person", MUTED, "Support", "Get help with your study space",
                () -> openBrowser("https://study-hub.example/contact"));
        note(body, "MedStudy for Android \u00b7 Version " + AppUpdates.installedVersion(this));
        body.addView(button("Sign out", false, () -> {
            // Signing out is refused while changes are unsaved, being synced or in conflict.
            if (dirty || syncing || conflict) {
                throw new Exception("Sync or export your pending changes before signing out.");
            }
            // Local data is cleared only after the logout request succeeds. If it fails,
            // everything on the device stays as it was.
            new AlertDialog.Builder(this).setTitle("Sign out?")
                    .setMessage("Your synced progress stays in your account. This device's saved account copy will be removed.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Sign out",
                    (dialogInterface, which) -> network("/api/logout", "POST", new JSONObject(), response -> {
                // Remove everything this device keeps for the account.
                store.remove("workspace-" + this.user.optString("id"));
                store.remove("recovery-" + this.user.optString("id"));
                FocusTimerService.send(this, "stop");
                // commit() writes the timer preferences synchronously before the rest of sign-out
                // continues.
                getSharedPreferences("medstudy-focus-timer", 0).edit().clear().commit();
                TaskReminders.clear(this);
                store.remove("reminders-" + this.user.optString("id"));
                store.remove("session");
                store.remove("user");
                api.session = "";
                state = null;
                this.user = null;
                StudyWidget.updateAll(this);
                ready = false;
                dirty = false;
                conflict = false;
                clearGoogleCredentialState();
                scrollPosition = 0;
                render();
            })).show();
        }));
    }

    private void editorGuide() {
        heading("Editor guide", "A few controls, clearer notes", null, null);
        String[][] topics = {{"Notes and Diary",
                "Notes contains your academic notes. Open Library \u2192 Diary for dated personal entries, five spiral templates, plain text and bullets. Existing diary entries are kept there."},
                {"Bold, Italic and Underline",
                "Select existing text, then tap the labelled button. Or place the cursor, switch the button on, and type. A filled button means it is on; tap again to turn it off."},
                {"Highlight and colours",
                "Select text and tap Highlight. New writing stays unhighlighted. Tap again to stop selecting highlights. Remove highlight clears the selected highlight. The four A buttons set the text colour."},
                {"Lists and more tools",
                "Bullets and Numbered list format the current paragraph. More reveals headings, alignment, indent, quotes, code, links, tables and a divider. Undo and Redo change your last editing actions."},
                {"Links and checklists",
                "Select words before adding a link; enter a full https:// URL and tap Insert. Checklist adds a task you can tick while editing. Invalid links are rejected."},
                {"Reading and expanded writing",
                "Read opens a saved note without editing. Open edit returns to the writer. Tap the expand icon for a larger writing area. Drag the toolbar by its dotted handle or dock it at any edge; Done returns to the regular writer."},
                {"Saving",
                "Save commits the note to your workspace. Unfinished drafts stay on this device. The notes editor guide is always available in Account."}};
        // The bound must match the number of entries in topics. Adding a topic without raising it
        // leaves that topic unshown.
        for (int index = 0; index < 7; index++) {
            String[] topic = topics[index];
            note(card(topic[0]), topic[1]);
        }
    }

    private void backup(boolean toDrive) throws Exception {
        // Pending changes start a sync, and the backup is refused for now, so the user has to try
        // again once saving finishes.
        if (dirty || syncing || conflict) {
            sync(false);
            throw new Exception("Wait for saving to finish, then try backup again.");
        }
        network(toDrive ? "/api/drive-backup" : "/api/backup", "POST", new JSONObject(), response -> {
            // A response without a true "ok" counts as a failure even though the request itself
            // succeeded.
            if (!response.optBoolean("ok")) {
                throw new Exception("Backup could not be confirmed.");
            }
            syncText = "Backed up";
            // The label may be null when the current screen has no status label, and then only
            // syncText changes.
            TextView statusLabel = this.statusLabel;
            if (statusLabel != null) {
                statusLabel.setText("Backed up");
            }
        });
    }

    private void chooseBackup() {
        network("/api/backups", "GET", null, response -> {
            JSONArray backups = response.optJSONArray("backups");
            // A missing or empty list is treated the same, as having no backups.
            if (backups != null && backups.length() != 0) {
                String[] names = new String[backups.length()];
                for (int index = 0; index < backups.length(); index++) {
                    // getString throws if a backup has no name, which stops the whole list from
                    // being shown.
                    names[index] = backups.getJSONObject(index).getString("name");
                }
                new AlertDialog.Builder(this).setTitle("Choose a backup")
                        .setItems(names,
                        (dialogInterface, which) -> network("/api/backups/" + Uri.encode(names[which]), "GET", null, this::confirmRestore))
                        .setNegativeButton("Cancel", null).show();
                return;
            }
            message("No account backups yet. Create one first.");
        });
    }
}
