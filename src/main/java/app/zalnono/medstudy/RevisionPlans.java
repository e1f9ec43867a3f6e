/*
 * Keeps spaced-revision plans and a revision history inside the "study" object of a JSON root,
 * reaching their arrays through StudyData. save checks its input and then either creates a plan
 * with a random id, appended to revisionPlans, or edits the plan it is given. When a revision date
 * is recorded, save and review both append an entry to revisionHistory through log. due, lastLabel
 * and nextLabel compare a plan with today's ISO date string to decide and describe its schedule.
 */
package app.zalnono.medstudy;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class RevisionPlans {
  static List<JSONObject> items(JSONObject root) throws Exception {
    return StudyData.items(StudyData.object(root, "study"), "revisionPlans");
  }

  /**
   * A non-blank days-ago value overrides the manual date. For example, "3" gives the date three
   * days before today. A blank value keeps the manual date, which may be empty to mean not
   * recorded.
   */
  static String lastDate(String manual, String daysAgo, String today) throws Exception {
    LocalDate now = LocalDate.parse(today);
    String result = manual;
    String entered = daysAgo.trim();
    if (!entered.isEmpty()) {
      int days;
      try {
        days = Integer.parseInt(entered);
      } catch (Exception failed) {
        throw new Exception("Enter a whole number of days ago.");
      }
      if (days < 0 || days > 36500) throw new Exception("Enter 0 to 36500 days ago.");
      result = now.minusDays(days).toString();
    }
    // A future date is rejected whether it was typed in or computed from days ago.
    if (!result.isEmpty() && LocalDate.parse(result).isAfter(now))
      throw new Exception("Last revised must be today or an earlier date.");
    return result;
  }

  static JSONObject save(JSONObject root, JSONObject existing, boolean allowIdentity,
      String name, String subject, int interval, String lastDate, String dueDate, String today)
      throws Exception {
    String title = name.trim();
    String category = subject.trim();
    if (title.isEmpty() || title.length() > 2000)
      throw new Exception("Enter a revision topic or group.");
    if (category.length() > 200) throw new Exception("Keep the subject under 200 characters.");
    if (interval < 1 || interval > 365)
      throw new Exception("Choose a revision interval of 1 to 365 days.");
    // Passing an empty days-ago string only checks that the given date parses and is not after
    // today.
    String last = lastDate(lastDate, "", today);
    LocalDate due = LocalDate.parse(dueDate);
    if (!last.isEmpty() && due.isBefore(LocalDate.parse(last)))
      throw new Exception("Next revision must be on or after the last revised date.");
    // An existing plan is changed in place, so every holder of that object sees the update. A new
    // plan is marked manualRevision.
    JSONObject plan = existing != null ? existing
        : new JSONObject().put("id", UUID.randomUUID().toString()).put("manualRevision", true);
    // This is read before the update, so a history entry is written only when the last revised
    // date actually changes.
    String previousLast = plan.optString("lastRevised");
    // When allowIdentity is false, the stored name and subject stay as they are, although the
    // inputs were still validated above.
    if (allowIdentity) plan.put("name", title).put("subject", category);
    plan.put("revisionIntervalDays", interval).put("lastRevised", last)
        .put("revisionDue", dueDate).put("needsRevision", false);
    // A recorded date counts as at least one revision. An existing count above zero is left
    // unchanged.
    if (!last.isEmpty() && plan.optInt("revisionCount") == 0) plan.put("revisionCount", 1);
    if (existing == null) StudyData.array(StudyData.object(root, "study"), "revisionPlans").put(plan);
    if (!last.isEmpty() && !last.equals(previousLast)) log(root, plan, last);
    return plan;
  }

  static void review(JSONObject root, JSONObject plan, String date) throws Exception {
    // The next due date is the review date plus the interval, which is 7 days if none is stored.
    // For example, an interval of 14 sets the due date two weeks after the review.
    plan.put("lastRevised", date)
        .put("revisionDue", LocalDate.parse(date).plusDays(plan.optInt("revisionIntervalDays", 7)).toString())
        .put("revisionCount", plan.optInt("revisionCount") + 1).put("needsRevision", false);
    log(root, plan, date);
  }

  static void log(JSONObject root, JSONObject plan, String date) throws Exception {
    StudyData.array(StudyData.object(root, "study"), "revisionHistory").put(new JSONObject()
        .put("id", UUID.randomUUID().toString()).put("revisionId", plan.optString("id"))
        .put("name", plan.optString("name")).put("subject", plan.optString("subject"))
        .put("date", date).put("kind", "Revision").put("completed", true));
  }

  static void remove(JSONObject root, JSONObject plan) throws Exception {
    JSONArray revisions = StudyData.array(StudyData.object(root, "study"), "revisionPlans");
    for (int i = 0; i < revisions.length(); i++) {
      // Plans are matched by id, and only the first match is removed.
      if (revisions.getJSONObject(i).optString("id").equals(plan.optString("id"))) {
        revisions.remove(i);
        return;
      }
    }
  }

  static boolean due(JSONObject plan, String today) {
    // && binds tighter than ||, so either the flag alone or a non-empty due date on or before
    // today makes a plan due. The string comparison follows date order only for ISO yyyy-MM-dd
    // values.
    return plan.optBoolean("needsRevision") || !plan.optString("revisionDue").isEmpty()
        && plan.optString("revisionDue").compareTo(today) <= 0;
  }

  static String lastLabel(JSONObject plan, String today) {
    String value = plan.optString("lastRevised");
    if (value.isEmpty()) return "Last revised: not recorded";
    try {
      LocalDate date = LocalDate.parse(value);
      long days = ChronoUnit.DAYS.between(date, LocalDate.parse(today));
      return "Last revised " + date.format(DateTimeFormatter.ofPattern("d MMM uuuu",
          Locale.getDefault())) + " · " + (days == 0 ? "today" : days == 1 ? "1 day ago" : days + " days ago");
    } catch (Exception failed) {
      return "Last revised: not recorded";
    }
  }

  static String nextLabel(JSONObject plan, String today) {
    try {
      // A positive count means the due date is still ahead. For example, a due date two days
      // before today gives -2, shown as "Overdue by 2 days", while -1 uses the singular "day".
      long days = ChronoUnit.DAYS.between(LocalDate.parse(today), LocalDate.parse(plan.getString("revisionDue")));
      if (days == 0) return "Due today";
      return days < 0 ? "Overdue by " + (-days) + " day" + (days == -1 ? "" : "s")
          : "Revise in " + days + " day" + (days == 1 ? "" : "s");
    } catch (Exception failed) {
      return "No next revision date";
    }
  }
}
