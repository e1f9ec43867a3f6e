/*
 * Builds the upcoming reminder events for daily activities and to-dos, with times read in the
 * Asia/Kolkata zone. Explicit activities are added first, and each template/day pair they cover is
 * recorded. Active repeating templates are then expanded over eight days, skipping days already
 * covered. The result is sorted by trigger time.
 */
package app.zalnono.medstudy;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class TaskReminderPlan {
    static final ZoneId ZONE = ZoneId.of("Asia/Kolkata");

    static final class Event {
        final String key, name, section;
        final long start, trigger;

        /**
         * start is the day plus the item's time in the fixed zone, in epoch milliseconds. trigger
         * is five minutes earlier, so a 09:00 start triggers at 08:55.
         */
        Event(String key, JSONObject item, String day) throws JSONException {
            this.key = key;
            name = item.optString("name");
            section = "To-do".equals(item.optString("kind")) ? "To-do" : "Daily work";
            start = LocalDateTime.parse(day + "T" + item.getString("time")).atZone(ZONE).toInstant().toEpochMilli();
            trigger = start - 5L * 60_000L;
        }
    }

    static boolean relevant(JSONObject object) {
        return "Daily activity".equals(object.optString("kind")) || "To-do".equals(object.optString("kind"));
    }

    static List<Event> events(JSONObject state, long now) throws Exception {
        List<Event> out = new ArrayList<>();
        Set<String> explicit = new HashSet<>();
        for (JSONObject activity : DailyWork.activities(state)) {
            String day = activity.optString("date"), template = activity.optString("templateId");
            // Recording template plus day stops the expansion below from adding a second event for
            // a day that already exists as its own activity.
            if (!template.isEmpty()) explicit.add(template + ":" + day);
            // A templated activity gets the same "repeat:<template>:<day>" key an expanded
            // template would. Its delivered state therefore carries over whichever form produced
            // it.
            add(out, activity, day, template.isEmpty() ? "item:" + activity.optString("id") : "repeat:" + template + ":" + day, now);
        }
        LocalDate today = Instant.ofEpochMilli(now).atZone(ZONE).toLocalDate();
        // Expand repeating templates over the next eight days unless an explicit activity already covers the day.
        for (JSONObject item : StudyData.items(DailyWork.study(state), "dailyTemplates")) {
            if (!item.optBoolean("active", true) || !relevant(item)) continue;
            // A template with a missing or unparsable startDate is skipped without stopping the
            // others.
            try {
                LocalDate start = LocalDate.parse(item.getString("startDate"));
                // A past start date is clamped to today, so the window runs from today through
                // today plus seven. A future start covers its own first eight days.
                if (start.isBefore(today)) start = today;
                for (int offset = 0; offset < 8; offset++) {
                    String day = start.plusDays(offset).toString();
                    String key = item.optString("id") + ":" + day;
                    if (!explicit.contains(key) && DailyWork.matchesDay(item, day))
                        add(out, item, day, "repeat:" + key, now);
                }
            } catch (RuntimeException | JSONException ignored) {
            }
        }
        out.sort(Comparator.comparingLong(event -> event.trigger));
        return out;
    }

    private static void add(List<Event> out, JSONObject item, String day, String key, long now) {
        // Completed, cancelled or untimed items give no event. An item is kept while its start is
        // ahead, even if its trigger has passed; for example, one starting in three minutes stays.
        if (!relevant(item) || item.optBoolean("completed") || item.optBoolean("cancelled") || item.optString("time").isEmpty())
            return;
        try {
            // The time is part of the key, so moving an item to a new time makes a fresh reminder
            // rather than reusing the delivered one.
            Event event = new Event(key + ":" + item.optString("time"), item, day);
            if (event.start > now) out.add(event);
        } catch (Exception ignored) {
        }
    }
}
