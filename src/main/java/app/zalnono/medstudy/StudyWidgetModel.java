/*
 * Turns a stored study state into the six lines of widget text: the current or next study block,
 * the next upcoming class and today's pending to-dos. from first fills the days from today through
 * seven days ahead with DailyWork.ensureDay, then reads each section in turn. Any section with
 * nothing to show keeps its field's default text. clock formats stored times for display.
 */
package app.zalnono.medstudy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

final class StudyWidgetModel {
    /**
     * These defaults double as the empty-state text of each section.
     */
    String current = "Ready when you are";
    String currentDetail = "Open Today to start a study block";
    String nextClass = "No upcoming class";
    String classDetail = "Add your online or offline schedule";
    String todos = "No pending to-dos";
    String todoDetail = "Your list is clear";

    static StudyWidgetModel from(JSONObject source, LocalDateTime now) throws Exception {
        // ensureDay and the reads below work on the result of StudyData.copy, not on source
        // itself.
        JSONObject state = StudyData.copy(source);
        String today = now.toLocalDate().toString();
        for (int i = 0; i < 8; i++) {
            DailyWork.ensureDay(state, now.toLocalDate().plusDays(i).toString());
        }
        StudyWidgetModel model = new StudyWidgetModel();
        JSONObject active = DailyWork.current(state, now);
        if (active != null) {
            model.current = active.optString("name", "Study block");
            model.currentDetail = active.optString("subject")
                    + (active.optString("subject").isEmpty() ? "" : " · ")
                    + clock(active.optString("time"));
        } else {
            List<JSONObject> sessions = StudyData.items(state, "sessions");
            // Sorting the time strings as text matches clock order for zero-padded values, so
            // 09:30 comes before 14:00.
            sessions.sort(Comparator.comparing(one -> one.optString("time")));
            for (JSONObject one : sessions) {
                if (one.optBoolean("completed") || one.optBoolean("cancelled")
                        || !one.optString("date").equals(today)) continue;
                try {
                    // A session at exactly the current time still counts; one whose time does not
                    // parse is skipped.
                    if (LocalTime.parse(one.optString("time")).isBefore(now.toLocalTime())) continue;
                } catch (Exception ignore) { continue; }
                model.current = one.optString("name", "Study block");
                model.currentDetail = "Next study block · " + clock(one.optString("time"));
                break;
            }
        }
        List<JSONObject> classes = new ArrayList<>();
        for (JSONObject one : DailyWork.activities(state)) {
            // Only kinds ending in "class" that are neither cancelled nor completed are kept, and
            // entries whose date and time do not parse are dropped.
            if (!one.optString("kind").endsWith("class") || one.optBoolean("cancelled")
                    || one.optBoolean("completed")) continue;
            try {
                if (!LocalDateTime.parse(one.optString("date") + "T" + one.optString("time"))
                        .isBefore(now)) classes.add(one);
            } catch (Exception ignore) {
            }
        }
        // Earliest first, by the text order of the ISO-style date-time string.
        classes.sort(Comparator.comparing(one -> one.optString("date") + "T" + one.optString("time")));
        if (!classes.isEmpty()) {
            JSONObject one = classes.get(0);
            model.nextClass = one.optString("name");
            // A class today reads "Today"; other days show the weekday, day and month in English,
            // followed by the time and the kind.
            model.classDetail = (one.optString("date").equals(today) ? "Today"
                    : LocalDate.parse(one.optString("date"))
                    .format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH)))
                    + " · " + clock(one.optString("time"))
                    + " · " + one.optString("kind");
        }
        List<JSONObject> pending = DailyWork.today(state, today, DailyWork.TODO);
        pending.removeIf(one -> one.optBoolean("completed"));
        if (!pending.isEmpty()) {
            // Five pending items give "5 pending to-dos" with the first three names as bullet
            // lines; one gives "1 pending to-do".
            model.todos = pending.size() + " pending to-do" + (pending.size() == 1 ? "" : "s");
            List<String> names = new ArrayList<>();
            for (JSONObject one : pending.subList(0, Math.min(3, pending.size()))) {
                names.add("• " + one.optString("name"));
            }
            model.todoDetail = String.join("\n", names);
        }
        return model;
    }

    /**
     * Formats an ISO time as 12-hour English text, so "14:05" becomes "2:05 PM". Anything that
     * does not parse yields an empty string.
     */
    static String clock(String value) {
        try {
            return LocalTime.parse(value).format(DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH));
        } catch (Exception ignore) {
            return "";
        }
    }
}
