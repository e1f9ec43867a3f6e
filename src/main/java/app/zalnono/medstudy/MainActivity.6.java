package app.zalnono.medstudy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
  interface Work { void run() throws Exception; }
  static final int PURPLE=Color.rgb(121,80,245), INK=Color.rgb(41,38,61), MUTED=Color.rgb(111,103,130), TEAL=Color.rgb(12,145,124);
  private JSONObject state,user;
  private LinearLayout body;
  private final List<Dialog>editSheets=new ArrayList<>();
  private int scrollPosition=0;
  private String historyFilter="All";
  private String historyCategory="All";
  private JSONObject inlineNoteDraft;
  private String historyQuery="";
  private String todaySection="Plan";
  private final Set<String> historyOpenDays=new HashSet<>();
  private boolean enablingTaskReminders=false;
  private AppUpdates updates;
  private void taskReminderNotice(){if(TaskReminders.allowed(this))return;body.addView(button("Enable task notifications",false,this::enableTaskReminders));gap(body);}
  /**
   * If notifications are already allowed, this clears the pending flag and refreshes reminders.
   * Otherwise it sets the flag. When app notifications are on, it opens the settings for the
   * "task-reminders" channel, since that channel is what is still blocking. When app notifications
   * are off, it asks for those first.
   */
  private void enableTaskReminders(){if(TaskReminders.allowed(this)){enablingTaskReminders=false;TaskReminders.refresh(this);return;}enablingTaskReminders=true;if(updates.notificationsAllowed()){startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID,"task-reminders"));return;}updates.enableNotifications();}
  private boolean openTaskReminder(Intent intent){String section=intent.getStringExtra("reminderSection");
    // The reminder is only acted on when the intent names a section, a user is signed in, the
    // reminder's owner id matches that user, and the section is "Daily work" or "To-do". Anything
    // else returns false and leaves the intent untouched.
    if(section==null||user==null||!user.optString("id").equals(intent.getStringExtra("reminderOwner"))||!Arrays.asList("Daily work","To-do").contains(section))return false;
    // The extra is removed before switching, so handling the same intent again returns false. An
    // open inline note is captured before the screen changes, so the draft is not lost.
    intent.removeExtra("reminderSection");if(inlineNoteDraft!=null)captureInlineNoteDraft(()->{clearInlineNoteEditor();inlineNoteDraft=null;todaySection=section;go("Today");});
    else{todaySection=section;go("Today");}return true;}

  private void todoSection()throws Exception{taskReminderNotice();section(body,"To-do","+ Add",()->workDialog(null,"To-do",""));workList("To-do");}

  private void workDialog(JSONObject original,String kind,String defaultValue)throws Exception{
    LinearLayout form=column();
    boolean classForm=kind.endsWith("class");
    EditText name=field(form,classForm?"Class topic or title":"Activity or task",original==null?defaultValue:original.optString("name"));
    EditText subject=classForm?field(form,"Subject · editable",original==null?"Anatomy":original.optString("subject")):null;
    EditText provider=kind.equals("Online class")?field(form,"Platform or teacher · editable",original==null?"Marrow":original.optString("provider")):null;
    // An existing date is kept only if it is today or later; past dates reset to today. Plain
    // string comparison works here because the dates are ISO yyyy-MM-dd, which StudyData.today()
    // must also be for LocalDate.parse to accept it.
    EditText date=dateField(form,classForm?"Date / starts on":"Date",original!=null&&original.optString("date").compareTo(StudyData.today())>=0?original.optString("date"):StudyData.today(),true);
    // To-do items have no start time and are saved with an empty "time".
    EditText clock=kind.equals("To-do")?null:timeField(form,"Start time · IST",original==null?StudyData.nowTime():original.optString("time",StudyData.nowTime()));
    // Default durations for new items are 60 minutes for classes, 15 for to-dos and 30 for
    // everything else.
    EditText duration=field(form,"Duration in minutes",original==null?(classForm?"60":kind.equals("To-do")?"15":"30"):String.valueOf(original.optInt("duration")));
    duration.setInputType(InputType.TYPE_CLASS_NUMBER);
    // Repeat starts checked only for a new "Daily activity". For an existing item it reflects its
    // current schedule.
    CheckBox repeat=new CheckBox(this);repeat.setText(classForm?"Repeat weekly":"Repeat every day with a fresh block");repeat.setTextColor(INK);repeat.setChecked(original==null?kind.equals("Daily activity"):DailyWork.repeats(state,original));form.addView(repeat);
    CheckBox[] classDays=new CheckBox[7];
    // Checkbox i stands for ISO weekday i+1 (1 = Mon … 7 = Sun), matching
    // getDayOfWeek().getValue(). A new class defaults to today's weekday. The day picker is shown
    // only while Repeat is checked.
    if(classForm){LinearLayout choices=column();choices.addView(text("Class days",13,MUTED,true));LinearLayout dayRow=row();JSONArray selected=original==null?new JSONArray().put(java.time.LocalDate.parse(StudyData.today()).getDayOfWeek().getValue()):DailyWork.classDays(state,original);String[] names={"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};for(int i=0;i<7;i++){CheckBox box=new CheckBox(this);box.setText(names[i]);box.setContentDescription("Class day "+names[i]);box.setButtonDrawable(null);box.setTextSize(11);box.setGravity(Gravity.CENTER);box.setPadding(0,0,0,0);box.setMinWidth(0);box.setMinimumWidth(0);box.setMinHeight(dp(44));boolean checked=false;for(int j=0;j<selected.length();j++)if(selected.optInt(j)==i+1)checked=true;box.setChecked(checked);box.setTextColor(checked?Color.WHITE:PURPLE);box.setBackground(checked?surface(PURPLE,10):outlined(Color.WHITE,10));box.setOnCheckedChangeListener((ignored,on)->{box.setTextColor(on?Color.WHITE:PURPLE);box.setBackground(on?surface(PURPLE,10):outlined(Color.WHITE,10));});classDays[i]=box;LinearLayout.LayoutParams dayParams=new LinearLayout.LayoutParams(0,dp(44),1);dayParams.setMargins(dp(2),0,dp(2),0);dayRow.addView(box,dayParams);}choices.addView(dayRow);note(choices,"A fresh class block appears only on these days.");form.addView(choices);choices.setVisibility(repeat.isChecked()?View.VISIBLE:View.GONE);
      repeat.setOnCheckedChangeListener((ignored,on)->choices.setVisibility(on?View.VISIBLE:View.GONE));}
    note(form,"Editing a repeating activity updates the schedule. Previous completed days stay in History.");
    // Removing closes every open edit sheet. It loops over a copy so that editSheets can change
    // while the sheets close.
    if(original!=null)form.addView(button("Remove this block and stop repeating",false,()->new AlertDialog.Builder(this).setTitle("Remove this block?").setMessage("It will remain in History as cancelled. Future repeats will stop.").setNegativeButton("Keep",null).setPositiveButton("Remove",(ignored,which)->action(()->{DailyWork.cancel(state,original);for(Dialog edit:new ArrayList<>(editSheets))edit.dismiss();changed();})).show()));
    // Single-slot holder so the suggestion callback, created before the sheet exists, can dismiss
    // it later.
    Dialog[] holder={null};
    // Edits go onto a copy of the original, which is only replaced through DailyWork.save. An
    // empty or non-numeric duration makes parseInt throw, so nothing is saved.
    Work save=()->{JSONObject item=original==null?new JSONObject():StudyData.copy(original);item.put("kind",kind).put("name",name.getText().toString()).put("date",date.getText().toString()).put("time",clock==null?"":ClockFormat.canonical(clock.getText().toString())).put("duration",Integer.parseInt(duration.getText().toString().trim())).put("subject",subject==null?"":subject.getText().toString().trim()).put("provider",provider==null?"":provider.getText().toString().trim());
      // Weekdays are stored only for class forms and may be an empty array if no day is checked.
      if(classForm){JSONArray days=new JSONArray();for(int i=0;i<7;i++)if(classDays[i].isChecked())days.put(i+1);item.put("weekdays",days);}
      DailyWork.save(state,item,repeat.isChecked(),StudyData.today());changed();};
    // Picking a recent entry fills the form and saves it straight away.
    RecentSuggestions suggestions=new RecentSuggestions(this,state,RecentEntries.section(new JSONObject().put("kind",kind)),kind,original==null?"":original.optString("id"),s->{name.setText(s.optString("name"));if(subject!=null)subject.setText(s.optString("subject"));if(provider!=null)provider.setText(s.optString("provider"));duration.setText(String.valueOf(s.optInt("duration",30)));name.setSelection(name.getText().length());action(()->{save.run();if(holder[0]!=null)holder[0].dismiss();});});form.addView(suggestions,2);
    // Suggestions narrow on every keystroke in the name field.
    name.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){suggestions.filter(s.toString());}public void afterTextChanged(Editable s){}});
    // Title is built from the kind, e.g. "Add online class" or "Edit to-do".
    holder[0]=sheet((original==null?"Add ":"Edit ")+kind.toLowerCase(Locale.ROOT),form,"Save",save);}

  /**
   * Any kind not listed as academic or daily work falls into "To-do".
   */
  private String historySection(JSONObject item){String kind=item.optString("kind");return Arrays.asList("Study","Revision","Practical","Viva","Written","Focus session","Class","Online class","Offline class").contains(kind)?"Academic":kind.equals("Daily activity")||kind.equals("Break")?"Daily work":"To-do";}

  private void history()throws Exception{prepareDailyWork();heading("History","",null,null);
    LinearLayout panorama=card("");panorama.setBackground(studySurface(Color.WHITE,-987649,-2171408,22));
    TextView kicker=text("YOUR PROGRESS, IN PERSPECTIVE",9,PURPLE,true);kicker.setLetterSpacing(.10f);panorama.addView(kicker);panorama.addView(text("Learning & life, side by side.",18,INK,true));
    note(panorama,"Completed entries · all saved history");gap(panorama);
    LinearLayout statsRow=row();List<JSONObject>history=DailyWork.history(state);String[]categories={"Academic","Daily work"};
    // Counts include completed entries only and never cancelled ones, even if marked completed.
    // Tapping a stat applies that category filter and resets scroll to the top.
    for(int i=0;i<2;i++){String category=categories[i];boolean academic=category.equals("Academic");long completed=history.stream().filter(item->historySection(item).equals(category)&&item.optBoolean("completed")&&!item.optBoolean("cancelled")).count();LinearLayout stat=column();stat.setPadding(dp(12),dp(10),dp(12),dp(10));stat.setBackground(touch(studySurface(Color.WHITE,academic?-1251585:-1968660,academic?-2173452:-3348515,15)));stat.addView(text(String.valueOf(completed),23,academic?PURPLE:TEAL,true));stat.addView(text(academic?"Study & classes":"Daily work",11,academic?PURPLE:TEAL,true));stat.setContentDescription((academic?"Study and classes":"Daily work")+": "+completed+" completed entries. Show history");stat.setFocusable(true);stat.setOnClickListener(v->{historyCategory=category;scrollPosition=0;render();});LinearLayout.LayoutParams statParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);statParams.setMargins(academic?0:dp(5),0,academic?dp(5):0,0);statsRow.addView(stat,statParams);}panorama.addView(statsRow);
    dailyChips(new String[]{"All","Academic","Daily work","To-do"},historyCategory,category->{historyCategory=category;scrollPosition=0;render();});
    // Search and status changes redraw only the results list, not the whole screen.
    LinearLayout results=column();search(body,"Search your history",historyQuery,value->{historyQuery=value;action(()->drawHistory(results));});gap(body);Spinner status=select(body,"Status",new String[]{"All","Completed","Planned","Cancelled"},historyFilter);status.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>parent,View view,int position,long id){historyFilter=selected(status);action(()->drawHistory(results));}public void onNothingSelected(AdapterView<?>parent){}});body.addView(results);drawHistory(results);}
  /**
   * LinkedHashMap keeps days in the order their first entry appears in DailyWork.history.
   */
  private void drawHistory(LinearLayout results)throws Exception{results.removeAllViews();LinkedHashMap<String,List<JSONObject>>days=new LinkedHashMap<>();
    // Cancelled wins over completed, so a cancelled item shows only under "Cancelled". "Planned"
    // means neither completed nor cancelled.
    for(JSONObject item:DailyWork.history(state)){if(!historyFilter.equals("All")&&!(historyFilter.equals("Completed")&&item.optBoolean("completed")&&!item.optBoolean("cancelled"))&&!(historyFilter.equals("Planned")&&!item.optBoolean("completed")&&!item.optBoolean("cancelled"))&&!(historyFilter.equals("Cancelled")&&item.optBoolean("cancelled")))continue;
      if(!historyCategory.equals("All")&&!historyCategory.equals(historySection(item)))continue;
      // Search is a case-insensitive substring match on name plus detail. An empty query matches
      // everything.
      if(!(item.optString("name")+" "+workDetail(item)).toLowerCase(Locale.ROOT).contains(historyQuery.toLowerCase(Locale.ROOT)))continue;days.computeIfAbsent(item.optString("date"),x->new ArrayList<>()).add(item);}
    for(Map.Entry<String,List<JSONObject>>day:days.entrySet()){String date=day.getKey();List<JSONObject>items=day.getValue();
      long completedCount=items.stream().filter(x->x.optBoolean("completed")&&!x.optBoolean("cancelled")).count();long planned=items.stream().filter(x->!x.optBoolean("completed")&&!x.optBoolean("cancelled")).count();long cancelled=items.stream().filter(x->x.optBoolean("cancelled")).count();
      LinearLayout dayCard=column();dayCard.setPadding(dp(12),dp(9),dp(12),dp(9));dayCard.setBackground(studySurface(Color.WHITE,-395011,-1776913,20));LinearLayout.LayoutParams dayParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);dayParams.setMargins(0,dp(6),0,dp(6));results.addView(dayCard,dayParams);
      // A day starts expanded when it is today, was opened before, or any search or filter is active.
      LinearLayout content=column();LinearLayout dayRow=row();LinearLayout dayText=column();dayText.addView(text(historyDate(date),16,INK,true));dayText.addView(text(completedCount+" completed · "+planned+" planned"+(cancelled>0?" · "+cancelled+" cancelled":""),11,MUTED,false));dayRow.addView(dayText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));TextView arrow=text("",20,PURPLE,true);dayRow.addView(arrow);dayRow.setMinimumHeight(dp(52));dayCard.addView(dayRow);dayCard.addView(content);boolean open=date.equals(StudyData.today())||historyOpenDays.contains(date)||!historyQuery.isEmpty()||!historyFilter.equals("All")||!historyCategory.equals("All");content.setVisibility(open?View.VISIBLE:View.GONE);arrow.setText(open?"⌃":"⌄");dayRow.setContentDescription("History for "+historyDate(date));dayRow.setFocusable(true);dayRow.setOnClickListener(v->{boolean opened=content.getVisibility()!=View.VISIBLE;content.setVisibility(opened?View.VISIBLE:View.GONE);arrow.setText(opened?"⌃":"⌄");if(opened)historyOpenDays.add(date);else historyOpenDays.remove(date);});
      // Sections appear in a fixed order, and empty sections are skipped.
      for(String section:new String[]{"Academic","Daily work","To-do"}){List<JSONObject>rows=new ArrayList<>();for(JSONObject x:items)if(historySection(x).equals(section))rows.add(x);if(rows.isEmpty())continue;boolean academic=section.equals("Academic");boolean daily=section.equals("Daily work");int accent=academic?PURPLE:daily?TEAL:-10256983;LinearLayout sectionCard=column();sectionCard.setPadding(dp(10),dp(9),dp(10),dp(4));sectionCard.setBackground(studySurface(Color.WHITE,academic?-658945:daily?-1181197:-854532,academic?-1778186:daily?-2561310:-1841425,15));sectionCard.setTag("history-section-"+section);LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);cardParams.setMargins(0,dp(8),0,0);content.addView(sectionCard,cardParams);LinearLayout head=row();head.addView(text(academic?"Study & classes":section,11,accent,true),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));head.addView(text(quantity(rows.size(),"entry"),9,MUTED,false));sectionCard.addView(head);
      // Entries without a time show "No time" instead of a formatted clock.
      for(JSONObject item:rows){divider(sectionCard);LinearLayout line=row();line.setGravity(Gravity.TOP);line.setPadding(0,dp(10),0,dp(10));TextView time=text(item.optString("time").isEmpty()?"No time":ClockFormat.display(item.optString("time")),10,MUTED,false);time.setPadding(0,dp(2),dp(7),0);line.addView(time,new LinearLayout.LayoutParams(dp(64),ViewGroup.LayoutParams.WRAP_CONTENT));LinearLayout copy=column();copy.addView(text(item.optString("name"),13,INK,true));String kind=item.optString("kind","Study");copy.addView(text(kind+(item.optInt("duration")>0?" · "+item.optInt("duration")+" min":""),10,MUTED,false));
        // This local "state" hides the state field for the rest of the loop body. Group falls back
        // to "topicGroup" when "group" is absent.
        String state=item.optBoolean("cancelled")?"Cancelled":item.optBoolean("completed")?"Completed":"Planned";copy.addView(badge(state,state.equals("Completed")?TEAL:MUTED));line.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));line.setContentDescription(item.optString("name")+" · "+state+". Tap for details");line.setFocusable(true);line.setOnClickListener(v->{LinearLayout detail=column();note(detail,historyDate(item.optString("date")));note(detail,workDetail(item));if(!item.optString("group",item.optString("topicGroup")).isEmpty())note(detail,item.optString("group",item.optString("topicGroup")));note(detail,state);detail.setPadding(dp(18),dp(8),dp(18),dp(8));new AlertDialog.Builder(this).setTitle(item.optString("name")).setView(detail).setPositiveButton("Close",null).show();});sectionCard.addView(line);}}}
    if(days.isEmpty())empty(results,"No matching history","Your saved study, classes and daily work appear here.","review");}
  /**
   * Gives labels such as "Today · 5 Mar", "Yesterday · 4 Mar" or "Mon · 3 Mar". The year is added
   * only outside the current year, as in "Tue · 31 Dec 2024". Unparseable values are returned
   * unchanged.
   */
  private String historyDate(String value){try{java.time.LocalDate date=java.time.LocalDate.parse(value),today=java.time.LocalDate.parse(StudyData.today());String day=date.equals(today)?"Today":date.equals(today.minusDays(1))?"Yesterday":date.format(DateTimeFormatter.ofPattern("EEE",Locale.getDefault()));return day+" · "+date.format(DateTimeFormatter.ofPattern(date.getYear()==today.getYear()?"d MMM":"d MMM yyyy",Locale.getDefault()));}catch(Exception ignored){return value;}}
}
