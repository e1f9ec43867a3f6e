/*
 * Static helpers over a JSON workspace holding topics, books, notes, exams and a study section.
 * Dates are stored as ISO strings taken in the Asia/Kolkata zone, so plain string comparison
 * orders them chronologically. Status changes and reviews keep the revision fields that due()
 * reads. buildPlan combines due(), exam matching through belongs() and a numeric score to fill one
 * day's plan within a minute budget. Other helpers create nested objects on demand, detect time
 * overlaps, rebuild chapter lists and check the workspace's shape and size.
 */
package app.zalnono.medstudy;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StudyData {
	static final String[] SUBJECTS={"Anatomy","Physiology","Biochemistry"};
	static final String[] EXAM_TYPES={"Written","Practical","Viva","OSPE / OSCE","Internal assessment","University exam","Other"};
	/**
	 * Gives yyyy-MM-dd, so compareTo against another such string compares dates.
	 */
	static String today(){return LocalDate.now(ZoneId.of("Asia/Kolkata")).toString();}
	/**
	 * Truncated to the minute, giving "HH:mm", e.g. "09:05", because LocalTime.toString omits zero
	 * seconds.
	 */
	static String nowTime(){return java.time.LocalTime.now(ZoneId.of("Asia/Kolkata")).withSecond(0).withNano(0).toString();}
	/**
	 * Creates the object when the key is missing; a value of another type under the key is
	 * replaced, since optJSONObject returns null for it.
	 */
	static JSONObject object(JSONObject target,String key)throws JSONException{JSONObject value=target.optJSONObject(key);if(value==null){value=new JSONObject();target.put(key,value);}return value;}
	static JSONArray array(JSONObject target,String key)throws JSONException{JSONArray value=target.optJSONArray(key);if(value==null){value=new JSONArray();target.put(key,value);}return value;}
	/**
	 * Entries that are not objects are skipped; a missing or non-array key gives an empty list.
	 */
	static List<JSONObject> items(JSONObject target,String key){List<JSONObject>items=new ArrayList<>();JSONArray values=target.optJSONArray(key);if(values!=null)for(int index=0;index<values.length();index++){JSONObject value=values.optJSONObject(index);if(value!=null)items.add(value);}return items;}
	static JSONObject topic(JSONObject workspace,String id){for(JSONObject topic:items(workspace,"topics"))if(topic.optString("id").equals(id))return topic;return null;}
	/**
	 * Percentage of completed items, rounded: 2 of 3 gives 66.67, which rounds to 67; an empty
	 * list gives 0.
	 */
	static int progress(List<JSONObject>current){int completed=0;for(JSONObject item:current)if(item.optString("status").equals("Completed"))completed++;if(current.isEmpty())return 0;return Math.round(completed*100f/current.size());}

	/**
	 * Only a change into Completed stamps completedOn and sets revisionDue to tomorrow, so setting
	 * Completed again keeps the existing dates. Any other status clears revisionDue and
	 * needsRevision.
	 */
	static void status(JSONObject topic,String next)throws JSONException{String previous=topic.optString("status");topic.put("status",next);if(next.equals("Completed")&&!previous.equals(next)){topic.put("completedOn",today());topic.put("revisionDue",LocalDate.parse(today()).plusDays(1).toString());topic.put("needsRevision",false);}if(!next.equals("Completed")){topic.put("revisionDue","");topic.put("needsRevision",false);}}
	/**
	 * Only completed topics can be due: either flagged by needsRevision or with a non-empty
	 * revisionDue on or before today.
	 */
	static boolean due(JSONObject topic){return topic.optString("status").equals("Completed")&&(topic.optBoolean("needsRevision")||(!topic.optString("revisionDue").isEmpty()&&topic.optString("revisionDue").compareTo(today())<=0));}
	static void review(JSONObject topic)throws JSONException{
		int count=topic.optInt("revisionCount")+1;
		topic.put("revisionCount",count);
		topic.put("lastRevised",today());
		topic.put("needsRevision",false);
		// Without a valid custom interval, the gap grows with the revision count, up to 30 days.
		int days=topic.optInt("revisionIntervalDays");
		// count is at least 1 here, so the first review schedules 3 days, the second 7, the third
		// 14, and the fourth and later 30.
		if(days<1||days>365){int[] interval={1,3,7,14,30};days=interval[Math.min(count,4)];}
		topic.put("revisionDue",LocalDate.parse(today()).plusDays(days).toString());
	}
	/**
	 * A missing subject means "All subjects". Any scope other than "selected" accepts every topic
	 * that passes the subject check. With "selected", the topic id must appear in topicIds, and a
	 * missing topicIds array rejects every topic.
	 */
	static boolean belongs(JSONObject topic,JSONObject filter){if(!filter.optString("subject","All subjects").equals("All subjects")&&!topic.optString("subject").equals(filter.optString("subject")))return false;if(!filter.optString("scope","all").equals("selected"))return true;JSONArray ids=filter.optJSONArray("topicIds");if(ids!=null)for(int i=0;i<ids.length();i++)if(topic.optString("id").equals(ids.optString(i)))return true;return false;}

	/** Builds today's plan: keeps finished items, then fills the remaining minutes with the highest-scoring topics. */
	static void buildPlan(JSONObject workspace,double dailyHours)throws Exception{buildPlan(workspace,dailyHours,"All subjects","Balanced");}
	/**
	 * The budget is rounded minutes, e.g. 2.5 hours gives 150. If the saved plan is today's, its
	 * done items whose topic still exists are kept and their minutes deducted. Candidates are the
	 * topics that are not completed, plus due revisions, limited to the subject and sorted by
	 * planScore, highest first. A revision takes half the topic minutes with a floor of 10, so 15
	 * becomes 10. A topic that does not fit is skipped, but later, smaller ones may still fit. The
	 * old plan is archived before being replaced.
	 */
	static void buildPlan(JSONObject workspace,double dailyHours,String subject,String focus)throws Exception{if(!Double.isFinite(dailyHours)||dailyHours<.5||dailyHours>16)throw new Exception("Choose 0.5 to 16 daily hours.");JSONObject study=object(workspace,"study");JSONArray plan=new JSONArray();Set<String>seen=new HashSet<>();int availableMinutes=(int)Math.round(dailyHours*60);if(study.optString("planDate").equals(today())){for(JSONObject saved:items(study,"plan")){if(!saved.optBoolean("done")||topic(workspace,saved.optString("topicId"))==null)continue;plan.put(saved);seen.add(saved.optString("topicId")+"|"+saved.optString("kind"));availableMinutes-=saved.optInt("minutes");}}List<JSONObject>exams=items(workspace,"exams");exams.removeIf(exam->exam.optString("date").compareTo(today())<0);exams.sort(java.util.Comparator.comparing(exam->exam.optString("date")));JSONObject nextExam=exams.isEmpty()?null:exams.get(0);List<JSONObject>candidates=items(workspace,"topics");candidates.removeIf(topic->topic.optString("status").equals("Completed")&&!due(topic));candidates.removeIf(topic->!subject.equals("All subjects")&&!topic.optString("subject").equals(subject));JSONObject examContext=nextExam;candidates.sort((a,b)->Integer.compare(planScore(b,examContext,focus),planScore(a,examContext,focus)));for(JSONObject topic:candidates){boolean revision=due(topic);String kind=revision?"Revision":"Study";int minutes=revision?Math.max(10,(int)Math.round(topic.optInt("minutes",30)/2.0)):topic.optInt("minutes",30);if(minutes>availableMinutes||seen.contains(topic.optString("id")+"|"+kind))continue;plan.put(new JSONObject().put("topicId",topic.optString("id")).put("kind",kind).put("minutes",minutes).put("done",false));availableMinutes-=minutes;}DailyWork.archivePlan(workspace);study.put("planSubject",subject).put("planFocus",focus);study.put("dailyHours",dailyHours);study.put("planDate",today());study.put("plan",plan);}
	/**
	 * The base score tops out at 1910, so the 2000 focus bonus puts every focus-matching topic
	 * ahead of all others.
	 */
	private static int planScore(JSONObject topic,JSONObject nextExam,String focus){int score=score(topic,nextExam);if(focus.equals("Revision first")&&due(topic))score+=2000;if(focus.equals("Exam preparation")&&nextExam!=null&&belongs(topic,nextExam))score+=2000;if(focus.equals("New learning")&&!due(topic))score+=2000;return score;}
	/**
	 * Weights: due revision 1000, own due date reached 500, in the next exam's scope 200, high
	 * priority 100, weak confidence 70, in progress 40.
	 */
	private static int score(JSONObject topic,JSONObject nextExam){return(due(topic)?1000:0)+((!topic.optString("due").isEmpty()&&topic.optString("due").compareTo(today())<=0)?500:0)+(nextExam!=null&&belongs(topic,nextExam)?200:0)+(topic.optString("priority").equals("High")?100:0)+(topic.optString("confidence").equals("Weak")?70:0)+(topic.optString("status").equals("In progress")?40:0);}

	/**
	 * Minutes since midnight, e.g. "09:05" gives 545.
	 */
	static int minutes(String time){java.time.LocalTime value=java.time.LocalTime.parse(time);return value.getHour()*60+value.getMinute();}
	/**
	 * Wraps past midnight: "23:30" plus 60 gives "00:30".
	 */
	static String end(String time,int duration){return java.time.LocalTime.parse(time).plusMinutes(duration).toString();}
	/**
	 * Placing each start on one minute line (epoch day × 1440 + minutes) lets spans that cross
	 * midnight compare correctly. The intervals are half-open, so one item ending at 10:00 and
	 * another starting at 10:00 do not overlap. ignore excludes the item being edited.
	 */
	static boolean overlap(JSONArray items,String date,String time,int duration,String ignore){long start=LocalDate.parse(date).toEpochDay()*1440+minutes(time),end=start+duration;for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i);if(item==null||item.optString("id").equals(ignore))continue;long otherStart=LocalDate.parse(item.optString("date")).toEpochDay()*1440+minutes(item.optString("time"));if(start<otherStart+item.optInt("duration")&&otherStart<end)return true;}return false;}

	/** Rebuilds the chapter list from text lines, reusing existing chapters (in order) whose names match. */
	static JSONArray chapterIndex(JSONArray existing,String input)throws Exception{Map<String,Deque<JSONObject>>unused=new HashMap<>();if(existing!=null)for(int i=0;i<existing.length();i++){JSONObject item=existing.optJSONObject(i);if(item!=null)unused.computeIfAbsent(item.optString("name").trim(),key->new ArrayDeque<>()).add(item);}JSONArray next=new JSONArray();for(String line:input.split("\\r?\\n")){String name=line.trim();if(name.isEmpty())continue;if(name.length()>2000||next.length()>=5000)throw new Exception("The chapter index is too long.");Deque<JSONObject>matches=unused.get(name);JSONObject chapter=matches==null||matches.isEmpty()?new JSONObject().put("id",java.util.UUID.randomUUID().toString()).put("completed",false):copy(matches.removeFirst());chapter.put("name",name);next.put(chapter);}return next;}
	/**
	 * Copies through serialization, so a reused chapter put into the new array is a separate
	 * object from the one in the existing array.
	 */
	static JSONObject copy(JSONObject value)throws JSONException{return new JSONObject(value.toString());}

	/** Requires the top-level record arrays and limits the serialized workspace to 4 MB. */
	static void validate(JSONObject workspace)throws Exception{for(String key:new String[]{"topics","books","notes","exams"})if(workspace.optJSONArray(key)==null)throw new Exception("Invalid workspace: "+key);if(workspace.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length>4*1024*1024)throw new Exception("Workspace exceeds the 4 MB account limit.");}
}
