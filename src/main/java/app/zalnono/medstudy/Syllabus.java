/*
 * Renames syllabus subtopics and topic groups inside a JSON study state, then carries each new
 * name over to blocks that have not happened yet. Both rename paths first trim and length-check
 * the input through name. Each then rejects a case-insensitive clash within the same subject, and
 * for subtopics also within the same unit. Only after that does it rewrite topics, group records,
 * pending sessions and inline drafts in place.
 */
package app.zalnono.medstudy;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Syllabus {
    /**
     * Trims the value and accepts 1 to 160 characters, so a whitespace-only value fails with the
     * user-facing message.
     */
    static String name(String value) throws Exception {
        String result = value.trim();
        if (result.isEmpty() || result.length() > 160) throw new Exception("Enter a name of up to 160 characters.");
        return result;
    }

    static void renameTopic(JSONObject state, JSONObject topic, String value) throws Exception {
        String newName = name(value), oldName = topic.optString("name");
        // The clash check runs before the no-change return and skips the topic itself by identity.
        // A sibling differing only in case, such as "heart" against "Heart", is still rejected.
        for (JSONObject other : StudyData.items(state, "topics"))
            if (other != topic && other.optString("subject").equals(topic.optString("subject")) &&
                    other.optString("unit").equals(topic.optString("unit")) && other.optString("name").equalsIgnoreCase(newName))
                throw new Exception("This subtopic name already exists.");
        if (newName.equals(oldName)) return;
        topic.put("name", newName);
        // Only pending blocks linked to this topic by id, and still carrying the old name, are
        // retitled. A block the user renamed by hand keeps its own name.
        for (JSONObject block : pendingBlocks(state))
            if (pending(block) && linked(block, topic.optString("id")) && block.optString("name").equals(oldName))
                block.put("name", newName);
    }

    static String renameGroup(JSONObject state, String subject, String oldName, String value) throws Exception {
        String newName = name(value);
        // Only an exact match returns early. A case-only change such as "cardio" to "Cardio"
        // proceeds and passes the checks below, because they skip entries equal to oldName.
        if (newName.equals(oldName)) return newName;
        JSONObject study = StudyData.object(state, "study");
        for (JSONObject other : StudyData.items(state, "topics"))
            if (other.optString("subject").equals(subject) && !other.optString("unit").equals(oldName) &&
                    other.optString("unit").equalsIgnoreCase(newName)) throw new Exception("This topic name already exists.");
        for (JSONObject other : StudyData.items(study, "topicGroups"))
            if (other.optString("subject").equals(subject) && !other.optString("name").equals(oldName) &&
                    other.optString("name").equalsIgnoreCase(newName)) throw new Exception("This topic name already exists.");
        for (JSONObject topic : StudyData.items(state, "topics"))
            if (topic.optString("subject").equals(subject) && topic.optString("unit").equals(oldName)) topic.put("unit", newName);
        // A group can exist only as the unit value on topics. If no stored group record matched,
        // one is created under the new name so the group is recorded.
        boolean exists = false;
        for (JSONObject group : StudyData.items(study, "topicGroups"))
            if (group.optString("subject").equals(subject) && group.optString("name").equals(oldName)) {
                group.put("name", newName);
                exists = true;
            }
        if (!exists)
            StudyData.array(study, "topicGroups").put(new JSONObject().put("id", UUID.randomUUID().toString())
                    .put("name", newName).put("subject", subject));
        for (JSONObject block : pendingBlocks(state))
            if (pending(block) && block.optString("subject").equals(subject) && block.optString("topicGroup").equals(oldName))
                block.put("topicGroup", newName);
        return newName;
    }

    /**
     * Saved sessions come first, then inline drafts. This relies on items returning a list that
     * accepts addAll.
     */
    private static List<JSONObject> pendingBlocks(JSONObject state) throws Exception {
        List<JSONObject> out = StudyData.items(state, "sessions");
        out.addAll(StudyData.items(StudyData.object(state, "study"), "inlineDrafts"));
        return out;
    }

    private static boolean pending(JSONObject block) {
        // A block is pending when none of its cancelled, completed or done flags is set and its
        // date string sorts on or after today. That string comparison orders yyyy-MM-dd values
        // correctly, so a block from earlier today still counts.
        return !block.optBoolean("cancelled") && !block.optBoolean("completed") && !block.optBoolean("done") &&
                block.optString("date").compareTo(StudyData.today()) >= 0;
    }

    private static boolean linked(JSONObject block, String topicId) {
        JSONArray ids = block.optJSONArray("topicIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) if (ids.optString(i).equals(topicId)) return true;
        return false;
    }
}
