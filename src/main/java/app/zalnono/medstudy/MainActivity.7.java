package app.zalnono.medstudy;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** MedStudy Android entry point. */
public class MainActivity extends ComponentActivity {
    static final int PURPLE = Color.rgb(121, 80, 245), INK = Color.rgb(41, 38, 61),
            MUTED = Color.rgb(111, 103, 130), TEAL = Color.rgb(12, 145, 124);
    private LinearLayout body;
    private JSONObject state;
    private String page = "Today", subject = "Anatomy", unit = "", query = "";
    private String plannerFilter = "All";
    private int scrollPosition = 0;

    /**
     * Lets click handlers throw checked exceptions. Each call site routes them through
     * action(...).
     */
    interface Work { void run() throws Exception; }

    interface Toggle { void change(boolean value) throws Exception; }

    private void checkRow(LinearLayout parent, String title, String detail, boolean checked, Toggle toggle, Work edit, boolean muted) {
        LinearLayout row = row(); row.setPadding(0, dp(5), 0, dp(5));
        // A muted row shows its state but cannot be toggled.
        CheckBox box = new CheckBox(this); box.setButtonTintList(ColorStateList.valueOf(TEAL)); box.setChecked(checked); box.setEnabled(!muted);
        box.setContentDescription((checked ? "Completed: " : "Mark complete: ") + title);
        row.addView(box, new LinearLayout.LayoutParams(dp(48), dp(52)));
        LinearLayout copy = column(); TextView name = text(title, 15, checked ? MUTED : INK, true);
        if (checked) name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        copy.addView(name); if (!detail.isEmpty()) copy.addView(text(detail, 12, MUTED, false));
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (edit != null) {
            copy.setOnClickListener(value -> action(edit));
            copy.setFocusable(true);
            // The Planner page offers editing. Other pages open details through the same callback.
            row.addView(iconButton(page.equals("Planner") ? "edit" : "dots",
                    (page.equals("Planner") ? "Edit " : "Details for ") + title, edit));
        }
        parent.addView(row);
        // The listener is attached after setChecked, so setting the initial state does not fire
        // the toggle.
        box.setOnCheckedChangeListener((v, isChecked) -> action(() -> toggle.change(isChecked)));
        divider(parent);
    }

    // Groups the current subject's topics by unit, including empty groups saved under "study".
    private LinkedHashMap<String, List<JSONObject>> topicGroups() {
        // Topics fill the map first, so groups that have topics come in order of their first topic
        // in the array. Saved groups with no topics follow. A saved name that is already a key
        // adds nothing. A topic with no "unit" lands under "My topics".
        LinkedHashMap<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject item : StudyData.items(state, "topics"))
            if (item.optString("subject").equals(subject))
                groups.computeIfAbsent(item.optString("unit", "My topics"), name -> new ArrayList<>()).add(item);
        JSONObject study = state.optJSONObject("study");
        if (study != null)
            for (JSONObject group : StudyData.items(study, "topicGroups"))
                if (group.optString("subject").equals(subject)) groups.computeIfAbsent(group.optString("name"), name -> new ArrayList<>());
        return groups;
    }

    private void dailyChips(String[] labels, String selected, Consumer<String> choose) {
        LinearLayout subjects = row(); subjects.setPadding(dp(4), dp(4), dp(4), dp(4));
        subjects.setBackground(outlined(Color.WHITE, 17));
        for (String id : labels) {
            boolean active = id.equals(selected);
            TextView chip = text(id, 11, active ? Color.WHITE : MUTED, true);
            chip.setGravity(Gravity.CENTER); chip.setPadding(dp(2), dp(8), dp(2), dp(8));
            chip.setMinHeight(dp(44));
            chip.setMaxLines(1);
            chip.setBackground(touch(active ? studySurface(PURPLE, -6783755, -8101907, 12) : surface(Color.WHITE, 12)));
            chip.setSelected(active);
            chip.setContentDescription(id + (active ? ", selected" : ""));
            chip.setOnClickListener(value -> choose.accept(id));
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            cellParams.setMargins(dp(2), 0, dp(2), 0); subjects.addView(chip, cellParams);
        }
        body.addView(subjects); gap(body);
    }

    private GradientDrawable studySurface(int background, int highlight, int accent, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{UiAppearance.background(this, background), UiAppearance.background(this, highlight)});
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), UiAppearance.background(this, accent));
        return drawable;
    }
    private void planner() throws Exception {
        LinkedHashMap<String, List<JSONObject>> groups = topicGroups();
        // Runs whenever unit is not a current group, for example the empty string after a subject
        // switch. It falls back to the first group, or to "My topics" when the subject has none.
        if (!groups.containsKey(unit)) unit = groups.isEmpty() ? "My topics" : groups.keySet().iterator().next();
        int base = subjectColor(subject);
        // Physiology and Biochemistry get their own tint and line colours. Anatomy and every other
        // subject share the last value.
        int tint = subject.equals("Physiology") ? -1903121
                : subject.equals("Biochemistry") ? -3623 : -1119233;
        int line = subject.equals("Physiology") ? -3348513
                : subject.equals("Biochemistry") ? -1056828 : -2041094;
        TextView heading = text("YOUR STUDY SPACE", 9, base, true); heading.setLetterSpacing(.14f); body.addView(heading);
        TextView title = text("Study planner", 27, INK, true); title.setLetterSpacing(-.025f); body.addView(title); gap(body);
        LinearLayout subjects = row(); subjects.setPadding(dp(4), dp(4), dp(4), dp(4));
        subjects.setBackground(outlined(Color.WHITE, 17));
        for (String item : StudyData.SUBJECTS) {
            boolean active = item.equals(subject);
            TextView chip = text(item, 11, active ? Color.WHITE : MUTED, true);
            chip.setGravity(Gravity.CENTER); chip.setPadding(dp(2), dp(8), dp(2), dp(8));
            chip.setMinHeight(dp(44));
            // Text shrinks from 11 down to 9 in steps of 1. Unit 2 is TypedValue.COMPLEX_UNIT_SP,
            // so the label fits on one line inside an equal-width cell.
            chip.setAutoSizeTextTypeUniformWithConfiguration(9, 11, 1, 2);
            chip.setMaxLines(1);
            chip.setBackground(touch(active
                    ? studySurface(base, subject.equals("Anatomy") ? -6783755 : base, base, 12)
                    : surface(Color.WHITE, 12)));
            chip.setSelected(active); chip.setContentDescription(item + (active ? ", selected" : ""));
            // Clearing unit lets planner() pick the first group of the newly chosen subject.
            chip.setOnClickListener(value -> { subject = item; unit = ""; query = ""; scrollPosition = 0; render(); });
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, dp(44), 1);
            cellParams.setMargins(dp(2), 0, dp(2), 0); subjects.addView(chip, cellParams);
        }
        body.addView(subjects); gap(body); gap(body);
        LinearLayout current = column(); current.setTag("study-topic-panel");
        current.setPadding(dp(16), dp(14), dp(16), dp(12));
        current.setBackground(studySurface(Color.WHITE, tint, line, 21));
        LinearLayout topicRow = row();
        LinearLayout topicText = column();
        TextView eyebrow = text("CURRENT TOPIC", 9, -7699544, true);
        eyebrow.setLetterSpacing(.12f);
        topicText.addView(eyebrow);
        TextView topic = text(unit, 18, -13422264, true);
        topic.setPadding(0, dp(4), 0, dp(4));
        topic.setMinHeight(dp(40));
        // A tap chooses a topic group; a double tap edits its name.
        topic.setTag("study-group-name");
        topic.setContentDescription(unit + ". Tap to choose a topic group. Double-tap to edit.");
        topicText.addView(topic);
        StudyNameInteraction.bind(topic,
                () -> action(this::chooseTopicGroup), () -> action(this::editTopicGroup));
        topicRow.addView(topicText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View chooseTopic = iconButton("chevron-down", "Choose topic group", this::chooseTopicGroup);
        chooseTopic.setBackground(touch(studySurface(Color.WHITE, Color.WHITE, line, 13)));
        topicRow.addView(chooseTopic, new LinearLayout.LayoutParams(dp(44), dp(44)));
        current.addView(topicRow);
        gap(current);
        // The default keeps the count and the progress bar at zero when the selected group has no
        // topics yet.
        List<JSONObject> items = groups.getOrDefault(unit, new ArrayList<>());
        int finished = 0; for (JSONObject item : items) if (item.optString("status").equals("Completed")) finished++;
        LinearLayout progressText = row();
        progressText.addView(text(finished + " of " + items.size() + " completed", 11,
                -7765091, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progressText.addView(text(StudyData.progress(items) + "%", 12,
                base, true));
        current.addView(progressText); progress(current, StudyData.progress(items), base);
        body.addView(current); gap(body);
        LinearLayout actions = row(); LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, dp(44), 1);
        half.setMargins(0, 0, dp(10), 0);
        Button chapter = button("+ Topic", false, this::newTopicGroup), subtopic = button("+ Subtopic", false, this::newTopic);
        chapter.setTextColor(base); subtopic.setTextColor(base); chapter.setTextSize(12); subtopic.setTextSize(12); actions.addView(chapter, half);
        actions.addView(subtopic, new LinearLayout.LayoutParams(0, dp(44), 1));
        body.addView(actions); gap(body); gap(body);
        LinearLayout subtopicHeading = row();
        subtopicHeading.addView(text("Subtopics", 15, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView hint = text("Double-tap a name to edit", 9, -7106395, false);
        hint.setGravity(Gravity.END); subtopicHeading.addView(hint); body.addView(subtopicHeading); gap(body);
        LinearLayout list = column(); list.setTag("study-topic-list");
        list.setBackground(outlined(Color.WHITE, 19));
        LinearLayout controls = row(); LinearLayout inputColumn = column();
        controls.addView(inputColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Each change rebuilds only the subtopic list, not the whole page through render().
        EditText search = search(inputColumn, "Search subtopics", query, value -> {
            query = value; action(() -> { list.removeAllViews(); plannerList(list); });
        });
        search.setTextSize(12); search.setMinHeight(dp(44)); search.setMinimumHeight(dp(44));
        search.setPadding(dp(8), dp(10), dp(6), dp(10));
        search.setContentDescription("Search subtopics");
        Button filter = button(plannerFilter + " \u25be", false, () -> new AlertDialog.Builder(this).setTitle("Show subtopics")
                .setItems(new String[]{"All", "To do", "Done"}, (dialog, value) -> { plannerFilter = new String[]{"All", "To do", "Done"}[value]; scrollPosition = 0; render(); }).show());
        filter.setTextSize(11); filter.setTextColor(MUTED); filter.setPadding(dp(10), 0, dp(10), 0);
        filter.setContentDescription("Filter subtopics: " + plannerFilter);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)); buttonParams.setMargins(dp(8), 0, 0, 0);
        controls.addView(filter, buttonParams); body.addView(controls); gap(body); body.addView(list); plannerList(list);
    }

    private void editTopicGroup() throws Exception {
        LinearLayout form = column();
        EditText topic = field(form, "Topic group name", unit);
        note(form, "Completion, revisions and linked topics stay saved.");
        // unit takes whatever name renameGroup returns. The search is cleared because it may no
        // longer match anything in the renamed group.
        dialog("Edit topic group", form, "Save", () -> { unit = Syllabus.renameGroup(state, subject, unit, topic.getText().toString()); query = ""; changed(); });
    }

    private void chooseTopicGroup() throws Exception {
        LinearLayout form = column();
        note(form, "Choose a group to see its subtopics. Your progress stays saved.");
        LinearLayout list = column(); form.addView(list);
        // The dialog is held in a one-element array so the row handlers can reach the sheet
        // created at the end. Those handlers only read it on tap, after it has been assigned.
        Dialog[] chosen = new Dialog[1]; Work populate = () -> {
            list.removeAllViews();
            for (Map.Entry<String, List<JSONObject>> entry : topicGroups().entrySet()) {
                String name = entry.getKey();
                entry(list, "study", PURPLE, name + (name.equals(unit) ? " \u2713" : ""), quantity(entry.getValue().size(), "subtopic") + " \u00b7 " + StudyData.progress(entry.getValue()) + "% complete", () -> {
                    unit = name; query = ""; scrollPosition = 0; chosen[0].dismiss(); render();
                });
                divider(list);
            }
        };
        // Inserted at index 0 so the search field sits above the list that was added first.
        LinearLayout searchwrap = column(); form.addView(searchwrap, 0);
        // The match is case-insensitive under Locale.ROOT, and an empty query matches every group.
        // Filtered rows omit the check mark and the dividers that populate adds.
        search(searchwrap, "Find a topic group", "", value -> action(() -> {
            list.removeAllViews();
            for (Map.Entry<String, List<JSONObject>> entry : topicGroups().entrySet())
                if (entry.getKey().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)))
                    entry(list, "study", PURPLE, entry.getKey(), quantity(entry.getValue().size(), "subtopic") + " \u00b7 " + StudyData.progress(entry.getValue()) + "% complete", () -> { unit = entry.getKey(); query = ""; scrollPosition = 0; chosen[0].dismiss(); render(); });
        }));
        populate.run(); chosen[0] = sheet("Choose topic group", form, "Done", () -> {});
    }

    private void plannerList(LinearLayout list) throws Exception {
        int shown = 0;
        for (JSONObject item : topicGroups().getOrDefault(unit, new ArrayList<>())) {
            boolean completed = item.optString("status").equals("Completed");
            // && binds tighter than ||. "To do" hides completed topics, "Done" hides all others,
            // and "All" hides none.
            if (plannerFilter.equals("To do") && completed || plannerFilter.equals("Done") && !completed) continue;
            if (!query.isEmpty() && !item.optString("name").toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) continue;
            // shown is tested before it is incremented. A separator therefore goes only between
            // visible rows, never above the first.
            if (shown++ > 0) { View separator = new View(this); separator.setBackgroundColor(-1052426); LinearLayout.LayoutParams divider = new LinearLayout.LayoutParams(-1, dp(1)); divider.setMargins(dp(12), 0, dp(12), 0); list.addView(separator, divider); }
            LinearLayout row = row(); row.setMinimumHeight(dp(64)); row.setPadding(dp(8), dp(5), dp(12), dp(5));
            CheckBox box = new CheckBox(this);
            box.setButtonDrawable(new StudyCheckDrawable(this)); box.setButtonTintList(null);
            box.setPadding(dp(4), 0, 0, 0);
            box.setChecked(completed);
            box.setContentDescription((completed ? "Completed: " : "Mark complete: ") + item.optString("name"));
            row.addView(box, new LinearLayout.LayoutParams(dp(40), dp(48)));
            LinearLayout topicText = column(); topicText.setPadding(dp(4), dp(6), 0, dp(6));
            topicText.setMinimumHeight(dp(48)); topicText.setGravity(Gravity.CENTER_VERTICAL);
            TextView name = text(item.optString("name"), 14,
                    completed ? -6580565 : -12238247, false);
            if (completed) name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            topicText.addView(name);
            if (!item.optString("due").isEmpty()) topicText.addView(text(displayDate(item.optString("due")), 11, MUTED, false));
            topicText.setTag("study-topic-" + item.optString("id"));
            topicText.setContentDescription(item.optString("name") + ". Double-tap to edit.");
            topicText.setBackground(touch(surface(Color.TRANSPARENT, 9)));
            // Only a double tap acts here: it opens the subtopic editor.
            StudyNameInteraction.bind(topicText, null, () -> action(() -> topicDialog(item)));
            row.addView(topicText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Attached after setChecked for the same reason. Unchecking always writes "Not
            // started", so a topic that was "In progress" loses that status.
            list.addView(row); box.setOnCheckedChangeListener((v, isChecked) -> action(() -> { StudyData.status(item, isChecked ? "Completed" : "Not started"); changed(); }));
        }
        // With no search text the filter is the likely cause, so the hint points there. Otherwise
        // it suggests a shorter search.
        if (shown == 0) empty(list, query.isEmpty() ? "Nothing here yet" : "No matching topics", query.isEmpty() ? "Try another filter or add a subtopic." : "Try a shorter search.", "study");
    }

    private void topicMenu(JSONObject item) {
        String[] actions = {"Topic details", "Add linked note", "Mark in progress", "Move up", "Move down"};
        new AlertDialog.Builder(this).setTitle(item.optString("name")).setItems(actions, (d, choice) -> action(() -> {
            // Choices 3 and 4 move the topic up (-1) or down (+1) within the current group.
            if (choice == 0) topicDialog(item); else if (choice == 1) noteDialog(null, item);
            else if (choice == 2) { StudyData.status(item, "In progress"); changed(); }
            else moveTopic(item, choice == 3 ? -1 : 1);
        })).show();
    }

    /**
     * Swaps the two topics inside the raw "topics" array, because group order is simply the order
     * of topics in that array. A boundary move only shows a message and saves nothing.
     */
    private void moveTopic(JSONObject item, int direction) throws Exception {
        List<JSONObject> group = topicGroups().getOrDefault(unit, new ArrayList<>()); int source = group.indexOf(item), target = source + direction;
        if (target < 0 || target >= group.size()) { message(direction < 0 ? "Already first in this group" : "Already last in this group"); return; }
        JSONArray topics = StudyData.array(state, "topics"); int sourceRaw = -1, targetRaw = -1;
        // Matches entries by reference, not by content. An entry is found only when the group
        // lists hold the very same objects as the array. If either index stays -1, nothing is
        // swapped and no message is shown.
        for (int i = 0; i < topics.length(); i++) { if (topics.optJSONObject(i) == item) sourceRaw = i; if (topics.optJSONObject(i) == group.get(target)) targetRaw = i; }
        // The source entry is held in copy before its slot is overwritten. Without that, both
        // slots would end up holding the target.
        if (sourceRaw >= 0 && targetRaw >= 0) { JSONObject copy = topics.getJSONObject(sourceRaw); topics.put(sourceRaw, topics.getJSONObject(targetRaw)); topics.put(targetRaw, copy); changed(); }
    }

    private void newTopic() throws Exception {
        LinearLayout form = column(); EditText name = field(form, "Subtopic name", ""), group = field(form, "Topic group", unit.isEmpty() ? "My topics" : unit);
        Spinner choice = select(form, "Subject", StudyData.SUBJECTS, subject);
        dialog("Add a subtopic", form, "Add", () -> {
            // Both the name and the group must be non-blank after trimming. The thrown message is
            // the text shown for the rejection.
            if (name.getText().toString().trim().isEmpty() || group.getText().toString().trim().isEmpty()) throw new Exception("Enter a name and topic group.");
            StudyData.array(state, "topics").put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name.getText().toString().trim()).put("unit", group.getText().toString().trim()).put("subject", selected(choice)).put("status", "Not started").put("priority", "Normal").put("due", "").put("confidence", "Unrated").put("minutes", 30).put("revisionCount", 0).put("needsRevision", false).put("revisionDue", ""));
            // Switches to the new topic's subject and group so that the redraw after changed()
            // shows it.
            subject = selected(choice); unit = group.getText().toString().trim(); changed();
        });
    }

    private void newTopicGroup() throws Exception {
        LinearLayout form = column(); EditText name = field(form, "Topic name", "");
        dialog("Add topic", form, "Add", () -> {
            String clean = name.getText().toString().trim();
            // A name must be 1 to 200 characters after trimming.
            if (clean.isEmpty() || clean.length() > 200) throw new Exception("Enter a topic name of up to 200 characters.");
            // Duplicates are checked without regard to case, and only against the current
            // subject's groups. Other subjects may reuse the name.
            for (String existing : topicGroups().keySet()) if (existing.equalsIgnoreCase(clean)) throw new Exception("This topic already exists.");
            StudyData.array(StudyData.object(state, "study"), "topicGroups").put(new JSONObject().put("id", UUID.randomUUID().toString()).put("name", clean).put("subject", subject)); unit = clean; changed();
        });
    }

}
