/*
 * Plans, saves and removes study blocks in the JSON state. nextBlock proposes a one-hour block
 * after today's saved blocks and the open drafts. saveInline runs one draft through merge and
 * either writes it into sessions or keeps it in inlineDrafts with the error. merge is the
 * validation step: it copies and checks entries and returns a new sessions array, assigning
 * nothing to state itself.
 */
package app.zalnono.medstudy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Timetable {
    static JSONObject nextBlock(JSONObject state, List<JSONObject> drafts, LocalDateTime now) throws Exception {
        Set<String> draftIds = new HashSet<>();
        for (JSONObject draft : drafts) draftIds.add(draft.optString("id"));
        LocalDateTime latest = now;
        // Start after the latest saved block of today or one still running, then after the drafts.
        for (JSONObject session : StudyData.items(state, "sessions")) {
            // A session being edited as a draft is judged by its draft version below, not by its
            // saved copy.
            if (draftIds.contains(session.optString("id"))) continue;
            LocalDateTime start = LocalDateTime.parse(session.getString("date") + "T" + session.getString("time"));
            LocalDateTime end = start.plusMinutes(session.optInt("duration", 60));
            // A saved block counts if it is dated today or spans now. For example, at 00:10 a
            // 60-minute block from yesterday at 23:30 pushes the start to 00:30.
            if ((start.toLocalDate().equals(now.toLocalDate()) || (start.isBefore(now) && end.isAfter(now))) && end.isAfter(latest))
                latest = end;
        }
        // Drafts count whatever their date, so the proposal always starts no earlier than the
        // latest draft end.
        for (JSONObject draft : drafts) {
            LocalDateTime end = LocalDateTime.parse(draft.getString("date") + "T" + draft.getString("time"))
                    .plusMinutes(draft.optInt("duration", 60));
            if (end.isAfter(latest)) latest = end;
        }
        // Seconds are dropped so the time stays HH:mm. The subject follows the last draft and
        // falls back to Anatomy.
        return new JSONObject().put("id", UUID.randomUUID().toString())
                .put("date", latest.toLocalDate().toString())
                .put("time", latest.toLocalTime().withSecond(0).withNano(0).toString())
                .put("duration", 60)
                .put("subject", drafts.isEmpty() ? "Anatomy" : drafts.get(drafts.size() - 1).optString("subject", "Anatomy"))
                .put("name", "").put("type", "Study").put("plannerBlock", true)
                .put("completed", false).put("topicIds", new JSONArray());
    }

    static void removeInline(JSONObject state, String id) throws Exception {
        JSONArray sessions = new JSONArray(), drafts = new JSONArray();
        for (JSONObject session : StudyData.items(state, "sessions"))
            if (!session.optString("id").equals(id)) sessions.put(session);
        JSONObject study = StudyData.object(state, "study");
        for (JSONObject draft : StudyData.items(study, "inlineDrafts"))
            if (!draft.optString("id").equals(id)) drafts.put(draft);
        // Both arrays are rebuilt without the id, so an id found in either list is removed from
        // both.
        state.put("sessions", sessions);
        study.put("inlineDrafts", drafts);
    }

    static String saveInline(JSONObject state, JSONObject draft) throws Exception {
        JSONObject study = StudyData.object(state, "study");
        JSONArray drafts = new JSONArray();
        for (JSONObject item : StudyData.items(study, "inlineDrafts"))
            if (!item.optString("id").equals(draft.optString("id"))) drafts.put(StudyData.copy(item));
        String message;
        try {
            // merge throws before anything is assigned, so on failure sessions stays unchanged and
            // the draft is kept with the error text after "Draft · ".
            state.put("sessions", merge(state, List.of(draft), StudyData.today()));
            RecentEntries.remember(state, draft);
            message = "Saved";
        } catch (Exception exception) {
            drafts.put(StudyData.copy(draft));
            message = "Draft · " + exception.getMessage();
        }
        study.put("inlineDrafts", drafts);
        return message;
    }

    static JSONArray merge(JSONObject state, List<JSONObject> entries, String today) throws Exception {
        if (entries.isEmpty()) throw new Exception("Add at least one study block.");
        Set<String> ids = new HashSet<>();
        for (JSONObject entry : entries) {
            // IDs must be non-empty and unique within the batch. Two entries with the same id fail
            // the whole batch.
            if (entry.optString("id").isEmpty() || !ids.add(entry.getString("id")))
                throw new Exception("Each block needs its own ID.");
        }
        JSONArray existing = new JSONArray();
        for (JSONObject session : StudyData.items(state, "sessions"))
            if (!ids.contains(session.optString("id"))) existing.put(StudyData.copy(session));
        for (JSONObject raw : entries) {
            JSONObject entry = StudyData.copy(raw);
            String name = entry.optString("name").trim(), subject = entry.optString("subject").trim();
            if (name.isEmpty() || name.length() > 2000)
                throw new Exception("Choose a topic or name the activity for every block.");
            if (subject.isEmpty() || subject.length() > 200)
                throw new Exception("Choose a subject of up to 200 characters.");
            if (entry.optString("topicGroup").length() > 200)
                throw new Exception("Use a topic group of up to 200 characters.");
            // Parsing rejects malformed dates and times and normalises the date, so the lexical
            // comparison with today reliably rejects past days.
            String date = LocalDate.parse(entry.getString("date")).toString();
            LocalTime.parse(entry.getString("time"));
            if (date.compareTo(today) < 0) throw new Exception("Study blocks cannot be saved for a past date.");
            int duration = entry.optInt("duration");
            if (duration < 5 || duration > 720) throw new Exception("Each block must last 5 minutes to 12 hours.");
            // existing holds the saved sessions plus entries already accepted here, so later
            // entries in one batch are checked against earlier ones too.
            if (StudyData.overlap(existing, date, entry.getString("time"), duration, ""))
                throw new Exception("“" + name + "” overlaps another block. Adjust its start or end time.");
            // Every linked topic must exist and share the block's trimmed subject. An empty
            // topicIds array passes, while a missing one makes getJSONArray throw.
            for (int i = 0; i < entry.getJSONArray("topicIds").length(); i++) {
                JSONObject topic = StudyData.topic(state, entry.getJSONArray("topicIds").getString(i));
                if (topic == null || !topic.optString("subject").equals(subject))
                    throw new Exception("Choose a topic from this block's subject again.");
            }
            entry.put("name", name).put("subject", subject);
            existing.put(entry);
        }
        return existing;
    }
}
