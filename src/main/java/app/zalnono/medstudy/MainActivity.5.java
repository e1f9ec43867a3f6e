package app.zalnono.medstudy;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    static final int PURPLE = Color.rgb(121, 80, 245);
    static final int INK = Color.rgb(41, 38, 61);
    static final int MUTED = Color.rgb(111, 103, 130);
    static final int TEAL = Color.rgb(12, 145, 124);
    /**
     * Lets callbacks that throw checked exceptions be written as lambdas, as openWork below is.
     */
    interface Work { void run() throws Exception; }
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private LinearLayout currentCard;
    private TextView statusLabel;

    private JSONObject user, state;
    private String subject = "Anatomy", unit = "", query = "";
    private String syncText = "Connecting…", todaySection = "Plan";
    private boolean dirty = false;
    private boolean conflict = false;
    private int scrollPosition = 0;
    private boolean inlineTouched = false;

    /**
     * Kept as one Runnable instance because removeCallbacks only cancels a pending post of that
     * same object; a fresh lambda at each call site would let several syncs pile up.
     */
    private final Runnable delayedSync = () -> sync(false);
    private void today() throws Exception {
        prepareDailyWork();
        JSONObject plan = app.zalnono.medstudy.StudyData.object(state,"study");
        // A plan dated for any other day counts as empty here, which drives the empty-state
        // message below.
        JSONArray daily = plan.optString("planDate").equals(app.zalnono.medstudy.StudyData.today())
                ? app.zalnono.medstudy.StudyData.array(plan,"plan") : new JSONArray();
        int done = 0, minutes = 0;
        for (JSONObject item : app.zalnono.medstudy.StudyData.items(plan, "plan"))
            if (plan.optString("planDate").equals(app.zalnono.medstudy.StudyData.today())) {
                if (item.optBoolean("done")) done++; else minutes += item.optInt("minutes");
            }
        int sessions = 0;
        for (JSONObject item : app.zalnono.medstudy.StudyData.items(state,"sessions")) if (item.optString("date").equals(app.zalnono.medstudy.StudyData.today()) && !item.optBoolean("completed")) sessions+=item.optInt("duration",60);
        TextView focus = text("MAKE ROOM FOR PROGRESS", 9, PURPLE, true);
        focus.setLetterSpacing(.12f); body.addView(focus);
        LinearLayout head = row(); head.addView(text("Today's plan",26,INK,true), new LinearLayout.LayoutParams(0,-2,1f));
        head.addView(iconButton("review","Open work history", () -> go("History")));
        body.addView(head);

        currentBlock();
        dailyChips(new String[]{"Plan", "Classes", "Daily work", "To-do"}, todaySection, tab -> {
            // The scroll position is reset so the new tab opens at the top.
            todaySection = tab; scrollPosition = 0; render();
        });
        if (todaySection.equals("Classes")) { classSection(); return; }
        if (todaySection.equals("Daily work")) { routineSection(); return; }
        if (todaySection.equals("To-do")) { todoSection(); return; }
        // Inline planner edits are cached right away and synced after a short delay.
        body.addView(new InlinePlanner(this, state, () -> {
            inlineTouched = true; dirty = true; cache();
            // A recorded conflict takes priority over the pending-save message.
            syncText = conflict ? "Needs attention" : "Saved · pending";
            if (statusLabel != null) statusLabel.setText(syncText);
            // Debounce: each edit cancels the pending sync and restarts the 700 ms wait, so a
            // burst of edits ends in a single sync(false) 700 ms after the last one.
            handler.removeCallbacks(delayedSync); handler.postDelayed(delayedSync, 700);
        }, () -> inlineTouched = true));
        todayOverview();
        // optBoolean defaults to false, so the setup prompt shows until setupComplete is stored as
        // true.
        if (!app.zalnono.medstudy.StudyData.object(state,"profile").optBoolean("setupComplete"))
            entry(card(""),"person",PURPLE,"Make this space yours", "Add your college, syllabus and study goal", this::setup);
        LinearLayout quick = row();
        for (String label:new String[]{"Exam","Note"}) {
            Button button=button("+ "+label,false,() -> { if(label.equals("Session")) sessionDialog(null);
                else if(label.equals("Exam")) examDialog(null); else noteDialog(null,null); });
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,dp(48),1f); p.setMargins(0,0,dp(6),0); quick.addView(button,p); }
        body.addView(quick);

        checklist: {
        section(body,"Topic checklist", "Auto-plan", this::smartPlanDay);
        {
            LinearLayout dailyPlan=card("");
            if(daily.length()==0)empty(dailyPlan,"A clear start to your day", "Use Auto-plan for suggested topics, or add your own timetable blocks above.", "check");
            // planDate is the same for every item, so a plan from another day breaks on the first
            // item and shows nothing. This matches the empty state chosen above from the same
            // check.
            for(JSONObject item:app.zalnono.medstudy.StudyData.items(plan,"plan")){if(!plan.optString("planDate").equals(app.zalnono.medstudy.StudyData.today()))break;
                JSONObject topic=app.zalnono.medstudy.StudyData.topic(state,item.optString("topicId")); if(topic==null)continue;
                checkRow(dailyPlan,topic.optString("name"),topic.optString("subject")+" · "+item.optString("kind")+" · "+item.optInt("minutes")+" min",item.optBoolean("done"),complete->{ if(complete){ if(item.optString("kind").equals("Revision"))app.zalnono.medstudy.StudyData.review(topic);else app.zalnono.medstudy.StudyData.status(topic,"Completed"); item.put("done",true);changed();}},()->topicDialog(topic),item.optBoolean("done")); }
        }
        }

        section(body,"Your subjects",null,null);
        LinearLayout shelf=card("");
        for(String name:app.zalnono.medstudy.StudyData.SUBJECTS){ List<JSONObject> all=app.zalnono.medstudy.StudyData.items(state,"topics");all.removeIf(o->!o.optString("subject").equals(name));
            int progress=app.zalnono.medstudy.StudyData.progress(all); LinearLayout row=entry(shelf,"study",subjectColor(name),name,progress+"% complete · "+quantity(all.size(),"subtopic"),()->{subject=name;unit="";query="";go("Planner");}); progress(row,progress,subjectColor(name));}
        List<JSONObject> due=new ArrayList<>(), outstanding=new ArrayList<>();
        // Outstanding means not Completed, with a due date set and earlier than today. A topic can
        // count as both due for review and outstanding.
        for(JSONObject t:app.zalnono.medstudy.StudyData.items(state,"topics")) { if(app.zalnono.medstudy.StudyData.due(t))due.add(t); if(!t.optString("status").equals("Completed")&&!t.optString("due").isEmpty()&&t.optString("due").compareTo(app.zalnono.medstudy.StudyData.today())<0) outstanding.add(t); }
        if (!due.isEmpty()||!outstanding.isEmpty()) { LinearLayout work=card(""); if(!due.isEmpty()) entry(work,"review",Color.rgb(212,124,38),quantity(due.size(),"topic")+" ready to review","Keep what you learned fresh", () -> go("Revision"));
            if (!outstanding.isEmpty()) entry(work,"calendar",Color.rgb(212,124,38),quantity(outstanding.size(),"study deadline")+" to catch up", "Choose a topic and adjust your plan", () -> { LinearLayout list=column(); for(JSONObject item:outstanding) entry(list,"study",subjectColor(item.optString("subject")),item.optString("name"),item.optString("subject")+" · "+displayDate(item.optString("due")),()->topicDialog(item)); dialog("Catch up on your topics",list,"Done",()->{}); }); }
        // Exams dated today stay in the list; only earlier dates are dropped. The rest are sorted
        // oldest first, and the line below shows at most two.
        section(body,"Next assessments","View all", () -> go("Exams")); LinearLayout upcoming=card(""); List<JSONObject> exams=app.zalnono.medstudy.StudyData.items(state,"exams"); exams.removeIf(e->e.optString("date").compareTo(app.zalnono.medstudy.StudyData.today())<0); exams.sort(Comparator.comparing(e->e.optString("date")));
        if(exams.isEmpty()) entry(upcoming,"calendar",PURPLE,"Set your next exam", "Plan around your assessment date", () -> examDialog(null)); for(JSONObject exam:exams.subList(0,Math.min(2,exams.size()))) examEntry(upcoming,exam);
    }

    private void prepareDailyWork() throws Exception {
        // Each step reports whether it changed state. The compound |= always evaluates its right
        // side, so all three archive steps run even when an earlier one already changed something.
        boolean changed = app.zalnono.medstudy.DailyWork.ensureDay(state, app.zalnono.medstudy.StudyData.today());
        changed |= app.zalnono.medstudy.DailyWork.archivePlan(state);
        changed |= app.zalnono.medstudy.DailyWork.archiveSessions(state);
        FocusTimerState timer = FocusTimerState.load(this);
        // Captures the focus timer only when it belongs to the signed-in user; with no user it is
        // never captured.
        if (user != null && timer.ownerId.equals(user.optString("id"))) changed |= app.zalnono.medstudy.DailyWork.captureFocus(state, timer);
        // The caching and delayed sync happen only when some step above reported a change, so a
        // plain redraw schedules nothing.
        if (changed) { dirty = true; cache(); handler.removeCallbacks(delayedSync); handler.postDelayed(delayedSync, 700); }
    }

    private void currentBlock() throws Exception {
        currentCard = card(""); currentCard.setPadding(dp(18), dp(16), dp(18), dp(16));
        currentCard.setBackground(studySurface(Color.WHITE, Color.rgb(238,234,255), Color.rgb(222,218,244), 22));
        drawCurrentBlock();
    }

    private void drawCurrentBlock() throws Exception {
        // Clears the card first, so redrawing replaces its content instead of appending to it.
        currentCard.removeAllViews(); FocusTimerState timer = FocusTimerState.load(this);
        // A completed timer keeps this card until it is acknowledged; the return below keeps the
        // timetable block from being drawn under it.
        if (timer.active() || (timer.status.equals("completed") && !timer.acknowledged)) {
            currentCard.addView(text(timer.active() ? "CURRENT FOCUS" : "FOCUS COMPLETE", 10, PURPLE, true));
            LinearLayout row = row(); LinearLayout labels = column();
            labels.addView(text(timer.title,16,INK,true));
            // Remaining time is read from the monotonic elapsedRealtime clock, so changing the
            // device's wall clock does not shift it.
            labels.addView(text(timer.subject + " · " + (timer.status.equals("completed") ? "Completed" : timer.status.equals("paused") ? "Paused" : FocusTimerState.clock(timer.remaining(SystemClock.elapsedRealtime()))+" remaining"),12,MUTED,false));
            row.addView(labels,new LinearLayout.LayoutParams(0,-2,1f));
            row.addView(iconButton("arrow",timer.active() ? "Open current focus timer" : "Add more focus time", () -> startActivity(new Intent(this,FocusTimerActivity.class))));
            currentCard.addView(row);
            return;
        }
        // The current block is looked up in Asia/Kolkata local time, whatever zone the device
        // uses.
        JSONObject current = app.zalnono.medstudy.DailyWork.current(state, LocalDateTime.now(ZoneId.of("Asia/Kolkata")));
        if (current == null) {
            currentCard.addView(text("CURRENT BLOCK",9,PURPLE,true)); currentCard.addView(text("Ready when you are",18,INK,true));
            note(currentCard, "Choose a block below and start your focus session.");
        } else {
            currentCard.addView(text("CURRENT BLOCK",10,PURPLE,true)); currentCard.addView(text(current.optString("name"),16,INK,true));
            currentCard.addView(text(workDetail(current),12,MUTED,false));
        }
    }

    private void todayOverview() throws Exception {
        LinearLayout panel = card("");
        for (String name : new String[]{"Classes", "Daily work", "To-do"}) {
            List<JSONObject> rows = sectionItems(name);
            long done = rows.stream().filter(o -> o.optBoolean("completed")).count();
            String icon = name.equals("Classes") ? "study" : name.equals("Daily work") ? "clock" : "check";
            int color = name.equals("Daily work") ? TEAL : PURPLE;
            // With no rows the entry invites adding them; otherwise it shows a count such as "2 /
            // 5 completed".
            entry(panel, icon, color, name, rows.isEmpty() ? "Add your "+name.toLowerCase(Locale.ROOT)
                    : done+" / "+rows.size()+" completed", () -> { todaySection = name; scrollPosition = 0; render(); });
        }
    }

    private List<JSONObject> sectionItems(String section) throws Exception {
        List<JSONObject> rows = app.zalnono.medstudy.DailyWork.today(state, app.zalnono.medstudy.StudyData.today(), "");
        // Classes keeps any kind ending in "class"; Daily work needs exactly "Daily activity"; any
        // other section name keeps only "To-do".
        rows.removeIf(o -> section.equals("Classes") ? !o.optString("kind").endsWith("class")
                : section.equals("Daily work") ? !o.optString("kind").equals("Daily activity")
                : !o.optString("kind").equals("To-do"));
        return rows;
    }

    private String workDetail(JSONObject item) {
        List<String> parts = new ArrayList<>();
        // Label falls back from kind to type to "Study". For example, a "To-do" with no subject,
        // provider or time and duration 0 renders as just "To-do".
        parts.add(item.optString("kind", item.optString("type", "Study")));
        for (String key : new String[]{"subject", "provider"})
            if (!item.optString(key).isEmpty()) parts.add(item.optString(key));
        if (!item.optString("time").isEmpty())
            parts.add(ClockFormat.display(item.optString("time"))+"–"+ClockFormat.display(app.zalnono.medstudy.StudyData.end(item.optString("time"), item.optInt("duration"))));
        // A zero or missing duration adds no "min" part; the time range above still uses it for
        // the end.
        if (item.optInt("duration") > 0) parts.add(item.optInt("duration")+" min");
        return String.join(" · ", parts);
    }

    private void workList(String mode) throws Exception {
        List<JSONObject> rows = sectionItems(mode); LinearLayout panel = card("");
        if (rows.isEmpty()) {
            note(panel, mode.equals("Classes") ? "Add college classes or online lessons, with an editable subject and provider."
                    : mode.equals("Daily work") ? "Set a routine once. Each day gets a fresh block and its own completion mark."
                    : "Add tasks here. Unfinished tasks stay visible until you complete them.");
            return;
        }
        for (JSONObject item : rows) {
            String note = (app.zalnono.medstudy.DailyWork.repeats(state,item) ? " · Repeats daily" : "")
                    + (item.optString("date").compareTo(app.zalnono.medstudy.StudyData.today())<0 ? " · From "+displayDate(item.optString("date")) : "");
            checkRow(panel, item.optString("name"), workDetail(item)+note, item.optBoolean("completed"),
                    checked -> { app.zalnono.medstudy.DailyWork.complete(item,checked,app.zalnono.medstudy.StudyData.today()); changed(); },
                    () -> workDialog(item,item.optString("kind"),""), false);
        }
    }

    private void classSection() throws Exception {
        List<JSONObject> items = sectionItems("Classes");
        Set<String> shown = new HashSet<>();
        // Collects the templates that already have an item today, so the loop below does not add a
        // second, upcoming copy of the same weekly class.
        for (JSONObject item : items) if (!item.optString("templateId").isEmpty()) shown.add(item.optString("templateId"));
        for (JSONObject weekly : app.zalnono.medstudy.DailyWork.weeklyClasses(state)) {
            if (shown.contains(weekly.optString("id"))) continue;
            // Templates with nothing today are shown at their next class day. They are marked
            // scheduleOnly, so classCard draws them as Upcoming with no checkbox.
            JSONObject scheduled = app.zalnono.medstudy.DailyWork.editClassSchedule(state, weekly, app.zalnono.medstudy.StudyData.today());
            scheduled.put("date", app.zalnono.medstudy.DailyWork.nextDate(scheduled.optString("date"), app.zalnono.medstudy.DailyWork.classDays(state, scheduled)))
                    .put("scheduleOnly", true);
            items.add(scheduled);
        }
        // Dates and times are compared as strings, so they must share a zero-padded, sortable
        // format for this order to be chronological.
        items.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).thenComparing(o -> o.optString("time")));
        // Only these two kinds are drawn. Any other kind ending in "class" passes the Classes
        // filter but appears in neither group.
        for (String kind : new String[]{"Online class", "Offline class"}) {
            boolean online = kind.equals("Online class"); int accent = online ? PURPLE : TEAL;
            int wash = online ? Color.rgb(241,234,255) : Color.rgb(226,247,238);
            List<JSONObject> group = new ArrayList<>();
            for (JSONObject item : items) if (item.optString("kind").equals(kind)) group.add(item);
            LinearLayout section = column(); section.setPadding(dp(13),dp(14),dp(13),dp(14));
            GradientDrawable shell = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{wash, Color.WHITE}); shell.setCornerRadius(dp(22));
            // The border is the accent colour at alpha 65 of 255, lighter than the accent text.
            shell.setStroke(dp(1), Color.argb(65, Color.red(accent),Color.green(accent),Color.blue(accent))); section.setBackground(shell);
            LinearLayout.LayoutParams shellGap = new LinearLayout.LayoutParams(-1,-2);
            shellGap.setMargins(0,dp(9),0,dp(13)); body.addView(section,shellGap);
            LinearLayout header = row(); header.addView(icon(online ? "book" : "calendar", accent), new LinearLayout.LayoutParams(dp(24),dp(24)));
            LinearLayout labels = column(); labels.setPadding(dp(10),0,0,0);
            labels.addView(text(online ? "Online classes" : "Offline classes", 18, INK, true));
            labels.addView(text(quantity(group.size(), "class")+" · "+(online
                    ? "Marrow & other platforms" : "College & practical sessions"), 11, MUTED, false));
            header.addView(labels,new LinearLayout.LayoutParams(0,-2,1f)); section.addView(header);
            Button add=button(online ? "+ Online class" : "+ Offline class",false,()->workDialog(null,kind,""));
            add.setTextColor(accent); section.addView(add);
            for (JSONObject item : group) classCard(section,item,accent);
            if (group.isEmpty()) note(section, online ? "Add online lessons and track each session."
                    : "Add college lectures, practicals and offline classes.");
        }
    }

    private void classCard(LinearLayout panel, JSONObject item, int accent) throws Exception {
        boolean upcoming = item.optBoolean("scheduleOnly");
        boolean online = item.optString("kind").equals("Online class");
        LinearLayout card = column(); card.setPadding(dp(13),dp(11),dp(13),dp(11));
        card.setBackground(outlined(Color.WHITE,16)); LinearLayout.LayoutParams cardGap=
                new LinearLayout.LayoutParams(-1,-2); cardGap.setMargins(0,dp(9),0,0); panel.addView(card,cardGap);
        LinearLayout top=row(); top.addView(text(item.optString("subject","Class").toUpperCase(Locale.getDefault()),11,accent,true),new LinearLayout.LayoutParams(0,-2,1f));
        top.addView(badge(upcoming ? "Upcoming" : item.optBoolean("completed") ? "Completed" : "Today", MUTED)); card.addView(top);
        // An upcoming entry edits its weekly template's schedule. If no template matches its
        // templateId, it falls back to editing the entry itself.
        Work openWork=() -> { if(upcoming) for(JSONObject weekly:app.zalnono.medstudy.DailyWork.weeklyClasses(state)) if(weekly.optString("id").equals(item.optString("templateId"))) { workDialog(app.zalnono.medstudy.DailyWork.editClassSchedule(state,weekly,app.zalnono.medstudy.StudyData.today()),item.optString("kind"),""); return; } workDialog(item,item.optString("kind"),""); };
        // Only items that exist for today can be completed; upcoming entries get no checkbox.
        LinearLayout titleRow=row(); if(!upcoming){CheckBox done=new CheckBox(this);done.setButtonTintList(ColorStateList.valueOf(accent));done.setChecked(item.optBoolean("completed"));done.setContentDescription((item.optBoolean("completed")?"Completed: ":"Mark complete: ")+item.optString("name"));
            titleRow.addView(done,new LinearLayout.LayoutParams(dp(40),dp(46)));done.setOnCheckedChangeListener((v,c)->action(() -> {app.zalnono.medstudy.DailyWork.complete(item,c,app.zalnono.medstudy.StudyData.today());changed();}));}
        TextView name=text(item.optString("name"),16,item.optBoolean("completed")?MUTED:INK,true);name.setOnClickListener(v->action(openWork));name.setFocusable(true);
        titleRow.addView(name,new LinearLayout.LayoutParams(0,-2,1f));card.addView(titleRow);
        if(online&&!item.optString("provider").isEmpty())card.addView(text(item.optString("provider"),12,MUTED,false));
        LinearLayout meta=row();meta.setPadding(0,dp(7),0,dp(7));meta.addView(badge(ClockFormat.display(item.optString("time")),accent));meta.addView(text("  "+item.optInt("duration")+" min",12,MUTED,false));card.addView(meta);
        divider(card); LinearLayout foot=row();
        String schedule=app.zalnono.medstudy.DailyWork.repeats(state,item)?app.zalnono.medstudy.DailyWork.dayLabel(app.zalnono.medstudy.DailyWork.classDays(state,item)):"One-time class";
        foot.addView(text(schedule+(upcoming?"\nNext "+displayDate(item.optString("date")):""),11,MUTED,false),new LinearLayout.LayoutParams(0,-2,1f));
        TextView editLabel=text("Edit ↗",13,accent,true);editLabel.setGravity(Gravity.CENTER);editLabel.setMinimumHeight(dp(44));editLabel.setPadding(dp(9),0,0,0);editLabel.setOnClickListener(v->action(openWork));foot.addView(editLabel);card.addView(foot);
    }

    private void routineSection() throws Exception {
        taskReminderNotice();
        HorizontalScrollView shortcuts = new HorizontalScrollView(this); shortcuts.setHorizontalScrollBarEnabled(false);
        LinearLayout row = row();
        // The empty label is the generic add chip: it shows a larger "+" and opens the dialog with
        // no preset activity.
        for (String label : new String[]{"", "Running", "Gym", "Games"}) {
            TextView chip=text(label.isEmpty()?"+":"+ "+label,label.isEmpty()?23:12,PURPLE,true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(10),dp(8),dp(10),dp(8)); chip.setMinWidth(dp(44));
            chip.setContentDescription(label.isEmpty()?"Add daily work":"Add "+label); chip.setFocusable(true);
            chip.setBackground(touch(studySurface(Color.WHITE, Color.rgb(236,232,255), Color.rgb(225,218,245), 13)));
            chip.setOnClickListener(v -> action(() -> workDialog(null,"Daily activity",label)));
            // The 44 dp height with the 44 dp minimum width gives every chip at least a 44 × 44 dp
            // touch area.
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,dp(44)); p.rightMargin=dp(6);
            row.addView(chip,p);
        }
        shortcuts.addView(row); body.addView(shortcuts);
        gap(body); workList("Daily work");
    }

}
