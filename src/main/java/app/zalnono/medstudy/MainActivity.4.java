package app.zalnono.medstudy;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    static final int PURPLE = Color.rgb(121, 80, 245);
    static final int INK = Color.rgb(41, 38, 61);
    static final int MUTED = Color.rgb(111, 103, 130);
    static final int TEAL = Color.rgb(12, 145, 124);

    interface Work { void run() throws Exception; }
    private JSONObject state;

    private void planDay(JSONObject excluded) throws Exception {
        List<JSONObject> drafts = new ArrayList<>();
        // With no block passed in, the first draft is placed by Timetable.nextBlock after the
        // current date and time. Otherwise editing starts from StudyData.copy of the given block.
        drafts.add(excluded == null
                ? Timetable.nextBlock(state, drafts, LocalDateTime.parse(StudyData.today() + "T" + StudyData.nowTime()))
                : StudyData.copy(excluded));
        LinearLayout form = column();
        note(form, "Start → Subject → Topic → End\nTap a colored field, then slide to choose. Every new block starts after the previous one and lasts one hour.");
        LinearLayout planner = column();
        form.addView(planner);
        TextView summary = text("", 13, PURPLE, true);
        form.addView(summary);
        // Held in an array so the lambda can call itself.
        Work[] refresh = new Work[1];
        refresh[0] = () -> {
            // Every card is rebuilt from drafts on each refresh. Each edit calls refresh so the
            // cards and the total stay in step with the list.
            planner.removeAllViews();
            int total = 0;
            for (int index = 0; index < drafts.size(); index++) {
                JSONObject block = drafts.get(index);
                total += block.optInt("duration");
                LinearLayout card = column();
                card.setPadding(0, dp(12), 0, dp(14));
                LinearLayout head = row();
                head.addView(text("BLOCK " + (index + 1) + " · " + displayDate(block.optString("date")), 12, MUTED, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                // JSONObject does not override equals, so this removes this exact draft even when
                // another has the same fields.
                head.addView(iconButton("close", "Remove block " + (index + 1), () -> { drafts.remove(block); refresh[0].run(); }));
                card.addView(head);

                LinearLayout fields = row();
                fields.setGravity(Gravity.TOP);
                fields.setClipChildren(false);
                fields.setClipToPadding(false);
                planColumn(fields, "START", ClockFormat.display(block.optString("time")), "Slide ↕", Color.rgb(105, 75, 240), Color.rgb(230, 222, 255), () -> slideTime("Start time", block.optString("time"), time -> {
                    block.put("time", time); refresh[0].run();
                }));
                planColumn(fields, "SUBJECT", block.optString("subject"), "Slide ↕", Color.rgb(182, 45, 132), Color.rgb(255, 221, 241), () -> slideSubject(block, refresh[0]));
                planColumn(fields, "TOPIC", block.optString("name").isEmpty() ? "Choose topic" : block.optString("name"), "Or type", Color.rgb(0, 120, 106), Color.rgb(210, 246, 235), () -> planTopic(block, refresh[0]));
                planColumn(fields, "END", ClockFormat.display(StudyData.end(block.optString("time"), block.optInt("duration"))), "Slide ↕", Color.rgb(158, 84, 0), Color.rgb(255, 234, 187), () -> slideTime("End time", StudyData.end(block.optString("time"), block.optInt("duration")), endTime -> {
                    // Minutes from start to chosen end, e.g. start 22:30 (1350) and end 01:00 (60)
                    // give -1290, which rolls to 150. An end equal to the start rolls to 1440 and
                    // is rejected below.
                    int length = StudyData.minutes(endTime) - StudyData.minutes(block.optString("time"));
                    if (length <= 0) length += 24 * 60; // an earlier wall-clock end rolls to the next day
                    // The 5 minute to 12 hour range is checked after the roll, so an earlier end
                    // counts as the next day, not as an error.
                    if (length < 5 || length > 12 * 60) throw new Exception("Choose 5 minutes to 12 hours.");
                    block.put("duration", length);
                    refresh[0].run();
                }));
                card.addView(fields);

                gap(card);
                note(card, block.optInt("duration") + " min · " + block.optString("type")
                        + (StudyData.minutes(block.optString("time")) + block.optInt("duration") >= 1440 ? " · Ends next day" : ""));
                chips(card, new String[]{"30 min", "60 min", "90 min", "120 min"}, block.optInt("duration") + " min",
                        value -> action(() -> { block.put("duration", Integer.parseInt(value.split(" ")[0])); refresh[0].run(); }));
                LinearLayout options = row();
                TextView type = text("Activity: " + block.optString("type") + " ▾", 13, PURPLE, true);
                type.setMinHeight(dp(48));
                type.setGravity(Gravity.CENTER_VERTICAL);
                type.setOnClickListener(v -> chooseBlockType(block, refresh[0]));
                options.addView(type, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                TextView dateChange = text("Change date", 12, PURPLE, true);
                dateChange.setMinHeight(dp(48));
                dateChange.setGravity(Gravity.CENTER);
                dateChange.setOnClickListener(v -> {
                    LocalDate date = LocalDate.parse(block.optString("date"));
                    // DatePicker months are zero-based, hence month + 1 here and getMonthValue() -
                    // 1 below.
                    DatePickerDialog picker = new DatePickerDialog(this, (view, year, month, day) -> action(() -> {
                        block.put("date", LocalDate.of(year, month + 1, day).toString());
                        refresh[0].run();
                    }), date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
                    // Dates before the start of today, in the device's zone, cannot be picked.
                    picker.getDatePicker().setMinDate(LocalDate.parse(StudyData.today()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                    picker.show();
                });
                options.addView(dateChange);
                card.addView(options);
                planner.addView(card);
                divider(planner);
            }
            summary.setText(quantity(drafts.size(), "block") + " · " + total + " min planned · Times in IST");
        };
        form.addView(button("+ Add another block", false, () -> {
            drafts.add(Timetable.nextBlock(state, drafts, LocalDateTime.parse(StudyData.today() + "T" + StudyData.nowTime())));
            refresh[0].run();
        }));
        note(form, "Saved blocks appear in Today and Calendar. Tap a saved block's menu to edit it. Your current sessions and completed work are kept.");
        // Filled in at the sheet call below. The button can only be tapped after that, so the
        // dismiss sees a dialog.
        Dialog[] self = new Dialog[1];
        form.addView(button("Suggest topics automatically", false, () -> {
            self[0].dismiss();
            smartPlanDay();
        }));
        // Fills the planner before the sheet is shown.
        refresh[0].run();
        self[0] = sheet("Build today's timetable", form, "Save plan", () -> {
            JSONArray sessions = Timetable.merge(state, drafts, StudyData.today());
            state.put("sessions", sessions);
            // Each saved draft is passed to RecentEntries after the sessions are stored.
            for (JSONObject block : drafts) RecentEntries.remember(state, block);
            changed();
        });
    }

    private void planColumn(LinearLayout container, String label, String value, String hint, int color, int tint, Work edit) {
        LinearLayout column = column();
        column.setPadding(dp(7), dp(12), dp(7), dp(10));
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR, new int[]{Color.WHITE, tint});
        background.setCornerRadius(dp(14));
        background.setStroke(dp(1), tint);
        column.setBackground(touch(background));
        column.setElevation(dp(4));
        column.setMinimumHeight(dp(146));
        column.addView(text(label, 10, color, true));
        // Start and end times get larger text than subject and topic.
        TextView data = text(value, (label.equals("START") || label.equals("END")) ? 17 : 13, INK, true);
        data.setMaxLines(4);
        data.setEllipsize(TextUtils.TruncateAt.END);
        // Zero height with weight 1 lets the value take the space between label and hint, cut to
        // four lines.
        column.addView(data, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        column.addView(text(hint, 10, color, true));
        column.setContentDescription(label + ": " + value + ". " + hint);
        column.setFocusable(true);
        column.setOnClickListener(v -> action(edit));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, dp(146), 1);
        layout.setMargins(dp(2), dp(4), dp(2), dp(8));
        container.addView(column, layout);
    }

    interface TimeChoice { void choose(String time) throws Exception; }

    private NumberPicker wheel(int maximum, int value) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        picker.setMaxValue(maximum);
        picker.setValue(value);
        picker.setWrapSelectorWheel(true);
        // Blocks focus on the picker's text field so values change only by sliding.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return picker;
    }

    private void slideTime(String title, String current, TimeChoice save) {
        LocalTime selected = LocalTime.parse(current);
        LinearLayout body = column();
        note(body, "Slide hour, minute and AM/PM · IST");
        LinearLayout wheels = row();
        // A 24-hour value shown on a 12-hour wheel. Hour 0 shows as 12, and 13 shows as 1.
        NumberPicker hour = wheel(12, selected.getHour() % 12 == 0 ? 12 : selected.getHour() % 12);
        NumberPicker minute = wheel(59, selected.getMinute());
        NumberPicker meridiem = wheel(1, selected.getHour() < 12 ? 0 : 1);
        // Raised only after the value is set. The value is already within 1 to 12, so the wheel
        // reads 1 to 12.
        hour.setMinValue(1);
        meridiem.setDisplayedValues(new String[]{"AM", "PM"});
        hour.setContentDescription("Hour");
        minute.setFormatter(value -> String.format(Locale.US, "%02d", value));
        minute.setContentDescription("Minute");
        meridiem.setContentDescription("AM or PM");
        for (NumberPicker picker : new NumberPicker[]{hour, minute, meridiem})
            wheels.addView(picker, new LinearLayout.LayoutParams(0, dp(180), 1));
        body.addView(wheels);
        // Converts back to 24-hour "HH:mm". 12 AM gives 12 % 12 + 0 = 0, so "00"; 12 PM gives 0 +
        // 12 = 12; 3 PM gives 3 + 12 = 15.
        sheet(title, body, "Set time", () -> save.choose(String.format(Locale.US, "%02d:%02d",
                hour.getValue() % 12 + meridiem.getValue() * 12, minute.getValue())));
    }

    private void slideSubject(JSONObject block, Work refresh) throws Exception {
        // Built-in subjects keep their order first, and session subjects follow without
        // duplicates. Adding the block's own subject makes sure indexOf below finds it.
        LinkedHashSet<String> unique = new LinkedHashSet<>(Arrays.asList(StudyData.SUBJECTS));
        for (JSONObject session : StudyData.items(state, "sessions"))
            if (!session.optString("subject").isEmpty()) unique.add(session.optString("subject"));
        unique.add(block.optString("subject"));
        List<String> subjects = new ArrayList<>(unique);

        LinearLayout body = column();
        note(body, "Slide to choose a subject, or type another below.");
        NumberPicker picker = wheel(subjects.size() - 1, subjects.indexOf(block.optString("subject")));
        picker.setDisplayedValues(subjects.toArray(new String[0]));
        picker.setContentDescription("Subject");
        body.addView(picker, new LinearLayout.LayoutParams(MATCH_PARENT, dp(180)));
        EditText custom = field(body, "Another subject (optional)", "");
        sheet("Choose subject", body, "Use subject", () -> {
            String selected = custom.getText().toString().trim();
            // Typed text wins over the wheel. The wheel is used only when the field is blank.
            if (selected.isEmpty()) selected = subjects.get(picker.getValue());
            if (selected.length() > 200) throw new Exception("Use a subject name of up to 200 characters.");
            // Topics belong to one subject, so changing the subject clears the linked topic and
            // name. Picking the same subject keeps them.
            if (!selected.equals(block.optString("subject"))) {
                block.put("subject", selected);
                block.put("topicIds", new JSONArray());
                block.put("name", "");
            }
            refresh.run();
        });
    }

    private void planTopic(JSONObject block, Work refresh) throws Exception {
        LinearLayout body = column();
        EditText custom = field(body, "Topic or any activity", block.optString("name"));
        note(body, "Write your own activity, or choose a syllabus topic below.");
        LinearLayout results = column();
        Dialog[] self = new Dialog[1];
        Consumer<String> search = query -> action(() -> {
            results.removeAllViews();
            int count = 0;
            for (JSONObject topic : StudyData.items(state, "topics")) {
                // Only topics of the block's subject are listed. Name and unit are matched
                // case-insensitively, and an empty query matches all.
                if (!topic.optString("subject").equals(block.optString("subject"))) continue;
                String haystack = topic.optString("name") + " " + topic.optString("unit");
                if (haystack.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                    entry(results, "study", PURPLE, topic.optString("name"), topic.optString("unit") + " · " + topic.optString("status"), () -> {
                        // Picking a topic sets its name and links only its id, then closes this
                        // sheet without the typed-name checks.
                        block.put("name", topic.optString("name")).put("topicIds", new JSONArray().put(topic.optString("id")));
                        refresh.run(); self[0].dismiss();
                    });
                    count++;
                }
            }
            if (count == 0) note(results, "No matching syllabus topics. You can type any activity above.");
        });
        search(body, "Search syllabus topics", "", search);
        // Runs an empty query so every topic of the subject is listed before any typing.
        body.addView(results); search.accept("");
        self[0] = sheet("Topic or activity", body, "Use activity", () -> {
            String name = custom.getText().toString().trim();
            if (name.isEmpty() || name.length() > 2000) throw new Exception("Enter a topic or activity of up to 2000 characters.");
            // A typed name that differs from the current one drops the topic link. An unchanged
            // name keeps it.
            if (!name.equals(block.optString("name"))) block.put("topicIds", new JSONArray());
            block.put("name", name);
            refresh.run();
        });
    }

    private void chooseBlockType(JSONObject block, Work refresh) {
        String[] types = {"Study", "Revision", "Practical", "Viva", "Written", "Class", "Break", "Other"};
        new android.app.AlertDialog.Builder(this)
                .setTitle("Activity type")
                .setItems(types, (dialog, which) -> action(() -> {
                    block.put("type", types[which]);
                    // A break with no name is named "Break". An existing name is kept.
                    if (types[which].equals("Break") && block.optString("name").isEmpty()) block.put("name", "Break");
                    refresh.run();
                }))
                .show();
    }

    private void smartPlanDay() throws Exception {
        JSONObject daily = StudyData.object(state, "study");
        // Defaults when nothing was saved are 3 hours, all subjects and a balanced focus.
        smartPlanDay(daily.optDouble("dailyHours", 3), daily.optString("planSubject", "All subjects"), daily.optString("planFocus", "Balanced"));
    }

    private void smartPlanDay(double previousHours, String previousSubject, String previousFocus) throws Exception {
        LinearLayout body = column();
        note(body, "1. Set your available time\n2. Choose your focus\n3. Preview before applying");
        EditText hours = field(body, "Available hours today", String.valueOf(previousHours));
        hours.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Takes the first character, e.g. "3 hours" becomes "3". This works only because every
        // chip is a single-digit hour.
        chips(body, new String[]{"1 hour", "2 hours", "3 hours", "4 hours"}, "", value -> hours.setText(value.substring(0, 1)));
        Spinner subject = select(body, "Subjects", allSubjects(), previousSubject);
        Spinner focus = select(body, "Focus", new String[]{"Balanced", "Revision first", "Exam preparation", "New learning"}, previousFocus);
        note(body, "Completed tasks are kept. Due revisions, deadlines and the nearest exam guide your plan. Time includes tasks already completed today.");
        dialog("Build today's plan", body, "Preview plan", () -> {
            // parseDouble throws on an empty or non-numeric entry, so no preview is built.
            double available = Double.parseDouble(hours.getText().toString());
            String chosenSubject = selected(subject);
            String chosenFocus = selected(focus);
            // The preview is built on a copy, and state stays untouched until "Use this plan"
            // rebuilds it with the same inputs.
            JSONObject preview = StudyData.copy(state);
            StudyData.buildPlan(preview, available, chosenSubject, chosenFocus);

            LinearLayout sheet = column();
            List<JSONObject> planned = StudyData.items(StudyData.object(preview, "study"), "plan");
            int done = 0;
            int total = 0;
            for (JSONObject task : planned) {
                total += task.optInt("minutes");
                if (task.optBoolean("done")) done++;
            }
            sheet.addView(text(quantity(planned.size(), "task") + " · " + total + " min", 22, INK, true));
            // Hours to whole minutes, e.g. 2.5 becomes 150. The unallocated figure below is
            // clamped at 0.
            int budget = (int) Math.round(available * 60);
            note(sheet, chosenSubject + " · " + chosenFocus + "\n" + done + " completed tasks kept · "
                    + Math.max(0, budget - total) + " min unallocated");
            if (planned.isEmpty()) note(sheet, "No matching topics fit this time. Increase your time or choose another subject or focus.");
            for (JSONObject task : planned) {
                JSONObject topic = StudyData.topic(preview, task.optString("topicId"));
                entry(sheet, task.optBoolean("done") ? "check" : "study", task.optBoolean("done") ? TEAL : PURPLE,
                        topic.optString("name"), topic.optString("subject") + " · " + task.optString("kind") + " · "
                                + task.optInt("minutes") + " min" + (task.optBoolean("done") ? " · Done" : ""), null);
                divider(sheet);
            }
            // Completed tasks are kept even when they alone exceed the budget, so the total can
            // pass available × 60.
            if (total > available * 60) note(sheet, "Your completed tasks already exceed this time budget; they remain in the plan.");
            Dialog[] reviewDialog = new Dialog[1];
            // These carry the previewed inputs. "Change time or focus" reopens with them, and "Use
            // this plan" applies exactly what was previewed.
            final double reviewHours = available;
            final String reviewSubject = chosenSubject;
            final String reviewFocus = chosenFocus;
            sheet.addView(button("Change time or focus", false, () -> {
                reviewDialog[0].dismiss();
                smartPlanDay(reviewHours, reviewSubject, reviewFocus);
            }));
            reviewDialog[0] = sheet("Your plan preview", sheet, "Use this plan", () -> {
                StudyData.buildPlan(state, reviewHours, reviewSubject, reviewFocus);
                changed();
            });
        });
    }
}
