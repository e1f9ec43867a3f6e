package app.zalnono.medstudy;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    static final int INK = Color.rgb(41, 38, 61), MUTED = Color.rgb(111, 103, 130);
    private SecureStore store; private JSONObject state,user; private final Handler handler=new Handler(Looper.getMainLooper());
    private LinearLayout root,body; private String page="Today";
    private int scrollPosition=0; private EditText inlineNoteTitle,inlineNoteUrl; private RichNoteEditor inlineNoteEditor; private Spinner inlineNoteSubject,inlineNoteKind,inlineDiaryTemplate; private EditText inlineDiaryDate; private String inlineNoteKey="",inlineNoteOwner=""; private JSONObject inlineNoteDraft;
    private boolean leavingNote=false; private String lastInlineDraftSnapshot="";
    private void inlineNotePage()throws Exception{
        LinearLayout top=row(); top.setPadding(dp(16),dp(4),dp(16),dp(4)); top.setBackground(studySurface(Color.WHITE,0xFFF5F0FC,0xFFECE6F3,0)); top.addView(iconButton("back","Back to notes",this::leaveInlineNoteToList));
        top.addView(text(page.equals("Diary")?"Diary entry":inlineNoteKey.startsWith("new")?"New note":"Edit note",19,INK,true),new LinearLayout.LayoutParams(0,-2,1));
        if(!page.equals("Diary"))top.addView(iconButton("expand","Expand writing area",this::expandNote));
        // Inserted at index 1 of root, after its first child.
        top.addView(button("Save",true,this::saveInlineNote),new LinearLayout.LayoutParams(dp(80),dp(44))); root.addView(top,1,new LinearLayout.LayoutParams(-1,dp(56)));
        // Any template outside the five known names falls back to "cream".
        String savedTemplate=inlineNoteDraft.optString("diaryTemplate","cream"); if(!Arrays.asList("cream","mint","rose","blue","grid").contains(savedTemplate))savedTemplate="cream"; final boolean[] diary={page.equals("Diary")};
        LinearLayout details=column(); inlineNoteTitle=field(details,"Note title",inlineNoteDraft.optString("name")); if(diary[0]&&inlineNoteTitle.getText().toString().isEmpty())inlineNoteTitle.setText("Diary · "+displayDate(inlineNoteDraft.optString("diaryDate",StudyData.today()))); body.addView(details);
        inlineNoteKind=new Spinner(this); inlineNoteKind.setAdapter(new ArrayAdapter(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Academic","Daily diary"})); inlineNoteKind.setSelection(diary[0]?1:0);
        // Visibility 8 is GONE and 0 is VISIBLE. The template is capitalized to match the spinner
        // labels, for example "mint" becomes "Mint".
        LinearLayout academic=column(),diaryOptions=column(); inlineNoteSubject=select(academic,"Subject",StudyData.SUBJECTS,inlineNoteDraft.optString("subject","Anatomy")); inlineDiaryDate=dateField(diaryOptions,"Diary date",inlineNoteDraft.optString("diaryDate",StudyData.today()),false); inlineDiaryTemplate=select(diaryOptions,"Notebook template",new String[]{"Cream","Mint","Rose","Blue","Grid"},savedTemplate.substring(0,1).toUpperCase(Locale.ROOT)+savedTemplate.substring(1)); details.addView(academic); details.addView(diaryOptions); academic.setVisibility(diary[0]?8:0); diaryOptions.setVisibility(diary[0]?0:8);
        inlineNoteEditor=new RichNoteEditor(this,inlineNoteDraft.optString("contentHtml"),inlineNoteDraft.optString("content"),false,diary[0],savedTemplate); if(diary[0]){inlineNoteEditor.diaryDate(inlineDiaryDate.getText().toString());inlineDiaryDate.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){if(inlineNoteEditor!=null)inlineNoteEditor.diaryDate(s.toString());}public void afterTextChanged(Editable s){}});} inlineDiaryTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){if(inlineNoteEditor!=null&&diary[0])inlineNoteEditor.template(selected(inlineDiaryTemplate).toLowerCase(Locale.ROOT));}public void onNothingSelected(AdapterView<?>p){}});
        // In diary mode the details and root child 0 start hidden. The Details toggle is inserted
        // just before Save, and touching the editor hides the details again.
        if(diary[0]){details.setVisibility(8);root.getChildAt(0).setVisibility(8);top.addView(button("Details",false,()->details.setVisibility(details.getVisibility()==0?8:0)),top.getChildCount()-1,new LinearLayout.LayoutParams(dp(76),dp(44)));inlineNoteEditor.setOnTouchListener((v,e)->{if(e.getAction()==android.view.MotionEvent.ACTION_DOWN)details.setVisibility(8);return false;});}
        // For diary entries the URL field lives inside the collapsible details.
        inlineNoteEditor.setTag("inline-rich-note-editor"); body.addView(inlineNoteEditor,new LinearLayout.LayoutParams(-1,dp(560))); gap(body); inlineNoteUrl=field(diary[0]?details:body,"Resource URL · optional",inlineNoteDraft.optString("url")); if(!diary[0])note(body,"Unfinished drafts stay saved on this device.");
        LinearLayout actions=row(); actions.addView(button("Discard draft",false,()->{store.remove(noteDraftStorageKey());clearInlineNoteEditor();inlineNoteDraft=null;render();}),new LinearLayout.LayoutParams(0,dp(48),1));
        // The first tap only arms the button by tagging it "confirm". The second tap removes the
        // first note with this id. removeCallbacks comes before postDelayed, so only one autosave
        // is pending, due 2000 ms after the page is built.
        if(!inlineNoteKey.startsWith("new")){Button delete=button("Delete note",false,()->{});delete.setOnClickListener(v->action(()->{if(!"confirm".equals(delete.getTag())){delete.setTag("confirm");delete.setText("Confirm delete");return;}JSONArray notes=StudyData.array(state,"notes");for(int i=0;i<notes.length();i++)if(notes.getJSONObject(i).optString("id").equals(inlineNoteKey)){notes.remove(i);break;}store.remove(noteDraftStorageKey());clearInlineNoteEditor();inlineNoteDraft=null;changed();}));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(48),1);lp.leftMargin=dp(8);actions.addView(delete,lp);}body.addView(actions); handler.removeCallbacks(noteDraftSaver);handler.postDelayed(noteDraftSaver,2000); }
    /**
     * The note travels through the store under a one-off random key rather than in the Intent.
     * Results come back with request code 205.
     */
    private void readNote(JSONObject note)throws Exception{ String id="note-reader-"+UUID.randomUUID(); store.put(id,note.toString()); startActivityForResult(new Intent(this,NoteReaderActivity.class).putExtra("key",id).putExtra("owner",user.optString("id")).putExtra("id",note.optString("id")),205); }
    private boolean noteExpanded; private LinearLayout expandedNoteHost; private int noteEditorIndex;
    /**
     * Records the editor's index in body so collapseNote can put it back, then hides every root
     * child and hosts the editor full height.
     */
    private void expandNote(){ if(noteExpanded||inlineNoteEditor==null)return; noteExpanded=true; noteEditorIndex=body.indexOfChild(inlineNoteEditor); body.removeView(inlineNoteEditor); for(int i=0;i<root.getChildCount();i++)root.getChildAt(i).setVisibility(View.GONE); expandedNoteHost=column(); LinearLayout bar=row(); bar.setBackgroundColor(Color.WHITE); bar.addView(button("‹ Done",false,this::collapseNote),new LinearLayout.LayoutParams(0,dp(46),1)); bar.addView(button("Save",true,this::saveInlineNote),new LinearLayout.LayoutParams(0,dp(46),1)); expandedNoteHost.addView(bar); expandedNoteHost.addView(inlineNoteEditor,new LinearLayout.LayoutParams(-1,0,1)); root.addView(expandedNoteHost,new LinearLayout.LayoutParams(-1,0,1)); inlineNoteEditor.expanded(true); }
    /**
     * The index is clamped because body may now hold fewer children. Every root child is made
     * visible again.
     */
    private void collapseNote(){ if(!noteExpanded)return; noteExpanded=false; if(inlineNoteEditor!=null){expandedNoteHost.removeView(inlineNoteEditor); body.addView(inlineNoteEditor,Math.min(noteEditorIndex,body.getChildCount()),new LinearLayout.LayoutParams(-1,dp(560))); inlineNoteEditor.expanded(false);} root.removeView(expandedNoteHost); expandedNoteHost=null; for(int i=0;i<root.getChildCount();i++)root.getChildAt(i).setVisibility(View.VISIBLE); }
    /**
     * Applies only to the signed-in owner. An attachment takes the stored annotations only when
     * the stored "updated" is newer than its own, and changed() is called once after all topics
     * and revision plans are scanned.
     */
    private void applyFileAnnotations(String owner,String file)throws Exception{ if(user==null||!owner.equals(user.optString("id")))return; String raw=store.get(AnnotationData.key(owner,file)); if(raw.isEmpty())return; JSONObject value=new JSONObject(raw); boolean changed=false; List<JSONObject> holders=new ArrayList<>(StudyData.items(state,"topics")); holders.addAll(StudyData.items(StudyData.object(state,"study"),"revisionPlans")); for(JSONObject holder:holders)for(JSONObject item:StudyData.items(holder,"attachments"))if(item.optString("id").equals(file)&&value.optLong("updated")>item.optLong("annotationsUpdated",0)){item.put("annotations",AnnotationData.clean(value.optJSONArray("annotations"))).put("annotationsUpdated",value.optLong("updated"));changed=true;} if(changed)changed(); }
    /**
     * Skips the store write when the JSON has not changed since the last write.
     * clearInlineNoteEditor resets the snapshot to "", so the first write of a new session always
     * goes through.
     */
    private void writeInlineNoteDraft(String key,JSONObject draft)throws Exception{String snapshot=draft.toString();if(!snapshot.equals(lastInlineDraftSnapshot)){store.put(key,snapshot);lastInlineDraftSnapshot=snapshot;}}
    /**
     * Reads the form fields now, but the editor content arrives later in a callback. The session
     * and editor are held at call time, and the result is written only if both are still current,
     * so a late callback cannot write into a draft that was discarded or replaced. after runs on
     * both success and error, so leaving always goes ahead.
     */
    private void captureInlineNoteDraft(Runnable after){ JSONObject session=inlineNoteDraft; RichNoteEditor editor=inlineNoteEditor; if(session==null||editor==null){after.run();return;} String key=noteDraftStorageKey(); action(()->session.put("diaryTemplate",selected(inlineDiaryTemplate).toLowerCase(Locale.ROOT)).put("kind",selected(inlineNoteKind).equals("Daily diary")?"diary":"academic").put("diaryDate",inlineDiaryDate.getText().toString()).put("name",inlineNoteTitle.getText().toString()).put("subject",selected(inlineNoteSubject)).put("url",inlineNoteUrl.getText().toString())); editor.value(value->{action(()->{if(session==inlineNoteDraft&&editor==inlineNoteEditor){session.put("content",value.optString("content")).put("contentHtml",value.optString("contentHtml"));writeInlineNoteDraft(key,session);}}); after.run();},error->{action(()->{if(session==inlineNoteDraft&&editor==inlineNoteEditor)writeInlineNoteDraft(key,session);}); after.run();}); }
    /**
     * Collapses first, so the editor is back in body before it is destroyed. Also cancels any
     * pending autosave.
     */
    private void clearInlineNoteEditor(){ collapseNote(); handler.removeCallbacks(noteDraftSaver); if(inlineNoteEditor!=null){inlineNoteEditor.destroy();inlineNoteEditor=null;} inlineNoteTitle=null;inlineNoteUrl=null;inlineNoteSubject=null;inlineNoteKind=null;inlineDiaryTemplate=null;inlineDiaryDate=null; lastInlineDraftSnapshot=""; leavingNote=false; }
    /**
     * The leavingNote guard stops repeated taps from starting several captures.
     * clearInlineNoteEditor resets it.
     */
    private void leaveInlineNoteToList(){ if(leavingNote)return; leavingNote=true; captureInlineNoteDraft(()->{clearInlineNoteEditor();inlineNoteDraft=null;scrollPosition=0;render();}); }
    /**
     * leavingNote stays true while the editor value is pending, so Back and a second Save are
     * ignored until the callback clears it. If the signed-in user no longer owns the note by then,
     * the result is dropped. LocalDate.parse throws on a bad diary date before anything is stored.
     */
    private void saveInlineNote(){ if(inlineNoteEditor==null||leavingNote)return; String title=inlineNoteTitle.getText().toString().trim(); String link=inlineNoteUrl.getText().toString().trim(); if(title.isEmpty()){message("Enter a note title.");return;} if(!link.isEmpty()&&!link.startsWith("https://")&&!link.startsWith("http://")){message("Use an http or https resource URL.");return;} leavingNote=true; inlineNoteEditor.value(content->action(()->{leavingNote=false;if(user==null||!inlineNoteOwner.equals(user.optString("id")))return; if(content.optString("content").trim().isEmpty())throw new Exception("Write something in your note."); JSONObject note=StudyData.copy(inlineNoteDraft); boolean diaryKind=selected(inlineNoteKind).equals("Daily diary"); note.put("kind",diaryKind?"diary":"academic"); if(diaryKind){String date=inlineDiaryDate.getText().toString();LocalDate.parse(date);note.put("diaryDate",date).put("diaryTemplate",selected(inlineDiaryTemplate).toLowerCase(Locale.ROOT)).put("topicId","").put("topic","");}else note.remove("diaryDate"); note.put("id",inlineNoteKey.startsWith("new")?UUID.randomUUID().toString():inlineNoteKey).put("name",title).put("subject",selected(inlineNoteSubject)).put("url",link).put("content",content.getString("content")).put("contentHtml",content.getString("contentHtml")).put("updated",Instant.now().toString()); JSONArray notes=StudyData.array(state,"notes"); boolean replaced=false; for(int i=0;i<notes.length();i++)if(notes.getJSONObject(i).optString("id").equals(note.optString("id"))){notes.put(i,note);replaced=true;break;} if(!replaced)notes.put(note); store.remove(noteDraftStorageKey()); clearInlineNoteEditor(); inlineNoteDraft=null; changed();}),error->{leavingNote=false;message(error);}); }
    /**
     * If the text does not parse, the picker opens on today. DatePickerDialog months are 0-based,
     * hence -1 here and +1 in the callback. With min set, dates before the start of today in the
     * device zone are blocked.
     */
    private EditText dateField(LinearLayout parent,String label,String value,boolean min){EditText field=field(parent,label,value);field.setFocusable(false);field.setOnClickListener(v->{LocalDate picked;try{picked=LocalDate.parse(field.getText().toString());}catch(Exception e){picked=LocalDate.parse(StudyData.today());}DatePickerDialog picker=new DatePickerDialog(this,(view,year,month,day)->field.setText(LocalDate.of(year,month+1,day).toString()),picked.getYear(),picked.getMonthValue()-1,picked.getDayOfMonth());if(min){LocalDate today=LocalDate.parse(StudyData.today());picker.getDatePicker().setMinDate(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());}picker.show();});return field;}
    /**
     * Opens in 12-hour mode. The picked time is formatted as zero-padded "HH:mm" before display,
     * for example 9:05 becomes "09:05".
     */
    private EditText timeField(LinearLayout parent,String label,String value){EditText field=field(parent,label,ClockFormat.display(value));field.setFocusable(false);field.setOnClickListener(v->{LocalTime picked=LocalTime.parse(ClockFormat.canonical(field.getText().toString()));new TimePickerDialog(this,(view,hour,minute)->field.setText(ClockFormat.display(String.format(Locale.US,"%02d:%02d",hour,minute))),picked.getHour(),picked.getMinute(),false).show();});return field;}
    /**
     * Past dates are rejected only for new assessments. The string compare works because both
     * values are ISO yyyy-MM-dd. Chosen topics outside the selected subject are dropped, and the
     * LinkedHashSet keeps syllabus order. An existing exam is edited in place, and only a new one
     * is appended.
     */
    private void examDialog(JSONObject current)throws Exception{LinearLayout fields=column();EditText name=field(fields,"Assessment name",current==null?"":current.optString("name"));EditText date=dateField(fields,"Date",current==null?StudyData.today():current.optString("date"),current==null);Spinner type=select(fields,"Assessment type",StudyData.EXAM_TYPES,current==null?"Written":current.optString("type"));Spinner scope=select(fields,"Subject",new String[]{"All subjects","Anatomy","Physiology","Biochemistry"},current==null?"All subjects":current.optString("subject"));Set<String> chosen=new HashSet<>();if(current!=null&&current.optJSONArray("topicIds")!=null)for(int i=0;i<current.optJSONArray("topicIds").length();i++)chosen.add(current.optJSONArray("topicIds").optString(i));CheckBox useSyllabus=new CheckBox(this);useSyllabus.setText("Use selected syllabus topics");useSyllabus.setChecked(current!=null&&current.optString("scope").equals("selected"));fields.addView(useSyllabus);TextView chosenView=text(quantity(chosen.size(),"topic")+" selected",13,MUTED,false);fields.addView(chosenView);fields.addView(button("Choose topics from main syllabus",false,()->chooseSyllabus(scope,chosen,useSyllabus,chosenView)));dialog(current==null?"New assessment":"Edit assessment",fields,"Save",()->{String title=name.getText().toString().trim();String day=date.getText().toString();if(title.isEmpty())throw new Exception("Name your assessment.");LocalDate.parse(day);if(current==null&&day.compareTo(StudyData.today())<0)throw new Exception("Choose today or a future date.");Set<String> ids=new LinkedHashSet<>();for(JSONObject topic:StudyData.items(state,"topics"))if(chosen.contains(topic.optString("id"))&&(selected(scope).equals("All subjects")||topic.optString("subject").equals(selected(scope))))ids.add(topic.optString("id"));if(useSyllabus.isChecked()&&ids.isEmpty())throw new Exception("Choose at least one syllabus topic for this subject.");JSONObject exam=current==null?new JSONObject().put("id",UUID.randomUUID().toString()):current;exam.put("name",title).put("date",day).put("type",selected(type)).put("subject",selected(scope)).put("scope",useSyllabus.isChecked()?"selected":"all").put("topicIds",new JSONArray(ids));if(current==null)StudyData.array(state,"exams").put(exam);changed();});}
}
