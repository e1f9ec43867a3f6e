/*
 * Keeps a JSON study record's daily work: recurring templates under "dailyTemplates" spawn dated
 * entries in "dailyActivities", and finished plans, sessions and focus timers are copied into
 * "workHistory". save validates an edited activity and, for repeating ones, writes a matching
 * template that ensureDay later expands into one activity per matching weekday. Kinds ending in
 * "class" get extra handling: their weekdays are normalized, and open future occurrences of the
 * same template are cancelled when the schedule changes or is cancelled. Dates are ISO yyyy-MM-dd
 * strings compared as text, which orders them chronologically, and weekdays use ISO numbers 1
 * (Monday) to 7 (Sunday). history merges work history, sessions, activities and revision history
 * into one list keyed by prefixed ids, so copies of the same entry collapse.
 */
package app.zalnono.medstudy;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DailyWork {
    static final String ONLINE = "Online class";
    static final String OFFLINE = "Offline class";
    static final String DAILY = "Daily activity";
    static final String TODO = "To-do";
    /**
     * Only these four strings pass save's kind check; the first two end in "class", which is the
     * test the rest of the code uses for class behavior.
     */
    static final String[] TYPES = {ONLINE, OFFLINE, DAILY, TODO};

    static JSONObject study(JSONObject root) throws Exception {
        return StudyData.object(root, "study");
    }

    static List<JSONObject> activities(JSONObject root) throws Exception {
        return StudyData.items(study(root), "dailyActivities");
    }

    /**
     * A rule without a weekdays array matches every date. Entries that are not numbers read as 0
     * through optInt and never match, since getValue gives 1 to 7.
     */
    static boolean matchesDay(JSONObject rule, String date) {
        JSONArray weekdays = rule.optJSONArray("weekdays");
        if (weekdays == null) return true;
        int day = LocalDate.parse(date).getDayOfWeek().getValue();
        for (int i = 0; i < weekdays.length(); i++)
            if (weekdays.optInt(i) == day) return true;
        return false;
    }

    /**
     * Scans the start date and the six days after it, which covers each weekday once. Example:
     * starting on a Wednesday (3) with weekdays [1, 5] returns the Friday two days later. An empty
     * array finds nothing and throws.
     */
    static String nextDate(String start, JSONArray weekdays) throws Exception {
        LocalDate date = LocalDate.parse(start);
        for (int i = 0; i < 7; i++) {
            int day = date.plusDays(i).getDayOfWeek().getValue();
            for (int j = 0; j < weekdays.length(); j++)
                if (weekdays.getInt(j) == day) return date.plusDays(i).toString();
        }
        throw new Exception("Select at least one class day.");
    }

    /**
     * A template whose id equals the activity's templateId wins over the activity's own weekdays;
     * without either array all seven days are returned. The result is rebuilt from its JSON text,
     * so the caller can edit it without touching the stored array.
     */
    static JSONArray classDays(JSONObject root, JSONObject activity) throws Exception {
        for (JSONObject template : StudyData.items(study(root), "dailyTemplates"))
            if (template.optString("id").equals(activity.optString("templateId"))) {
                return template.optJSONArray("weekdays") == null
                        ? new JSONArray().put(1).put(2).put(3).put(4).put(5).put(6).put(7)
                        : new JSONArray(template.getJSONArray("weekdays").toString());
            }
        return activity.optJSONArray("weekdays") == null
                ? new JSONArray().put(1).put(2).put(3).put(4).put(5).put(6).put(7)
                : new JSONArray(activity.getJSONArray("weekdays").toString());
    }

    /**
     * Any seven-entry array reads as every day. Otherwise valid numbers map to short names in
     * array order, such as [1, 3, 5] giving "Mon · Wed · Fri", and out-of-range entries are
     * dropped.
     */
    static String dayLabel(JSONArray weekdays) {
        if (weekdays == null || weekdays.length() == 7) return "Every day";
        String[] names = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        List<String> out = new ArrayList<>();
        for (int i = 0; i < weekdays.length(); i++) {
            int day = weekdays.optInt(i);
            if (day >= 1 && day <= 7) out.add(names[day - 1]);
        }
        return String.join(" · ", out);
    }

    static List<JSONObject> weeklyClasses(JSONObject root) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // A template counts as active unless it says otherwise, and the "class" suffix selects
        // both online and offline classes.
        for (JSONObject template : StudyData.items(study(root), "dailyTemplates"))
            if (template.optBoolean("active", true) && template.optString("kind").endsWith("class")) out.add(template);
        return out;
    }

    static JSONObject editClassSchedule(JSONObject root, JSONObject template, String today) throws Exception {
        JSONObject pending = null;
        // Keeps the earliest occurrence of this template that is neither completed nor cancelled
        // and falls on or after today.
        for (JSONObject activity : activities(root))
            if (activity.optString("templateId").equals(template.optString("id"))
                    && !activity.optBoolean("completed") && !activity.optBoolean("cancelled")
                    && activity.optString("date").compareTo(today) >= 0
                    && (pending == null || activity.optString("date")
                    .compareTo(pending.optString("date")) < 0)) pending = activity;
        // When no such occurrence exists the template itself is copied and its id removed, so save
        // later assigns a fresh activity id.
        JSONObject item = pending == null ? StudyData.copy(template) : StudyData.copy(pending);
        if (pending == null) item.remove("id");
        item.remove("active");
        item.remove("startDate");
        // The date becomes the template's start date when that is still ahead, otherwise today,
        // replacing any date the copied occurrence had.
        item.put("templateId", template.optString("id"))
                .put("date", template.optString("startDate").compareTo(today) > 0
                        ? template.optString("startDate") : today).put("completed", false);
        return item;
    }

    /**
     * Parsing first rejects a malformed date before anything is added. Returns whether at least
     * one activity was created.
     */
    static boolean ensureDay(JSONObject root, String date) throws Exception {
        LocalDate.parse(date);
        JSONObject study = study(root);
        boolean changed = false;
        for (JSONObject template : StudyData.items(study, "dailyTemplates")) {
            // Skips inactive templates, those starting after this date, and those whose weekdays
            // exclude it.
            if (!template.optBoolean("active", true)
                    || template.optString("startDate").compareTo(date) > 0
                    || !matchesDay(template, date)) continue;
            boolean present = false;
            // A cancelled occurrence does not count as present, so only a live entry for the same
            // template and date stops a new one.
            for (JSONObject item : activities(root))
                if (!item.optBoolean("cancelled")
                        && item.optString("templateId").equals(template.optString("id"))
                        && item.optString("date").equals(date)) {
                    present = true;
                    break;
                }
            if (!present) {
                // The new activity copies the template's fields, drops the template-only keys, and
                // gets its own random id with open completion and cancel flags.
                JSONObject activity = StudyData.copy(template);
                activity.remove("active");
                activity.remove("startDate");
                activity.put("templateId", template.getString("id"))
                        .put("id", UUID.randomUUID().toString())
                        .put("date", date).put("completed", false)
                        .put("cancelled", false).put("completedOn", "");
                StudyData.array(study, "dailyActivities").put(activity);
                changed = true;
            }
        }
        return changed;
    }

    static JSONObject save(JSONObject root, JSONObject source, boolean makeRecurring,
                           String today) throws Exception {
        JSONObject item = StudyData.copy(source);
        String name = item.optString("name").trim();
        String kind = item.optString("kind");
        String date = item.optString("date");
        // Every check below runs before the record is written, so a rejected entry leaves it as it
        // was.
        if (name.isEmpty() || name.length() > 2000)
            throw new Exception("Enter an activity name of up to 2000 characters.");
        if (!java.util.Arrays.asList(TYPES).contains(kind)) throw new Exception("Choose an activity type.");
        LocalDate.parse(date);
        if (date.compareTo(today) < 0) throw new Exception("Choose today or a future date.");
        String time = item.optString("time");
        // An empty time is allowed; a non-empty one must parse as a local time or the exception
        // propagates.
        if (!time.isEmpty()) LocalTime.parse(time);
        int duration = item.optInt("duration");
        if (duration < 1 || duration > 720) throw new Exception("Choose 1 to 720 minutes.");
        for (String field : new String[]{"subject", "provider"})
            if (item.optString(field).length() > 200)
                throw new Exception("Keep the subject and provider under 200 characters.");
        // For a repeating class the weekdays are checked and normalized; any other entry loses its
        // weekdays, so a repeating non-class template matches every day.
        if (kind.endsWith("class") && makeRecurring) {
            JSONArray days = item.optJSONArray("weekdays");
            if (days == null) days = new JSONArray().put(1).put(2).put(3).put(4).put(5).put(6).put(7);
            java.util.TreeSet<Integer> valid = new java.util.TreeSet<>();
            // Each value must be a whole number from 1 to 7; 2.5 fails because its double and int
            // values differ. The TreeSet sorts and removes duplicates, so [5, 1, 5] becomes [1,
            // 5].
            for (int i = 0; i < days.length(); i++) {
                Object value = days.get(i);
                if (!(value instanceof Number) || ((Number) value).doubleValue()
                        != ((Number) value).intValue() || ((Number) value).intValue() < 1
                        || ((Number) value).intValue() > 7)
                    throw new Exception("Select valid days from Monday to Sunday.");
                valid.add(((Number) value).intValue());
            }
            if (valid.isEmpty()) throw new Exception("Select at least one class day.");
            JSONArray normalized = new JSONArray();
            for (int day : valid) normalized.put(day);
            // The date moves forward to the first selected weekday on or after the chosen date;
            // the template's startDate below still uses the date as entered.
            item.put("weekdays", normalized).put("date", nextDate(date, normalized));
        } else item.remove("weekdays");
        boolean reopenedToday = false;
        // Detects a class whose id matches an already completed activity on a different date.
        if (kind.endsWith("class"))
            for (JSONObject existing : activities(root))
                if (existing.optString("id").equals(item.optString("id"))
                        && existing.optBoolean("completed")
                        && !existing.optString("date").equals(item.optString("date"))) {
                    reopenedToday = true;
                    break;
                }
        if (reopenedToday) {
            // Moving a completed class to another date creates a new, uncompleted activity.
            item.remove("id");
            item.put("completed", false).put("completedOn", "");
        }
        // Ids are assigned only after the reopen check, which may have cleared them.
        if (item.optString("id").isEmpty()) item.put("id", UUID.randomUUID().toString());
        item.put("name", name).put("cancelled", false);
        JSONObject study = study(root);
        String templateId = item.optString("templateId");
        // A repeating entry writes or replaces its template under the existing templateId or a new
        // one, and the template starts unfinished. Turning repetition off for an entry that has a
        // template deactivates that template instead.
        if (makeRecurring) {
            if (templateId.isEmpty()) templateId = UUID.randomUUID().toString();
            JSONObject template = StudyData.copy(item);
            template.put("id", templateId).put("active", true).put("startDate", date);
            template.remove("templateId");
            template.remove("completedOn");
            template.put("completed", false);
            upsert(study, "dailyTemplates", template);
            item.put("templateId", templateId);
        } else if (!templateId.isEmpty())
            for (JSONObject template : StudyData.items(study, "dailyTemplates"))
                if (template.optString("id").equals(templateId)) template.put("active", false);
        // Other unfinished occurrences of the same class template dated after today are cancelled;
        // today's and earlier ones stay.
        if (kind.endsWith("class") && !templateId.isEmpty())
            for (JSONObject existing : activities(root))
                if (existing.optString("templateId").equals(templateId)
                        && !existing.optString("id").equals(item.optString("id"))
                        && !existing.optBoolean("completed")
                        && existing.optString("date").compareTo(today) > 0)
                    existing.put("cancelled", true);
        // Stores the entry and records it as recent; the returned object is the entry with this id
        // as activities lists it, or the local copy if none is found.
        upsert(study, "dailyActivities", item);
        RecentEntries.remember(root, item);
        for (JSONObject existing : activities(root))
            if (existing.optString("id").equals(item.optString("id"))) return existing;
        return item;
    }

    /**
     * Without a matching template the activity is one-off; a template lacking an active flag
     * counts as active.
     */
    static boolean repeats(JSONObject root, JSONObject activity) throws Exception {
        for (JSONObject template : StudyData.items(study(root), "dailyTemplates"))
            if (template.optString("id").equals(activity.optString("templateId")))
                return template.optBoolean("active", true);
        return false;
    }

    /**
     * Undoing completion clears completedOn, which history and the to-do view read.
     */
    static void complete(JSONObject activity, boolean done, String today) throws Exception {
        activity.put("completed", done).put("completedOn", done ? today : "");
    }

    /**
     * Cancels this activity and deactivates its template; for classes it also cancels every
     * unfinished occurrence of that template dated from StudyData.today() on, including that day.
     */
    static void cancel(JSONObject root, JSONObject activity) throws Exception {
        activity.put("cancelled", true);
        String templateId = activity.optString("templateId");
        for (JSONObject template : StudyData.items(study(root), "dailyTemplates"))
            if (template.optString("id").equals(templateId)) template.put("active", false);
        if (activity.optString("kind").endsWith("class") && !templateId.isEmpty())
            for (JSONObject existing : activities(root))
                if (existing.optString("templateId").equals(templateId)
                        && !existing.optBoolean("completed")
                        && existing.optString("date").compareTo(StudyData.today()) >= 0)
                    existing.put("cancelled", true);
    }

    /**
     * An empty kind selects every kind; cancelled items are always left out.
     */
    static List<JSONObject> today(JSONObject root, String date, String kind) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject item : activities(root)) {
            if (item.optBoolean("cancelled") || (!kind.isEmpty() && !item.optString("kind").equals(kind))) continue;
            // To-dos carry forward: one dated on or before this day stays listed until completed,
            // and one completed on this day still shows that day.
            boolean overdue = item.optString("kind").equals(TODO)
                    && item.optString("date").compareTo(date) <= 0
                    && (!item.optBoolean("completed") || item.optString("completedOn").equals(date));
            if (item.optString("date").equals(date) || overdue) out.add(item);
        }
        // Open items come before completed ones, since false sorts before true, then by time text,
        // where an empty time sorts first.
        out.sort(java.util.Comparator
                .comparing((JSONObject item) -> item.optBoolean("completed"))
                .thenComparing(item -> item.optString("time")));
        return out;
    }

    /**
     * Finds the item running at the given moment among root sessions and activities.
     */
    static JSONObject current(JSONObject root, LocalDateTime now) throws Exception {
        List<JSONObject> candidates = new ArrayList<>(StudyData.items(root, "sessions"));
        candidates.addAll(activities(root));
        JSONObject best = null;
        LocalDateTime bestStart = null;
        for (JSONObject item : candidates) {
            if (item.optBoolean("completed") || item.optBoolean("cancelled")
                    || item.optString("time").isEmpty()) continue;
            // Items whose date or time cannot be parsed are skipped rather than failing the
            // search.
            try {
                LocalDateTime start = LocalDateTime.parse(item.getString("date")
                        + "T" + item.getString("time"));
                // The window includes the start and excludes the end: with time 09:00 and duration
                // 60, 09:59 matches and 10:00 does not. A missing duration reads as 0, giving an
                // empty window.
                if (now.isBefore(start) || !now.isBefore(start.plusMinutes(item.optInt("duration"))))
                    continue;
                // When windows overlap, the one that started latest wins.
                if (bestStart == null || start.isAfter(bestStart)) { best = item; bestStart = start; }
            } catch (Exception ignored) { }
        }
        return best;
    }

    /**
     * Copies each plan item that still points to a known topic into work history, named from that
     * topic. Returns false when no plan date is set.
     */
    static boolean archivePlan(JSONObject root) throws Exception {
        JSONObject study = study(root);
        String date = study.optString("planDate");
        if (date.isEmpty()) return false;
        boolean changed = false;
        for (JSONObject item : StudyData.items(study, "plan")) {
            JSONObject topic = StudyData.topic(root, item.optString("topicId"));
            if (topic == null) continue;
            // The id joins plan date, topic and kind, so archiving the same plan again replaces
            // its earlier entries instead of adding copies, and upsert reports a change only when
            // content differs.
            changed |= upsert(study, "workHistory", new JSONObject()
                    .put("id", "plan:" + date + ":" + item.optString("topicId")
                            + ":" + item.optString("kind"))
                    .put("date", date).put("time", "")
                    .put("name", topic.optString("name"))
                    .put("subject", topic.optString("subject"))
                    .put("kind", item.optString("kind", "Study"))
                    .put("duration", item.optInt("minutes"))
                    .put("completed", item.optBoolean("done")));
        }
        return changed;
    }

    /**
     * Session copies get ids prefixed "session:", the same key history uses for live sessions, so
     * the two collapse there.
     */
    static boolean archiveSessions(JSONObject root) throws Exception {
        boolean changed = false;
        for (JSONObject item : StudyData.items(root, "sessions")) {
            JSONObject copy = StudyData.copy(item).put("id", "session:" + item.optString("id"))
                    .put("kind", item.optString("type", "Study"));
            changed |= upsert(study(root), "workHistory", copy);
        }
        return changed;
    }

    static boolean captureFocus(JSONObject root, FocusTimerState timer) throws Exception {
        // Only a completed timer with a recorded start is captured.
        if (!timer.status.equals("completed") || timer.startedWall == 0L) return false;
        // The wall-clock start in milliseconds is read in the fixed Asia/Kolkata zone, and seconds
        // are dropped from the stored time.
        ZonedDateTime start = Instant.ofEpochMilli(timer.startedWall)
                .atZone(ZoneId.of("Asia/Kolkata"));
        // Duration in minutes uses integer division, so 1,530,000 ms gives 25; the start-and-block
        // id makes repeated captures update one entry.
        return upsert(study(root), "workHistory", new JSONObject()
                .put("id", "focus:" + timer.startedWall + ":" + timer.blockId)
                .put("date", start.toLocalDate().toString())
                .put("time", start.toLocalTime().withSecond(0).withNano(0).toString())
                .put("name", timer.title).put("subject", timer.subject)
                .put("group", timer.group).put("kind", "Focus session")
                .put("duration", timer.total / 60000L).put("completed", true));
    }

    static List<JSONObject> history(JSONObject root) throws Exception {
        LinkedHashMap<String, JSONObject> acc = new LinkedHashMap<>();
        for (JSONObject item : StudyData.items(study(root), "workHistory"))
            acc.put(item.optString("id"), StudyData.copy(item));
        // Later sources overwrite earlier ones under the same key, so a live session replaces its
        // archived "session:" copy from work history.
        for (JSONObject item : StudyData.items(root, "sessions")) {
            JSONObject copy = StudyData.copy(item).put("kind", item.optString("type", "Study"));
            acc.put("session:" + item.optString("id"), copy);
        }
        for (JSONObject item : activities(root)) {
            JSONObject copy = StudyData.copy(item);
            // A completed to-do is listed on the day it was finished rather than its planned date.
            if (item.optString("kind").equals(TODO) && item.optBoolean("completed")
                    && !item.optString("completedOn").isEmpty())
                copy.put("date", item.optString("completedOn"));
            acc.put("activity:" + item.optString("id"), copy);
        }
        for (JSONObject item : StudyData.items(study(root), "revisionHistory"))
            acc.put("revision:" + item.optString("id"), StudyData.copy(item));
        List<JSONObject> out = new ArrayList<>(acc.values());
        // Newest date first; within a day times ascend, and entries without a time are compared as
        // 99:99 and so come last.
        out.sort(java.util.Comparator.comparing((JSONObject item) -> item.optString("date"))
                .reversed().thenComparing(item -> item.optString("time").isEmpty()
                        ? "99:99" : item.optString("time")));
        return out;
    }

    /**
     * Matches on id: an entry whose JSON text differs is replaced at its position, an unknown id
     * is appended, and true means the array changed. Items are stored as copies.
     */
    private static boolean upsert(JSONObject root, String key, JSONObject item) throws Exception {
        JSONArray array = StudyData.array(root, key);
        for (int i = 0; i < array.length(); i++) {
            JSONObject existing = array.optJSONObject(i);
            if (existing != null && existing.optString("id").equals(item.optString("id"))) {
                // An identical entry is left in place and reported as unchanged.
                if (existing.toString().equals(item.toString())) return false;
                array.put(i, StudyData.copy(item));
                return true;
            }
        }
        array.put(StudyData.copy(item)); return true;
    }
}
