/*
 * Keeps recently used study entries in the root's "study" object under "recentEntries" and turns
 * them, together with past records, into suggestions. Entries are grouped into sections derived
 * from their kind or type, and two entries count as the same when their keys match: the section,
 * the kind and the normalised name, subject, topic group and provider. remember replaces a
 * matching entry with a stripped copy stamped with a usedAt larger than any before. suggestions
 * lists recent entries newest first and then history from work history, sessions and daily
 * activities, drops repeated keys and filters by a search term; values and applyPlan build on this
 * for field choices and for copying a plan into a target.
 */
package app.zalnono.medstudy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class RecentEntries {
    static String section(JSONObject value) {
        // "kind" takes precedence over "type", and an entry with neither falls into "Plan"; e.g.
        // "Lab class" becomes "Classes".
        String type = value.optString("kind", value.optString("type", "Study"));
        if (type.endsWith("class") || type.equals("Class"))
            return "Classes";
        if (type.equals("Daily activity"))
            return "Daily work";
        if (type.equals("To-do"))
            return "To-do";
        return "Plan";
    }

    static String key(JSONObject value) {
        // Because each field is cleaned, " Anatomy  Notes" and "anatomy notes" give the same key.
        return String.join("|", section(value),
                clean(value.optString("kind", value.optString("type", "Study"))),
                clean(value.optString("name")), clean(value.optString("subject")),
                clean(value.optString("topicGroup")), clean(value.optString("provider")));
    }

    private static String clean(String value) {
        return value.trim().replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    static void remember(JSONObject root, JSONObject value) throws Exception {
        // Entries without a name are never remembered.
        if (value.optString("name").trim().isEmpty())
            return;
        JSONObject study = StudyData.object(root, "study");
        JSONObject copy = StudyData.copy(value);
        String section = section(copy);
        String sourceId = value.optString("id");
        long usedAt = System.currentTimeMillis();
        JSONArray next = new JSONArray();
        for (JSONObject existing : StudyData.items(study, "recentEntries")) {
            // The stamp ends up above every stored one, so the new entry sorts first even if the
            // clock is behind or two calls share a millisecond: with a stored 1000 and a clock of
            // 990 it becomes 1001.
            usedAt = Math.max(usedAt, existing.optLong("usedAt") + 1);
            // An existing entry is dropped when it has the same key, or when it is in the same
            // section and has the same non-empty source id.
            if (!key(existing).equals(key(copy))
                    && (!section(existing).equals(section) || sourceId.isEmpty()
                    || !existing.optString("sourceId").equals(sourceId)))
                next.put(existing);
        }
        // The stored copy loses its id, scheduling, completion and template fields; the original
        // id is kept as sourceId instead.
        for (String name : new String[] { "id", "date", "time", "completed", "completedOn",
                "cancelled", "templateId", "active", "startDate" })
            copy.remove(name);
        copy.put("sourceId", sourceId).put("usedAt", usedAt);
        next.put(copy);
        study.put("recentEntries", next);
    }

    static List<JSONObject> suggestions(JSONObject root, String section, String type,
            String term, String exceptId) throws Exception {
        List<JSONObject> source = new ArrayList<>();
        JSONObject study = StudyData.object(root, "study");
        source.addAll(StudyData.items(study, "workHistory"));
        source.addAll(StudyData.items(root, "sessions"));
        source.addAll(StudyData.items(study, "dailyActivities"));
        LinkedHashMap<String, JSONObject> allHistory = new LinkedHashMap<>();
        for (JSONObject item : source) {
            if (!eligible(item, section, type, exceptId))
                continue;
            // Removing before putting moves a repeated key to the end, so the last copy in source
            // order wins; with keys A, B, A the map order is B, A, and after the reverse below A
            // comes first.
            allHistory.remove(key(item));
            allHistory.put(key(item), StudyData.copy(item));
        }
        List<JSONObject> history = new ArrayList<>(allHistory.values());
        Collections.reverse(history);
        List<JSONObject> recent = StudyData.items(study, "recentEntries");
        recent.sort(Comparator.comparingLong(
                (JSONObject item) -> item.optLong("usedAt")).reversed());
        List<JSONObject> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Recent entries are scanned before history, and the seen set keeps only the first
        // occurrence of each key, so a remembered entry hides history entries with the same key.
        for (List<JSONObject> group : Arrays.asList(recent, history)) {
            for (JSONObject item : group) {
                if (!eligible(item, section, type, exceptId) || !seen.add(key(item)))
                    continue;
                String searchable = clean(item.optString("name") + " "
                        + item.optString("subject") + " "
                        + item.optString("topicGroup") + " "
                        + item.optString("provider"));
                // An empty term matches every entry, since every string contains the empty string.
                if (searchable.contains(clean(term)))
                    result.add(StudyData.copy(item));
            }
        }
        return result;
    }

    private static boolean eligible(JSONObject item, String section, String type, String exceptId) {
        return !item.optString("name").trim().isEmpty()
                && !item.optBoolean("cancelled")
                && section(item).equals(section)
                && (type.isEmpty() || item.optString("kind").equals(type))
                && (exceptId.isEmpty() || (!exceptId.equals(item.optString("sourceId",
                item.optString("id"))) && !item.optString("id").equals("session:" + exceptId)));
    }

    /**
     * Returns the distinct non-empty values of one field across all Plan suggestions, in
     * suggestion order, optionally narrowed to an exact subject and topic group; any failure
     * yields an empty list.
     */
    static List<String> values(JSONObject root, String field, String subject, String topicGroup) {
        try {
            LinkedHashSet<String> found = new LinkedHashSet<>();
            for (JSONObject item : suggestions(root, "Plan", "", "", "")) {
                if ((!subject.isEmpty() && !item.optString("subject").equals(subject))
                        || (!topicGroup.isEmpty() && !item.optString("topicGroup").equals(topicGroup)))
                    continue;
                String value = item.optString(field);
                if (!value.isEmpty())
                    found.add(value);
            }
            return new ArrayList<>(found);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    static void applyPlan(JSONObject root, JSONObject target, JSONObject plan) throws Exception {
        for (String key : new String[] { "name", "subject", "topicGroup", "type" })
            target.put(key, plan.optString(key, key.equals("type") ? "Study" : ""));
        // Uses focusMinutes, else duration, else 25, limited to 5 to 720 minutes, e.g. 3 becomes 5
        // and 900 becomes 720.
        int focus = Math.max(5, Math.min(720,
                plan.optInt("focusMinutes", plan.optInt("duration", 25))));
        target.put("focusMinutes", focus).put("duration", focus);
        JSONArray topics = new JSONArray();
        JSONArray source = plan.optJSONArray("topicIds");
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject topic = StudyData.topic(root, source.optString(i));
                // The subject was already copied from the plan above, so only topics that exist
                // and share the plan's subject are kept.
                if (topic != null && topic.optString("subject").equals(target.optString("subject")))
                    topics.put(topic.optString("id"));
            }
        }
        target.put("topicIds", topics);
    }
}
